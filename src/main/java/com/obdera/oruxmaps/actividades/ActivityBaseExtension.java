/*
 * Runs the app's home screen: it shows a grid of image buttons, each opening a route, news,
 * friends or account screen, and a master button that pops up a quick-action menu of settings,
 * help and about entries. onCreate sets the theme, inflates the layout, reads the rotation and
 * login preferences, starts a club sync and a news fetch, and calls launchWithDelay. The news
 * callback and onResume both call onContinue, which lights the news button when unread news
 * exists. processExtras then picks among login, first-run setup, reopening the map for an active
 * session, or a fresh start that may offer to compact an oversized tile cache.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.servicios.NoticasAvisosLayerService;
import com.obdera.oruxmaps.servicios.RutaTracker;
import com.obdera.oruxmaps.servicios.TrackLogger;

import java.io.File;
import java.util.ArrayList;

import unnamed.AlertPlayer;
import unnamed.AppSetup;
import unnamed.ActionItem;
import unnamed.ClubDirectory;
import unnamed.IconHelper;
import unnamed.LicenseDialogs;
import unnamed.NewsManager;
import unnamed.NewsManager.NewsItem;
import unnamed.NewsManager.NewsListener;
import unnamed.Prefs;
import unnamed.QuickActionBar;
import unnamed.ScreenOrientation;
import unnamed.TileCache;
import unnamed.TrackDatabase.DbLocation;

public class ActivityBaseExtension extends ActivityBase {

	/**
	 * Ids of dialogs that have been prepared; onPause dismisses each one and empties the list, so
	 * no dialog stays attached while the activity is paused.
	 */
	private ArrayList<Integer> dialogIds = new ArrayList<Integer>();

	/**
	 * Read from the "recuerda_ligon" preference; when true and no credentials are stored,
	 * processExtras opens the login screen.
	 */
	private boolean rememberLogin;

	private NewsListener avisosListener;

	private Animation buttonAnimation;
	private ImageView avisosButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme must be set before super.onCreate so that views created afterwards use it.
		setTheme(Aplicacion.themeResId);
		super.onCreate(savedInstanceState);

		app.applyLocale();

		buttonAnimation = AnimationUtils.loadAnimation(this, R.anim.boton_anim);

		continueSuppressed = true;

		getWindow().setBackgroundDrawable(null);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// no title for this one
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		isNetworkAvailable();

		// if available ocultamos la actionbar
		if (this.getSupportActionBar() != null)
			this.getSupportActionBar().hide();

		loadPreferences();

		new ClubDirectory().syncClub();

		// The fetch reports back through this listener, and the update is posted through
		// Aplicacion's handler. The isFinishing check drops results that arrive after the activity
		// closes, and exceptions from onContinue are swallowed so a late or failed refresh cannot
		// crash the screen.
		avisosListener = new NewsListener() {
			@Override
			public void onNewsLoaded(final NewsItem[] items) {
				Aplicacion.instance.postOnHandler(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							NoticasAvisosLayerService.getInstance().applyNews(
									items, false);
							try {
								onContinue();
							} catch (Exception ignored) {
							}
						}
					}
				});
			}
		};
		new NewsManager().fetchNews(avisosListener,
				Aplicacion.instance.multitrackSettings.club, false);

		launchWithDelay(3000, savedInstanceState);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Inflates the home layout and gives every button the same listener, which tells them apart by
	 * view id. It also keeps the news and master buttons in fields, because onContinue and
	 * showMainMenu use them later.
	 */
	protected void isNetworkAvailable() {

		setContentView(R.layout.main_inicio);

		// eventos navigate
		ImageView b1 = (ImageView) findViewById(R.id.im_play);
		b1.setOnClickListener(buttonClickListener);

		// eventos navigate
		b1 = (ImageView) findViewById(R.id.im_misrutas);
		b1.setOnClickListener(buttonClickListener);

		b1 = (ImageView) findViewById(R.id.im_aw);
		b1.setOnClickListener(buttonClickListener);

		avisosButton = (ImageView) findViewById(R.id.im_avisos);
		avisosButton.setOnClickListener(buttonClickListener);

		b1 = (ImageView) findViewById(R.id.im_amigos);
		b1.setOnClickListener(buttonClickListener);

		maestroButton = (ImageView) findViewById(R.id.bt_maestro);
		maestroButton.setOnClickListener(buttonClickListener);

	}

	private ImageView maestroButton;

	private boolean autoRotation;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dato) {
		// Request code 999 comes only from the settings entry of the master menu. Any other code,
		// including the 0 used by the route selectors, forwards a non-empty result Bundle to
		// ActivityMap2 in mode 32 along with the result code; a null or empty Bundle is ignored.
		switch (requestCode) {
			case 999: // preferencias
				app.refreshWakeLock();
				break;
			default:
				if (dato != null && dato.getExtras() != null && !dato.getExtras().isEmpty()) {

					Intent i = new Intent(this, ActivityMap2.class);
					i.putExtras(dato.getExtras());
					i.putExtra("modo", 32);
					i.putExtra("resultCode", resultCode);
					startActivity(i);
				}
				break;

		}
	}

	@Override
	public void processExtras(Bundle b1) {

		if (!app.hasCredentials() && rememberLogin) {
			Intent intent = new Intent(this, ActivityLogin.class);
			startActivity(intent);
		}

		if (app.settings.pendingSetup) {
			if (!Prefs.getPreferences()
					.getBoolean("info_init", false)) {
				Intent intent = new Intent(this, DialogActivityHelp2.class);
				startActivity(intent);
			}

			AppSetup setup = new AppSetup();
			setup.initialize(this);
		} else if (app.settings.logging || app.settings.routeActive || app.settings.multitrackActive) {
			Intent intent = new Intent(this, ActivityMap2.class);
			startActivity(intent);
		} else {
			if (!Prefs.getPreferences()
					.getBoolean("info_init", false)) {
				Intent intent = new Intent(this, DialogActivityHelp2.class);
				startActivity(intent);
			}
			checkCacheFile();

			// reset mapeseo
			RutaTracker referenceRutaTracker = (RutaTracker)RutaTracker.getServicio();
			referenceRutaTracker.clearRoute();

			// star log
			TrackLogger referenceTracker = (TrackLogger)TrackLogger.getServicio();
			referenceTracker.startNewTrack();

		}

	}

	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Every button plays the same animation and, if enabled, a short vibration before the
			// switch opens the matching screen.
			view.startAnimation(buttonAnimation);
			if (app.settings.vibrateOnTouch)
				AlertPlayer.vibrateShort();

			Intent intent;
			switch (view.getId()) {
				case R.id.bt_maestro:
					showMainMenu();
					break;
				case R.id.im_play:
					intent = new Intent(ActivityBaseExtension.this,
							ActivityBaseSurfear.class);
					startActivity(intent);
					break;
				case R.id.im_misrutas:
					intent = new Intent(ActivityBaseExtension.this,
							ActivityRutasSitiosSelector.class);
					intent.putExtra("mis_rutas", true);
					intent.putExtra("aw",
							DbLocation.MISRUTAS.toString());
					startActivityForResult(intent, 0);
					break;
				case R.id.im_aw:
					intent = new Intent(ActivityBaseExtension.this,
							ActivityRutasSitiosAW_ClubsSelector.class);
					intent.putExtra("rutas_red", true);
					startActivityForResult(intent, 0);
					break;
				case R.id.im_avisos:
					intent = new Intent(ActivityBaseExtension.this,
							ActivityNoticiasSelector.class);
					startActivity(intent);
					break;
				case R.id.im_amigos:
					// The friends' routes screen is gated twice: first by
					// LicenseDialogs.isValid(12), which shows an expiry dialog and returns early,
					// then by credentials, where users without an account get a toast and the
					// profile screen instead.
					if (!LicenseDialogs.isValid(12)) {
						LicenseDialogs.showExpiredDialog(ActivityBaseExtension.this,
								R.string.aw_limite_ruta_grupo);
						return;
					}
					if (app.hasCredentials()) {
						intent = new Intent(ActivityBaseExtension.this,
								ActivityRutasSitiosSelector.class);
						intent.putExtra("aw",
								DbLocation.MISRUTAS.toString());
						intent.putExtra("rutas_amigos", true);
						startActivity(intent);
					} else {
						Aplicacion.instance.showToast(R.string.aw_nocuenta,
								Toast.LENGTH_LONG);
						intent = new Intent(ActivityBaseExtension.this,
								ActivityMiPerfil.class);
						startActivity(intent);
					}
					break;

				default:
					break;
			}
		}
	};

	private void loadPreferences() {
		SharedPreferences preferences = Prefs.getPreferences();
		// Autorotation defaults to true, which means applyOrientation(false) clears any fixed
		// orientation; when it is turned off, ScreenOrientation applies the stored one.
		this.autoRotation = preferences.getBoolean("app_autorotation", true);
		rememberLogin = preferences.getBoolean("recuerda_ligon", true);
		applyOrientation(!autoRotation);
	}

	@SuppressWarnings("InlinedApi")
	private void applyOrientation(boolean initial) {
		if (initial) {
			ScreenOrientation.applyScreenOrientation(this);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// dismissDialog throws for an id whose dialog is not currently managed, so each call is
		// wrapped and failures are ignored before the list is emptied.
		for (Integer id : dialogIds) {
			try {
				dismissDialog(id);
			} catch (Exception ignored) {
			}
		}
		dialogIds.clear();

		continueSuppressed = true;

		FlurryAgent.onEndSession(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears the inherited continueSuppressed flag that onCreate and onPause set, then
		// refreshes the news button if dialogShown is set.
		continueSuppressed = false;

		if (dialogShown) {
			onContinue();
		}

		// //////////////// flurry
		IconHelper.setCurrentIcon((ImageView) findViewById(R.id.im_logo_club));
		FlurryAgent.setReportLocation(false);
		// Keeps the analytics session alive for 3 * 60000 = 180000 ms (three minutes) after the
		// screen leaves, so a quick return counts as the same session.
		FlurryAgent.setContinueSessionMillis(3 * 60000);
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	public void onContinue() {
		if (NoticasAvisosLayerService.getInstance().hasNews()) {
			avisosButton.setImageResource(R.drawable.aw_rueda_noticias_iluminada);
		} else {
			avisosButton.setImageResource(R.drawable.aw_rueda_rutasclubs);
		}
	}

	private void checkCacheFile() {
		File file = new File(Aplicacion.instance.storagePath
				+ "/aswings/mapfiles/AsWingsCacheImages.db");
		// File.length() is in bytes, so maxCacheSize is compared in bytes. For example, a 60 MB
		// cache against a 50 MB limit posts dialog 44 to the UI thread, unless the activity is
		// already finishing.
		if (file != null && file.exists()
				&& file.length() > app.settings.maxCacheSize) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing())
						showDialog(44);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Nothing is created while dialogShown is false. The base class gets the first chance at
		// each id, and only id 44, the cache-compaction prompt, is built here; "postpone" simply
		// closes it.
		if (!dialogShown)
			return null;
		Dialog d = super.onCreateDialog(id);
		if (d != null)
			return d;
		if (id == 44) {
			d = new AlertDialog.Builder(this)
					.setMessage(R.string.reset_cache)
					.setTitle(R.string.info)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(getString(R.string.compact),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									compactCache();
								}
							})
					.setNegativeButton(getString(R.string.postpone), null)
					.create();
		}
		return d;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Records each prepared id only once, even when the same dialog is shown several times, so
		// onPause dismisses it a single time.
		if (!dialogIds.contains(id)) {
			dialogIds.add(id);
		}
	}

	private void compactCache() {
		// Compaction runs off the UI thread, and the progress dialog is shown before the thread
		// starts. deleteOldest receives the current file size and the target size. The cache is
		// released in finally whether or not it fails, and failures appear only as an err_compact
		// toast.
		Thread thread = new Thread() {
			@Override
			public void run() {
				File fCache = new File(Aplicacion.instance.storagePath
						+ "/aswings/mapfiles/AsWingsCacheImages.db");
				if (fCache.exists()) {
					TileCache tileCache = TileCache.getInstance();
					try {
						tileCache.open();
						tileCache.deleteOldest(fCache.length(),
								app.settings.cacheTargetSize);
					} catch (Exception e) {
						forwardToApp(R.string.err_compact, Toast.LENGTH_LONG);
					} finally {
						if (tileCache != null) {
							tileCache.release();
						}
					}
				}
				dismissDialog2(progressDialog);
				progressDialog = null;
			}
		};
		showProgressDialog(getString(R.string.compact_cache),
				getString(R.string.preparando_dev), null);
		thread.start();
	}

	private QuickActionBar mainMenu;

	/**
	 * The menu reference is cleared in finally even if dismiss throws, so later calls do nothing
	 * until showMainMenu creates a new menu.
	 */
	protected void dismissMainMenu() {
		if (mainMenu != null) {
			try {
				mainMenu.dismiss();
			} catch (Exception e) {
				Log.e("oruxmaps-->", "error dismiss Qa");
			} finally {
				mainMenu = null;
			}
		}
	}

	private void showMainMenu() {
		// A new menu anchored to the master button is built on every open; each item's Integer tag
		// selects the action in the shared listener.
		mainMenu = new QuickActionBar(maestroButton);
		OnClickListener qaListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu is dismissed before acting, so it never stays open over the screen it
				// launches.
				dismissMainMenu();
				ActionItem ai = ((ActionItem) v.getTag());
				switch ((Integer) ai.getTag()) {
					case 2: {
						Intent intent = new Intent(ActivityBaseExtension.this,
								ActivityMiPerfil.class);
						startActivity(intent);
						break;
					}
					case 3: {
						Intent intent = new Intent(ActivityBaseExtension.this,
								ActivityPreferencesXML.class);
						// The settings screen is started with code 999, so onActivityResult
						// refreshes the wake lock when it returns.
						startActivityForResult(intent, 999);
					}
					break;
					case 4: {
						Intent intent = new Intent(ActivityBaseExtension.this,
								ActivityHelp.class);
						startActivity(intent);
					}
					break;
					case 5: {
						Intent intent = new Intent(ActivityBaseExtension.this,
								DialogActivityAcercade.class);
						startActivity(intent);
					}
					break;
					case 7: {
						// Resetting "info_init" to false makes processExtras show the intro help
						// again on later starts, in addition to opening it now.
						Prefs.getPreferences().edit()
								.putBoolean("info_init", false).commit();
						Intent intent = new Intent(ActivityBaseExtension.this,
								DialogActivityHelp2.class);
						startActivity(intent);
					}
					break;

				}
			}
		};
		// Items appear in the order they are added: account (2), settings (3), help (4), intro
		// (7), about (5); the tags are not in sequence.
		ActionItem ai = new ActionItem();
		ai.setTitle(getString(R.string.aw_micuenta));
		ai.setIcon(getResources().getDrawable(R.drawable.aw_boton_micuenta));
		ai.setOnClickListener(qaListener);
		ai.setTag(2);
		mainMenu.addActionItem(ai);

		ai = new ActionItem();
		ai.setTitle(getString(R.string.configurar));
		ai.setIcon(getResources().getDrawable(R.drawable.aw_boton_configuracion));
		ai.setOnClickListener(qaListener);
		ai.setTag(3);
		mainMenu.addActionItem(ai);

		ai = new ActionItem();
		ai.setTitle(getString(R.string.aw_ayuda));
		ai.setIcon(getResources().getDrawable(R.drawable.aw_boton_ayuda));
		ai.setOnClickListener(qaListener);
		ai.setTag(4);
		mainMenu.addActionItem(ai);

		ai = new ActionItem();
		ai.setTitle(getString(R.string.aw_ayuda2));
		ai.setIcon(getResources()
				.getDrawable(R.drawable.aw_configuracion_intro));
		ai.setOnClickListener(qaListener);
		ai.setTag(7);
		mainMenu.addActionItem(ai);

		ai = new ActionItem();
		ai.setTitle(getString(R.string.aw_acercade));
		ai.setIcon(getResources().getDrawable(R.drawable.aw_boton_acercade));
		ai.setOnClickListener(qaListener);
		ai.setTag(5);
		mainMenu.addActionItem(ai);

		mainMenu.setAnimStyle(3);
		mainMenu.show();
	}

}
