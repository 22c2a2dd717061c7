/*
 * Records GPS fixes into a track, keeps live statistics, and draws the track and its waypoints on
 * the map. Fixes arrive through locationListener and go to onNewLocation, which sets the altitude
 * source and filters by accuracy. While logging, accepted fixes go to processLocation, which
 * appends points through tryAddFix and updates segment and track totals. The dashboard fields are
 * then reformatted and published. A single shared instance holds the tracking/logging flags, the
 * current Track, timers and the on-screen Path. Many of these are touched from timer, worker and
 * handler threads, and the per-track locks guard segments and waypoints while they are read or
 * changed.
 */
package com.obdera.oruxmaps.servicios;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.GpsService;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AlertPlayer;
import unnamed.BarometerManager;
import unnamed.BaseModule;
import unnamed.DashboardStore;
import unnamed.HgtElevationReader;
import unnamed.GeoUtils;
import unnamed.GeoidReader;
import unnamed.LocationEvent;
import unnamed.LocationEventListener;
import unnamed.LocationTracker;
import unnamed.MapConfig;
import unnamed.MapProjection;
import unnamed.OverlayItem;
import unnamed.Prefs;
import unnamed.RefreshEvent;
import unnamed.Speech;
import unnamed.StoppableThread;
import unnamed.SunTimes;
import unnamed.Track;
import unnamed.TrackChangedEvent;
import unnamed.TrackExporter;
import unnamed.TrackPoint;
import unnamed.Waypoint;
import unnamed.Track.Segment;
import unnamed.TrackDatabase.DbLocation;
import unnamed.LifecycleListener.LifecycleState;
import unnamed.DashboardStore.DashboardField;
import unnamed.DashboardStore.DashboardValue;
import unnamed.DashboardStore.DashboardGroup;
import unnamed.ServiceManager.ServiceType;

/**
 * Map overlay and barometer listener that keeps one current Track; the tracking flag means GPS
 * updates are running, and logging means fixes are also being stored.
 */
public class TrackLogger extends BaseModule implements OverlayItem, BarometerManager.Listener {
    private static TrackLogger instance = null;

    private Track currentTrack;
    private boolean tracking, logging;
    private boolean addWaypointFirst;
    private boolean gpsLost;
    /**
     * lastLocation is the newest fix from any provider; pendingLocation is the last fix accepted
     * into the current segment and stays null until the segment gets its first point;
     * segmentStartLocation anchors the gradient and climb calculation.
     */
    private Location lastLocation, pendingLocation, prevLocation, segmentStartLocation;
    /**
     * Millisecond values; lastFixTime and timeDelta measure how long the user has been still, and
     * lastAltitudeTime marks where the next altitude correction ramp starts.
     */
    private long autoSegmentMillis, lastAutoSaveTime, lastFixTime, timeDelta, lastAltitudeTime;
    private float autoSegmentDist;
    private boolean autoGpx, autoKml, alertSound, noGpsAlert;
    private String alertRingtone, noGpsRingtone;
    /**
     * accumulatedDistance and accumulatedSeconds form the sliding window for maximum speed;
     * lastAutoSegmentDistance is the last distance that triggered a voice announcement.
     */
    private double accumulatedDistance, accumulatedSeconds, lastAutoSegmentDistance;
    /**
     * gpsStatus selects the interval profile applied in setGpsMode; minAccuracy is the accuracy a
     * gps fix must beat to be used.
     */
    private int gpsStatus, minTime, minDistance, minAccuracy, precisionThreshold;
    /**
     * Long.MAX_VALUE disables closing a segment after standing still; onStop only sets a finite
     * value when it is 15 s or more.
     */
    private long maxNoMoveTime = Long.MAX_VALUE;
    private int defaultTimeInterval, defaultDistInterval, noGpsTimeout; // configurations
    private MapProjection projector;
    private boolean externalGps, altitudeFromDem, calibrating, pathReady, useNmea, useBarometer;
    private double weight, calorieFactor;
    private long newSegmentGap, lastSunCalc;
    private Timer autoSegmentTimer;
    private Timer noGpsTimer;
    private Speech ttsAnnouncer;
    private StoppableThread calibrationThread, pathThread;
    /**
     * Placeholder text shown in dashboard labels when there is no value to display.
     */
    private final String noValue = "--";
    private final String zeroFraction = ".00";
    private int layerOffset, layerIndex;
    private double sunAltitude;
    private BarometerManager barometer;
    public float speed;
    public double altitude;
    public int gradient, bearing;
    private MapConfig currentLayer;
    private DashboardValue sunset = new DashboardValue(DashboardField.PUESTA_SOL),
		sunrise = new DashboardValue(DashboardField.SALIDA_SOL),
		gpsBearing = new DashboardValue(DashboardField.RUMBO_GPS),
		altitudeField = new DashboardValue(DashboardField.ALTITUD),
        maxSpeed = new DashboardValue(DashboardField.VELOCIDAD_MAXIMA),
		speedField = new DashboardValue(DashboardField.VELOCIDAD),
        movingSpeed = new DashboardValue(DashboardField.VELOCIDAD_MOV),
		elapsedTime = new DashboardValue(DashboardField.TIEMPO_GRABANDO),
        movingTime = new DashboardValue(DashboardField.TIEMPO_GRABANDO_MOV),
		distance = new DashboardValue(DashboardField.DISTANCIA_RECORRIDA),
		avgSpeed = new DashboardValue(DashboardField.VELOCIDAD_MEDIA), 
		climb = new DashboardValue(DashboardField.ALTURA_SUBIDA), 
		descent = new DashboardValue(DashboardField.ALTURA_BAJADA),
		slope = new DashboardValue(DashboardField.PENDIENTE),
		calories = new DashboardValue(DashboardField.CALORIAS);
    /**
     * Zero-padded formatters, e.g. 7 becomes "007" for the bearing and "07" for minutes and
     * seconds.
     */
    private final DecimalFormat threeDigitFormat = new DecimalFormat("000");
    private final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    /**
     * Monitor that serializes the start and stop intents sent to GpsService.
     */
    private final Object gpsLock = new Object();
    private GeoidReader geoid = new GeoidReader();
    /**
     * Current map zoom level; stroke width and dash size are divided by it so lines keep a
     * constant on-screen size.
     */
    private float zoom = 1;
    /**
     * Track outline in absolute map pixel coordinates of the current layer; draw shifts it by the
     * view offset before painting.
     */
    private Path trackPath = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * noGpsTimeout is defaultTimeInterval times segmentMultiplier, but never less than
     * minSegmentTime (two minutes).
     */
    private int segmentMultiplier = 4;
    private int minSegmentTime = 2 * 60 * 1000;

    private DashboardStore dashboard = DashboardStore.getInstance();

    /**
     * Clears the on-screen path, reloads every preference through onStop and repaints the
     * dashboard labels.
     */
    protected void resetView(Context context) {
        trackPath.reset();
        paint.setStyle(Paint.Style.STROKE);
        onStop();
        refreshFields();
    }

    @SuppressLint("NewApi")
    protected TrackLogger() {
        super();
        this.currentTrack = new Track();
        this.currentTrack.activate();
        resetView(app);
        refreshFields();
    }


    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static BaseModule getServicio() {
        if (instance == null)
            instance = new TrackLogger();
        return instance;
    }

    public Track getTrack() {
        return currentTrack;
    }

    public boolean isTracking() {
        return this.tracking;
    }

    /**
     * Asks the track for its current or a new segment; logging code calls this after a segment is
     * flushed so that the following fixes go into a fresh segment.
     */
    public void clearTrack() {
        currentTrack.currentOrNewSegment();
    }

    public void startNewTrack() {
        setTrack(new Track().activate());
    }

    /**
     * Replaces the current track, activating it when it has no current segment. It then rebuilds
     * the screen path and fields and notifies track listeners.
     */
    public void setTrack(Track track) {
        this.currentTrack = track;
        if (track.currentSegment == null)
            track.activate();

        // The (int) cast applies only to track.distance; with an integer interval this rounds down
        // to a multiple, e.g. 2750 with interval 1000 gives 2000, so the next announcement comes
        // at 3000.
        lastAutoSegmentDistance = (int) track.distance / app.settings.voiceDistanceInterval * app.settings.voiceDistanceInterval;
        updateScreenPoints(currentLayer, layerIndex);
        refreshFields();

        app.getTrackStore().post(new TrackChangedEvent());
    }

