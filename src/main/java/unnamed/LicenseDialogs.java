package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityGp;
import com.obdera.oruxmaps.actividades.ActivityLogin;

/**
 * The gate of the paid features. A feature may be used by a registered user whose yearly
 * subscription is running.
 */
public class LicenseDialogs {

    /**
     * @param feature the gated feature (1, 2 route calculation, 4, 6 group routes, 9, 10,
     *                11 widget, 12 friends' routes); every feature is gated the same way
     */
    public static boolean isValid(int feature) {
        Aplicacion app = Aplicacion.instance;
        if (app.multitrackSettings == null || !app.hasCredentials()) return false;
        return SubscriptionChecker.isSubscribed();
    }

    /** Days left of a trial: the code gives no trial length, so there are none. */
    public static int getRemainingDays() {
        return 0;
    }

    /**
     * Tells that the feature needs a registration or a subscription, and offers to register
     * (ActivityLogin) or to subscribe (ActivityGp).
     */
    public static void showExpiredDialog(final Activity activity, int msgRes) {
        if (activity == null || activity.isFinishing()) return;
        final boolean register = !Aplicacion.instance.hasCredentials();
        String msg = activity.getString(msgRes) + "\n\n"
                + activity.getString(register ? R.string.aw_no_registrado : R.string.aw_caducada);
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(register ? R.string.aw_registrarse : R.string.subscribe,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(activity,
                                        register ? ActivityLogin.class : ActivityGp.class));
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
