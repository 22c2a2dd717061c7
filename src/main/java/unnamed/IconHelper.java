/*
 * Sets the view's drawable to the current club's logo when a club is set, otherwise to a fixed
 * default drawable; a null view is ignored.
 */
package unnamed;

import android.widget.ImageView;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

public class IconHelper {

	public static void  setCurrentIcon(ImageView view){
		if (view ==null) return;
		if (Aplicacion.instance.multitrackSettings.club != null) {
			view.setImageDrawable(Aplicacion.instance.getResources().getDrawable(Aplicacion.instance.multitrackSettings.club.logoId));
		} else {
			view.setImageDrawable(Aplicacion.instance.getResources().getDrawable(R.drawable.aw_pie_centro));
		}
	}
}