    public boolean hasTrackData() {
        return currentTrack.firstTrackPoint() != null || currentTrack.firstWaypoint() != null;
    }

    /**
     * Returns null whenever GPS tracking is off, even if an old fix is still stored.
     */
    public Location getLastLocation() {
        return tracking ? lastLocation : null;
    }

    /**
     * Projects the waypoint into pixel coordinates of the current layer, when one is known, so it
     * can be drawn and hit-tested before the next path rebuild.
     */
    public void addPoint(Waypoint point, boolean displayed) {
        if (point != null) {
            if (projector != null) {
                int[] coords = new int[2];
                projector.latLonToPixelsInt(point.latitude, point.longitude, coords);
                point.pixelX = coords[0];
                point.pixelY = coords[1];
            }
            currentTrack.addPoint(point, displayed);
        }
    }

    // interfaz overlay calcula el click
    @Override
    public List<Waypoint> filterPoints(final List<Waypoint> set, int screenTouchX, int screenTouchY, float factorAjuste) {
        Waypoint point = currentTrack.findWaypoint(screenTouchX, screenTouchY, factorAjuste, layerOffset);

        if (point != null)
            set.add(point);
        return set;
    }

    @Override
    public void setXYMapa(Location location, int[] xy) {
    }

    /**
     * Switches the fix profile. Mode 0 uses the preference values, mode 1 asks for fixes every 5
     * with no accuracy limit, and any other mode uses 30 s, 80 and accuracy 50.
     */
    public void setGpsMode(int mode) {
        if (gpsStatus != mode) {
            gpsStatus = mode;
            if (gpsStatus == 0) {
                minTime = defaultTimeInterval;
                minDistance = defaultDistInterval;
                minAccuracy = precisionThreshold;
            } else if (gpsStatus == 1) {
                minTime = 0;
                minDistance = 5;
                minAccuracy = Integer.MAX_VALUE;
            } else {
                minTime = 30 * 1000;
                minDistance = 80;
                minAccuracy = 50;
            }
            // A running GPS must be restarted for the new intervals to take effect.
            if (tracking) {
                stopGpsUpdates();
                startGpsUpdates(externalGps, false, minTime, minDistance);
            }
            // Example: defaultTimeInterval 60000 gives 240000 ms; a value of 0 gives 0, which is
            // raised to the 120000 ms floor.
            noGpsTimeout = defaultTimeInterval * segmentMultiplier;
            if (noGpsTimeout < minSegmentTime)
                noGpsTimeout = minSegmentTime;
            // Cancel then start, so the no-GPS timer runs with the new period.
            if (logging) {
                scheduleNoGpsAlert(false);
                scheduleNoGpsAlert(true);
            }
        }
        // The mode is stored in settings even when it did not change.
        app.settings.gpsMode = mode;
    }

