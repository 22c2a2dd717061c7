/*
 * Builds a summary of the user's saved tracks by adding them up on a background thread, and shows
 * the totals next to the user's profile. onCreate calls loadTracks, which shows a cancelable
 * progress dialog and runs a StoppableThread. That thread loads the track list, keeps the matching
 * tracks and sums them into one Track, which is handed to the UI thread and stored in stats.
 * updateStats fills the profile block and the statistic views from stats. It runs from
 * onCreateView, from onResume or from the loader itself, whichever finds both the totals and the
 * view ready. Cancelling the dialog or destroying the fragment asks the thread to stop.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class TrackGroupReportFragment extends SherlockFragment {
	protected Aplicacion app;
	protected SherlockFragmentActivity activity;
	/**
	 * Dismissed in onPause if it is showing; this class never assigns it.
	 */
	protected Dialog dialog;
	protected final DecimalFormat decimalFormat = new DecimalFormat("#.##");
	/**
	 * Zero-padded two-digit format
	 */
	protected final DecimalFormat twoDigitFormat = new DecimalFormat("00");

	/**
	 * The progress dialog from showProgress; the loader's UI callback and onDestroy both dismiss
	 * it.
	 */
	private Dialog progressDialog;

	// Background thread that sums up the user's tracks
	private StoppableThread loaderThread;
	/**
	 * Totals built by the loader. The field stays null until the loader finishes, which is what
	 * updateStats and the lifecycle methods test for.
	 */
	private Track stats;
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
	private float weightFactor;
	private boolean showMaxSpeed;
	/**
	 * Counts of waypoints and tracks. They are incremented on the loader thread and never reset,
	 * and the UI thread reads them only after the loader's result has been posted.
	 */
	private int pointCount;
	private int trackCount;
	private View profileView;
	/**
	 * Sum of each counted track's maxAltitude minus minAltitude, not the overall max minus min. It
	 * is shown on its own as the altitude-gain figure.
	 */
	private double totalAltitudeRange;

	@Override
	public void onPause() {
		super.onPause();
		// dismiss can throw once the window is gone, and that exception is ignored.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e1) {
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Picks up totals that arrived while the fragment was paused, because the loader stores
		// them without drawing when not resumed.
		if (stats != null && getView() != null)
			updateStats();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = Aplicacion.instance;
		activity = (SherlockFragmentActivity) getActivity();

		// Runs before any view exists, so the result can arrive before onCreateView; both paths
		// therefore check stats.
		loadTracks();

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflateView(inflater, container, savedInstanceState);

		ImageView im_logo_club = (ImageView) rootView
				.findViewById(R.id.im_logo_club);
		IconHelper.setCurrentIcon(im_logo_club);

		if (stats != null)
			updateStats();

		return rootView;
	}

	private void loadTracks() {
		showProgress(getString(R.string.proceso_largo), null, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel loader
				StoppableThread loader = loaderThread;
				if (loader != null) {
					loader.requestStop();
				}
				loaderThread = null;
			}
		});


		loaderThread = new StoppableThread() {
			@Override
			public void run() {
				final Track total = new Track();

				ArrayList<Track> tracks = new ArrayList<Track>();
				// Loads from the MISRUTAS database location.
				tracks.addAll(Track.loadTrackList(false, false, true, true, TrackDatabase.DbLocation.MISRUTAS));

				for (Iterator<Track> it = tracks.iterator(); it.hasNext();) {
					Track track = (Track) it.next();

					// only tracks without owner or owned by the current user count
					if (track.name != null
							&& !track.name.equals(Aplicacion.instance.multitrackSettings.user)) {
						it.remove();
					} else {
						trackCount++;
						pointCount += track.waypoints.size();
						total.distance += track.distance;
						total.totalDescent += track.totalDescent;
						total.stoppedTime += track.stoppedTime;
						total.totalAscent += track.totalAscent;
						total.movingTime += track.movingTime;
						total.pausedTime += track.pausedTime;
						total.duration += track.duration;
						// Altitude and speed extremes take the largest or smallest value across
						// tracks, while the other fields are plain sums.
						if (track.maxAltitude > total.maxAltitude)
							total.maxAltitude = track.maxAltitude;
						if (track.minAltitude < total.minAltitude)
							total.minAltitude = track.minAltitude;
						if (track.maxSpeed > total.maxSpeed)
							total.maxSpeed = track.maxSpeed;
						// A track's own range is added only when both of its altitudes lie inside
						// ±200000. For example, ranges of 300 and 450 add up to 750 even when the
						// overall max minus min is smaller.
						if (track.maxAltitude > -200000.0 && track.minAltitude < 200000.0){
							totalAltitudeRange += track.maxAltitude - track.minAltitude;
						}
					}
				}
				if (total.duration > 0) {
					// Distance × 1000 / milliseconds gives distance units per second, so 10,000
					// over 3,600,000 ms is about 2.78. The moving average divides by duration
					// minus pausedTime instead, and is left unset when that is not positive.
					total.averageSpeed = total.distance * 1000.0 / total.duration;
					final long di = total.duration - total.pausedTime;
					if (di > 0)
						total.averageMovingSpeed = total.distance * 1000.0 / di;
				}

				// stopped is checked here and again on the UI thread, because a cancel can happen
				// between posting the runnable and running it.
				if (!stopped) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Can throw if the dialog's window is already gone; this is ignored.
							try {progressDialog.dismiss();} catch (Exception e) {}
							if (!stopped && !activity.isFinishing()) {
								TrackGroupReportFragment.this.stats = total;
								// Before the fragment is resumed the totals are only stored;
								// onCreateView or onResume applies them later.
								if (isResumed()) {
									updateStats();
								}
							}
						}
					});
				}

				// The thread clears the field once it is done; cancel and onDestroy read it
				// through a local copy.
				loaderThread = null;
			}
		};
		loaderThread.start();
	}

	/**
	 * Keeps the dialog in progressDialog so the loader and onDestroy can dismiss it; cancelling
	 * the dialog calls onCancelListener.
	 */
	private void showProgress(String message, String title, DialogInterface.OnCancelListener onCancelListener) {
		ProgressDialog progress = new ProgressDialog(activity) {
			// Disables the SearchManager
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		progress.setMessage(message);
		progress.setIndeterminate(true);
		progress.setCancelable(true);
		progress.setOnCancelListener(onCancelListener);
		progressDialog = progress;
		progress.show();
	}

	@Override
	public void onDestroy() {
		// Dismisses the dialog while ignoring failures, then asks the thread to stop, so a late
		// result is dropped by its stopped checks.
		try {progressDialog.dismiss();} catch (Exception e) {}
		StoppableThread loader = loaderThread;
		if (loader != null) {
			loader.requestStop();
		}
		loaderThread = null;
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// getView() is already null in onDestroy, so the views are cleaned here.
		View rootView = getView();
		if (rootView != null) {
			ViewCleaner.clean(rootView);
		}
		super.onDestroyView();
	}

	/**
	 * Requires profileView and stats to be set, which is why it runs only from updateStats after
	 * inflateView.
	 */
	private void fillProfile() {
		final View v = profileView;
		v.setVisibility(View.VISIBLE);
		final TextView nombre = (TextView) v.findViewById(R.id.tv_nombre);
		nombre.setTextColor(getResources().getColor(R.color.aw_color_misrutas));
		final TextView email = (TextView) v.findViewById(R.id.tv_email);
		final TextView tv_rutas = (TextView) v.findViewById(R.id.tv_rutas);
		final TextView tv_sitios = (TextView) v.findViewById(R.id.tv_sitios);
		final TextView tv_dist = (TextView) v.findViewById(R.id.tv_dist);
		final TextView tv_dur = (TextView) v.findViewById(R.id.tv_dur);
		final ImageView iv_foto = (ImageView) v.findViewById(R.id.Foto);
		nombre.setText(Aplicacion.instance.multitrackSettings.nick);
		email.setText(Aplicacion.instance.multitrackSettings.user);
		final ViewGroup layout_botones = (ViewGroup) v
				.findViewById(R.id.botones);
		final ViewGroup layout_textos = (ViewGroup) v.findViewById(R.id.textos);
		layout_textos.setVisibility(View.VISIBLE);
		layout_botones.setVisibility(View.GONE);
		tv_rutas.setText(String.valueOf(trackCount));
		tv_sitios.setText(String.valueOf(pointCount));
		String dist = decimalFormat.format(stats.distance
				* Aplicacion.instance.settings.distanceFactor)
				+ Aplicacion.instance.settings.distanceUnit;
		tv_dist.setText(dist);
		// Duration without pauses, shown as hours and minutes: 5,400,000 ms gives "01:30 h:m".
		final long duration = stats.duration - stats.pausedTime;
		final long hours = duration / 3600000L;
		final long minutes = (duration - 3600000L * hours) / 60000L;
		tv_dur.setText(String.format("%02d:%02d h:m", hours, minutes));

		// A photo is loaded only when the path is set and the file exists, scaled to 82 times the
		// display density in each dimension. Otherwise the default picture is shown.
		if (Aplicacion.instance.multitrackSettings.url != null) {

			File f = new File(Aplicacion.instance.multitrackSettings.url);
			if (f.exists()) {
				Bitmap bi = MediaAttachment.loadThumbnail(
						Aplicacion.instance.multitrackSettings.url,
						82f * Aplicacion.instance.settings.density,
						82f * Aplicacion.instance.settings.density);
				iv_foto.setImageBitmap(bi);
			} else {
				iv_foto.setImageResource(R.drawable.aw_foto_defecto);
			}
		} else {
			iv_foto.setImageResource(R.drawable.aw_foto_defecto);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	protected View inflateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.informe_track_ragrupado, container,
				false);

		// Must run before the visibility check below, which reads showMaxSpeed.
		loadPreferences();

		profileView = v.findViewById(R.id.amigo);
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

		paceMaxText = (TextView) v.findViewById(R.id.Tv_ritmomax);
		paceAvgText = (TextView) v.findViewById(R.id.Tv_ritmomed);

		caloriesText = (TextView) v.findViewById(R.id.Tv_calorias);
		altGainText = (TextView) v.findViewById(R.id.Tv_desnivel);
		movingTimeText = (TextView) v.findViewById(R.id.Tv_timeMov);

		if (showMaxSpeed) {
			paceMaxText.setVisibility(View.VISIBLE);
			v.findViewById(R.id.Tv_44).setVisibility(View.VISIBLE);
			v.findViewById(R.id.Tv_7).setVisibility(View.VISIBLE);
			maxSpeedText.setVisibility(View.VISIBLE);
		}
		return v;
	}

	private void loadPreferences() {

		SharedPreferences preferences = Prefs.getPreferences();

		String weightUnits = preferences.getString("peso_units", "kg");
		weightFactor = "kg".equals(weightUnits) ? 1.f : 0.45359236f;
		weightFactor *= Aplicacion.instance.multitrackSettings.weight;
		showMaxSpeed = preferences.getBoolean("show_vmax", false);
	}

	protected void updateStats() {
		// multitrackSettings supplies both the profile and the activity type, so nothing is drawn
		// without it.
		if (stats == null || Aplicacion.instance.multitrackSettings == null)
			return;

		fillProfile();

		if (stats.duration - stats.pausedTime > 0) {
			final long duration = stats.duration - stats.pausedTime;
			final long hours = duration / 3600000L;
			final long minutes = (duration - 3600000L * hours) / 60000L;
			final long seconds = (duration - 3600000L * hours - 60000L * minutes) / 1000L;

			movingTimeText.setText(twoDigitFormat.format(hours) + ":"
					+ twoDigitFormat.format(minutes) + ":"
					+ twoDigitFormat.format(seconds));
			int calorias = 0;

			// Calories are moving minutes × kg × coefficient × 2.2, for activities 8, 10 and 12
			// only. 60 minutes at 80 kg for activity 12 gives 60 × 80 × 0.065 × 2.2 = 686.4, shown
			// as 686 Kcal.
			switch (Aplicacion.instance.multitrackSettings.activity) {
			case 8:
				calorias = (int) (duration / 60000.0 * weightFactor * .032 * 2.2);
				break;
			case 10:
				calorias = (int) (duration / 60000.0 * weightFactor * .049 * 2.2);
				break;
			case 12:
				calorias = (int) (duration / 60000.0 * weightFactor * .065 * 2.2);
				break;
			}

			if (calorias > 0)
				caloriesText.setText(calorias + " Kcal");
		}
		String dist;
		// Written without a positive check, unlike the other speed figures.
		dist = this.decimalFormat.format(app.settings.speedConverter
				.convert(stats.averageSpeed)) + app.settings.speedUnit;
		avgSpeedText.setText(dist);

		if (stats.maxSpeed > 0) {
			// Here max pace depends on maxSpeed being positive.
			String ritmo = this.decimalFormat.format(app.settings.paceConverter
					.convert(stats.maxSpeed)) + app.settings.paceUnit;
			paceMaxText.setText(ritmo);
		}

		if (stats.averageMovingSpeed > 0) {
			String vel = this.decimalFormat.format(app.settings.speedConverter
					.convert(stats.averageMovingSpeed)) + app.settings.speedUnit;
			avgSpeedMovText.setText(vel);

			String ritmo = this.decimalFormat.format(app.settings.paceConverter
					.convert(stats.averageMovingSpeed)) + app.settings.paceUnit;
			paceAvgText.setText(ritmo);
		}

		if (stats.maxSpeed > 0) {
			String vel = this.decimalFormat.format(app.settings.speedConverter
					.convert(stats.maxSpeed)) + app.settings.speedUnit;
			maxSpeedText.setText(vel);
		}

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
		
		String altitudeRange = "";
		// Shows the per-track range sum. It is always written, and it reads 0 when no track had
		// altitudes inside the accepted band.
		altitudeRange = (int) (this.totalAltitudeRange * app.settings.altitudeFactor)
				+ app.settings.altitudeUnit;
		altGainText.setText(altitudeRange);

		// A per-hour rate: value × altitudeFactor × 3,600,000 / milliseconds. Descent is divided
		// by stoppedTime, and ascent below by movingTime.
		if (stats.stoppedTime > 0) {
			String sdown;
			sdown = decimalFormat.format((stats.totalDescent
					* app.settings.altitudeFactor * 3600000)
					/ stats.stoppedTime)
					+ app.settings.altitudeUnit + "/h";
			speedDownText.setText(sdown);
		}

		if (stats.movingTime > 0) {
			String sup;
			sup = decimalFormat.format((stats.totalAscent
					* app.settings.altitudeFactor * 3600000)
					/ stats.movingTime)
					+ app.settings.altitudeUnit + "/h";
			speedUpText.setText(sup);
		}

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

		if (stats.movingTime > 0) {
			// Hours and minutes only, zero-padded by twoDigitFormat: 7,500,000 ms gives 02:05.
			final long time2 = stats.movingTime / 3600000;
			timeUpText.setText(twoDigitFormat.format(time2) + ":"
					+ twoDigitFormat.format((stats.movingTime - time2 * 3600000) / 60000));
		}

		if (stats.stoppedTime > 0) {
			final long time3 = stats.stoppedTime / 3600000;
			timeDownText.setText(twoDigitFormat.format(time3) + ":"
					+ twoDigitFormat.format((stats.stoppedTime - time3 * 3600000) / 60000));
		}
	}

}
