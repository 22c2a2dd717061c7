package unnamed;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted: a test-keys build, or an su binary or Superuser app in the
 * usual places.
 */
public class RootDetector {

    private static final String[] PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    public static boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) return true;
        for (String path : PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
