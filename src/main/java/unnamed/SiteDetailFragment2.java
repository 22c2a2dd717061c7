/*
 * Shows the details of the waypoint held by the hosting ActivityVisorSitioSelector: its name,
 * description, address, coordinates, altitude, type icons and marker image. bindSite reads the
 * waypoint from the activity on every call and writes it into the views found in onCreateView.
 * refresh repeats that binding on demand. When the activity has no waypoint, the fragment shows an
 * error toast and finishes the activity.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityVisorSitioSelector;

public class SiteDetailFragment2 extends SherlockFragment implements RefreshListener {

	private TextView siteNameView;
	private TextView descriptionView;
	private TextView latitudeView;
	private TextView altitudeView;
	private TextView longitudeView;
	private Aplicacion app = Aplicacion.instance;
	private TextView cityView;
	private View rootView;
	private ActivityVisorSitioSelector activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super receives null, so any saved state is not passed up to the base class.
		super.onCreate(null);
		// The cast means the fragment can only be hosted by ActivityVisorSitioSelector; any other
		// activity throws ClassCastException.
		activity = (ActivityVisorSitioSelector) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.main_sitiodata2, container, false);
		IconHelper.setCurrentIcon((ImageView) rootView.findViewById(R.id.im_logo_club));
		siteNameView = (TextView) rootView.findViewById(R.id.textoSitio);
		cityView = (TextView) rootView.findViewById(R.id.textoCiudad);
		latitudeView = (TextView) rootView.findViewById(R.id.tv_lat);
		altitudeView = (TextView) rootView.findViewById(R.id.tv_alt);
		longitudeView = (TextView) rootView.findViewById(R.id.tv_lon);
		descriptionView = (TextView) rootView.findViewById(R.id.descripcion);
		bindSite();
		return rootView;
	}

	/**
	 * Must only run after onCreateView has set the view fields. Each call rewrites every field
	 * from the current waypoint.
	 */
	private void bindSite() {
		Waypoint poi = activity.getPoi();
		if (poi != null) {
			siteNameView.setText(poi.label);
			// A null or empty note shows the aw_sin_desc text instead.
			if (poi.note == null || poi.note.length() == 0) {
				descriptionView.setText(getString(R.string.aw_sin_desc));
			} else {
				// The note is parsed as HTML and passed through LinkFixer. LinkMovementMethod then
				// makes the resulting links respond to taps.
				Spanned desc = Html.fromHtml(poi.note);
				desc = LinkFixer.fixLinks(desc);
				descriptionView.setText(desc);
				descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
			}
			// A null address leaves whatever text cityView already shows.
			if (poi.address != null)
				cityView.setText(poi.address);
			// The line separator puts each label and its value on separate lines. The cast to int
			// truncates, so an altitude of 123.9 shows as 123 followed by the configured unit.
			altitudeView.setText(getString(R.string.alt) + ":" + System.getProperty("line.separator") + String.valueOf((int) poi.altitude)
					+ Aplicacion.instance.settings.altitudeUnit);
			latitudeView.setText(getString(R.string.lat) + ":" + System.getProperty("line.separator")
					+ GeoFormatter.formatLatitudePrecise(poi.latitude, Aplicacion.instance.settings.coordinateFormat));
			longitudeView.setText(getString(R.string.lon) + ":" + System.getProperty("line.separator")
					+ GeoFormatter.formatLongitudePrecise(poi.longitude, Aplicacion.instance.settings.coordinateFormat));
			// color del nombre:
			if (poi.type.category == Waypoint.Category.RUTA_AW || poi.type.category == Waypoint.Category.AVISO) {
				// RUTA_AW and AVISO, RUTA_AM, and the two club categories each get their own
				// colour. Any other category falls back to aw_color_misrutas.
				siteNameView.setTextColor(getResources().getColor(R.color.aw_color_rutasaw));
			} else if (poi.type.category == Waypoint.Category.RUTA_AM) {
				siteNameView.setTextColor(getResources().getColor(R.color.aw_color_rutasamigos));
			} else if (poi.type.category == Waypoint.Category.RUTA_CLUBS || poi.type.category == Waypoint.Category.RUTA_CLUBS_AW) {
				siteNameView.setTextColor(getResources().getColor(R.color.aw_color_noticias_titulo));
			} else {
				siteNameView.setTextColor(getResources().getColor(R.color.aw_color_misrutas));
			}
			// icons
			if (poi.typeIcons != null) {
				ViewGroup container = (ViewGroup) rootView.findViewById(R.id.horizontalScrollView1);
				// Clearing the container first keeps a refresh from adding a second copy of each
				// icon. One LayoutParams object is shared by all the icon views.
				container.removeAllViews();
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				for (Waypoint.TypeRegistry.WptType icon : poi.typeIcons) {
					ImageView iconView = new ImageView(activity);
					iconView.setLayoutParams(p);
					iconView.setImageBitmap(icon.getIcon());
					container.addView(iconView);
				}
			}
			// A bitmap already stored on the waypoint is used as is. Otherwise prepareBitmap
			// builds one with the bottom-centre anchor. When neither gives a bitmap, no icon is
			// drawn next to the name.
			Bitmap bm = poi.bitmap != null ? poi.bitmap : poi.prepareBitmap(Waypoint.Anchor.CENTRO_ABAJO);
			if (bm != null)
				siteNameView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bm), null, null, null);
		} else {
			// With no waypoint there is nothing to show, so the toast is raised and the host
			// activity is closed.
			app.showToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
			activity.finish();
		}
	}

	@Override
	public void refresh() {
		bindSite();
	}

	@Override
	public void onDestroy() {
		// rootView is null when no view was created, and cleaning is skipped then.
		View root = rootView;
		if (root != null)
			ViewCleaner.clean(root);
		super.onDestroy();
	}
}
