package unnamed;

import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.obdera.oruxmaps.Aplicacion;

/**
 * The app's default preferences (the ones preferences.xml and AppSetup write) and their loading
 * into Aplicacion.settings.
 */
public class Prefs {

    /** Set by AppSetup when the first-run setup has been done. */
    public static final String KEY_SETUP_DONE = "app_setup_done";

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(Aplicacion.instance);
    }

    public static SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    /** A string preference, null when not set (ringtone URIs). */
    public static String getString(String key) {
        return getPreferences().getString(key, null);
    }

    /** Locale code of the UI, "--" = the system's. */
    public static String getProfileName() {
        return getPreferences().getString("app_locale", "--");
    }

    /** Stores the calibrated sea-level pressure of the barometer. */
    public static void saveAltitude(double seaLevelPressure) {
        getEditor().putFloat("gps_sealevel", (float) seaLevelPressure).commit();
    }

    /**
     * Loads every preference-backed field of Aplicacion.settings. Run-time state fields (logging,
     * tracking, ...) are left as they are.
     */
    public static void refresh() {
        SharedPreferences p = getPreferences();
        SettingsHolder s = Aplicacion.instance.settings;
        String root = Aplicacion.instance.storagePath + "/aswings/";

        s.profileName = getProfileName();
        s.pendingSetup = !p.getBoolean(KEY_SETUP_DONE, false);
        s.seaLevelPressure = p.getFloat("gps_sealevel", 1013.25f);

        // units
        String dist = p.getString("units_dist", "km");
        if ("mi".equals(dist)) {
            s.distanceUnit = "mi";
            s.distanceFactor = 1 / 1609.344;
            s.paceUnit = "min/mi";
        } else if ("nm".equals(dist)) {
            s.distanceUnit = "nm";
            s.distanceFactor = 1 / 1852d;
            s.paceUnit = "min/nm";
        } else {
            s.distanceUnit = "km";
            s.distanceFactor = 0.001;
            s.paceUnit = "min/km";
        }
        // pace in minutes per distance unit from a speed in m/s
        s.paceConverter = new FactorConverter(1 / (60 * s.distanceFactor), true);
        boolean feet = "ft".equals(p.getString("units_alt", "m"));
        s.altitudeUnit = feet ? "ft" : "m";
        s.altitudeFactor = feet ? 3.2808399 : 1;
        boolean inches = "in".equals(p.getString("altura_units", "cm"));
        s.heightUnit = inches ? "in" : "cm";
        s.heightFactor = inches ? 39.3700787 : 100;
        String speed = p.getString("units_speed", "kmh");
        if ("mph".equals(speed)) {
            s.speedUnit = "mph";
            s.speedConverter = new FactorConverter(2.23693629, false);
        } else if ("kn".equals(speed)) {
            s.speedUnit = "kn";
            s.speedConverter = new FactorConverter(1.94384449, false);
        } else if ("ms".equals(speed)) {
            s.speedUnit = "m/s";
            s.speedConverter = new FactorConverter(1, false);
        } else {
            s.speedUnit = "km/h";
            s.speedConverter = new FactorConverter(3.6, false);
        }
        s.coordinateFormat = readInt(p, "coord_format", 0);

        // folders
        s.mapsPath = folder(p.getString("dir_calibration", root + "mapfiles/"));
        s.exportPath = folder(p.getString("dir_routes", root + "tracklogs/"));
        s.photoDir = folder(p.getString("dir_fotos", root + "pictures/"));
        s.elevationDir = folder(p.getString("dir_dem", root + "dem/"));
        s.tempDir = root + ".cache/";

        // alerts and feedback
        s.vibrateOnTouch = p.getBoolean("app_vibrate", true);
        s.vibrateOnAlerts = p.getBoolean("alert_vibrate", true);
        s.maxVolumeOnAlerts = p.getBoolean("alert_max_volume", false);
        s.wakeLockOnAlerts = p.getBoolean("alert_wakelock", true);
        s.ttsEnabled = p.getBoolean("alert_tts", false);
        s.speakWaypointName = p.getBoolean("alert_wpt_name", true);
        s.playWaypointAudio = p.getBoolean("alert_wpt_audio", true);
        s.voiceDistance = p.getBoolean("voice_dist", false);
        s.voiceDistanceInterval = Math.max(1, readInt(p, "voice_dist_interval", 1000));

        // screen and map
        s.wakeLock = p.getBoolean("app_wakelock", true);
        s.maxRetries = readInt(p, "app_wakelock_level", PowerManager.SCREEN_DIM_WAKE_LOCK);
        s.invertColors = p.getBoolean("map_invert", false);
        s.showOnLockScreen = p.getBoolean("app_lockscreen", false);
        s.fullScreen = p.getBoolean("app_fullscreen", false);
        s.askTrackInfo = p.getBoolean("app_ask_trackinfo", true);
        s.autoCenterDisabled = p.getBoolean("app_no_autocenter", false);
        s.useWingedCursor = p.getBoolean("app_cursor_wings", false);
        s.themeOptions = readInt(p, "map_text_scale", 100) / 100f;
        s.boundsCheckMode = readInt(p, "map_margin_x", 0);
        s.boundsCheckMargin = readInt(p, "map_margin_y", 0);
        s.interpolate = p.getBoolean("dem_interpolate", true);
        s.clampAltitude = p.getBoolean("kml_clamp", false);
        s.liveStats = p.getBoolean("live_stats", true);
        s.maxCacheSize = readInt(p, "cache_max_mb", 500) * 1024L * 1024L;
        s.cacheTargetSize = s.maxCacheSize * 6 / 10;
        s.borderWidth = 2 * s.density;

        // track and route drawing
        s.trackWidth = readInt(p, "trk_width", 6);
        s.trackColor = readInt(p, "color_trk_act_", 0xffff0000);
        s.altTrackColor = readInt(p, "color_trk_act_invert", 0xff00ffff);
        s.dayColor = readInt(p, "color_trk_old_2", 0xff0000ff);
        s.nightColor = readInt(p, "color_trk_old_invert", 0xffffff00);

        // modules
        s.keepGpsOn = p.getBoolean("gps_keep_on", false);
        s.multitrackPeriod = readInt(p, "multitrack_period", 60) * 1000L;
        s.runInBackground = p.getBoolean("multitrack_background", true);
        s.keepConnectedOnPause = p.getBoolean("heartMonitor_keep", true);
        s.hrmAddress = p.getString("heartMonitor_address", null);
        s.btDeviceAddress = p.getString("gps_bt_address", null);
        s.externalGps = s.btDeviceAddress != null;
        s.btAutoReconnect = p.getBoolean("gps_bt_reconnect", true);

        // start
        s.rotateMap = p.getBoolean("app_crash_reports", true);
        s.autoSave = p.getBoolean("app_scan_maps", false);
        s.gridColumns = readInt(p, "app_backup_days", 7);
    }

    /** An int preference stored either as int (IntegerListPreference) or as string. */
    static int readInt(SharedPreferences p, String key, int def) {
        Object v = p.getAll().get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            try {
                return (int) Double.parseDouble((String) v);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    private static String folder(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * A unit converter from a value in SI units: value * factor, or factor / value when inverse
     * (pace from speed).
     */
    public static class FactorConverter implements Aplicacion.Converter {
        private double factor;
        private final boolean inverse;

        public FactorConverter(double factor, boolean inverse) {
            this.factor = factor;
            this.inverse = inverse;
        }

        public double getValue() {
            return factor;
        }

        public void setValue(double value) {
            factor = value;
        }

        public double convert(double value) {
            if (inverse) return value > 0 ? factor / value : 0;
            return value * factor;
        }
    }
}
