/*
 * Shows a one-line message inside the CustomDialogFragment frame. The message travels in the
 * fragment arguments and is put into the layout's text1 view when the dialog is created.
 * ConfirmListener and ConfirmCancelCallback are adapted to the base class's primary and secondary
 * listeners.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/**
 * A message in the app's dialog frame: the primary icon confirms, the cancel icon (when shown)
 * cancels.
 */
public class ConfirmDialog extends CustomDialogFragment {

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface ConfirmCancelCallback {
        void onCancel();
    }

    public static ConfirmDialog newInstance(String message, boolean showCancel) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle bundle = new Bundle();
        // These arguments configure the base dialog; "message" is read back in onCreateDialog.
        bundle.putInt("layout", android.R.layout.simple_list_item_1);
        bundle.putBoolean("cancel", showCancel);
        bundle.putBoolean("cancelable", true);
        bundle.putBoolean("cancelOnPause", false);
        bundle.putString("message", message);
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setConfirmListener(final ConfirmListener listener) {
        // Passing null clears the primary listener instead of wrapping null.
        setPrimaryListener(listener == null ? null : new PrimaryClickListener() {
            @Override
            public void onPrimaryClick() {
                listener.onConfirm();
            }
        });
    }

    public void setCancelCallback(final ConfirmCancelCallback callback) {
        setSecondaryListener(callback == null ? null : new SecondaryClickListener() {
            @Override
            public void onSecondaryClick() {
                callback.onCancel();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // text1 is the single TextView of simple_list_item_1; if the view isn't found, the message
        // is simply not shown.
        TextView message = (TextView) findView(android.R.id.text1);
        if (message != null) {
            message.setText(getArguments().getString("message"));
        }
        return dialog;
    }
}
