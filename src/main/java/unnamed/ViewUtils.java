/*
 * Walks a view tree depth-first and sets the app's medium font on each TextView it reaches; other
 * views that are not groups are left as they are.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Gives the views built by the platform (dialog buttons, titles) the app's typeface.
 */
public class ViewUtils {

    public static void applyStyle(View root) {
        if (root instanceof TextView) {
            // When fontMediumAw is null, each TextView is still visited but keeps its typeface.
            if (Aplicacion.instance.fontMediumAw != null) {
                ((TextView) root).setTypeface(Aplicacion.instance.fontMediumAw);
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyStyle(group.getChildAt(i));
            }
        }
    }
}
