package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog offering a list of choices; the listener gets the index of the chosen one (for example
 * the export format of R.array.entries_list_export_tracks).
 */
public class ExportDialog {

    public Dialog createDialog(Context context, DialogInterface.OnClickListener listener, CharSequence[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(items, listener);
        return builder.create();
    }

    public Dialog createDialog(Context context, DialogInterface.OnClickListener listener, int arrayRes) {
        return createDialog(context, listener, context.getResources().getTextArray(arrayRes));
    }
}
