/*
 * Builds a scrollable list of waypoint types in four sections from the wpt_tipos layout, filling
 * only the sections flagged in visibleGroups. Each type becomes a clickable text row tagged with
 * its WptType, so the single shared listener reads the tag to know which type was tapped.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.aswings.R;
import com.obdera.oruxmaps.misviews.MiTextViewFont;

import unnamed.Waypoint.Category;
import unnamed.Waypoint.TypeRegistry.WptType;

public class WptTypesView {

	private Context context;
	/**
	 * Four flags in order MIS_RUTAS, RUTA_AW, RUTA_AM, AVISO; the array must hold at least four
	 * entries.
	 */
	private boolean [] visibleGroups;
	private View.OnClickListener listener;

	public WptTypesView(Context c, View.OnClickListener listener, boolean[] visibleGroups){
		this.listener = listener;
		this.context = c;
		this.visibleGroups = visibleGroups;
	}

	public View buildView(){
		ScrollView sv = (ScrollView)View.inflate(context, R.layout.wpt_tipos, null);
		LinearLayout llMisRutas = (LinearLayout)sv.findViewById(R.id.Ll_1);
		LinearLayout llRutaAw = (LinearLayout)sv.findViewById(R.id.Ll_2);
		LinearLayout llRutaAm = (LinearLayout)sv.findViewById(R.id.Ll_3);
		LinearLayout llAviso = (LinearLayout)sv.findViewById(R.id.Ll_4);		

		LinearLayout llMisRutasAlt = (LinearLayout)sv.findViewById(R.id.Ll_11);
		LinearLayout llRutaAwAlt = (LinearLayout)sv.findViewById(R.id.Ll_22);
		LinearLayout llRutaAmAlt = (LinearLayout)sv.findViewById(R.id.Ll_33);

		// A section is made visible only when its flag is true; otherwise it keeps the layout's
		// own visibility.
		if (visibleGroups[0]){
			llMisRutas.setVisibility(View.VISIBLE);
			llMisRutasAlt.setVisibility(View.VISIBLE);
		}
		if (visibleGroups[1]){
			llRutaAw.setVisibility(View.VISIBLE);
			llRutaAwAlt.setVisibility(View.VISIBLE);
		}
		if (visibleGroups[2]) {
			llRutaAm.setVisibility(View.VISIBLE);
			llRutaAmAlt.setVisibility(View.VISIBLE);
		}
		if (visibleGroups[3]) {
			llAviso.setVisibility(View.VISIBLE);
		}
		for (WptType base : Waypoint.TYPES.getTypes()){
			if (base.showInFilter){
				//不显示
			}else if (base.category == Category.MIS_RUTAS && visibleGroups[0]){
				// Codes from 300 up go to the main section and lower codes to the alternate one,
				// so code 250 lands in llMisRutasAlt.
				if (base.code>=300) addEntry(llMisRutas, listener, base);
				else addEntry(llMisRutasAlt, listener, base);
			}else if (base.category == Category.RUTA_AW && visibleGroups[1]){
				// Each category has its own threshold: 1300 here, 10300 for RUTA_AM.
				if (base.code>=1300) addEntry(llRutaAw, listener, base);
				else addEntry(llRutaAwAlt, listener, base);
			}else if (base.category == Category.RUTA_AM && visibleGroups[2]){
				if (base.code>=10300) addEntry(llRutaAm, listener, base);
				else addEntry(llRutaAmAlt, listener, base);
			}else if (base.category == Category.AVISO && visibleGroups[3]){
				addEntry(llAviso, listener, base);
			}
		}
		return sv;
	}

	private void addEntry(LinearLayout ll,View.OnClickListener listener, WptType base ){
		MiTextViewFont txt = new MiTextViewFont(context);
		// The tag carries the WptType so the listener can recover which entry was clicked.
		txt.setTag(base);
		txt.setPadding(18, 18, 18, 18);		
		txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		txt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		txt.setText(base.name);
		Bitmap icon = base.getIcon();
		if (icon!=null){
			Drawable  d = new BitmapDrawable(context.getResources(),icon);
			// The type's icon, when it has one, is drawn to the right of the name.
			txt.setCompoundDrawablesWithIntrinsicBounds(null,null, d,null);
		}

		txt.setOnClickListener(listener);	
		ll.addView(txt);

	}

}
