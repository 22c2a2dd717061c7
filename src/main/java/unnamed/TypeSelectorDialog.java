package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.aswings.R;

import java.util.ArrayList;

import unnamed.Waypoint.TypeRegistry.WptType;

/**
 * Lets the user pick waypoint types (WptTypesView) to filter by. A tap toggles a type; OK
 * confirms the selection.
 */
public class TypeSelectorDialog {

    private static final int SELECTED_COLOR = 0x6633B5E5;

    private final ArrayList<WptType> selected = new ArrayList<WptType>();
    private boolean confirmed;

    /**
     * @param visibleGroups which type groups are offered: MIS_RUTAS, RUTA_AW, RUTA_AM, AVISO
     *                      (further flags are ignored)
     */
    public Dialog createDialog(Context context, boolean... visibleGroups) {
        boolean[] groups = new boolean[Math.max(4, visibleGroups.length)];
        System.arraycopy(visibleGroups, 0, groups, 0, visibleGroups.length);
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WptType type = (WptType) v.getTag();
                if (selected.remove(type)) {
                    v.setBackgroundColor(0);
                } else {
                    selected.add(type);
                    v.setBackgroundColor(SELECTED_COLOR);
                }
            }
        };
        View content = new WptTypesView(context, toggle, groups).buildView();
        return new AlertDialog.Builder(context)
                .setView(content)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmed = true;
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /** True when the dialog was closed with OK (the selection may be empty). */
    public boolean isConfirmed() {
        return confirmed;
    }

    public ArrayList<WptType> getSelectedTypes() {
        return new ArrayList<WptType>(selected);
    }
}
