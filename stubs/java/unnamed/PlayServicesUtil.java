// Stand-in for Google Play services' GooglePlayServicesUtil (Play services is a host service, not usable
// here). This host has no Play services: checkAvailability answers SERVICE_MISSING, which the user "can
// fix", and the error dialog says so.
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class PlayServicesUtil {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private PlayServicesUtil() {
    }

    public static int checkAvailability(Context context) {
        return SERVICE_MISSING;
    }

    public static boolean isUserRecoverableError(int status) {
        return status == SERVICE_MISSING || status == SERVICE_VERSION_UPDATE_REQUIRED || status == SERVICE_DISABLED
                || status == SERVICE_INVALID;
    }

    public static Dialog getErrorDialog(int status, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setTitle("Google Play services")
                .setMessage(status == SUCCESS ? "Google Play services is available."
                        : "Google Play services is not available on this device (error " + status + ").")
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
