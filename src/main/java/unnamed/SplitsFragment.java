/*
 * Shows a track's totals and a table of split rows, built per segment by
 * ChartDataBuilder.buildSplits, for the track the parent fragment loads into stats. updateStats
 * redraws the headers, totals and table, and is throttled to once every five seconds through
 * lastUpdateTime, which createContentView resets so the first draw goes through. The split
 * interval is kept in elapsedDist in the large distance unit chosen in updateStats. It is read
 * from preferences when the view is built, changed through the options-menu dialog, and written
 * back in onPause.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MiEditTextFont;
import com.obdera.oruxmaps.misviews.MiTextViewFont;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SplitsFragment extends TrackFragment {

	/**
	 * Split interval in the large unit picked in updateStats (km, mi or NM); 1 until
	 * createContentView loads the saved value.
	 */
	private double elapsedDist = 1;
	private View contentView;
	/**
	 * Time in ms of the last redraw that passed the throttle; 0 lets the next updateStats draw at
	 * once.
	 */
	private long lastUpdateTime;

	/**
	 * Called through the parent's dashboard listener, which is registered only between onResume
	 * and onPause; the five-second throttle in updateStats drops most calls.
	 */
	@Override
	protected void onGpsUpdate(DashboardStore.DashboardGroup group) {
		// ha habido cambio en los datos
		if (stats != null)
			updateStats();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 1 is the id onOptionsItemSelected matches to open the interval dialog; the empty
		// title leaves only the settings icon on the action bar.
		SubMenu sub = menu.addSubMenu(1, 1, 0, "");
		MenuItem mi = sub.getItem();
		mi.setIcon(R.drawable.aw_boton_configuracion);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				// The OK handler reads the typed value, and the view listener fills the unit label
				// and the current value once the content exists.
				final CustomDialogFragment dialog = CustomDialogFragment.newInstance(R.layout.elaps_distance, false, true, true);
				dialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
					@Override
					public void onPrimaryClick() {
						EditText tv = (EditText) dialog.findView(R.id.tv);
						try {
							double value = Double.parseDouble(tv.getText().toString());
							// Non-numeric input lands in the catch. Values under 0.1 are not kept;
							// they only show a message and skip the refresh.
							if (value >= 0.1) {
								// The redraw still passes through the throttle, so within five
								// seconds of the last draw the table keeps the old interval until
								// a later GPS update; the value itself is saved only in onPause.
								elapsedDist = value;
								updateStats();
							} else
								Aplicacion.instance.showToast(R.string.err_min_dist, 1);
						} catch (Exception e) {
							Aplicacion.instance.showToast(R.string.err_min_dist_e, 1);
						}
					}
				});
				// The value is shown with one decimal and a dot (Locale.US) so Double.parseDouble
				// reads it back; e.g. 1 shows as 1.0.
				dialog.setViewListener(new CustomDialogFragment.ViewListener() {
					@Override
					public void onContentReady(View root) {
						((MiTextViewFont) root.findViewById(R.id.tv_0)).setText(getString(R.string.elapse_dist) + " "
								+ Aplicacion.instance.settings.distanceUnit);
						((MiEditTextFont) root.findViewById(R.id.tv)).setText(String.format(Locale.US, "%.1f", elapsedDist));
					}
				});
				dialog.showDialog(getActivity().getSupportFragmentManager().beginTransaction(), "", true);
				break;
			default:
				// Other ids go to the parent; only id 1 returns true here.
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resetting the throttle time lets the first updateStats after a new view draw at once,
		// even if the last draw was under five seconds ago.
		lastUpdateTime = 0L;
		contentView = inflater.inflate(R.layout.informe_track_ruta, container, false);
		// Restores the interval saved by onPause; 1 when nothing is stored yet.
		elapsedDist = Prefs.getPreferences().getFloat("elapsed_dist", 1);
		return contentView;
	}

	@Override
	protected void updateStats() {
		// sin datos cargados no hay nada que mostrar
		if (stats == null)
			return;
		long now = System.currentTimeMillis();
		// A call within 5000 ms of the last draw is dropped; e.g. last draw at 10000 and now 14000
		// returns, now 15000 draws.
		if (now - lastUpdateTime < 5000)
			return;
		lastUpdateTime = now;
		String unitText = null;
		double unitFactor = 0;
		// Small units map to their large unit: m to km, ft and yd to mi. unitFactor is metres per
		// unit.
		// the settings hold the unit without the leading space ("km", "mi", "nm")
		String unit = " " + app.settings.distanceUnit.trim();
		if (unit.equals(" km") || unit.equals(" m")) {
			unitText = " km";
			unitFactor = 1000d;
		}
		else if (unit.equals(" mi") || unit.equals(" ft") || unit.equals(" yd")) {
			unitText = " mi";
			unitFactor = 1609.344000614692d;
		}
		else if (unit.equalsIgnoreCase(" NM")) { // definición de milla marina
			unitText = " NM";
			unitFactor = 1852.000001563088d;
		}
		// factor turns metres into the display unit and dist is the interval in metres; e.g. km
		// with elapsedDist 1.5 gives dist 1500 and factor 0.001.
		double factor = 1d / unitFactor;
		double dist = elapsedDist * unitFactor;

		// Long tracks get wider rows: over 100 km each row spans ten intervals, over 1000 km a
		// hundred; e.g. 250000 m with a 1 km interval gives 10 km rows.
		int sum = 1;
		// distancia total en metros
		if (stats.distance > 1000000)
			sum = 100;
		else if (stats.distance > 100000)
			sum = 10;

		// cabeceras
		TextView tv1 = (TextView) contentView.findViewById(R.id.tv_1);
		TextView tv2 = (TextView) contentView.findViewById(R.id.tv_2);
		TextView tv3 = (TextView) contentView.findViewById(R.id.tv_3);
		TextView tv4 = (TextView) contentView.findViewById(R.id.tv_4);
		TextView tv5 = (TextView) contentView.findViewById(R.id.tv_5);
		// Each header is the column title, a line break, and the unit in parentheses; the distance
		// column uses the large unit derived above rather than the setting itself.
		tv1.setText(getString(R.string.dist_t) + System.getProperty("line.separator") + "(" + unitText + " )");
		tv2.setText(getString(R.string.velo_t) + System.getProperty("line.separator") + "(" + app.settings.speedUnit + " )");
		tv3.setText(getString(R.string.pace_t) + System.getProperty("line.separator") + "(" + app.settings.paceUnit + " )");
		tv4.setText(getString(R.string.altup_t) + System.getProperty("line.separator") + "(" + app.settings.altitudeUnit + " )");
		tv5.setText(getString(R.string.altdown_t) + System.getProperty("line.separator") + "(" + app.settings.altitudeUnit + " )");
		// progreso del track
		TextView tvdis = (TextView) contentView.findViewById(R.id.Tv_dist);
		TextView tvdur = (TextView) contentView.findViewById(R.id.Tv_duracion);
		TextView tvvel = (TextView) contentView.findViewById(R.id.Tv_vel);
		// prog distancia.
		tvdis.setText(distFormat.format(stats.distance * app.settings.distanceFactor));
		// prog tiempo
		long auxsec = stats.duration - stats.pausedTime;
		// Moving time is duration minus paused time in ms, split into hours, minutes and seconds;
		// e.g. 3725000 ms gives 01:02:05. At zero or less the previous text is kept.
		if (auxsec > 0) {
			long auxh = (auxsec / 3600000);
			long auxmin = (auxsec - (3600000L * auxh)) / 60000;
			long auxmseg = (auxsec - (3600000L * auxh) - (auxmin * 60000L)) / 1000;
			tvdur.setText(timeFormat.format(auxh) + ":" + timeFormat.format(auxmin) + ":" + timeFormat.format(auxmseg));
		}
		// Average moving speed goes through the speed converter from the settings.
		tvvel.setText(distFormat.format(app.settings.speedConverter.convert(stats.averageMovingSpeed)));
		TableLayout taula = (TableLayout) contentView.findViewById(R.id.table_partials);
		// The table is rebuilt on every draw, so old rows are removed first.
		taula.removeAllViews();
		// recorrer los segmentos
		Iterator<Track.Segment> itera = stats.segments.iterator();
		double acumpar;
		while (itera.hasNext()) {
			// The running distance restarts for each segment, so the first column counts from zero
			// within its segment.
			acumpar = 0;
			// Each row is read as: index 0 the split distance in metres, index 2 its time, divided
			// by 1000 before use as the speed divisor, and indexes 4 and 5 the values shown under
			// the ascent and descent headers.
			List<double[]> pp = ChartDataBuilder.buildSplits(itera.next(), dist * sum);
			for (double[] fila : pp) {
				// fila en la tabla de seg parciales
				TableRow newRow = (TableRow) View.inflate(activity, R.layout.itemtabla, null);
				taula.addView(newRow);
				// primera columna
				TextView tv01 = (TextView) newRow.findViewById(R.id.textView1);
				// First column is the running distance at the end of the row; e.g. two 1000 m rows
				// in km show 1 and 2.
				acumpar = acumpar + fila[0];
				tv01.setText(distFormat.format(acumpar * factor));
				// segunda columna.
				TextView tv02 = (TextView) newRow.findViewById(R.id.textView2);
				tv02.setText(distFormat.format(app.settings.speedConverter.convert(fila[0] / (fila[2] / 1000))));
				// tercera columnna
				TextView tv03 = (TextView) newRow.findViewById(R.id.textView3);
				// Pace comes from the same speed; its fraction is turned into whole seconds by
				// truncation, e.g. 5.5 shows as 05:30 and 5.999 as 05:59.
				double aux01 = app.settings.paceConverter.convert(fila[0] / (fila[2] / 1000));
				double aux02 = aux01 - (int) aux01;
				aux02 = aux02 * 60;
				tv03.setText(timeFormat.format((int) aux01) + ":" + timeFormat.format((int) aux02));
				// cuarta columna
				TextView tv04 = (TextView) newRow.findViewById(R.id.textView4);
				// Shown without unit conversion under the altitude headers.
				tv04.setText(distFormat.format(fila[4]));
				// quinta columna
				TextView tv05 = (TextView) newRow.findViewById(R.id.textView5);
				tv05.setText(distFormat.format(fila[5]));
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor ed = Prefs.getPreferences().edit();
		// Stored as a float, so the reloaded value can differ slightly from the double typed in;
		// commit writes synchronously.
		ed.putFloat("elapsed_dist", (float) elapsedDist);
		ed.commit();
	}
}
