/*
 * Supplies positions either from the platform GPS provider or from NMEA sentences sent by a
 * Bluetooth receiver, through one lazily created instance. startTracking opens one of the two
 * sources, seeds the first position from a recent last known GPS fix or a one-shot network fix,
 * and stores the caller's listener; stopTracking closes the source and resets state. Fixes are
 * kept as lastLocation, which CompassSensor also reads, and are forwarded to that single listener.
 * Accuracy and visible-satellite counts go to the dashboard GPS group, and Bluetooth data and
 * connection events arrive as handler messages on the main looper.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.servicios.TrackLogger;

public class LocationTracker {

    private static LocationTracker instance;

    private LocationManager locationManager;
    /**
     * Set by startTracking and cleared by stopTracking; it gates the start work and any delayed
     * Bluetooth reconnect.
     */
    public boolean running;
    /**
     * Records the source chosen at the last startTracking, so stopTracking knows which one to shut
     * down.
     */
    public boolean bluetoothMode;
    private BtConnection btConnection;
    private String deviceName = "";

    /**
     * In this class it only receives posts for seed positions, from the last known fix or the
     * network listener, not for each GPS fix.
     */
    private EventBus locationRecorder = Aplicacion.instance.getTrackStore();
    /**
     * Label holds the accuracy figure, value the satellite count in parentheses; priority starts
     * as Color.RED and becomes 0 at the first fix.
     */
    private DashboardStore.DashboardValue gpsInfo = new DashboardStore.DashboardValue(DashboardStore.DashboardField.PRECISION);
    /**
     * Replaced by each GPS fix and parsed GGA sentence, set by the network listener only when
     * empty, and cleared by stopTracking.
     */
    private Location lastLocation;
    private LocationListener externalListener;
    private DashboardStore statusInfo = DashboardStore.getInstance();

    private Aplicacion app;
    private Handler handler;

    /**
     * One-shot: it removes itself after the first network fix, which becomes lastLocation only if
     * no position is known, and never reaches the external listener.
     */
    private LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (lastLocation == null) {
                lastLocation = location;
                updateInfo();
            }
            locationManager.removeUpdates(networkListener);
            locationRecorder.post(new LocationEvent(location, 0.0, 0.0, 0L));
            statusInfo.publish(gpsInfo, DashboardStore.DashboardGroup.GPS);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Copies the platform's object, so the stored and forwarded location is a separate
            // instance from the one passed in.
            Location clonedLocation = new Location(location);
            lastLocation = clonedLocation;
            updateInfo();
            notifyListener(clonedLocation);
        }
        @Override public void onProviderDisabled(String provider) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    };

    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        // Kept per listener so satellites are counted only for events more than 2000 ms apart.
        long lastSatelliteUpdate;
        @Override
        public void onGpsStatusChanged(int event) {
            long currentTime = System.currentTimeMillis();
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                if (currentTime - lastSatelliteUpdate > 2000) { // Limitar actualizaciones
                    lastSatelliteUpdate = currentTime;

                    // Obtener estado completo de GPS
                    GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                    int visibleSatellites = 0;

                    // Contar satélites con señal
                    for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                        // Only satellites with a signal-to-noise ratio above zero count toward the
                        // displayed number.
                        if (satellite.getSnr() > 0) {
                            visibleSatellites++;
                        }
                    }

                    gpsInfo.value =  " (" + String.valueOf(visibleSatellites) + ")";

                    // Publicar actualización en DashboardStore
                    statusInfo.publish(gpsInfo, DashboardStore.DashboardGroup.GPS);
                }
            }
            else if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
                // stopTracking sets the priority back to Color.RED.
                gpsInfo.priority = 0;
            }

        }
    };

    public Location getLastLocation() {
        return lastLocation;
    }

    public static LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }
        return instance;
    }

    // Velocidad y rumbo de la última sentencia RMC
    private float speed;
    private float bearing;
    private long lastSpeedTime;

    private LocationTracker() {
        app =  Aplicacion.instance;
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        gpsInfo.priority = Color.RED;
    }

    /**
     * Handler and connection are created together on the first call and then reused; later calls
     * only connect again.
     */
    private void connectBluetooth(String address) {
        if(handler==null) {
            createHandler();
            btConnection= new BtConnection(app,handler, BtConnection.OutputMode.STRING);
        }
        btConnection.connect(address);
    }

    private void stopBluetooth() {
        if(btConnection!=null)
            btConnection.disconnect();
    }

    public boolean isProviderEnabled(String provider) {
        return locationManager.isProviderEnabled(provider);
    }
    public int getBluetoothStatus() {
        return BtConnection.getStatus();
    }

    /**
     * A source is opened only when not running. The last-known-fix check and the listener, mode
     * and label assignments run on every call, so a second call replaces the listener. GPS updates
     * use frecuency in milliseconds and distance in metres as minimums.
     */
    public void startTracking(boolean useBluetooth, boolean useNetwork, long frecuency, float distance, LocationListener listener) {

        if (!running) {
            if (useBluetooth)
                connectBluetooth(app.settings.btDeviceAddress);
            else {
                // A failure to register is ignored; running still becomes true.
                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            frecuency, // tiempo mínimo entre actualizaciones en milisegundos
                            distance,     // distancia mínima para actualizar
                            gpsListener
                    );

                    // GpsStatus listeners are refused from Android 12 on (UnsupportedOperationException).
                    locationManager.addGpsStatusListener(gpsStatusListener);
                } catch (Exception ex) {

                }
            }
            running = true;
        }

        Location ultimaPosicion = null;
        try {
            ultimaPosicion = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        long LOCATION_REFRESH_TIME = 300000;
        long currentTime = System.currentTimeMillis();

        // A last known GPS fix is used only when younger than 300000 ms: one 200000 ms old is
        // posted at once, while one 400000 ms old leads to the network request if useNetwork is
        // set.
        if (ultimaPosicion != null && (currentTime - ultimaPosicion.getTime()) < LOCATION_REFRESH_TIME) {
            lastLocation = ultimaPosicion;
            updateInfo();
            locationRecorder.post(new LocationEvent(ultimaPosicion, 0.0, 0.0, 0L));
            statusInfo.publish(gpsInfo, DashboardStore.DashboardGroup.GPS);
        } else if (useNetwork) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Zero time and distance ask for a network fix as soon as possible; the listener
                // unregisters itself after it.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
            }
        }

        bluetoothMode = useBluetooth;
        externalListener = listener;
        gpsInfo.label = "---";
    }

    /**
     * Whichever source is stopped, the network listener is removed too, the stored listener is
     * cleared, and the dashboard entry returns to its not-tracking label, value and priority.
     */
    public void stopTracking(LocationListener listener) {
        if (bluetoothMode)
            stopBluetooth();
        else {
            locationManager.removeUpdates(gpsListener);
            try {
                locationManager.removeGpsStatusListener(gpsStatusListener);
            } catch (Exception ex) {
            }
        }

        locationManager.removeUpdates(networkListener);
        externalListener = null;
        running = false;
        lastLocation = null;
        gpsInfo.label = "--";
        gpsInfo.value = " (--)";
        gpsInfo.priority = Color.RED;
    }

    private void notifyListener(Location location) {
        if (externalListener != null)
            externalListener.onLocationChanged(location);
    }

    /**
     * Only $GPGGA and $GPRMC sentences are handled, and only while a listener is set and the
     * reported length exceeds 6; trimming removes line endings before the checksum test.
     */
    private void processNmea(String nmea, int len) {
        if (externalListener != null && len > 6) {
            if (nmea.startsWith("$GPGGA"))
                parseGgaSentence(nmea.trim());
            else if (nmea.startsWith("$GPRMC"))
                parseRmcSentence(nmea.trim());
        }
    }

    /**
     * Needs exactly 15 fields with latitude, longitude and altitude present; a parse failure
     * returns before lastLocation is touched. The time is set to the receive time, and speed and
     * bearing are attached only if an RMC sentence was parsed less than 2000 ms earlier.
     */
    private void parseGgaSentence(String nmea) {
        if (isChecksumValid(nmea)) {
            String part[] = nmea.split(",");
            if (part.length == 15 && part[2].length() > 0 && part[4].length() > 0 && part[9].length() > 0) {
                double altitude, latitude, longitude;
                try {
                    altitude = Double.parseDouble(part[9]);
                    latitude = parseLatitude(part[2], part[3]);
                    longitude = parseLongitude(part[4], part[5]);
                } catch (Exception e) {
                    return;
                }
                lastLocation = new Location(LocationManager.GPS_PROVIDER);
                lastLocation.setAltitude(altitude);
                lastLocation.setLatitude(latitude);
                lastLocation.setLongitude(longitude);
                long now = System.currentTimeMillis();
                if ((now - lastSpeedTime) < 2000) {
                    lastLocation.setBearing(bearing);
                    lastLocation.setSpeed(speed);
                }
                lastLocation.setTime(now);
                notifyListener(lastLocation);
            }
        }
    }

    /**
     * Keeps speed and bearing for the next GGA sentence, converting knots to metres per second: 10
     * knots becomes 5.14444. A parse failure stops before the timestamp is refreshed.
     */
    private void parseRmcSentence(String nmea) {
        if (isChecksumValid(nmea)) {
            String part[] = nmea.split(",");
            if (part.length >= 12 && part[7].length() > 0 && part[8].length() > 0) {
                try {
                    speed = Float.parseFloat(part[7]) * 0.514444f;
                    bearing = Float.parseFloat(part[8]);
                    lastSpeedTime = System.currentTimeMillis();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Latitude is ddmm.mmmm: two degree digits, then minutes. 4030.000 with S gives -(40 + 30/60)
     * = -40.5.
     */
    private double parseLatitude(String lat, String hem) {
        double number = Double.parseDouble(lat.substring(0, 2));
        number += Double.parseDouble(lat.substring(2, lat.length())) / 60.0;
        if (hem.equals("S"))
            number = -number;
        return number;
    }

    /**
     * Longitude has three degree digits: 00345.000 with W gives -(3 + 45/60) = -3.75.
     */
    private double parseLongitude(String lon, String hem) {
        double number = Double.parseDouble(lon.substring(0, 3));
        number += Double.parseDouble(lon.substring(3, lon.length())) / 60.0;
        if (hem.equals("W"))
            number = -number;
        return number;
    }

    /**
     * Expects the sentence to end with '*' and two hex digits; dataEnds is the index of '*', and
     * the XOR covers each character after the leading '$' up to it. For $A*41 the XOR is 'A' (65)
     * and 41 hex is 65, so it passes. Shorter than 5 characters or a non-hex tail fails.
     */
    private boolean isChecksumValid(String nmea) {
        int total = nmea.length(), dataEnds = total - 3, chkSum;
        if (total < 5)
            return false;
        try {
            chkSum = Integer.parseInt(nmea.substring(dataEnds + 1, total), 16);
        } catch (Exception e) {
            return false;
        }
        int checksum = 0;
        for (int i = 1; i < dataEnds; i++)
            checksum = checksum ^ nmea.charAt(i);
        return checksum == chkSum;
    }

    /**
     * After the toast, waits 30000 ms and reconnects only if Bluetooth tracking is still running
     * and the connection state is not 9993.
     */
    private void showConnectionLost() {
        app.showToast(R.string.bt_con_lost_plus, Toast.LENGTH_LONG);

        if (handler != null)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reintentar la conexión si no está conectado (estado 9993)
                    if (bluetoothMode && LocationTracker.this.running && btConnection.getState() != 9993)
                        connectBluetooth(app.settings.btDeviceAddress);
                }
            }, 30000);
    }

    private void createHandler() {
        // Bound to the main looper, so Bluetooth NMEA parsing and the external listener calls it
        // triggers run on the main thread.
        handler = new Handler(Aplicacion.instance.mainLooper) {
            public void handleMessage(Message msg) {
                // Mensajes enviados por BtConnection
                switch (msg.what) {
                    case 8881:
                        switch (msg.arg1) {
                            case 9993:
                                app.showToast(R.string.gps_tracking, Toast.LENGTH_LONG);
                                break;
                        }
                        break;
                    case 8882:
                        // obj holds the sentence text and arg1 the length that processNmea checks.
                        processNmea((String) msg.obj, msg.arg1);
                        break;
                    case 8884:
                        Bundle bundle = msg.getData();
                        deviceName = bundle.getString("device_name");
                        break;
                    // If Bluetooth tracking is active, plays the ringtone from the app_ringtone
                    // preference, then either schedules a reconnect when auto-reconnect is on or
                    // calls restartGps on the TrackLogger service.
                    case 8885:
                        if (bluetoothMode && running) {
                            app.showToast(R.string.bt_not_con, Toast.LENGTH_LONG);
                            AlertPlayer.playRingtone(Prefs.getString("app_ringtone"));
                            if (app.settings.btAutoReconnect)
                                showConnectionLost();
                            else ((TrackLogger) TrackLogger.getServicio()).restartGps();
                        } else
                            app.showToast(R.string.bt_not_con, Toast.LENGTH_LONG);
                        break;
                    case 8886:
                        if (bluetoothMode && running)
                            showConnectionLost();
                        else Aplicacion.instance.showToast(R.string.bt_closed, Toast.LENGTH_LONG);
                        break;
                }
            }
        };
    }

    /**
     * Label is the accuracy times the distance factor, truncated: 12.7 with factor 3.28 gives
     * 41.656, shown as 41. Without a location the label stays as it was, but the unit is still
     * refreshed.
     */
    protected void updateInfo() {
        if (lastLocation != null) {
            int precision = (int) (lastLocation.getAccuracy() * app.settings.distanceFactor);
            gpsInfo.label = String.valueOf(precision);
        }
        gpsInfo.unit = app.settings.distanceUnit;
    }
}
