/*
 * Turns accelerometer and magnetometer readings into smoothed azimuth, pitch and roll in degrees,
 * shared through one lazily created instance. Adding the first listener registers both sensors on
 * a single SensorEventListener, and removing the last one unregisters them. Each accelerometer
 * reading runs computeOrientation, which builds a rotation matrix from the latest stored vectors
 * of both sensors, and then updateOrientation. updateOrientation smooths the angles, notifies
 * every listener and, at most about once a second, publishes formatted compass and true-north
 * headings to the dashboard store. Magnetic declination comes from the last known location and is
 * refreshed every five minutes, or whenever no field has been computed yet.
 */
package unnamed;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Sensor de orientación de la brújula que procesa datos de acelerómetro y magnetómetro
 * para calcular la orientación del dispositivo (acimut, pitch, roll)
 */
public class CompassSensor {
    private static CompassSensor instance;

    // Managers y helpers
    private SensorManager sensorManager;

    // Valores actuales de orientación en grados
    private float azimuth;
    /**
     * Smoothed pitch in degrees; besides going to listeners, its previous value picks the axis
     * remapping branch in computeOrientation.
     */
    private float pitch;
    /**
     * Smoothed roll in degrees; unlike azimuth it is never folded back into the 0..360 range after
     * smoothing.
     */
    private float roll;

    // Rumbo magnético (sin declinación) y marcas de tiempo
    private float trueHeading;
    /**
     * Starts at 0, so the first orientation update always publishes to the dashboard.
     */
    private long lastUpdateTime;
    /**
     * Stays 0 until a location is found, which keeps the five-minute refresh test true on every
     * throttled update.
     */
    private long declinationTime;


    // Objetos para cálculos de sensores
    private GeomagneticField geomagneticField;
    /**
     * Null until some location is available; updateOrientation treats null as a reason to retry
     * the declination lookup.
     */
    private float declination;
    /**
     * Set from outside through setScreenRotation; the tilted branch of computeOrientation matches
     * 0, 90 and 180 exactly and sends any other value to the last remapping, while the flat branch
     * adds it to roll.
     */
    private float screenRotation;
    private boolean registered;

    // Formatter para mostrar el rumbo de la brújula
    private final DecimalFormat headingFormat = new DecimalFormat("000");

    // Campos para almacenar resultados de dashboard
    private DashboardStore.DashboardValue compassInfo = new DashboardStore.DashboardValue(DashboardStore.DashboardField.RUMBO_BRUJULA);
    private DashboardStore.DashboardValue trueNorthInfo = new DashboardStore.DashboardValue(DashboardStore.DashboardField.RUMBO_BRUJULANORTEVERDADERO);
    private DashboardStore statusInfo = DashboardStore.getInstance();

    /**
     * Latest raw vector of each sensor, kept between events so a matrix can be built from one
     * fresh reading and one older one.
     */
    private float[] accelValues = new float[3];
    private float[] magValues = new float[3];
    /**
     * Reused output buffer: computeOrientation returns this same array, and updateOrientation may
     * shift its entries by 360 in place.
     */
    private float[] orientationAngles = new float[3];
    private float[] rotationMatrix = new float[9];
    private float[] remappedMatrix = new float[9];
    private float[] tempMatrix = new float[16];

    public interface OrientationListener {
        void onOrientationChanged(float azimuth, float pitch, float roll);
    }

    private ArrayList<OrientationListener> listeners = new ArrayList<>();

    /**
     * The constructor reaches the sensor service through the application object, so that object
     * must already exist on the first call.
     */
    public static CompassSensor getInstance() {
        if (instance == null)
            instance = new CompassSensor();
        return instance;
    }

