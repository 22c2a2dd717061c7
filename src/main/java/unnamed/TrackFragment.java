/*
 * Base fragment for track statistics screens: it loads a Track on a background thread behind a
 * cancellable progress dialog, puts it in stats, and leaves drawing to the subclass's
 * createContentView and updateStats. Launch arguments come from the activity's intent in onCreate,
 * which runs before onCreateView, so loading has started and the button flag is known when the
 * view is built. When the buttons are shown it also drives GPS tracking and track recording
 * through the logger service, keeping the labels in step with the settings' tracking and logging
 * flags. Between onResume and onPause it listens to the dashboard store and forwards each group
 * change to onGpsUpdate.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityRutaVistaSelector;
import com.obdera.oruxmaps.misviews.MiCircularView;
import com.obdera.oruxmaps.servicios.HeartLogger;
import com.obdera.oruxmaps.servicios.RutaTracker;
import com.obdera.oruxmaps.servicios.TrackLogger;

import java.text.DecimalFormat;

public abstract class TrackFragment extends SherlockFragment {

	protected long rutaId;
	protected String rutaPath;
	protected boolean mainRoute;
	protected boolean mainTrack;
	protected boolean displayButtons;
	/**
	 * Parsed from the "aw" extra; valueOf throws if the extra is missing or names no constant.
	 */
	protected TrackDatabase.DbLocation mode;
	private Dialog progressDialog;
	private TrackLogger logger;
	/**
	 * Whether GPS was already on when recording last started; toggleRecording uses it to decide
	 * whether stopping also turns GPS off.
	 */
	private boolean wasTracking;
	// controles de cabecera
	private TextView distUnitView, speedUnitView;
	/**
	 * Up to two decimals, e.g. 3.14159 shows as 3.14; timeFormat pads to two digits, e.g. 5 shows
	 * as 05.
	 */
	protected final DecimalFormat distFormat = new DecimalFormat("#.##");
	protected final DecimalFormat timeFormat = new DecimalFormat("00");
	protected Dialog trackDialog;
	private Animation buttonAnim;
	/**
	 * Set on the UI thread when loading ends or a new track starts; null before that, and
	 * subclasses check it before drawing.
	 */
	protected Track stats;
	/**
	 * Loader thread; set to null when it ends or the progress dialog is cancelled.
	 */
	private StoppableThread statsTask;
	private MiCircularView btnPause;
	private MiCircularView btnStart;
	protected Aplicacion app;
	protected SherlockFragmentActivity activity;

	private DashboardStore gpsManager = DashboardStore.getInstance();
	/**
	 * Added in onResume and removed in onPause, so subclasses get updates only while resumed.
	 */
	private DashboardStore.DashboardListener gpsListener = new DashboardStore.DashboardListener() {
		@Override
		public void onGroupChanged(DashboardStore.DashboardGroup group) {
			TrackFragment.this.onGpsUpdate(group);
		}
	};

	/**
	 * Only qw 1 builds and shows the chooser; any other value returns null.
	 */
	private Dialog createTrackDialog(int qw) {
		Dialog ret = null;
		if (qw == 1) {
			// 3 botones
			View dialogMultiple = View.inflate(getActivity(), R.layout.dialog_msg_3buttons, null);
			trackDialog = new Dialog(getActivity(), R.style.MyThemeDialogCustom);
			trackDialog.setContentView(dialogMultiple);
			trackDialog.setCancelable(true);
			final Button btn1 = (Button) dialogMultiple.findViewById(R.id.image1);
			btn1.setText(R.string.continuar);
			btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackDialog.dismiss();
					// The three buttons map to startRecording modes: this one 1 (continue), the
					// next 2 (new segment), the last 0 (new track); labels refresh whether or not
					// recording started.
					if (!startRecording(1))
						// no se pudo iniciar
						Aplicacion.instance.showToast(R.string.error_gps_no_enabled, 0);
					updateButtons();
				}
			});
			final Button btn2 = (Button) dialogMultiple.findViewById(R.id.image2);
			btn2.setText(R.string.nuevo_seg);
			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackDialog.dismiss();
					// nuevo segmento
					if (!startRecording(2))
						// no se pudo iniciar
						Aplicacion.instance.showToast(R.string.error_gps_no_enabled, 0);
					updateButtons();
				}
			});
			final Button btn3 = (Button) dialogMultiple.findViewById(R.id.image3);
			btn3.setText(R.string.nuevo_trk);
			btn3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackDialog.dismiss();
					// nuevo trk
					if (!startRecording(0))
						// no se pudo iniciar
						Aplicacion.instance.showToast(R.string.error_gps_no_enabled, 0);
					updateButtons();
				}
			});

			final TextView txt = (TextView) dialogMultiple.findViewById(R.id.Tv_msg);
			txt.setText(R.string.continuar_tracklog);
			txt.setGravity(Gravity.LEFT);
			trackDialog.show();
			ret = trackDialog;
		}
		return ret;
	}

	@Override
	public void onPause() {
		super.onPause();
		// alguien ha creado un dialogo no modal
		if (trackDialog != null && trackDialog.isShowing())
			try {
				// Dismiss errors, e.g. a window already gone, are ignored.
				trackDialog.dismiss();
			} catch (Exception e) {}
		// Sync work, the dashboard listener and the wake lock are released while paused; onResume
		// restores them, the wake lock only if tracking and the wake-lock setting are both on.
		app.getSyncManager().pauseAll();
		gpsManager.removeListener(gpsListener);
		app.releaseWakeLock();
	}

	@Override
	public void onResume() {
		super.onResume();
		gpsManager.addListener(gpsListener);

		if (app.settings.tracking && app.settings.wakeLock)
			app.acquireWakeLock();

		app.getSyncManager().resumeAll();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = Aplicacion.instance;
		// The host must be a SherlockFragmentActivity or the cast throws.
		activity = (SherlockFragmentActivity) getActivity();
		// servicios
		logger = (TrackLogger) TrackLogger.getServicio();
		// cargamos la animación de los botones
		this.buttonAnim = AnimationUtils.loadAnimation(activity, R.anim.boton_anim);

		// argumentos
		Intent intent = activity.getIntent();
		mainTrack = intent.getBooleanExtra("mainTrack", false);
		mainRoute = intent.getBooleanExtra("mainRoute", false);
		displayButtons = intent.getBooleanExtra("displayButtons", false);
		// -1 marks no database track id; loadStats looks at it only when both main flags are
		// false.
		rutaId = intent.getLongExtra("rutaId", -1);
		rutaPath = intent.getStringExtra("rutaPath");
		mode = TrackDatabase.DbLocation.valueOf(intent.getStringExtra("aw"));

		// Loading starts before any view exists; if it ends first, onCreateView draws, otherwise
		// the loader draws once the fragment is resumed.
		loadStats(mainTrack, mainRoute, rutaId, rutaPath);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = createContentView(inflater, container, savedInstanceState);

		// Icono del club o marca.
		IconHelper.setCurrentIcon((ImageView) content.findViewById(R.id.im_logo_club));

		// Without buttons, btnPause and btnStart stay null and the click listener is never
		// attached, so updateButtons is reached only on this path.
		if (displayButtons) {
			btnPause = (MiCircularView) content.findViewById(R.id.bt_pausa);
			btnStart = (MiCircularView) content.findViewById(R.id.bt_inicia);
			btnPause.setOnClickListener(buttonClickListener);
			btnStart.setOnClickListener(buttonClickListener);
			updateButtons();
		}
		else {
			content.findViewById(R.id.botonera).setVisibility(View.GONE);
		}

		// Some layouts lack f_der, hence the null check.
		if (content.findViewById(R.id.f_der) != null)
			content.findViewById(R.id.f_der).setVisibility(View.INVISIBLE);

		// cabecera con las unidades
		distUnitView = (TextView) content.findViewById(R.id.Tv_dist_u);
		speedUnitView = (TextView) content.findViewById(R.id.Tv_vel_u);
		distUnitView.setText(app.settings.distanceUnit);
		speedUnitView.setText(app.settings.speedUnit);

		// Draws now if the loader finished before the view was made.
		if (stats != null)
			updateStats();

		return content;
	}

	/**
	 * Actualizar texto de botones
	 */
	private void updateButtons() {
		// <item>Parar GPS</item>
		// <item>Pausar trk</item>
		// <item>Continuar trk</item>
		// <item>Activar GPS</item>
		// <item>Iniciar trk</item>
		if (app.settings.logging) {
			// Logging takes precedence over tracking: while recording, the buttons read stop and
			// pause; otherwise pause reads continue when the logger holds track data, else start.
			btnStart.setText(R.string.aw_parar);
			btnPause.setText(R.string.aw_pausar);
		}
		else if (app.settings.tracking) {
			// GPS on but not recording: the start button offers to turn GPS off.
			btnStart.setText(R.string.aw_para_gps);
			if (logger.hasTrackData())
				btnPause.setText(R.string.aw_continuar);
			else
				btnPause.setText(R.string.aw_iniciar);
		}
		else {
			// GPS off: the start button offers to turn it on.
			btnStart.setText(R.string.aw_activa_gps);
			if (logger.hasTrackData())
				btnPause.setText(R.string.aw_continuar);
			else
				btnPause.setText(R.string.aw_iniciar);
		}
	}

	// ////////////////////////// Cargar track principal ó ruta, ó track de la base de datos
	private void loadStats(final boolean useLogger, final boolean useRoute, final long trackId, final String path) {
		// Cancelling asks the loader to stop; its result is then dropped because stopped is
		// checked both before posting and on the UI thread.
		showProgress(getString(R.string.proceso_largo), null, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (statsTask != null)
					statsTask.requestStop();
				statsTask = null;
			}
		});
		// cargaremos los datos asíncronamente
		statsTask = new StoppableThread() {

			@Override
			public void run() {
				// se puede pedir el último track o una ruta específica
				Track track = null;
				// Source priority: the logger's current track, then the route service's route,
				// then the database track by id, then the route held by the selector activity;
				// with none of these, track stays null.
				if (useLogger)
					track = logger.getTrack();
				else if (useRoute)
					track = ((RutaTracker) RutaTracker.getServicio()).getRoute();
				else if (trackId > -1)
					track = Track.loadTrack(trackId, false, true, false, false, mode);
				else if (path != null)
					track = ((ActivityRutaVistaSelector) getActivity()).getRoute();

				// A cancel can arrive after the result is posted, so stopped is checked again on
				// the UI thread.
				if (!stopped) {
					final Track loadedTrack = track;
					TrackFragment.this.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// Dismiss can fail if the window is gone; ignored so result
								// handling goes on.
								progressDialog.dismiss();
							} catch (Exception e) {}

							if (stopped)
								return;
							if (TrackFragment.this.activity.isFinishing())
								return;

							stats = loadedTrack;
							// An empty track shows a message but stays in stats, so subclasses can
							// see non-null stats with no segments.
							if (stats == null || stats.segments.size() == 0) {
								Aplicacion.instance.showToast(R.string.no_stats, 1);
								return;
							}
							// When not resumed, the draw waits for onCreateView or the next GPS
							// update after onResume.
							if (isResumed())
								updateStats();
						}

					});
				}

				// Cleared after a stop too, so a later cancel finds no task.
				statsTask = null;
			}

		};
		statsTask.start();
	}

	private void showProgress(String msg, String title, DialogInterface.OnCancelListener om) {
		ProgressDialog pd = new ProgressDialog(activity) {
			/*
			 * No se permite buscar mientras estemos en el elemento de progreso.
			 */
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		pd.setMessage(msg);
		pd.setIndeterminate(true);
		// Cancellable, so the back key runs the given cancel listener.
		pd.setCancelable(true);
		pd.setOnCancelListener(om);
		progressDialog = pd;
		pd.show();
	}

	// //////////////////// Sistema de grabación
	/**
	 * Parar la grabación.
	 */
	private void stopRecording(boolean fast) {
		// fast turns GPS off entirely through stopTracking; otherwise only logger.stopLogging is
		// called with 1 and GPS stays on.
		if (fast)
			stopTracking();
		else
			logger.stopLogging(1, null);
		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
		// desbloquear pantalla
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	/**
	 * Empezar a grabar.
	 * 
	 * @param appTrack
	 *            Tipo de acción:
	 *            <ul>
	 *            <li>0 - Nuevo track
	 *            <li>1 - Continuar track
	 *            <li>2 - Nuevo segmento
	 *            </ul>
	 * @return True si se inició la grabación, false si no se pudo iniciar.
	 */
	private boolean startRecording(int appTrack) {
		// GPS must be on to record: if off it is started here, and wasTracking notes that so a
		// failed persist or a later stop can turn it off again.
		if (!app.settings.tracking) { // no esta activo gps
			wasTracking = false;
			// intentar iniciar por gps
			if (!enableGps())
				return false;
		}
		else
			wasTracking = true;

		// A new track replaces stats with the logger's fresh track and, with the heart logger
		// running, attaches a reset heart session before the track is persisted.
		if (appTrack == 0) {
			logger.startNewTrack();
			stats = logger.getTrack();
			if (app.settings.heartLoggerRunning) {
				HeartLogger healthLogger = (HeartLogger) HeartLogger.getServicio();
				healthLogger.resetTrackData();
				stats.setSession(healthLogger.getTrackData());
			}
			// If the new track cannot be stored, GPS started just above is turned off again and
			// nothing is logged.
			if (!stats.persist()) {
				Aplicacion.instance.showToast(R.string.error_no_log_create, 0);
				if (!wasTracking)
					stopTracking();
				return false;
			}
			FlurryAgent.logEvent("ev_grabar_ruta");
		}
		else if (app.settings.heartLoggerRunning) { // continuar o nuevo segmento
			Track track = logger.getTrack();
			// recuperamos la sesión del track
			RouteTrack session = track.getSession();
			HeartLogger healthLogger = (HeartLogger) HeartLogger.getServicio();
			if (session == null) {
				healthLogger.resetTrackData();
				track.setSession(healthLogger.getTrackData());
			}
			else
				healthLogger.setTrackData(session);
		}

		// appTrack goes on as the logging mode; enableGps uses mode 3 to start GPS alone.
		logger.startLogging(app.settings.externalGps, appTrack);
		// With the lock-screen setting on, the window shows over the keyguard while recording;
		// stopRecording clears these flags.
		if (app.settings.showOnLockScreen)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		return true;
	}

	/**
	 * Alternar el posicionamiento por GPS.
	 */
	private void toggleGpsTracking() {
		// GPS cannot be turned off while recording; only a message is shown.
		if (app.settings.tracking)
			if (!app.settings.logging) {
				Aplicacion.instance.showToast(R.string.gps_destracking, 0);
				stopTracking();
			}
			else
				Aplicacion.instance.showToast(R.string.error_gps_is_logging, 0);
		else if (enableGps())
			Aplicacion.instance.showToast(R.string.gps_tracking, 0);
		else
			Aplicacion.instance.showToast(R.string.error_gps_no_enabled, 0);
	}

	/**
	 * Iniciar posicionamiento por GPS.
	 */
	private boolean enableGps() {
		boolean ret = false;
		// Only result 0 counts as started and takes the wake lock if set; 1 shows the GPS-disabled
		// message; any other value returns false silently.
		switch (logger.startLogging(app.settings.externalGps, 3)) {
			case 0:
				if (app.settings.wakeLock)
					app.acquireWakeLock();
				ret = true;
				break;
			case 1:
				app.showToast(R.string.error_gps_no_enabled, 1);
				break;
			default:
				break;
		}
		return ret;
	}

	/**
	 * Cerrar posibicionamiento por GPS
	 */
	private void stopTracking() {
		// The multitracking service stops together with GPS when active; the wake lock is released
		// last.
		if (app.settings.multitrackActive)
			app.getSyncManager().stopService(ServiceManager.ServiceType.MULTITRACKING);
		logger.stopLogging(0, null);
		app.releaseWakeLock();
	}

	private void toggleRecording(boolean showMsg, boolean btn2) {
		// Not recording: start a new track at once when there is no track data or showMsg is set,
		// otherwise ask how to go on. Recording: stop, also turning GPS off if it was off before
		// recording began.
		if (!app.settings.logging) { // no estamos grabando
			if (showMsg || !logger.hasTrackData())
				startRecording(0);
			else
				// existe un track
				createTrackDialog(1);
		}
		else
			// desactivar tracking
			stopRecording(wasTracking ? false : true);
	}

	/**
	 * Acción al hacer <i>click</i> en los botones.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// animación
			v.startAnimation(buttonAnim);
			// vibrar
			if (app.settings.vibrateOnTouch)
				AlertPlayer.vibrateShort();
			switch (v.getId()) {
				case R.id.bt_pausa:
					toggleRecording(false, false);
					updateButtons();
					updateStats();
					break;
				case R.id.bt_inicia: // Iniciar
					// While recording, the start button stops recording; otherwise it toggles GPS.
					if (app.settings.logging)
						toggleRecording(false, true);
					else
						toggleGpsTracking();
					updateButtons();
					updateStats();
					break;
			}

		}
	};

	protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	protected abstract void onGpsUpdate(DashboardStore.DashboardGroup group);

	protected abstract void updateStats();

	@Override
	public void onDestroyView() {
		// Clean up view hierarchy
		View root = getView();
		// The view can already be null here, so cleaning runs only when a root exists, before the
		// parent tears the view down.
		if (root != null)
			ViewCleaner.clean(root);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The progress dialog must not outlive the activity window.
		if (progressDialog != null && progressDialog.isShowing())
			try {
				// Dismiss errors are ignored.
				progressDialog.dismiss();
			} catch (Exception e) {}
		super.onDestroy();
	}

}
