/*
 * Fills a per-route statistics screen from the track statistics that the TrackFragment superclass
 * holds in stats, app, distFormat and timeFormat. createContentView inflates the layout, reads the
 * weight and max-speed preferences, and caches every text view. updateStats then writes each
 * figure, converting units through app.settings. It runs again on each GPS update when live
 * statistics are on. Each figure is written only when its source value passes a guard, so a field
 * whose value fails the guard keeps its previous text.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

public class RouteStatsFragment extends TrackFragment {


	private TextView startTimeText;
	private TextView endTimeText;
	private TextView distanceText;
	private TextView avgSpeedText;
	private TextView maxSpeedText;
	private TextView maxAltText;
	private TextView minAltText;
	private TextView speedUpText;
	private TextView speedDownText;
	private TextView upAltText;
	private TextView downAltText;
	private TextView timeUpText;
	private TextView timeDownText;
	private TextView avgSpeedMovText;
	private TextView paceMaxText;
	private TextView paceAvgText;
	private TextView caloriesText;
	private TextView altGainText;
	private TextView movingTimeText;
	private TextView durationText;
	private TextView speedText;
	private View contentView;
	/**
	 * Body weight in kilograms: the stored weight times 1 for "kg", or times 0.45359236 for any
	 * other unit.
	 */
	private float weightFactor;
	private boolean showMaxSpeed;
	private int activityType;

	@Override
	protected void onGpsUpdate(DashboardStore.DashboardGroup group) {
		// A refresh happens only for GPS-group updates and only with liveStats on; other groups
		// are ignored.
		if (app.settings.liveStats && group == DashboardStore.DashboardGroup.GPS) {
			updateStats();
		}
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.informe_track_ruta_total,
				container, false);
		contentView = v;

		// Must run before the views are looked up, so showMaxSpeed is current when the visibility
		// check below reads it.
		updateButtons();

		startTimeText = (TextView) v.findViewById(R.id.Tv_hora_ini);
		endTimeText = (TextView) v.findViewById(R.id.Tv_hora_fin);
		distanceText = (TextView) v.findViewById(R.id.Tv_dist);
		avgSpeedText = (TextView) v.findViewById(R.id.Tv_avgspeed);
		maxSpeedText = (TextView) v.findViewById(R.id.Tv_maxspeed);
		maxAltText = (TextView) v.findViewById(R.id.Tv_maxalt);
		minAltText = (TextView) v.findViewById(R.id.Tv_minalt);
		speedUpText = (TextView) v.findViewById(R.id.Tv_speedup);
		speedDownText = (TextView) v.findViewById(R.id.Tv_speeddown);
		upAltText = (TextView) v.findViewById(R.id.Tv_upalt);
		downAltText = (TextView) v.findViewById(R.id.Tv_downalt);
		timeUpText = (TextView) v.findViewById(R.id.Tv_timeup);
		timeDownText = (TextView) v.findViewById(R.id.Tv_timedown);
		avgSpeedMovText = (TextView) v.findViewById(R.id.Tv_avgspeedMov);

		movingTimeText = (TextView) v.findViewById(R.id.Tv_timeMov);
		durationText = (TextView) v.findViewById(R.id.Tv_duracion);
		speedText = (TextView) v.findViewById(R.id.Tv_vel);
		paceMaxText = (TextView) v.findViewById(R.id.Tv_ritmomax);
		paceAvgText = (TextView) v.findViewById(R.id.Tv_ritmomed);

		caloriesText = (TextView) v.findViewById(R.id.Tv_calorias);
		altGainText = (TextView) v.findViewById(R.id.Tv_desnivel);

		// These rows are only ever made visible here; with the preference off, their visibility
		// stays as the layout defines it.
		if (showMaxSpeed) {
			paceMaxText.setVisibility(View.VISIBLE);
			v.findViewById(R.id.Tv_44).setVisibility(View.VISIBLE);
			v.findViewById(R.id.Tv_7).setVisibility(View.VISIBLE);
			maxSpeedText.setVisibility(View.VISIBLE);
		}
		return v;
	}

	private void updateButtons() {

		SharedPreferences preferences = Prefs.getPreferences();

		String weightUnits = preferences.getString("peso_units", "kg");
		// Any unit string other than "kg" is treated as pounds and converted at 0.45359236 kg per
		// pound.
		weightFactor = "kg".equals(weightUnits) ? 1.f : 0.45359236f;
		weightFactor *= Aplicacion.instance.multitrackSettings.weight;

		activityType = Aplicacion.instance.multitrackSettings.activity;

		showMaxSpeed = preferences.getBoolean("show_vmax", false);
	}

	@Override
	protected void updateStats() {
		if (stats != null) {

			TrackPoint p = stats.firstTrackPoint();
			// The end time is tried only when the start time is valid, so a track without a timed
			// first point shows neither.
			if (p != null && p.time > 0) {
				startTimeText.setText(DateFormat.format("kk:mm", p.time));
				p = stats.lastTrackPoint();
				if (p != null && p.time > 0) {
					endTimeText.setText(DateFormat.format("kk:mm", p.time));
				}
			}
			if (stats.distance > 0) {
				distanceText.setText(distFormat.format(stats.distance
						* app.settings.distanceFactor));
			}
			if (stats.duration > 0) {
				final long duration = stats.duration;
				// Splits milliseconds into hours, minutes and seconds. 3,725,000 ms gives 1 h; the
				// remaining 125,000 ms gives 2 min; the last 5,000 ms gives 5 s.
				final long hours = duration / 3600000L;
				final long minutes = (duration - 3600000L * hours) / 60000L;
				final long seconds = (duration - 3600000L * hours - 60000L
						* minutes) / 1000L;

				// durationText receives the whole duration including pauses; movingTimeText below
				// receives duration minus pausedTime.
				durationText.setText(timeFormat.format(hours) + ":"
						+ timeFormat.format(minutes) + ":"
						+ timeFormat.format(seconds));
			}

			// Moving time leaves out pauses. A track that was paused for its whole duration skips
			// this block, including the calorie figure.
			if (stats.duration - stats.pausedTime > 0) {
				final long duration = stats.duration - stats.pausedTime;
				final long hours = duration / 3600000L;
				final long minutes = (duration - 3600000L * hours) / 60000L;
				final long seconds = (duration - 3600000L * hours - 60000L
						* minutes) / 1000L;

				movingTimeText.setText(timeFormat.format(hours) + ":"
						+ timeFormat.format(minutes) + ":"
						+ timeFormat.format(seconds));
				int calorias = 0;

				// Calories are moving minutes × kilograms × a per-activity coefficient × 2.2, and
				// only activities 8, 10 and 12 have a coefficient. For activity 10, 30 min at 70
				// kg gives 30 × 70 × 0.049 × 2.2 = 226.38, shown as 226 Kcal. Any other activity
				// leaves calorias at 0, and the text is not touched.
				switch (Aplicacion.instance.multitrackSettings.activity) {
				case 8:
					calorias = (int) ((stats.duration - stats.pausedTime)
							/ 60000.0 * weightFactor * .032 * 2.2);
					break;
				case 10:
					calorias = (int) ((stats.duration - stats.pausedTime)
							/ 60000.0 * weightFactor * .049 * 2.2);
					break;
				case 12:
					calorias = (int) ((stats.duration - stats.pausedTime)
							/ 60000.0 * weightFactor * .065 * 2.2);
					break;
				}
				if (calorias > 0)
					caloriesText.setText(calorias + " Kcal");
			}

			// avg speed
			if (stats.averageSpeed > 0) {
				avgSpeedText.setText(distFormat.format(app.settings.speedConverter.convert(stats.averageSpeed)) + app.settings.speedUnit);
				// Max pace is written inside this block, so it is set only when averageSpeed is
				// positive, whatever maxSpeed is.
				paceMaxText.setText(distFormat.format(app.settings.paceConverter.convert(stats.maxSpeed)) + app.settings.paceUnit);
			}

			if (stats.averageMovingSpeed > 0) {
				speedText.setText(distFormat.format(app.settings.speedConverter.convert(stats.averageMovingSpeed)));
				// Reuses the number just formatted into speedText and appends the speed unit.
				avgSpeedMovText.setText(speedText.getText()+ app.settings.speedUnit);
				
				paceAvgText.setText(distFormat.format(app.settings.paceConverter.convert(stats.averageMovingSpeed)) + app.settings.paceUnit);
			}

			if (stats.maxSpeed > 0) {
				String vel = distFormat.format(app.settings.speedConverter
						.convert(stats.maxSpeed)) + app.settings.speedUnit;
				maxSpeedText.setText(vel);
			}

			// Altitudes at the int limits are treated as unset and not shown; the range below
			// needs both ends to be set.
			if (stats.minAltitude < Integer.MAX_VALUE) {
				String desnivel = "";
				desnivel = (int) (stats.minAltitude * app.settings.altitudeFactor)
						+ app.settings.altitudeUnit;
				minAltText.setText(desnivel);
			}

			if (stats.maxAltitude > Integer.MIN_VALUE) {
				String altitud = "";
				altitud = (int) (stats.maxAltitude * app.settings.altitudeFactor)
						+ app.settings.altitudeUnit;
				maxAltText.setText(altitud);
			}

			if (stats.maxAltitude > Integer.MIN_VALUE && stats.minAltitude < Integer.MAX_VALUE){
				String altitudeRange = "";
				altitudeRange = (int)((stats.maxAltitude - stats.minAltitude) * app.settings.altitudeFactor)
						+ app.settings.altitudeUnit;
						altGainText.setText(altitudeRange);
			}
			
			// A per-hour rate from a millisecond divisor: value × altitudeFactor × 3,600,000 /
			// time. Descent is divided by stoppedTime, and ascent below by movingTime; 300 m of
			// ascent over 1,800,000 ms gives 600 per hour.
			if (stats.stoppedTime > 0) {
				String sdown;
				sdown = distFormat.format((stats.totalDescent
						* app.settings.altitudeFactor * 3600000)
						/ stats.stoppedTime)
						+ app.settings.altitudeUnit + "/h";
				speedDownText.setText(sdown);
			}

			if (stats.movingTime > 0) {
				String sup;
				sup = distFormat.format((stats.totalAscent
						* app.settings.altitudeFactor * 3600000)
						/ stats.movingTime)
						+ app.settings.altitudeUnit + "/h";
				speedUpText.setText(sup);
			}

			// Tests for non-zero rather than positive, so a negative sum would still be shown.
			if (stats.totalAscent != 0) {
				String subida;
				subida = (int) (stats.totalAscent * app.settings.altitudeFactor)
						+ app.settings.altitudeUnit;
				upAltText.setText(subida);
			}

			if (stats.totalDescent != 0) {
				String bajada;
				bajada = (int) (stats.totalDescent * app.settings.altitudeFactor)
						+ app.settings.altitudeUnit;
				downAltText.setText(bajada);
			}

			// Shows hours and minutes only. 5,460,000 ms gives 1 h, then the remaining 1,860,000
			// ms / 60,000 gives 31 min.
			if (stats.movingTime > 0) {
				final long time2 = stats.movingTime / 3600000;
				timeUpText.setText(timeFormat.format(time2) + ":"
						+ timeFormat.format((stats.movingTime - time2 * 3600000) / 60000));
			}

			if (stats.stoppedTime > 0) {
				final long time3 = stats.stoppedTime / 3600000;
				timeDownText.setText(timeFormat.format(time3) + ":"
						+ timeFormat.format((stats.stoppedTime - time3 * 3600000) / 60000));
			}

		}
	}

}