    /**
     * Returns 0 on success, or the startGpsUpdates code (1 gps provider disabled, 2 or 3 Bluetooth
     * status) when GPS could not start. An unknown newGpsStatus returns 2 after tracking has
     * already been started.
     */
    public int startLogging(boolean externalGps, int newGpsStatus) {
        if (!tracking) {
            int ret = startGpsUpdates(externalGps, true, minTime, minDistance);
            if (ret != 0)
                return ret;

            app.settings.tracking = true;
            tracking = true;
        }

        // Modes 0 and 2 start recording into a new segment, 1 continues the current segment, and 3
        // only turns on GPS tracking without recording.
        switch (newGpsStatus) {
            case 0:
            case 2:
                logging = true;
                app.settings.logging = true;
                clearTrack();
                scheduleNoGpsAlert(true);
                break;
            case 1:
                logging = true;
                app.settings.logging = true;
                scheduleNoGpsAlert(true);
                break;
            case 3:
                break;
            default:
                return 2;
        }

        if (newGpsStatus < 3) {
            // Mostramos aviso en caso de que sea un registro con precision máxima (tiempo=0 y distancia=0)
            if (app.isMainThread() && defaultDistInterval == 0 && defaultTimeInterval == 0) {
                app.showToast(R.string.gps_warning, Toast.LENGTH_LONG);
            }

            // The auto-segment period is raised to at least 45 s; any existing timer is cancelled
            // first, so at most one runs.
            if (autoSegmentMillis > 0) { // permite guardado a 45sg.
                if (autoSegmentMillis < 45000)
                    autoSegmentMillis = 45000;
                if (autoSegmentTimer != null) {
                    autoSegmentTimer.cancel();
                    autoSegmentTimer.purge();
                }
                autoSegmentTimer = new Timer();
                TimerTask mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (logging) {
                            if (pendingLocation != null) {
                                app.postOnHandler(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Closes the current segment and feeds the last accepted
                                        // fix back in; since pendingLocation is null by then,
                                        // processLocation starts the new segment with it.
                                        if (addWaypointFirst && currentTrack.currentSegment.points.size() > 0)
                                            addLastWaypoint();
                                        currentTrack.flushAsync(null);
                                        clearTrack();
                                        Location loc = pendingLocation;
                                        pendingLocation = null;
                                        processLocation(loc);
                                    }
                                });
                            }
                        } else {
                            autoSegmentTimer.cancel();
                            autoSegmentTimer.purge();
                        }
                    }
                };
                autoSegmentTimer.schedule(mTimerTask, autoSegmentMillis, autoSegmentMillis);
            }

            String msg = newGpsStatus == 0 ? app.getString(R.string.gps_logging) :
                    newGpsStatus == 1 ? app.getString(R.string.gps_logging_cont) :
                            app.getString(R.string.gps_logging_newseg);
            // autoSegmentDist was divided by distanceFactor in onStop, so multiplying here shows
            // it again in the user's unit; minutes are whole, e.g. 90000 ms shows 1.
            app.showToast(msg + (autoSegmentMillis + autoSegmentDist == 0 ? "" :
                    "\n" + app.getString(R.string.autosegment) + ":\n" +
                            app.getString(R.string.minutos_autosegemt) + ": " + autoSegmentMillis / 60000 + "\n" +
                            app.getString(R.string.dist) + "(" + app.settings.distanceUnit + "): " +
                            autoSegmentDist * app.settings.distanceFactor), Toast.LENGTH_LONG);
        }
        // Initialises speech and aligns the announcement baseline to the distance already
        // recorded.
        if (app.settings.voiceDistance || app.settings.ttsEnabled) {
            ttsAnnouncer = Speech.getInstance();
            ttsAnnouncer.init();
            lastAutoSegmentDistance = (int) currentTrack.distance / app.settings.voiceDistanceInterval * app.settings.voiceDistanceInterval;
        }
        saveState();

        // Publishes the new flags to the dispatcher after the state is saved.
        dispatcher.setState(ServiceType.TRACKLOGGER, computeStatusFlags());
        app.updateWidgets(true);

        return 0;
    }

    /**
     * Stops recording and, when newGpsStatus is 0, also stops GPS. A track with data is flushed,
     * and the handler is passed to flushAsync.
     */
    public void stopLogging(int newGpsStatus, final Handler handler) {
        if (logging) {
            if (hasTrackData()) {
                // Marks the end of the open segment with a waypoint when the start-waypoint option
                // is on.
                if (addWaypointFirst && currentTrack.currentSegment.points.size() > 0) {
                    addLastWaypoint();
                }
                // Captured so the export thread keeps working on this track even if currentTrack
                // is replaced meanwhile.
                final Track track = currentTrack;
                // Without automatic export the stats are recalculated and the flush runs here;
                // with export the GPX/KML files are written on a new thread before the flush.
                if (!autoGpx && !autoKml) {
                    currentTrack.recalculateStats(true);
                    currentTrack.flushAsync(handler);
                } else {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (track != null) {
                                if (autoGpx) {
                                    TrackExporter.saveGpx(app.settings.exportPath, track);
                                }
                                if (autoKml) {
                                    // saveWpts, saveTracks, saveSeconTracks, saveRoutes
                                    TrackExporter.saveKml(app.settings.exportPath, track, false, true, false, true);
                                }
                                track.flushAsync(handler);
                            }
                        }
                    });
                    t.start();
                }
            } else if (currentTrack.databaseId != -1) {
                currentTrack.updateAsync(null, false);
                currentTrack = new Track().activate();
            }
        }

        logging = false;
        app.settings.logging = false;

        // Any other value keeps GPS tracking on, so position and speed keep updating without
        // recording.
        if (newGpsStatus == 0) {
            if (calibrationThread != null) {
                calibrating = false;
                calibrationThread.requestStop();
                calibrationThread = null;
            }
            stopGpsUpdates();
            tracking = false;
            app.settings.tracking = false;
            lastLocation = null;
            bearing = 0;
            speed = 0;
            altitude = 0;
        }
        // Gradient resets in both cases, so the slope field shows 0 when logging is not active.
        gradient = 0;

        if (autoSegmentTimer != null) {
            autoSegmentTimer.cancel();
            autoSegmentTimer.purge();
        }

        if (ttsAnnouncer != null) {
            ttsAnnouncer.shutdown();
            ttsAnnouncer = null;
        }

        // With logging now false, this cancels the no-GPS timer.
        scheduleNoGpsAlert(false);
        pendingLocation = null;
        refreshFields();
        saveState();
        dispatcher.setState(ServiceType.TRACKLOGGER, computeStatusFlags());
        app.updateWidgets(true);
    }

    public void restartGps() {
        stopGpsUpdates();
        startGpsUpdates(false, false, minTime, minDistance);
    }

    /**
     * Shifts the current altitude by value; with recalc the points recorded since the last
     * correction are shifted too. adjustAltitudes must run before lastAltitudeTime is reset,
     * because it uses the old value as the ramp start.
     */
    public void addAltitude(double value, boolean recalc) {
        altitude += value;
        if (recalc)
            adjustAltitudes(value);
        if (lastLocation != null)
            lastLocation.setAltitude(altitude);
        lastAltitudeTime = System.currentTimeMillis();
    }

    /**
     * Averages GPS altitude over good fixes to recalibrate the barometer. GPS is restarted with no
     * time or distance limit, and calibrating=true keeps onNewLocation from using the barometer or
     * recording. Fixes still reach the listener below through publishLocation.
     */
    public void calibrateAltitude(final boolean updateAltitude) {
        if (calibrationThread != null)
            calibrationThread.requestStop();
        stopGpsUpdates();
        calibrating = true;
        lastLocation = null;
        startGpsUpdates(externalGps, false, 0, 0);
        calibrationThread = new StoppableThread() {
            int sampleCount, skipped;
            double altitudeSum;

            final LocationEventListener mListener = new LocationEventListener() {
                @Override
                public void onLocationEvent(LocationEvent event) {
                    // Locked on the listener because the event thread writes these counters while
                    // the handler thread later reads them. The first 40 fixes are discarded as
                    // settling time.
                    synchronized (mListener) {
                        if (skipped < 40)
                            skipped++;
                        else {
                            altitudeSum += event.location.getAltitude();
                            sampleCount++;
                        }
                    }
                }
            };

            @Override
            public void run() {
                eventBus.subscribe(LocationEvent.TYPE, mListener);
                final long timePoint = System.currentTimeMillis();
                // Polls once a second until stopped, 120 s have passed or 40 samples are
                // collected.
                while (!stopped && System.currentTimeMillis() - timePoint < 120000 && sampleCount < 40) // maximo 2 min, 40 fix buenos
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                eventBus.unsubscribe(LocationEvent.TYPE, mListener);
                if (stopped)
                    return;
                app.postOnHandler(new Runnable() {
                    @Override
                    public void run() {
                        // The handler may run after requestStop, so the stop flag is checked
                        // again.
                        if (stopped)
                            return;
                        double altPrev, altNew, altDif;
                        if (tracking) {
                            synchronized (mListener) {
                                // Sets the barometer to the mean GPS altitude, persists the
                                // derived sea-level pressure, and applies the resulting altitude
                                // jump; e.g. a reading of 480 that becomes 500 adds +20 through
                                // addAltitude.
                                if (barometer != null && sampleCount > 0) {
                                    altPrev = barometer.getAltitude();
                                    barometer.setAltitude(altitudeSum / sampleCount);
                                    altNew = barometer.getSeaLevel();
                                    app.settings.seaLevelPressure = altNew;
                                    Prefs.saveAltitude(altNew);
                                    altNew = barometer.getAltitude();
                                    altDif = altNew - altPrev;
                                    addAltitude(altDif, updateAltitude);
                                }
                            }
                            // While gpsLost is set, the unrestricted interval stays in force until
                            // a fix of good accuracy arrives.
                            if (!gpsLost) {
                                stopGpsUpdates();
                                startGpsUpdates(externalGps, false, minTime, minDistance); // reiniciamos el ciclo del gps
                            }
                            AlertPlayer.vibrateLong();
                            AlertPlayer.playRingtone(null);
                            if (sampleCount > 0) {
                                app.showToast(R.string.cal_correct, Toast.LENGTH_LONG);
                            } else {
                                app.showToast(R.string.cal_correct_err, Toast.LENGTH_LONG);
                            }
                        }
                        // Runs even when not tracking, so the calibration flags are always
                        // cleared.
                        calibrationThread = null;
                        calibrating = false;
                    }
                });
            }
        };

        calibrationThread.start();
    }

    @Override
    public void setNivelZoom(float nivel) {
        this.zoom = nivel;
        paint.setStrokeWidth(app.settings.trackWidth / nivel);
        updatePathEffect();
    }

    @Override
    public void draw(Canvas canvas, int drawType, float px, float py, float sx, float sy, float rot) {
        if (!pathReady)
            return;

        switch (drawType) {
		    case 1:
		        // The path is stored in map pixels and is shifted in place, so it must be shifted
		        // back after drawing.
		        trackPath.offset(-px, -py);
		        canvas.drawPath(trackPath, paint);
		        trackPath.offset(px, py);
		        break;
		    case 2:
		        canvas.save();
		        // With the canvas scaled by 1/zoom, the translation is multiplied by zoom to land
		        // on the same map pixel while the bitmap is drawn unscaled.
		        canvas.scale(1 / zoom, 1 / zoom); // para pintar los wpt a tamaño real
		        try {
		            currentTrack.pointLock.readLock().lock();
		            for (Waypoint point : currentTrack.waypoints) {
		                canvas.save();
		                canvas.translate(zoom * (point.pixelX - px), zoom * (point.pixelY - py));
		                canvas.rotate(rot);
		                if (point.altBitmap == null)
		                    point.prepareBitmap(Waypoint.Anchor.CENTRO_ABAJO);
		                canvas.drawBitmap(point.altBitmap, point.altOffsetX, point.altOffsetY, null);
		                canvas.restore();
		            }
		        } finally {
		            currentTrack.pointLock.readLock().unlock();
		        }
		        canvas.restore();
		        break;
		    default:
		        break;
		}
	}

    @Override
    public void updateScreenPoints(final MapConfig currLayer, final int layerIndex) {
        if (currLayer != null && currLayer.levels[layerIndex].getProjection() != null) {
            this.currentLayer = currLayer;
            this.layerIndex = layerIndex;
            layerOffset = this.currentLayer.levels[this.layerIndex].zoom;
        }
        if (currentLayer != null && currentLayer.levels[this.layerIndex].getProjection() != null) {
            projector = currentLayer.levels[this.layerIndex].getProjection();
            pathReady = false;
            if (pathThread != null)
                pathThread.requestStop();
            // Track and projection are captured so the worker uses a consistent pair even if
            // fields change during the build.
            final Track track = this.currentTrack;
            final MapProjection projer = projector;
            pathThread = new StoppableThread() {
                @Override
                public void run() {
                    Path path = new Path();
                    // Calculamos el track para pintarlo en pantalla
                    int[] coordsPrecal = new int[2];
                    int[] coords = new int[2];
                    try {
                        track.pointLock.readLock().lock();
                        for (Waypoint point : track.waypoints) {
                            projer.latLonToPixelsInt(point.latitude, point.longitude, coordsPrecal);
                            point.pixelX = coordsPrecal[0];
                            point.pixelY = coordsPrecal[1];
                        }
                    } finally {
                        track.pointLock.readLock().unlock();
                    }
                    try {
                        track.segmentLock.readLock().lock();
                        for (Segment segment : track.segments) {
                            int stride, count = segment.points.size();
                            // Segments with a single point add nothing to the path.
                            if (count > 1) {
                                // Example: 5000 points give stride 3, so indices 0, 3, ... 4998
                                // are used (about 1667 points) plus the final point; under 2000
                                // points stride is 1.
                                stride = count / 2000 + 1; // seleccionamos sólo 1 de cada stride puntos (no mas de 2000 por segmento)
                                TrackPoint start = segment.points.get(0);
                                projer.latLonToPixelsInt(start.latitude, start.longitude, coordsPrecal);
                                path.moveTo(coordsPrecal[0], coordsPrecal[1]);
                                coords[0] = coordsPrecal[0];
                                coords[1] = coordsPrecal[1];
                                for (int i = stride; i < count; i += stride) {
                                    TrackPoint point = segment.points.get(i);
                                    projer.latLonToPixelsInt(point.latitude, point.longitude, coordsPrecal);
                                    // ignoramos puntos que caen en el mismo píxel que el último punto dibujado
                                    if (coordsPrecal[0] != coords[0] || coordsPrecal[1] != coords[1]) {
                                        path.lineTo(coordsPrecal[0], coordsPrecal[1]);
                                        coords[0] = coordsPrecal[0];
                                        coords[1] = coordsPrecal[1];
                                    }
                                }
                                // The last point is always joined so the line ends at the real
                                // segment end even when the stride skipped it.
                                TrackPoint end = segment.points.get(count - 1);
                                projer.latLonToPixelsInt(end.latitude, end.longitude, coordsPrecal);
                                path.lineTo(coordsPrecal[0], coordsPrecal[1]);
                            }
                        }
                    } finally {
                        track.segmentLock.readLock().unlock();
                    }
                    app.postOnHandler(new Runnable() {
                        @Override
                        public void run() {
                            // A stopped build does not replace the path, but pathReady is set and
                            // a refresh is posted either way.
                            if (!stopped)
                                trackPath = path;
                            pathReady = true;
                            app.getTrackStore().post(new RefreshEvent());
                        }
                    });

                }
            };
            pathThread.start();
        }
    }

    @Override
    public void afterUpdate(MapConfig currLayer, int layer) {
    }

    /**
     * Posts a LocationEvent; while logging it carries the current segment's speed, distance and
     * duration, otherwise the fix's own speed and zeros.
     */
    protected void publishLocation(Location location) {
        double segmentSpeed;
        double segmentDistance;
        long segmentDuration;
        if (logging) {
            segmentSpeed = currentTrack.currentSegment.speed;
            segmentDistance = currentTrack.currentSegment.distance;
            segmentDuration = currentTrack.currentSegment.duration;
        } else {
            segmentSpeed = location.getSpeed();
            segmentDistance = 0;
            segmentDuration = 0;
        }
        eventBus.post(new LocationEvent(location, segmentSpeed, segmentDistance, segmentDuration));
    }

    /**
     * Sets the fix altitude in order of priority: barometer, then DEM elevation, then GPS
     * altitude, with the geoid height added when NMEA correction is on.
     */
    protected void onNewLocation(Location location) {
        double noCorrection = 0;
        if (useBarometer && barometer != null && !calibrating) {
            double baroAltitude = barometer.getAltitude();
            // Written as a negated comparison so a NaN barometer reading also drops the whole fix.
            if (!(baroAltitude > -9999))
                return;
            location.setAltitude(baroAltitude);
        } else if (altitudeFromDem) {
            float demAltitude = HgtElevationReader.getInstance().getElevation(location.getLatitude(), location.getLongitude());
            if (demAltitude > -9999) {
                location.setAltitude(demAltitude);
            } else {
                double gpsAltitude = location.getAltitude();
                location.setAltitude((useNmea ? geoid.geoidHeight(location.getLatitude(), location.getLongitude()) : noCorrection) + gpsAltitude);
            }
        } else {
            double gpsAltitude = location.getAltitude();
            location.setAltitude((useNmea ? geoid.geoidHeight(location.getLatitude(), location.getLongitude()) : noCorrection) + gpsAltitude);
        }
        double previousAltitude;
        if (lastLocation != null) {
            previousAltitude = lastLocation.getAltitude();
        } else {
            previousAltitude = location.getAltitude();
            // aviso del primer fix
            if (alertSound && tracking && !calibrating) {
                AlertPlayer.vibrateLong();
                AlertPlayer.playRingtone(alertRingtone);
            }
        }
        lastLocation = location;
        // Only fixes from the gps provider update speed, bearing, altitude and the track; others
        // still refresh the sun times and are published.
        if ("gps".equals(location.getProvider())) {
            if (location.getAccuracy() < minAccuracy) {
                // A good fix after a lost period restores the normal time and distance intervals.
                if (gpsLost) {
                    gpsLost = false;
                    stopGpsUpdates();
                    startGpsUpdates(externalGps, false, minTime, minDistance);
                }
                speed = location.getSpeed();
                // Below 0.25 the reported bearing is unreliable, so the last bearing is kept and
                // written back into the fix.
                if (speed > 0.25f)
                    bearing = (int) location.getBearing();
                else
                    location.setBearing(bearing);
                // Smooths altitude with the previous fix, e.g. 100 and 104 give 102.
                altitude = (location.getAltitude() + previousAltitude) / 2;
                location.setAltitude(altitude);
                updateAltitudeField();
                updateBearingField();
                updateSpeedField();
                if (logging && !calibrating && location.getTime() > 0)
                    processLocation(location);
            } else if (!gpsLost && !externalGps) {
                // precision insuficiente: pedimos fixes sin limites de tiempo ni distancia
                gpsLost = true;
                stopGpsUpdates();
                startGpsUpdates(externalGps, false, 0, 0);
            }
        }
        updateSunTimes(lastLocation);
        dashboard.publishAll(DashboardGroup.GPS, sunrise, sunset, altitudeField, gpsBearing, speedField, movingSpeed);
        publishLocation(location);
    }

    // ============================================
    // Private membres
    // ============================================

    private void addTrackPoint(TrackPoint point, int x, int y, boolean newSegment) {
        currentTrack.currentSegment.points.add(point);
        // Nuevo segmento: añadir punto de inicio
        if (newSegment) {
            trackPath.moveTo(x, y);
            if (addWaypointFirst)
                addPoint(new Waypoint(currentTrack, 0, 0, // lon, lat, alt, t
                        point.longitude, point.latitude, point.altitude, new Date(), 38, null, ""), false);
        }
        // Punto siguiente: dibujar línea al anterior punto
        else {
            trackPath.lineTo(x, y);
        }
    }

    /**
     * Adds a location fix using appropriate status logic
     */
    private void processLocation(Location location) {
        boolean newSegment = false;
        double distanceDelta = 0;
        
        if (pendingLocation != null) { // recuperado del estado de pausa
            // While still, paused time grows by the increase since the previous fix: with
            // lastFixTime 0 and still fixes at 10 s and 25 s, increments are 10000 and 15000 ms,
            // totalling 25 s paused.
            if (speed < 0.25) {
                long stillTime = location.getTime() - lastFixTime;
                long stillIncrement = stillTime - timeDelta;
                timeDelta = stillTime;
                // Standing still longer than maxNoMoveTime closes the segment; the next fix then
                // starts a new one.
                if (stillTime > maxNoMoveTime) {
                    if (addWaypointFirst)
                        addLastWaypoint();
                    currentTrack.flushAsync(null);
                    clearTrack();
                    pendingLocation = null;
                    return;
                } else {
                    currentTrack.currentSegment.pausedTime += stillIncrement;
                    currentTrack.pausedTime += stillIncrement;
                }
            } else {
                timeDelta = 0;
                lastFixTime = location.getTime();
            }
            distanceDelta = GeoUtils.distance(location.getLatitude(), location.getLongitude(), pendingLocation.getLatitude(), pendingLocation.getLongitude());
            // Too short a move is ignored and pendingLocation stays, so distance keeps being
            // measured from the last accepted point.
            if (distanceDelta < minDistance)
                return;
            else if (autoSegmentDist > 0 && currentTrack.currentSegment.distance > autoSegmentDist)
                newSegment = true;
            prevLocation = pendingLocation;
        } else {
            // After the first segment, a new segment is not started while stationary.
            if (speed < 0.25 && currentTrack.segments.size() > 1)
                return;
            prevLocation = location;
            segmentStartLocation = prevLocation;
            timeDelta = 0;
            lastFixTime = location.getTime();
            accumulatedDistance = 0;
            accumulatedSeconds = 0;
        }
        // Totals are updated only when the point was actually stored; a busy segment lock drops
        // the fix.
        if (tryAddFix(location)) {
            pendingLocation = location;
            // newSegmentGap is at most 15000 ms, so the track is flushed at least every 15 s of
            // fix time while points keep arriving.
            if (location.getTime() - lastAutoSaveTime > newSegmentGap) { // autosalvado periódico del track
                lastAutoSaveTime = location.getTime();
                currentTrack.flushAsync(null);
            }

            final long currentTime = pendingLocation.getTime();
            final long timeSpan = currentTime - prevLocation.getTime();

            accumulatedDistance += distanceDelta;
            accumulatedSeconds += timeSpan / 1000.0;

            // Maximum speed uses windows of at least 10 s, and only after the segment lasts over
            // 20 s, e.g. 55 in 11 s gives 5 per second.
            if (accumulatedSeconds >= 10 && currentTrack.currentSegment.duration > 20000) { // velocidad máxima medida en tramos de al menos 10s
                double speed = accumulatedDistance / accumulatedSeconds;
                if (speed > currentTrack.maxSpeed)
                    currentTrack.maxSpeed = speed;
                if (speed > currentTrack.currentSegment.maxSpeed)
                    currentTrack.currentSegment.maxSpeed = speed;
                accumulatedDistance = accumulatedSeconds = 0;
            }

            currentTrack.currentSegment.duration = currentTime - currentTrack.currentSegment.startTime;
            currentTrack.duration += timeSpan;
            currentTrack.currentSegment.distance += distanceDelta;
            currentTrack.distance += distanceDelta;

            if (currentTrack.currentSegment.duration > 0) {
                // Durations are in milliseconds, hence the factor 1000 to give distance per
                // second.
                currentTrack.currentSegment.speed = 1000.0 * currentTrack.currentSegment.distance / currentTrack.currentSegment.duration;
                currentTrack.averageSpeed = 1000.0 * currentTrack.distance / currentTrack.duration;
            }

            if ((currentTrack.currentSegment.duration - currentTrack.currentSegment.pausedTime) > 0) {
                currentTrack.currentSegment.averageSpeed = 1000.0 * currentTrack.currentSegment.distance / (currentTrack.currentSegment.duration - currentTrack.currentSegment.pausedTime);
                currentTrack.averageMovingSpeed = 1000.0 * currentTrack.distance / (currentTrack.duration - currentTrack.pausedTime);
            }

            double diffAltitude;
            long diffTime;
            // Gradient and climb are computed only once the position has moved more than 50 from
            // the anchor, e.g. +6 over 60 gives a gradient of 10.
            double segmentDist = GeoUtils.distance(segmentStartLocation.getLatitude(), segmentStartLocation.getLongitude(), pendingLocation.getLatitude(), pendingLocation.getLongitude());
            if (segmentDist > 50) {
                diffAltitude = altitude - segmentStartLocation.getAltitude();
                gradient = (int) (100 * diffAltitude / segmentDist);
                diffTime = currentTime - segmentStartLocation.getTime();

                // Changes within ±0.8 are ignored as noise; descent accumulates negative values.
                if (diffAltitude >= 0.8) {
                    currentTrack.currentSegment.ascent += diffAltitude;
                    currentTrack.currentSegment.movingTime += diffTime;
                    currentTrack.totalAscent += diffAltitude;
                    currentTrack.movingTime += diffTime;

                } else if (diffAltitude <= -0.8) {
                    currentTrack.currentSegment.descent += diffAltitude;
                    currentTrack.currentSegment.stoppedTime += diffTime;
                    currentTrack.totalDescent += diffAltitude;
                    currentTrack.stoppedTime += diffTime;
                }
                // The anchor moves on every 50-step, so small changes below the threshold are
                // dropped rather than carried over.
                segmentStartLocation = pendingLocation;
            }

            if (altitude > currentTrack.currentSegment.maxAltitude)
                currentTrack.currentSegment.maxAltitude = altitude;
            if (altitude < currentTrack.currentSegment.minAltitude)
                currentTrack.currentSegment.minAltitude = altitude;
            if (altitude > currentTrack.maxAltitude)
                currentTrack.maxAltitude = altitude;
            if (altitude < currentTrack.minAltitude)
                currentTrack.minAltitude = altitude;

            updateAvgSpeedFields();
            updateDistanceFields();
            updateDescentField();
            updateClimbField();
            updateTimeFields();
            updateSlopeField();
            updateMaxSpeedField();
            dashboard.publishAll(DashboardGroup.GPS, elapsedTime, calories, movingTime, climb, descent, avgSpeed, movingSpeed, distance, slope, maxSpeed);

            // TTS
            if (app.settings.voiceDistance && ttsAnnouncer != null) {
                double currentDistance = currentTrack.distance;
                // Announces distance, average speed and elapsed time each time another interval
                // multiple is crossed.
                if (currentDistance - lastAutoSegmentDistance >= app.settings.voiceDistanceInterval) {
                    lastAutoSegmentDistance = (int) currentDistance / app.settings.voiceDistanceInterval * app.settings.voiceDistanceInterval;
                    String msg = String.format(app.getString(R.string.tts_distancia), distance.toString());
                    ttsAnnouncer.speak(msg, 1);
                    msg = String.format(app.getString(R.string.tts_velo), avgSpeed.toString());
                    ttsAnnouncer.speak(msg, 1);
                    msg = String.format(app.getString(R.string.tts_tiempo), elapsedTime.label + elapsedTime.value);
                    ttsAnnouncer.speak(msg, 1);
                    ttsAnnouncer.notifyListeners();
                }
            }


            // Closes the segment and reprocesses the same fix, which then becomes the first point
            // of the new segment.
            if (newSegment) {
                if (addWaypointFirst)
                    addLastWaypoint();
                currentTrack.flushAsync(null);
                clearTrack();
                pendingLocation = null;
                processLocation(location); // procesa el location
            }
            app.updateWidgets(false);
        }
    }

    /**
     * Projects and appends the fix only if the segment write lock is free right now; it never
     * waits, returning false so the caller skips the fix. Without a projection the pixel
     * coordinates stay 0,0.
     */
    private boolean tryAddFix(Location location) {
        boolean success = false;

        final long time = location.getTime();
        final double lon = location.getLongitude();
        final double lat = location.getLatitude();
        final float alt = (float) location.getAltitude();
        int[] coords = {0, 0};
        if (projector != null)
            projector.latLonToPixelsInt(lat, lon, coords);
        TrackPoint point = new TrackPoint(lon, lat, alt, time);
        if (currentTrack.segmentLock.writeLock().tryLock()) {
            try {
                if (currentTrack.currentSegment.points.size() > 0) {
                    // Agregamos un punto al segmento actual
                    addTrackPoint(point, coords[0], coords[1], false);
                } else {
                    // Iniciamos un nuevo segmento
                    currentTrack.currentSegment.startTime = location.getTime();
                    // createdAt is only set for the first point of the track's first segment.
                    if (currentTrack.segments.size() == 1)
                        currentTrack.createdAt = new Date(currentTrack.currentSegment.startTime);
                    addTrackPoint(point, coords[0], coords[1], true);
                }
            } finally {
                currentTrack.segmentLock.writeLock().unlock();
            }
            success = true;
        }

        return success;
    }

    /**
     * start=true replaces any running timer with one that checks every noGpsTimeout ms; with the
     * alert option off, or start=false, the timer is cancelled.
     */
    private void scheduleNoGpsAlert(boolean start) {
        if (noGpsAlert && start) {
            if (noGpsTimer != null) {
                noGpsTimer.cancel();
                noGpsTimer.purge();
            }
            noGpsTimer = new Timer();
            TimerTask alertTask = new TimerTask() {
                @Override
                public void run() {
                    if (logging && noGpsAlert) {
                        // Alerts when the last fix time is older than the timeout compared with
                        // the system clock; no alert before the first fix.
                        if (lastLocation != null && (System.currentTimeMillis() - lastLocation.getTime()) > noGpsTimeout) {
                            AlertPlayer.vibrateLong();
                            AlertPlayer.playRingtone(noGpsRingtone);
                        }
                    } else {
                        if (noGpsTimer != null) {
                            noGpsTimer.cancel();
                            noGpsTimer.purge();
                        }
                        noGpsTimer = null;
                    }
                }
            };
            noGpsTimer.schedule(alertTask, noGpsTimeout, noGpsTimeout);
        } else {
            if (noGpsTimer != null) {
                noGpsTimer.cancel();
                noGpsTimer.purge();
            }
            noGpsTimer = null;
        }
    }

    /**
     * Drops a waypoint at the last recorded point, named from the segment summary.
     */
    private void addLastWaypoint() {
        TrackPoint point = currentTrack.lastTrackPoint();
        if (point != null) {
            String name = TrackExporter.describeSegment(currentTrack.currentSegment);
            addPoint(new Waypoint(currentTrack, 0, 0, // lon, lat, alt, t
                    point.longitude, point.latitude, point.altitude, new Date(), 15, null, name), false);
        }
    }

    /**
     * Returns 0 on success, 1 if the gps provider is disabled, and 2 or 3 for Bluetooth status 1
     * or 2 on an external receiver. Registration with LocationTracker is posted to the main
     * handler.
     */
    private int startGpsUpdates(boolean externalGps, boolean startGuiding, long time, float distance) {
        final LocationTracker tracker = LocationTracker.getInstance();
        if (externalGps) {
            int btStatus = tracker.getBluetoothStatus();
            if (btStatus == 1)
                return 2;    // error
            if (btStatus == 2)
                return 3;
        } else {
            if (!tracker.isProviderEnabled("gps"))
                return 1;
        }
        if (useBarometer && BarometerManager.isAvailable()) {
            barometer = BarometerManager.getInstance();
            barometer.addListener(this);
        }
        // Zero forces the sun times to be recalculated on the next fix.
        lastSunCalc = 0;
        this.externalGps = externalGps;
        app.settings.externalGps = externalGps;
        startGpsService();
        final boolean external = externalGps;

        app.postOnHandler(new Runnable() {
            @Override
            public void run() {
                tracker.startTracking(external, startGuiding, time, 0, locationListener);
            }
        });
        return 0;
    }

    /**
     * Unregistration is posted to the handler, so it runs after any start request posted earlier.
     */
    private void stopGpsUpdates() {
        app.postOnHandler(new Runnable() {
            @Override
            public void run() {
                LocationTracker.getInstance().stopTracking(locationListener);
            }
        });
        if (barometer != null)
            barometer.removeListener(this);
        stopGpsService();
    }

    /**
     * Forwards every location to onNewLocation; provider and status changes are ignored.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public void startGpsService() {
        synchronized (gpsLock) {
            Intent serviceIntent = new Intent(app, GpsService.class);
            app.startService(serviceIntent);
        }
    }

    public void stopGpsService() {
        synchronized (gpsLock) {
            Intent serviceIntent = new Intent(app, GpsService.class);
            app.stopService(serviceIntent);
        }
    }

    /**
     * Spreads a correction linearly over points recorded since the last one. Example: +10 with the
     * last correction 100 s ago gives +5 to a point 50 s in and +10 to a point 100 s in; older
     * points are unchanged. Segment extremes shift by the full change.
     */
    private void adjustAltitudes(double change) {
        if (currentTrack.currentSegment != null && currentTrack.currentSegment.points.size() > 0) {
            long timeSpan = System.currentTimeMillis() - lastAltitudeTime;
            try {
                currentTrack.segmentLock.writeLock().lock();
                for (TrackPoint point : currentTrack.currentSegment.points) {
                    if (point.time > lastAltitudeTime) {
                        point.altitude += change * (point.time - lastAltitudeTime) / timeSpan;
                    }
                }
            } finally {
                currentTrack.segmentLock.writeLock().unlock();
            }
            currentTrack.currentSegment.maxAltitude += change;
            currentTrack.currentSegment.minAltitude += change;
            currentTrack.erase();
        }
    }

    /*************************************************************************
     *  UI Updates
     *************************************************************************/

    protected void refreshFields() {
		updateBearingField();
		updateAltitudeField();
		updateSpeedField();
		updateTimeFields();
		updateDistanceFields();
		updateAvgSpeedFields();
		updateClimbField();
		updateDescentField();
		updateSlopeField();
        updateMaxSpeedField();
    }

    protected void resetSunCache() {
        this.lastSunCalc = 0;
    }

    /**
     * Recomputes sunrise and sunset at most once per local day; without a location, both show the
     * placeholder.
     */
    protected void updateSunTimes(Location location) {
        if (location != null) {
            final long time = System.currentTimeMillis();
            if (time - lastSunCalc > 24 * 60 * 60 * 1000) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                TimeZone tz = TimeZone.getDefault();
                // Whole hours only, e.g. 19800000 ms gives 5; the DST savings are added when the
                // zone is in daylight time.
                int manualDT = (int) (tz.getRawOffset() / (1000 * 60 * 60));
                double stdDT = manualDT + ((tz.inDaylightTime(new Date())) ? (int) (tz.getDSTSavings() / (1000 * 60 * 60)) : 0);
                SunTimes st = new SunTimes(location.getLatitude(), location.getLongitude(), new Date(), stdDT, sunAltitude);
                // When the sun does not both rise and set, lastSunCalc is not updated, so the
                // calculation repeats on the next fix.
                if (st.hasRise() && st.hasSet()) {
                    Date setDate = st.getSetDate();
                    String time2;
                    if (setDate != null) {
                        time2 = dateFormat.format(setDate);
                        sunset.label = time2;
                    }
                    Date riseDate = st.getRiseDate();
                    if (riseDate != null) {
                        time2 = dateFormat.format(riseDate);
                        sunrise.label = time2;
                    }
                    // Start of the current UTC day minus the raw offset, e.g. offset +1 h gives
                    // 23:00 UTC of the previous day. The next recalculation comes 24 h after that
                    // point.
                    lastSunCalc = time - time % (24 * 60 * 60 * 1000) - TimeZone.getDefault().getRawOffset();
                }
            }
        } else {
            sunset.label = noValue;
            sunrise.label = noValue;
        }
    }

    protected void updateBearingField() {
        if (tracking)
            gpsBearing.label = threeDigitFormat.format(bearing);
        else
            gpsBearing.label = noValue;
    }

    protected void updateAltitudeField() {
        if (tracking)
            altitudeField.label = String.valueOf((int) (altitude * app.settings.altitudeFactor));
        else
            altitudeField.label = noValue;
    }

    /**
     * Integer part in the label, fraction in the value: converter values above 10 use sixtieths
     * (5.5 becomes 5 and ":30"), others hundredths (5.5 becomes 5 and ".50").
     */
    protected void updateMaxSpeedField() {
        if (currentTrack != null) {
            double speed = app.settings.speedConverter.convert(currentTrack.maxSpeed);
            maxSpeed.label = String.valueOf((int) speed);
            if (app.settings.speedConverter.getValue() > 10) // HH:MM
                maxSpeed.value = ":" + twoDigitFormat.format((int) ((speed - (int) speed) * 60));
            else
                maxSpeed.value = "." + twoDigitFormat.format(Math.abs((int) ((speed - (int) speed) * 100)));
        } else {
            maxSpeed.label = noValue;
            maxSpeed.value = zeroFraction;
        }
    }

	/**
	 * Decimal places drop with magnitude: 5.67 shows ".67", 12.34 shows ".3", and 150 has no
	 * fraction.
	 */
	protected void updateSpeedField() {
		if (tracking) {
			double speed = app.settings.speedConverter.convert(this.speed);			
			speedField.label = String.valueOf((int) speed);
			if (app.settings.speedConverter.getValue() > 10) // HH:MM
				speedField.value = ":" + twoDigitFormat.format((int) ((speed - (int) speed) * 60));
			else if (speed < 10) 				
				speedField.value = "." + twoDigitFormat.format((int) ((speed - (int) speed) * 100));
			else if (speed < 100)
				speedField.value = "." + (int) ((speed - (int) speed) * 10);
			else
				speedField.value = "";
		} else {
			speedField.label = noValue;
			speedField.value = zeroFraction;
		}
	}

	/**
	 * Example: 3723000 ms shows "01:02" and ":03"; above 99 hours the hours read "XX". Moving time
	 * subtracts paused time and falls back to the elapsed value when there is no positive
	 * difference.
	 */
	protected void updateTimeFields() {
		if (currentTrack != null) {
			long span = currentTrack.duration;
			long hrs = span / 3600000;
			long mins = (span - hrs * 3600000) / 60000;
			long secs = (span - hrs * 3600000 - mins * 60000) / 1000;
			if (hrs > 99)
				elapsedTime.label = "XX:" + twoDigitFormat.format(mins);
			else
				elapsedTime.label = twoDigitFormat.format(hrs) + ":" +
						twoDigitFormat.format(mins);
			elapsedTime.value = ":" + twoDigitFormat.format(secs);

            if (currentTrack.pausedTime > 0) {
                span = currentTrack.duration - currentTrack.pausedTime;
                if (span > 0) {
                    hrs = span / 3600000;
                    mins = (span - hrs * 3600000) / 60000;
                    secs = (span - hrs * 3600000 - mins * 60000) / 1000;
                    if (hrs > 99)
                        movingTime.label = "XX:" + twoDigitFormat.format(mins);
                    else
                        movingTime.label = twoDigitFormat.format(hrs) + ":" + twoDigitFormat.format(mins);
                    movingTime.value = ":" + twoDigitFormat.format(secs);
                } else {
                    movingTime.label = elapsedTime.label;
                    movingTime.value = elapsedTime.value;
                }
            } else {
                movingTime.label = elapsedTime.label;
                movingTime.value = elapsedTime.value;
            }
		} else {
			elapsedTime.label = noValue;
			elapsedTime.value = ":00";
            movingTime.label = noValue;
            movingTime.value = ":00";
		}
	}

	protected void updateDistanceFields() {
		if (currentTrack != null) {
			// distanceFactor converts the stored distance into the display unit; the fraction is
			// shown as two digits.
			double dist = currentTrack.distance * app.settings.distanceFactor;
			distance.label = String.valueOf((int) dist);
			distance.value = "." + twoDigitFormat.format((int) ((dist - (int) dist) * 100));
			// calorías = peso x minutos en movimiento x 0.0175 x MET
			int calorieLogBurned = (int) ((currentTrack.duration - currentTrack.pausedTime) / 60000.0 * weight * 0.0175 * calorieFactor);
			if (calorieLogBurned > 0)
				calories.label = String.valueOf(calorieLogBurned);
		} else {
			distance.label = noValue;
			distance.value = zeroFraction;
			calories.label = noValue;
		}
	}

	protected void updateAvgSpeedFields() {
		if (currentTrack != null) {
			double avgSpeedMeters = currentTrack.averageSpeed;
			double avgSpeed = app.settings.speedConverter.convert(avgSpeedMeters);
			this.avgSpeed.label = String.valueOf((int) avgSpeed);
			if (app.settings.speedConverter.getValue() > 10)
				// HH:MM
				this.avgSpeed.value = ":" + twoDigitFormat.format((int) ((avgSpeed - (int) avgSpeed) * 60));
			else
				this.avgSpeed.value = "." + twoDigitFormat.format(Math.abs((int) ((avgSpeed - (int) avgSpeed) * 100)));

            // Moving speed is recomputed from distance over whole moving seconds; zero seconds
            // give 0 instead of dividing.
            long span = (currentTrack.duration - currentTrack.pausedTime) / 1000;
            double avgMovingSpeed = span > 0 ? app.settings.speedConverter.convert(currentTrack.distance / span) : 0;
            this.movingSpeed.label = String.valueOf((int) avgMovingSpeed);
            if (app.settings.speedConverter.getValue() > 10)
                // HH:MM
                this.movingSpeed.value = ":" + twoDigitFormat.format((int) ((avgMovingSpeed - (int) avgMovingSpeed) * 60));
            else
                this.movingSpeed.value = "." + twoDigitFormat.format(Math.abs((int) ((avgMovingSpeed - (int) avgMovingSpeed) * 100)));
		} else {
			this.avgSpeed.label = noValue;
			this.avgSpeed.value = zeroFraction;
            this.movingSpeed.label = noValue;
            this.movingSpeed.value = zeroFraction;
		}
	}

	protected void updateClimbField() {
		if (currentTrack != null) {
			climb.label = String.valueOf((int) (currentTrack.totalAscent * app.settings.altitudeFactor));
        } else
			climb.label = noValue;
	}

	protected void updateDescentField() {
		if (currentTrack != null) {
			// processLocation adds descent as negative deltas, so this label can show a negative
			// number.
			descent.label = String.valueOf((int) (currentTrack.totalDescent * app.settings.altitudeFactor));
        } else
			descent.label = noValue;
	}
	
	protected void updateSlopeField() {
		if (currentTrack != null)
			slope.label = String.valueOf(gradient);        
		else
			slope.label = noValue;
	}

    /**
     * Stamps the dash shape every r along the line, rotated to follow it, and rounds corners with
     * radius 10.
     */
    private void updatePathEffect() {
        PathDashPathEffect pe1 = new PathDashPathEffect(createDashPath(), Aplicacion.instance.settings.dashScale * Aplicacion.instance.settings.trackWidth / zoom, 0, PathDashPathEffect.Style.ROTATE);
        CornerPathEffect pe2 = new CornerPathEffect(10);
        ComposePathEffect pe = new ComposePathEffect(pe1, pe2);
        paint.setPathEffect(pe);
    }

    /**
     * A closed rectangle r/2 wide and 2r tall; e.g. dashScale 2, width 6, zoom 1 give 6-wide,
     * 24-tall marks every 12.
     */
    private Path createDashPath() {
        Path p = new Path();
        float r = Aplicacion.instance.settings.dashScale * Aplicacion.instance.settings.trackWidth / zoom;
        p.lineTo(0, -r);
        p.lineTo(r / 2, -r);
        p.lineTo(r / 2, r);
        p.lineTo(0, r);
        p.lineTo(0, 0);
        return p;
    }

    /*************************************************************************
     *  Ciclo de vida -lifecycle-
     *************************************************************************/
    @Override
    public void onStart() {
        // Stops the GPS when it is only tracking, not recording, and neither keep-GPS-on nor
        // multitrack is set.
        state = LifecycleState.PAUSED;
        pathReady = false;
        saveState();
        if (tracking && !logging && !app.settings.keepGpsOn && !app.settings.multitrackActive)
            stopGpsUpdates();
    }

    @Override
    public void onStop() {
        SharedPreferences prefs = Prefs.getPreferences();
        addWaypointFirst = prefs.getBoolean("app_wpt_first", false);
        defaultTimeInterval = Integer.parseInt(prefs.getString("gps_time", "0"));
        defaultDistInterval = Integer.parseInt(prefs.getString("gps_dist", "5"));
        precisionThreshold = Integer.parseInt(prefs.getString("gps_precision", "80"));
        // A threshold of 0 means any accuracy is accepted.
        if (precisionThreshold == 0)
            precisionThreshold = Integer.MAX_VALUE;
        // Invalid values are reset in the stored preferences so the error does not recur.
        try {
            autoSegmentMillis = 60000L * Long.parseLong(prefs.getString("app_autotime", "0"));
        } catch (Exception e) {
            autoSegmentMillis = 0;
            prefs.edit().putString("app_autotime", "0").commit();
        }
        try {
            // Stored in the user's unit and converted here by dividing by distanceFactor.
            autoSegmentDist = (float) (Float.parseFloat(prefs.getString("app_autodist", "0")) / app.settings.distanceFactor);
        } catch (Exception e) {
            autoSegmentDist = 0;
            prefs.edit().putString("app_autodist", "0").commit();
        }
        autoGpx = prefs.getBoolean("app_autogpx", false);
        autoKml = prefs.getBoolean("app_autokml", false);
        double autoTime;
        try {
            autoTime = Double.parseDouble(prefs.getString("app_autosave", "1."));
        } catch (Exception e) {
            autoTime = 1;
            prefs.edit().putString("app_autosave", "1").commit();
        }
        alertSound = prefs.getBoolean("gps_aviso1", false);
        if (alertSound)
            alertRingtone = prefs.getString("app_ringtone_aviso1", null);
        noGpsAlert = prefs.getBoolean("gps_aviso_nogps", false);
        if (noGpsAlert)
            noGpsRingtone = prefs.getString("app_ringtone_aviso_nogps", null);

        String weightUnits = prefs.getString("peso_units", "kg");
        // Pounds are converted to kilograms with 0.45359236.
        weight = ("kg".equals(weightUnits) ? 1 : 0.45359236f) * Aplicacion.instance.multitrackSettings.weight;
        calorieFactor = Aplicacion.instance.multitrackSettings.activity;

        paint.setColor(Aplicacion.instance.settings.invertColors ? app.settings.altTrackColor : app.settings.trackColor);
        paint.setStrokeWidth(app.settings.trackWidth / zoom);
        updatePathEffect();

        // Only the preference profile (mode 0) takes the new intervals directly; other modes keep
        // their fixed values.
        if (gpsStatus == 0) {
            minTime = defaultTimeInterval;
            minDistance = defaultDistInterval;
            minAccuracy = precisionThreshold;
            noGpsTimeout = defaultTimeInterval * segmentMultiplier;
            if (noGpsTimeout < minSegmentTime)
                noGpsTimeout = minSegmentTime;
            if (logging) {
                scheduleNoGpsAlert(false);
                scheduleNoGpsAlert(true);
            }
        }

        // Minutes to milliseconds, capped at 15000, e.g. the default 1 minute becomes 15000.
        newSegmentGap = (long) (autoTime * 60 * 1000);
        if (newSegmentGap > 15000)
            newSegmentGap = 15000;
        resetSunCache();
        if (!(app.settings.voiceDistance || app.settings.ttsEnabled) && ttsAnnouncer != null)
            ttsAnnouncer.shutdown();
        if ((app.settings.voiceDistance || app.settings.ttsEnabled) && logging && ttsAnnouncer == null) {
            ttsAnnouncer = Speech.getInstance();
            ttsAnnouncer.init();
            lastAutoSegmentDistance = (int) currentTrack.distance / app.settings.voiceDistanceInterval * app.settings.voiceDistanceInterval;
        }
        sunAltitude = Double.parseDouble(prefs.getString("dashboard_sun", "90.833"));
        useNmea = prefs.getBoolean("gps_nmea", true);
        useBarometer = prefs.getBoolean("gps_barometer", false);
        altitudeFromDem = prefs.getBoolean("gps_fromdem", false);

        try {
            // Seconds to milliseconds; an unparsable value keeps the previous setting.
            maxNoMoveTime = Long.parseLong(prefs.getString("maxTimeNoMovNewSeg", "0")) * 1000;
        } catch (NumberFormatException e) {
        }
        if (maxNoMoveTime < 15000)
            maxNoMoveTime = Long.MAX_VALUE;
        // GPS is restarted so new intervals and altitude options take effect.
        if (tracking) {
            stopGpsUpdates();
            startGpsUpdates(externalGps, false, minTime, minDistance);
        }

        gpsBearing.unit = "\u00b0";
        altitudeField.unit = app.settings.altitudeUnit;
        maxSpeed.unit = app.settings.speedUnit;
        speedField.unit = app.settings.speedUnit;
        movingSpeed.unit = app.settings.speedUnit;
        elapsedTime.unit = "hh:mm:ss";
        movingTime.unit = elapsedTime.unit;
        distance.unit = app.settings.distanceUnit;
        avgSpeed.unit = app.settings.speedUnit;
        climb.unit = app.settings.altitudeUnit;
        descent.unit = app.settings.altitudeUnit;
        slope.unit = " %";
        sunrise.unit = "hh:mm";
        sunset.unit = sunrise.unit;
        calories.unit = "cal";
    }

    @Override
    public void onPause() {
        if (this.state == LifecycleState.PAUSED && this.tracking && !this.logging && !app.settings.keepGpsOn && !app.settings.multitrackActive) {
            startGpsUpdates(externalGps, false, minTime, minDistance);
        }
		dashboard.publishAll(DashboardGroup.GPS, altitudeField, gpsBearing, speedField, movingSpeed, elapsedTime, calories, movingTime, climb, descent, avgSpeed, distance, slope, maxSpeed);
		this.state = LifecycleState.STARTED;
        this.pathReady = true;
	}

    // ============================================
    // Estado
    // ============================================

    @Override
    public void start2(Object... params) {
        super.start2(params);
        saveState();
    }

    @Override
    public void stop() {
        super.stop();
        saveState();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            // Borramos cualquier estado previo
            tasks.deleteFile("ESTADO_TrackLogger");
        } else {
            Bundle b = tasks.loadBundle("ESTADO_TrackLogger", null);
            if (b != null && b.getBoolean("activo", false)) {
                // Iniciamos los servicios si habían sido iniciados con anterioridad
                start2();
                onStart();

                final boolean logging = b.getBoolean("logging", false); // is the track logger recording
                final boolean tracking = b.getBoolean("tracking", false); // is the track logger active
                final boolean external = b.getBoolean("externalGps", false); // use external GPS
                final int mode = b.getInt("gpsStatus", 0);
                final long trackIdent = b.getLong("track", -1);
                final Track restored = Track.loadTrack(trackIdent, false, true, true, false, DbLocation.MISRUTAS);
                // Statistics are rebuilt only when recording resumes, because processLocation
                // continues from these totals.
                if (restored != null && logging)
                    restored.recalculateStats(true);

                // Ejecutamos la secuencia de recuperación en el hilo principal
                app.postOnHandler(new Runnable() {
                    @Override
                    public void run() {
                        // Recuperamos el estado de la pista
                        if (restored != null) {
                            setTrack(restored);
                            refreshFields();
                            setGpsMode(mode);
                        } else
                            Log.w("oruxmaps-TrackLogger->", "recuperando track nulo!!");
                        Log.w("oruxmaps-TrackLogger->", "recuperando estado!!->" + trackIdent);

                        // Resumes with mode 1 so recording continues in the current segment
                        // without clearing it; mode 3 only restores GPS tracking.
                        if (logging) // grabando
                            startLogging(external, 1);
                        else if (tracking) // rastreando?
                            startLogging(external, 3);

                        saveState();
                    }
                });
            }
        }
    }

    /**
     * Saves the flags, GPS mode and track database id under ESTADO_TrackLogger; in the CREATED
     * state the file is deleted instead.
     */
    public void saveState() {
        if (state != LifecycleState.CREATED) {
            Bundle active = new Bundle();
            active.putBoolean("activo", state != LifecycleState.CREATED);
            active.putBoolean("logging", logging);
            active.putBoolean("tracking", tracking);
            active.putBoolean("externalGps", externalGps);
            active.putInt("gpsStatus", gpsStatus);
            active.putLong("track", currentTrack.databaseId);
            tasks.saveBundle(active, "ESTADO_TrackLogger");
        } else {
            tasks.deleteFile("ESTADO_TrackLogger");
        }
    }

    /**
     * Bit 1 is tracking and bit 2 logging; an external GPS adds 4 plus 24. E.g. tracking and
     * logging with the internal GPS give 3, and with an external one 31.
     */
    public int computeStatusFlags() {
        return (tracking ? 1 : 0) + (logging ? 2 : 0) + (externalGps ? 4 : 0) + (externalGps ? 24 : 0);
    }

    @Override
    public int compareTo(OverlayItem obj) {
        return this.compareByPriority(obj);
    }

    /**
     * Returns 500 minus the other overlay's priority, e.g. 100 against priority 400 and 0 against
     * another 500.
     */
    public int compareByPriority(OverlayItem item) {
        return 500 - item.getPrioridadPintado();
    }

    @Override
    public int getPrioridadPintado() {
        return 500;
    }

    @Override
    public void onRelease() {
    }
}
