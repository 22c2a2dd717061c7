/*
 * Presents a home screen whose round central control opens the map in one of four modes, chosen by
 * which quarter of the centre view is touched, plus an action-bar button that opens a popup menu
 * of other screens. onCreate applies theme, locale and orientation, then isNetworkAvailable builds
 * the layout and installs the touch handler. A touch selects the matching ring button before
 * starting ActivityMap2, and onResume and onDestroy clear those selections again. Results from the
 * route selectors return through onActivityResult and are forwarded to the map. The paused flag
 * gates processExtras, which calls onContinue only while the screen is resumed.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MiCircularViewBig;
import com.obdera.oruxmaps.servicios.TrackingService;

import unnamed.ActionItem;
import unnamed.ActivePopup;
import unnamed.AlertPlayer;
import unnamed.IconHelper;
import unnamed.LicenseDialogs;
import unnamed.TrackDatabase;
import unnamed.Prefs;
import unnamed.QuickActionBar;
import unnamed.ScreenOrientation;

public class ActivityBaseSurfear extends ActivityBase {


	/** Indica si está en pause **/
	private boolean paused;


	/**
	 * The four ring buttons are only toggled between selected and unselected here: the touch
	 * handler selects one to mark the chosen mode, and onResume and onDestroy clear all four.
	 */
	private MiCircularViewBig grabarButton;

	private MiCircularViewBig seguirButton;

	private MiCircularViewBig calcularButton;

	private MiCircularViewBig grupoButton;

	/**
	 * Shows the screen caption and also serves as the anchor view for the popup menu.
	 */
	private TextView visorText;

	/**
	 * Read from the app_autorotation preference; false means the orientation gets locked.
	 */
	private boolean autoRotation;

	/**
	 * Holds the popup while it is open so onPause can dismiss it; it is reset to null when an item
	 * is clicked or the activity pauses.
	 */
	private ActivePopup popupMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to every view inflated afterwards.
		setTheme(Aplicacion.themeResId);
		super.onCreate(savedInstanceState);
		app.applyLocale();
		// Starts true and only onResume clears it, so processExtras cannot call onContinue before
		// the activity is resumed.
		paused = true;
		getWindow().setBackgroundDrawable(null);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Inflates the layout, looks up the buttons and installs the touch handler; it must run
		// before onResume and onDestroy, which dereference the button fields.
		isNetworkAvailable();
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Locks or frees the orientation according to the stored preference.
		applyAutoRotation();
		launchWithDelay(0L, savedInstanceState);

	}

	/**
	 * Builds a QuickActionBar anchored on visorText with seven entries; each ActionItem carries an
	 * Integer tag that the shared listener switches on. The display order is tags 0, 1, 8, 2, 3,
	 * 4, 5, so a tag is not the entry's position.
	 */
	private void showMenuPopup() {
		final QuickActionBar quickbar = new QuickActionBar(visorText);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is dismissed and its reference cleared before navigating, so onPause
				// finds nothing left to dismiss.
				quickbar.dismiss();
				popupMenu = null;
				// The clicked view's tag holds the ActionItem, and that item's own tag holds the
				// Integer case value set further down.
				ActionItem ai = (ActionItem) v.getTag();
				switch ((Integer) ai.getTag()) {
				case 0: {
					Intent intent = new Intent(ActivityBaseSurfear.this, ActivityRutasSitiosSelector.class);
					intent.putExtra("aw", TrackDatabase.DbLocation.MISRUTAS.toString());
					intent.putExtra("mis_rutas", true);
					// Request code 10, also used by case 1, sends the selector's result to the
					// default branch of onActivityResult, which opens the map with it.
					startActivityForResult(intent, 10);
					break;
				}
				case 1: {
					Intent intent = new Intent(ActivityBaseSurfear.this, ActivityRutasSitiosAW_ClubsSelector.class);
					intent.putExtra("rutas_red", true);
					startActivityForResult(intent, 10);

					break;
				}
				case 2: {
					Intent intent2 = new Intent(ActivityBaseSurfear.this, ActivityMiPerfil.class);
					startActivity(intent2);
					break;
				}
				case 8: {
					// sitios de amigos selector
					if (app.hasCredentials()) {
						// Only users with credentials reach the friends screen; the others get a
						// notice and are sent to the profile screen instead.
						Intent intent8 = new Intent(ActivityBaseSurfear.this, ActivityFriendsSelector.class);
						startActivity(intent8);

					} else {
						Aplicacion.instance.showToast(R.string.aw_nocuenta, Toast.LENGTH_LONG);
						Intent intent2 = new Intent(ActivityBaseSurfear.this, ActivityMiPerfil.class);
						startActivity(intent2);

					}

					break;
				}
				case 3: {
					Intent intent = new Intent(ActivityBaseSurfear.this, ActivityPreferencesXML.class);
					// Request code 999 makes onActivityResult refresh the wake lock when the
					// preferences screen returns.
					startActivityForResult(intent, 999);
					break;
				}
				case 4: {
					Intent intent = new Intent(ActivityBaseSurfear.this, ActivityHelp.class);
					startActivity(intent);
					break;
				}
				case 5: {
					Intent intent = new Intent(ActivityBaseSurfear.this, DialogActivityAcercade.class);
					startActivity(intent);
					break;
				}
				}
			}
		};

		ActionItem itemNuevo = new ActionItem();
		itemNuevo.setTitle(getString(R.string.aw_mis_rutas_y_sitios));
		itemNuevo.setOnClickListener(listener);
		itemNuevo.setIcon(getResources().getDrawable(R.drawable.aw_boton_rutas_sitios));
		itemNuevo.setTag(0);
		quickbar.addActionItem(itemNuevo);

		itemNuevo = new ActionItem();
		itemNuevo.setTitle(getString(R.string.aw_rutas_y_sitios));
		itemNuevo.setIcon(getResources().getDrawable(R.drawable.aw_boton_redrutas));
		itemNuevo.setOnClickListener(listener);
		itemNuevo.setTag(1);
		quickbar.addActionItem(itemNuevo);

		itemNuevo = new ActionItem();
		itemNuevo.setTitle(getString(R.string.aw_friends_l));
		itemNuevo.setIcon(getResources().getDrawable(R.drawable.aw_boton_amigos));
		itemNuevo.setOnClickListener(listener);
		itemNuevo.setTag(8);
		quickbar.addActionItem(itemNuevo);

		itemNuevo = new ActionItem();
		itemNuevo.setTitle(getString(R.string.aw_micuenta));
		itemNuevo.setIcon(getResources().getDrawable(R.drawable.aw_boton_micuenta));
		itemNuevo.setOnClickListener(listener);
		itemNuevo.setTag(2);
		quickbar.addActionItem(itemNuevo);

		itemNuevo = new ActionItem();
		itemNuevo.setTitle(getString(R.string.configurar));
		itemNuevo.setIcon(getResources().getDrawable(R.drawable.aw_boton_configuracion));
		itemNuevo.setOnClickListener(listener);
		itemNuevo.setTag(3);
		quickbar.addActionItem(itemNuevo);
		
		itemNuevo = new ActionItem();
		itemNuevo.setTitle(getString(R.string.aw_ayuda));
		itemNuevo.setIcon(getResources().getDrawable(R.drawable.aw_boton_ayuda));
		itemNuevo.setOnClickListener(listener);
		itemNuevo.setTag(4);
		quickbar.addActionItem(itemNuevo);

		itemNuevo = new ActionItem();
		itemNuevo.setTitle(getString(R.string.aw_acercade));
		itemNuevo.setIcon(getResources().getDrawable(R.drawable.aw_boton_acercade));
		itemNuevo.setOnClickListener(listener);
		itemNuevo.setTag(5);
		quickbar.addActionItem(itemNuevo);
		// animation style of the popup
		quickbar.setAnimStyle(3);
		quickbar.show();
		// Stored only after show, so onPause can dismiss the popup if the activity pauses while it
		// is open.
		popupMenu = quickbar;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single always-visible icon with id 6 is the whole menu; onOptionsItemSelected maps id
		// 6 to the popup.
		MenuItem sub = menu.addSubMenu(6, 6, 0, "").getItem();
		sub.setIcon(R.drawable.aw_boton_maestro);
		sub.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		final int itemId = item.getItemId();
		// The vibration runs for every item, including ones passed on to the superclass.
		if (app.settings.vibrateOnTouch)
			AlertPlayer.vibrateShort();
		switch (itemId) {
		case 6:
			showMenuPopup();
			break;
		// The Up/home button simply closes this screen.
		case android.R.id.home:
			finish();
			break;
		default:
			rc = super.onOptionsItemSelected(item);
		}
		return rc;
	}

	/**
	 * Inflates main_inicio_surf, caches the four ring buttons and the caption, and attaches one
	 * touch listener to the centre view that chooses the mode from the touch angle.
	 */
	protected void isNetworkAvailable() {

		setContentView(R.layout.main_inicio_surf);

		grabarButton = (MiCircularViewBig) findViewById(R.id.Bt_grabar);
		grabarButton.setTypeface(Aplicacion.instance.fontMedium);
		calcularButton = (MiCircularViewBig) findViewById(R.id.Bt_calcular);
		seguirButton = (MiCircularViewBig) findViewById(R.id.Bt_seguir);
		grupoButton = (MiCircularViewBig) findViewById(R.id.Bt_grupo);
		visorText = (TextView) findViewById(R.id.Tv_visor);
		visorText.setText(R.string.aw_surfear);

		final View.OnTouchListener touch = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean rc = false;
				// Only ACTION_DOWN is handled and then consumed; every other event returns false.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// final x and y points from the screen based on where they
					// touched
					final float x = event.getRawX();
					final float y = event.getRawY();
					int[] location = { 0, 0 };
					view.getLocationOnScreen(location);
					final float baseX = location[0];
					final float baseY = location[1];
					final float w = view.getWidth();
					final float h = view.getHeight();
					// The raw touch point becomes coordinates relative to the view centre; screen
					// y grows downward, so a negative yC means above the centre.
					final float xP = x - baseX;
					final float yP = y - baseY;
					final float xC = xP - w / 2;
					final float yC = yP - h / 2;
					// atan2 gives an angle in (-π, π], and the tests below split it into left,
					// right, top and bottom sectors of 90° each. Example: a tap 10 px above and 2
					// px right of centre gives atan2(-10, 2) ≈ -1.37, which is neither beyond 3π/4
					// (2.36) nor within π/4 (0.79) and is negative, so record mode 2 is chosen.
					final double touch_angle = Math.atan2(yC, xC);

					// Left sector: group mode 8, gated by a license check; returning true consumes
					// the touch without selecting the button.
					if (Math.abs(touch_angle) > 3 * Math.PI / 4) {
						if (!LicenseDialogs.isValid(6)) {
							LicenseDialogs.showExpiredDialog(ActivityBaseSurfear.this, R.string.aw_limite_ruta_grupo);
							return true;
						}
						grupoButton.setSelected(true);
						// Without a configured tracking service the user is sent to the profile
						// screen instead of the map.
						if (TrackingService.isConfigured()) {
							Intent intent = new Intent(ActivityBaseSurfear.this, ActivityMap2.class);
							intent.putExtra("modo", 8);
							startActivity(intent);
						} else {
							Aplicacion.instance.showToast(R.string.aw_nocuenta, Toast.LENGTH_LONG);
							Intent intent2 = new Intent(ActivityBaseSurfear.this, ActivityMiPerfil.class);
							startActivity(intent2);
						}
					} else if (Math.abs(touch_angle) < Math.PI / 4) {
						// Right sector: follow, map mode 4, with no license check.
						seguirButton.setSelected(true);
						Intent intent = new Intent(ActivityBaseSurfear.this, ActivityMap2.class);
						intent.putExtra("modo", 4);
						startActivity(intent);
					} else if (touch_angle < 0) {
						// Top sector: record, map mode 2.
						grabarButton.setSelected(true);
						Intent intent = new Intent(ActivityBaseSurfear.this, ActivityMap2.class);
						intent.putExtra("modo", 2);
						startActivity(intent);
					} else {
						// Bottom sector: calculate, map mode 16, gated by its own license check.
						if (!LicenseDialogs.isValid(2)) {
							LicenseDialogs.showExpiredDialog(ActivityBaseSurfear.this, R.string.aw_limite_calcular_rutas);
							return true;
						}
						calcularButton.setSelected(true);
						Intent intent = new Intent(ActivityBaseSurfear.this, ActivityMap2.class);
						intent.putExtra("modo", 16);
						startActivity(intent);
					}
					rc = true;
				}
				return rc;
			}
		};
		findViewById(R.id.centroview).setOnTouchListener(touch);

	}

	@Override
	public void processExtras(Bundle savedInstanceState) {
		// Forwards to onContinue only while resumed; paused stays true from onCreate until
		// onResume.
		if (!paused)
			onContinue();
	}

	@Override
	protected void onDestroy() {
		grabarButton.setSelected(false);
		seguirButton.setSelected(false);
		calcularButton.setSelected(false);
		grupoButton.setSelected(false);
		super.onDestroy();
	}

	private void applyAutoRotation() {
		// Defaults to true, so the orientation stays free unless the preference is switched off.
		autoRotation = Prefs.getPreferences().getBoolean("app_autorotation", true);
		lockOrientation(!autoRotation);
	}

	private void lockOrientation(boolean lock) {
		// Locking delegates to ScreenOrientation; unlocking hands the choice back to the system.
		if (lock)
			ScreenOrientation.applyScreenOrientation(this);
		else
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 999:
			app.refreshWakeLock();
			break;
		default:
			// Other request codes, such as 10 from the route selectors, forward only non-empty
			// extras; a null or empty result opens nothing.
			if (data == null || data.getExtras() == null || data.getExtras().isEmpty())
				break;
			// debemos mostrar geolocalizado
			Intent intent = new Intent(ActivityBaseSurfear.this, ActivityMap2.class);
			intent.putExtras(data.getExtras());
			// Mode 32 and the original resultCode travel with the selector's extras, so the map
			// receives both the selection and how the selector ended.
			intent.putExtra("modo", 32);
			intent.putExtra("resultCode", resultCode);
			startActivity(intent);
		}

	}

	@Override
	protected void onPause() {
		// Dismissed first so no popup stays open while the activity is in the background.
		if (popupMenu != null) {
			popupMenu.dismiss();
			popupMenu = null;
		}
		super.onPause();
		// Set after super.onPause so processExtras stops calling onContinue.
		paused = true;
		FlurryAgent.onEndSession(ActivityBaseSurfear.this);
	}

	@Override
	protected void onResume() {
		// Clears the highlight left by the touch handler when the user comes back from the map.
		grabarButton.setSelected(false);
		seguirButton.setSelected(false);
		calcularButton.setSelected(false);
		grupoButton.setSelected(false);
		super.onResume();
		paused = false;
		// dialogShown comes from the base class; when it is set, resuming runs onContinue.
		if (dialogShown)
			onContinue();
		// Icono
		IconHelper.setCurrentIcon((ImageView) this.findViewById(R.id.im_logo_club));

		FlurryAgent.setReportLocation(false);
		// Sessions resumed within 3 × 60000 = 180000 ms continue the same analytics session;
		// location reporting and crash capture are turned off.
		FlurryAgent.setContinueSessionMillis(3 * 60000);
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onContinue() {
	}

}
