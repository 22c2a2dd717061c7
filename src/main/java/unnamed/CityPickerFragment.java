/*
 * Shows a fixed list of cities as rows with an icon and a translated name, and opens a route or
 * club chooser for the city the user taps. The five static arrays are parallel and indexed by list
 * position, so entry i of each one describes the same city. The adapter draws the rows from these
 * arrays and tags each row with the untranslated name, which onListItemClick passes on to the
 * chooser. The chooser is started with request code 1, and onActivityResult hands its result back
 * to the hosting activity and closes it.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityCiudadesSelector;
import com.obdera.oruxmaps.actividades.ActivitySelectorAWClubs;

public class CityPickerFragment extends SherlockListFragment {
	/**
	 * Row icons in list order. This array's length sets the adapter's row count, so cityNames,
	 * cityNamesUntranslated and both availability arrays need at least this many entries (23), or
	 * getView or onListItemClick will index past their end.
	 */
	public static final int[] cityIcons = { R.drawable.aw_ciudades_madrid,
			R.drawable.aw_ciudades_barcelona, R.drawable.aw_ciudades_coruna,
			R.drawable.aw_ciudades_alicante, R.drawable.aw_ciudades_almeria,
			R.drawable.aw_ciudades_badajoz, R.drawable.aw_ciudades_bogota,
			R.drawable.aw_ciudad_buenosaires,
			R.drawable.aw_ciudades_colonia, R.drawable.aw_ciudades_elche,
			R.drawable.aw_ciudades_leon, R.drawable.aw_ciudades_mexicodf,
			R.drawable.aw_ciudades_montevideo, R.drawable.aw_ciudades_moscu,
			R.drawable.aw_ciudades_murcia,
			R.drawable.aw_ciudades_santiagodechile,
			R.drawable.aw_ciudades_sevilla, R.drawable.aw_ciudades_talavera,
			R.drawable.aw_ciudades_valladolid, R.drawable.aw_ciudades_viena,
			R.drawable.aw_ciudades_zaragoza,
			R.drawable.aw_ciudades_paris_apagada,
			R.drawable.aw_ciudades_berlin_apagada};
	/**
	 * Read from resources when the class is first loaded, so Aplicacion.instance must already be
	 * set by then.
	 */
	public static final String[] cityNames = Aplicacion.instance
			.getResources().getStringArray(R.array.entries_aw_ciudades);
	
	/**
	 * Stored as each row's tag and sent to the chooser as "ciudad", so the value is the same in
	 * every display language.
	 */
	public static final String[] cityNamesUntranslated = Aplicacion.instance
			.getResources().getStringArray(R.array.entries_aw_ciudades_notrans);
	/**
	 * Cities with network routes; this is consulted only when the host reports isMegamapAw.
	 */
	public static final boolean[] cityRoutesAvailable = { true, // Madrid
			true, // Barcelona
			false, // Coruña
			false, // Alicante
			false, // Almería
			false, // Badajoz
			false, // Bogotá
			false, // Buenos Aires
			false, // Colonia
			false, // Elche
			false, // León
			false, // Mexico DF
			false, // Montevideo
			false, // Moscú
			false, // Murcia
			false, // Santiago de Chile
			false, // Sevilla
			false, // Talavera
			false, // Valladolid
			false, // Viena
			false, // Zaragoza
			false, // París
			false }; // Berlin
	
	/**
	 * Cities with club routes; this is consulted only when the host reports isMegamapExtra.
	 * Barcelona (position 1) is true above and false here, so it can be chosen only when
	 * isMegamapAw is set.
	 */
	public static final boolean[] cityClubsAvailable = { true, // Madrid
		false, // Barcelona
		true, // Coruña
		true, // Alicante
		true, // Almería
		true, // Badajoz
		true, // Bogotá
		true, // Buenos Aires
		true, // Colonia
		true, // Elche
		true, // León
		true, // Mexico DF
		true, // Montevideo
		true, // Moscú
		true, // Murcia
		true, // Santiago de Chile
		true, // Sevilla
		true, // Talavera
		true, // Valladolid
		true, // Viena
		true, // Zaragoza
		false, // París
		false }; // Berlin		
	
	/**
	 * Rows after this position (21 and 22) are drawn grey, and tapping them only shows the
	 * aw_proximamente toast.
	 */
	private final int lastAvailableIndex = 20;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.aw_ciudad_picker, container, false);
		ImageView im_logo_club = (ImageView) rootView
				.findViewById(R.id.im_logo_club);
		IconHelper.setCurrentIcon(im_logo_club);
		ListView list = (ListView) rootView.findViewById(android.R.id.list);
		list.setAdapter(new CityListAdapter());
		return rootView;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (position > lastAvailableIndex) {
			Aplicacion.instance.showToast(R.string.aw_proximamente, 0);
		} else {
			// The host must be an ActivityCiudadesSelector; any other activity makes this cast
			// throw.
			ActivityCiudadesSelector activity = (ActivityCiudadesSelector) getActivity();
			// A city is available when at least one route kind both exists for it and is reported
			// by the host. Madrid passes with either flag set.
			boolean available = (activity.isMegamapAw()&&cityRoutesAvailable[position]) || 
					(activity.isMegamapExtra() && cityClubsAvailable[position]);
			if (available) {
				// The untranslated name that CityListAdapter.getView stored on this row.
				String tag = (String) v.getTag();
				// The chooser between network routes and club routes shows only the kinds this city
				// has and whose database is installed.
				Intent intent = new Intent(activity,
						ActivitySelectorAWClubs.class);
				intent.putExtra("hayAW", activity.isMegamapAw() && cityRoutesAvailable[position]);
				intent.putExtra("hayGR", activity.isMegamapExtra() && cityClubsAvailable[position]);
				// Forwards the host's own "rutas" extra, which defaults to false.
				intent.putExtra("rutas", activity.getIntent().getBooleanExtra("rutas", false));
				intent.putExtra("rutas_red", true);
				intent.putExtra("ciudad", tag);
				startActivityForResult(intent, 1);
			} else {
				Aplicacion.instance.showToast(R.string.aw_norutas_ciudad, 0);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a chooser result that carries data closes this screen; a result without data leaves
		// the city list open.
		if (requestCode == 1 && data != null) {
			getActivity().setResult(resultCode, data);
			getActivity().finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroyView() {
		ViewCleaner.clean(rootView);
		super.onDestroyView();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			break;

		default:
			break;
		}
		// Returns false even after handling home, so the event is never reported as consumed.
		return false;
	}
	
	/**
	 * Adapter over the static arrays; both the item and its id are just the position.
	 */
	class CityListAdapter extends BaseAdapter {
		public CityListAdapter() {
		}

		public int getCount() {
			return cityIcons.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Activity activity = CityPickerFragment.this.getActivity();
			Resources resources = activity.getResources();
			// Recycled rows are reused as they are. Every field is rewritten below, including the
			// text colour, so nothing from a previous city carries over.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.aw_tracklist2, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.textView1);
			ImageView iv = (ImageView) convertView.findViewById(R.id.imageView1);
			tv.setText(cityNames[position]);

			iv.setImageResource(cityIcons[position]);
			convertView.setTag(cityNamesUntranslated[position]);
			// Uses the same cutoff as onListItemClick, so the grey rows are exactly the ones that
			// only show the toast.
			if (position > lastAvailableIndex) {
				tv.setTextColor(resources.getColor(R.color.grey));
			} else {
				tv.setTextColor(resources.getColor(R.color.aw_color_rutasaw));
			}
			return convertView;
		}
	}

}
