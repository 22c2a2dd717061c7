package unnamed;

import android.os.PowerManager;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Global settings and run-time flags of the app (Aplicacion.settings). The fields under "state"
 * are written by the modules at run time; the others are loaded from the preferences by
 * Prefs.refresh().
 */
public class SettingsHolder {

    // ---- state written at run time ----
    /** Track recording on (TrackLogger). */
    public boolean logging;
    /** GPS updates running (TrackLogger). */
    public boolean tracking;
    /** A route is being followed (RutaTracker). */
    public boolean routeActive;
    public boolean wptAlarmEnabled;
    public boolean routeAlarmEnabled;
    /** Group tracking running (TrackingService). */
    public boolean multitrackActive;
    /** Heart-rate logger running (HeartLogger). */
    public boolean heartLoggerRunning;
    /** The GPS in use is an external (Bluetooth) one. */
    public boolean externalGps;
    public int gpsMode;
    /** Android SDK level. */
    public int sdkVersion = android.os.Build.VERSION.SDK_INT;
    public float density = 1f;
    /** Locale code of the UI and speech, "--" = system. */
    public String profileName = "--";
    /** Stack traces of a crash were found at start. */
    public boolean followLocation;
    /** Sea-level pressure (mb) of the barometer. */
    public double seaLevelPressure = 1013.25;
    /** First run: AppSetup is pending. */
    public boolean pendingSetup;

    // ---- units ----
    public String distanceUnit = "km";
    /** Metres to distanceUnit. */
    public double distanceFactor = 0.001;
    public String altitudeUnit = "m";
    public double altitudeFactor = 1;
    /** Unit of a person's height (stored in metres). */
    public String heightUnit = "cm";
    public double heightFactor = 100;
    public String speedUnit = "km/h";
    public Aplicacion.Converter speedConverter = new Prefs.FactorConverter(3.6, false);
    public String paceUnit = "min/km";
    public Aplicacion.Converter paceConverter = new Prefs.FactorConverter(1000d / 60d, true);
    public int coordinateFormat;

    // ---- folders ----
    public String mapsPath;
    public String exportPath;
    public String photoDir;
    public String elevationDir;
    public String tempDir;

    // ---- alerts and feedback ----
    public boolean vibrateOnTouch = true;
    public boolean vibrateOnAlerts = true;
    public boolean maxVolumeOnAlerts;
    public boolean wakeLockOnAlerts = true;
    public boolean ttsEnabled;
    public boolean speakWaypointName = true;
    public boolean playWaypointAudio = true;
    public boolean voiceDistance;
    /** Metres between spoken distances and auto segments; must be > 0. */
    public int voiceDistanceInterval = 1000;

    // ---- screen and map ----
    public boolean wakeLock = true;
    /** PowerManager level of the app's wake lock. */
    public int maxRetries = PowerManager.PARTIAL_WAKE_LOCK;
    public boolean invertColors;
    public boolean showOnLockScreen;
    public boolean fullScreen;
    public boolean askTrackInfo = true;
    public boolean autoCenterDisabled;
    public boolean useWingedCursor;
    /** Text scale of the rendered (vector) maps. */
    public float themeOptions = 1f;
    public int boundsCheckMode;
    public int boundsCheckMargin;
    public int latTolerance;
    public int lonTolerance;
    public boolean interpolate = true;
    public boolean clampAltitude;
    public boolean liveStats = true;
    public long maxCacheSize = 500L * 1024 * 1024;
    public long cacheTargetSize = 300L * 1024 * 1024;
    public float borderWidth = 2f;

    // ---- track and route drawing ----
    public float trackWidth = 6f;
    public float dashScale = 1f;
    public float lineScale = 3f;
    public float radiusScale = 3f;
    public float unitX = 4f;
    public float unitY = 3f;
    public int trackColor = 0xffff0000;
    public int altTrackColor = 0xff00ffff;
    public int dayColor = 0xff0000ff;
    public int nightColor = 0xffffff00;

    // ---- modules ----
    public boolean keepGpsOn;
    public boolean multitrackPublic;
    public boolean multitrackPublicRequest;
    public long multitrackPeriod = 60000;
    public boolean runInBackground = true;
    public boolean keepConnectedOnPause = true;
    public String hrmAddress;
    public String btDeviceAddress;
    public boolean btAutoReconnect = true;

    // ---- start ----
    /** Send crash reports. */
    public boolean rotateMap = true;
    /** Scan the map folder at start instead of loading the map database. */
    public boolean autoSave;
    /** Days between backups of the track database (0 = none). */
    public int gridColumns = 7;
}