    private CompassSensor() {
        compassInfo.unit = "°";
        trueNorthInfo.unit = compassInfo.unit;
        sensorManager = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * A duplicate listener is ignored. Sensors are registered only when not already registered, so
     * adding after the list was emptied starts them again.
     */
    public void addListener(OrientationListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
        if (!registered)
            registerSensors();
    }

    /**
     * When the list ends up empty the sensors are unregistered, even if the removed listener was
     * not in the list.
     */
    public void removeListener(OrientationListener listener) {
        listeners.remove(listener);
        if (listeners.size() == 0)
            unregisterSensors();
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        // Set by an accelerometer event and cleared once orientation is computed, so a
        // magnetometer event only updates the stored vector.
        private boolean accelReady = false;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // No necesitamos manejar cambios de precisión para la brújula básica
        }

        // A reading whose three components are all exactly zero is dropped for either sensor and
        // leaves the stored vectors unchanged.
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Ignorar lecturas inválidas
            if (event.values[0] == 0 && event.values[1] == 0 && event.values[2] == 0)
                return;

            // Almacenar valores según el tipo de sensor
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, accelValues, 0, 3);
                accelReady = true;
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, magValues, 0, 3);
            }

            // Cuando tenemos datos del acelerómetro, calcular orientación
            if (accelReady) {
                accelReady = false;

                float[] orientation = computeOrientation();
                updateOrientation(orientation);
            }
        }
    };

    /**
     * Both sensors use the UI delay rate and the same listener; declination is computed right away
     * so early headings can use it.
     */
    private void registerSensors() {
        int accelRate = SensorManager.SENSOR_DELAY_UI;
        int magRate = SensorManager.SENSOR_DELAY_UI;

        // Obtener sensores necesarios
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Registrar listeners
        sensorManager.registerListener(sensorListener, accelerometer, accelRate);
        sensorManager.registerListener(sensorListener, magnetometer, magRate);

        // Actualizar estado
        updateDeclination();
        registered = true;
        Log.d("oruxmaps-->Bru", "registrando");
    }

    /**
     * Looks for a position in order: this program's tracker, then the platform's last known GPS
     * fix, then the last known network fix, swallowing exceptions from the platform lookups. With
     * no position found, the field, declination and its timestamp keep their earlier values.
     */
    private void updateDeclination() {
        Location lastLocation = LocationTracker.getInstance().getLastLocation();
        if (lastLocation == null) {
// Obtener la última ubicación conocida como respaldo
            LocationManager locationManager =
                    (LocationManager) Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);
            try {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Exception ignored) {
            }
            if (lastLocation == null) {
                try {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (Exception ignored) {
                }
            }
        }
        if (lastLocation != null) {
            // Declination from this model is in degrees, positive when magnetic north lies east of
            // true north.
            geomagneticField = new GeomagneticField(
                    (float) lastLocation.getLatitude(),
                    (float) lastLocation.getLongitude(),
                    (float) lastLocation.getAltitude(),
                    System.currentTimeMillis());
            declination = geomagneticField.getDeclination();
            declinationTime = System.currentTimeMillis();
        }
    }

    private void unregisterSensors() {
        sensorManager.unregisterListener(sensorListener);
        registered = false;
        Log.d("oruxmaps-->Bru", "desregistrando");
    }

    /**
     * Each angle becomes five parts old value and one part new. When old and new differ by more
     * than 180 degrees, the larger is first lowered by 360 so the average goes the short way
     * round: old azimuth 350, new 10 gives -10, then (-10*5+10)/6 = -6.67, and adding 360 yields
     * 353.33.
     */
    private void updateOrientation(float[] values) {

        // Suavizar los ángulos con una media ponderada
        if (Math.abs(azimuth - values[0]) > 180) {
            if (azimuth > values[0])
                azimuth -= 360;
            else values[0] -= 360;

            azimuth = (azimuth * 5 + values[0]) / 6;
        } else {
            azimuth = (azimuth * 5 + values[0]) / 6;
        }

        if (azimuth < 0)
            azimuth += 360;

        if (Math.abs(pitch - values[1]) > 180) {
            if (pitch > values[1])
                pitch -= 360;
            else values[1] -= 360;

            pitch = (pitch * 5 + values[1]) / 6;
        } else {
            pitch = (pitch * 5 + values[1]) / 6;
        }

        if (Math.abs(roll - values[2]) > 180) {
            if (roll > values[2])
                roll -= 360;
            else values[2] -= 360;

            roll = (roll * 5 + values[2]) / 6;
        } else {
            roll = (roll * 5 + values[2]) / 6;
        }

        // Dashboard work below runs only when more than 1000 ms have passed since the last
        // publish, while listeners are called on every update.
        long currentTime = System.currentTimeMillis();

        // Si ha pasado al menos un segundo desde la última actualización
        if (currentTime - lastUpdateTime  > 1000) {
            lastUpdateTime = currentTime;
            // Recalcular la declinación cada 5 minutos o si aún no hay campo magnético
            if ((currentTime - declinationTime > 300000) || (geomagneticField == null))
                updateDeclination();

            // Azimuth already has declination added in computeOrientation, and here it is
            // subtracted. Example: azimuth 1 with declination 3 gives -2, which is folded to 358.
            trueHeading = azimuth - declination;

            if (trueHeading < 0)
                trueHeading = trueHeading + 360.0F;
            else if (trueHeading >= 360)
                trueHeading = trueHeading - 360.0F;

            // The 000 pattern pads to three digits and rounds half-even, so 7.4 shows as 007 and
            // 359.6 as 360.
            compassInfo.value = headingFormat.format(azimuth);
            trueNorthInfo.value = headingFormat.format(trueHeading);

            // Publicar datos en el sistema de dashboard
            statusInfo.publishAll(DashboardStore.DashboardGroup.ORIENTACION, compassInfo, trueNorthInfo);
        }

        // Notificar a los listeners
        for (OrientationListener listener : listeners)
            listener.onOrientationChanged(azimuth, pitch, roll);
    }

    public void setScreenRotation(float degrees) {
        screenRotation = degrees;
    }

    /**
     * Builds a rotation matrix from the stored vectors, remaps its axes, and converts the angles
     * from radians to degrees. Declination is added to azimuth and a negative result is wrapped:
     * -0.5 rad is -28.65, plus a declination of 2 gives -26.65, then 333.35. The branch is chosen
     * by the previous smoothed pitch, not by this reading.
     */
    private float[] computeOrientation() {

        SensorManager.getRotationMatrix(rotationMatrix, tempMatrix, accelValues, magValues);

        /* Si el pitch está entre -25 y 25 grados, usar el valor directo */
        if (Math.abs(pitch) < 25.0f) {
            SensorManager.remapCoordinateSystem(rotationMatrix,
                    SensorManager.AXIS_X, SensorManager.AXIS_Z,
                    remappedMatrix);

            SensorManager.getOrientation(remappedMatrix, orientationAngles);
            orientationAngles[0] = (float) Math.toDegrees(orientationAngles[0]) + declination;
            if (orientationAngles[0] < 0)
                orientationAngles[0] = 360.0f + orientationAngles[0];
            orientationAngles[1] = (float) Math.toDegrees(orientationAngles[1]);
            orientationAngles[2] = (float) Math.toDegrees(orientationAngles[2]) + screenRotation;
        } else {
            // Si no, reasignar los ejes según la rotación de pantalla
            if (screenRotation == 0.0f)
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_MINUS_X, SensorManager.AXIS_Y,
                        remappedMatrix);
            else if (screenRotation == 90.0f)
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_Y, SensorManager.AXIS_X,
                        remappedMatrix);
            else if (screenRotation == 180.0f)
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Y,
                        remappedMatrix);
            else
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_X,
                        remappedMatrix);

            // The tilted branch offsets pitch by 90 and roll by 180 after the rotation-specific
            // remapping above.
            SensorManager.getOrientation(remappedMatrix, orientationAngles);
            orientationAngles[0] = (float) Math.toDegrees(orientationAngles[0]) + declination;
            if (orientationAngles[0] < 0)
                orientationAngles[0] = 360.0f + orientationAngles[0];
            orientationAngles[1] = (float) Math.toDegrees(orientationAngles[1]) + 90.0F;
            orientationAngles[2] = (float) Math.toDegrees(orientationAngles[2]) + 180.0F;
        }
        return orientationAngles;
    }
}
