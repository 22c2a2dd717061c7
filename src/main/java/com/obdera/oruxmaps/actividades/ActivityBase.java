/*
 * Shared base for screens that must pass a start-up and license gate before continuing.
 * launchWithDelay either waits on a background thread for application start-up and a minimum delay
 * behind a cancelable init dialog, or checks the license at once, or skips straight to the -1
 * result. checkLicense asks the license checker when a network is present. The no-network path,
 * the skip path and every LicenseCallback handler end in showDialogOnUi. On the UI thread it
 * removes the init dialog, shows the dialog for the given id, hands the saved extras to
 * processExtras only for id -1, then calls onContinue unless continueSuppressed is set.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import unnamed.AppObfuscator;
import unnamed.InstallationId;
import unnamed.LicenseChecker;
import unnamed.LicenseListener;
import unnamed.ServerPolicy;
import unnamed.StoppableThread;
import unnamed.SubscriptionChecker;
import unnamed.ViewCleaner;
import unnamed.XorCipher;

public abstract class ActivityBase extends SherlockFragmentActivity {

    /**
     * Extras given to launchWithDelay, kept until showDialogOnUi passes them to processExtras for
     * id -1. They are cleared for any id and may be null.
     */
    private Bundle pendingExtras;
    private Dialog initDialog;
    protected Aplicacion app;
    /**
     * When a subclass sets this, showDialogOnUi still dismisses the init dialog and shows its
     * dialog but does not call onContinue.
     */
    protected boolean continueSuppressed;
    protected Dialog progressDialog;

    // placeholder salt, replace with the app's own values
    private static final byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0};
    private LicenseListener licenseCallback;
    /**
     * Kept so onDestroy can release it; it stays null when no check was started, and onDestroy
     * tolerates that.
     */
    private LicenseChecker licenseChecker;
    /**
     * Set first in onDestroy so that a showDialogOnUi runnable still queued on the UI thread shows
     * nothing afterwards.
     */
    protected boolean destroyed;
    protected boolean dialogShown;

    /**
     * Reads the application singleton at construction, so Aplicacion.instance must already be set
     * when any subclass activity is instantiated.
     */
    public ActivityBase() {
        app = Aplicacion.instance;
    }

    /**
     * Checks the license once the application has finished starting and at
     * least 'delay' ms have passed, showing the init dialog meanwhile.
     */
    protected void launchWithDelay(final long delay,
                                   Bundle extras) {
        this.pendingExtras = extras;
        final boolean applicationInit = app.getState() == Aplicacion.AppState.INICIANDO;
        // The waiting path runs while the application is still starting, or for an
        // ActivityBaseExtension launched without extras. Otherwise an ActivityBaseExtension checks
        // the license at once, and any other subclass goes straight to the -1 result with no
        // license check.
        if (applicationInit
                || (this instanceof ActivityBaseExtension && extras == null)) {
            if (applicationInit) {
                // The subscription check starts only when the application itself is still
                // initializing.
                new SubscriptionChecker().checkSubscription();
            }

            final StoppableThread thread = new StoppableThread() {

                @Override
                public synchronized void run() {
                    final long tic = System.currentTimeMillis();
                    // Polls every 60 ms until start-up leaves INICIANDO or the init dialog is
                    // canceled; an interruption is ignored and the loop polls again.
                    while (!stopped
                            && app.getState() == Aplicacion.AppState.INICIANDO) {
                        try {
                            sleep(60);
                        } catch (final InterruptedException e) {
                        }
                    }

                    if (!stopped) {
                        // Tops the wait up to at least delay ms. With delay 2000 and start-up
                        // ending after 500 ms it sleeps about 1500 ms more, while a 3000 ms
                        // start-up adds no sleep.
                        final long toc = System.currentTimeMillis() - tic;
                        if (toc < delay) {
                            try {
                                sleep(delay - toc);
                            } catch (final InterruptedException e) {
                            }
                        }
                        // Runs on this background thread, not the UI thread; showDialogOnUi later
                        // moves the result handling back to the UI thread.
                        ActivityBase.this.checkLicense();
                    }

                }
            };

            showInitDialog(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Canceling the init dialog stops the thread before any license check and
                    // closes the screen.
                    thread.requestStop();
                    ActivityBase.this.finish();
                }
            });

            thread.start();
        } else {
            if (this instanceof ActivityBaseExtension) {
                checkLicense();
            } else {
                showDialogOnUi(-1);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Reset before super.onCreate so each newly created activity starts with fresh flags.
        dialogShown = false;
        destroyed = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // dismissDialog2 posts the dismissal but captures the dialog reference now, so clearing
        // the fields right after does not stop the pending dismissal.
        destroyed = true;
        dismissDialog2(progressDialog);
        progressDialog = null;
        dismissDialog2(initDialog);
        initDialog = null;
        if (licenseChecker != null) {
            licenseChecker.destroy();
        }
        ViewCleaner.clean(findViewById(android.R.id.content));
        super.onDestroy();
    }

    protected void showProgressDialog(final String sms, final String titulo,
                                      final DialogInterface.OnCancelListener listener) {
        final ProgressDialog waitPd = new ProgressDialog(this,
                R.style.MyThemeDialogCustom) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        waitPd.setMessage(sms);
        waitPd.setTitle(titulo);
        waitPd.setIndeterminate(true);
        // The dialog can be canceled only when a cancel listener is supplied; touching outside it
        // never cancels it.
        if (listener == null) {
            waitPd.setCancelable(false);
        } else {
            waitPd.setCancelable(true);
        }
        waitPd.setCanceledOnTouchOutside(false);
        waitPd.setOnCancelListener(listener);
        progressDialog = waitPd;
        progressDialog.show();
    }

    private void showInitDialog(final DialogInterface.OnCancelListener l) {
        final View v = getLayoutInflater().inflate(R.layout.init,
                null);
        final Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Gives the init view a minimum size of 75% of the visible frame; a 1080x1920 frame gives
        // an 810x1440 minimum.
        v.setMinimumWidth((int) (rect.width() * 0.75f));
        v.setMinimumHeight((int) (rect.height() * 0.75f));

        final Dialog dialog = new Dialog(this, R.style.MyThemeEmptyDialogCustom);
        dialog.setContentView(v);
        dialog.setTitle(null);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(l);
        initDialog = dialog;
        initDialog.show();
    }

    protected void dismissDialog2(final Dialog dialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread and ignores a null or already hidden dialog; an exception
                // from dismiss is logged, not thrown.
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.e("oruxmaps->", "error dismissing dialog");
                }
            }
        });

    }

    protected void forwardToApp(final int what, final int arg1) {
        app.showToast(what, arg1);
    }

    protected void forwardToApp(final String msg, final int duration) {
        app.showToast(msg, duration);
    }

    /**
     * Called by showDialogOnUi after each handled result unless continueSuppressed is set.
     */
    protected abstract void onContinue();

    /**
     * Receives the extras given to launchWithDelay, possibly null, and only when the result id is
     * -1.
     */
    protected abstract void processExtras(final Bundle extras);

    // ---------------
    // LicenseChecker
    // ---------------

    public void checkLicense() {
        // Without an active connection the check is skipped and the -1 result is used, the same
        // path the error handlers take.
        if (isNetworkAvailable()) {
            final String base64EncodedPublicKey = XorCipher
                    .xorDecode(
                            "JiMvMSIOJyQpDgJJUSMjMkwiWAUYKHBwdCYoGgYoDXd4IyMqFhIjKyM2PCoFPB4SMlYyESwMeksjLEFHBBJ2YCBZQmUrCjs+AUVAZzAnUGMlGisSNUoRBBEDJRwpAgYoIEFyeiAUAjM+EykOZ0EeVA8PKz1PQ1oAOCBlBh4LWhAbG1koHxoGE1ghByxrdzA9MSEyWj9sDkVAZAkeNTAaeQdPDjAuEiIeH1RSOAUzEREEFxcJKhxZa2osGQxBbS8SOD1ZcVssBB8xN0NyVgVSI2A4DQYVPz85PDQlBg4CMCRcEFR6PSAfRzEHJm0gUmMMVAgYJDJybgYLHhkgTFg7Ky48LSsnAxk+ExMFBC15ewk6BjRnUAozEX8PeC0UaS9WDHVALSs+NFpfCQ8jNUQ+NzccCVMSCQ0nSA4JAj1CHQVxGjFkA14SMyBxNm1RTSEmJG0hGkMzLjEBWyBYHwckOApRL3ZACyMGEGAnPzcaYVh0CDcuJjtWblMzWjkXNio5GzYwLys3Mik=",
                            "kjfskdfjkii89HJuuUhGYy565ggYGy565jjhUuhhbgy");
            licenseChecker = new LicenseChecker(this, new ServerPolicy(this,
                    new AppObfuscator(salt, getPackageName(),
                            InstallationId.getInstallationId(this))),
                    base64EncodedPublicKey);
            licenseCallback = new LicenseCallback();
            licenseChecker.checkAccess(licenseCallback);
        } else {
            showDialogOnUi(-1);
        }

    }

    private boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    class LicenseCallback implements LicenseListener {

        private LicenseCallback() {
        }

        @Override
        public void onError(final int what) {
            // Each handler here ignores the result once the activity is finishing.
            if (!isFinishing()) {
                showDialogOnUi(-1);
            }
        }

        @Override
        public void onDenied(final int what) {
            if (!isFinishing()) {
                // 291: retry, the check could not be completed
                if (what == 291) {
                    showDialogOnUi(-1);
                } else {
                    // Any other denial shows the purchase dialog built by onCreateDialog, and
                    // processExtras is not called for it.
                    showDialogOnUi(5434);
                }
            }
        }

        @Override
        public void onServerError(final int what) {
            if (!isFinishing()) {
                showDialogOnUi(-1);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        // Only id 5434 builds a dialog; every other id, including -1, returns null.
        if (id == 5434) {
            final String uri = "http://market.android.com/details?id=com.aswings";
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.unlicensed_dialog_title)
                    .setMessage(R.string.unlicensed_dialog_body)
                    .setPositiveButton(R.string.buy_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    final Intent marketIntent = new Intent(
                                            Intent.ACTION_VIEW, Uri.parse(uri));
                                    // Opens the store listing, then closes this screen.
                                    startActivity(marketIntent);
                                    finish();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                                    final int which) {
                                    finish();
                                }
                            })
                    .setCancelable(false)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        // Consumes every key, back included, and closes the screen, so this
                        // non-cancelable dialog ends only by leaving the activity.
                        @Override
                        public boolean onKey(DialogInterface dialogInterface,
                                             int i, KeyEvent keyEvent) {
                            Log.i("License", "Key Listener");
                            finish();
                            return true;
                        }
                    }).create();
        }
        return dialog;

    }

    private void showDialogOnUi(final int dialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The init dialog is removed first for any result, even when the activity is
                // already finishing.
                dismissDialog2(initDialog);
                initDialog = null;
                if (!destroyed && !isFinishing()) {
                    dialogShown = true;
                    showDialog(dialog);
                    if (dialog == -1) {
                        processExtras(pendingExtras);
                    }
                    // Extras are dropped after any result, so they are processed at most once per
                    // launch.
                    pendingExtras = null;
                    if (!continueSuppressed) {
                        onContinue();
                    }
                }

            }
        });
    }
}
