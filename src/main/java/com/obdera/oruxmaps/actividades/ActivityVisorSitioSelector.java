/*
 * Shows one stored waypoint in a tabbed screen: a detail tab, a description tab shown only when
 * the point has both a name and a note, and a map tab. onCreate reads the point's id and database
 * location from the launching intent, loads it into a one-waypoint Track, and builds the tabs.
 * Each tab listener records its tag in currentTabTag, which the key, result and context-menu code
 * use to find the fragment on screen. Action-bar buttons open a media list or a quick-action menu,
 * which leads to edit, delete, share, screenshot and export actions.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;

import unnamed.ConfirmDialog;
import unnamed.Cancellable;
import android.support.v4.app.FragmentTransaction;
import unnamed.ExportDialog;
import unnamed.FileExporter;
import unnamed.LicenseDialogs;
import unnamed.MapFragment;
import unnamed.MediaAttachment;
import unnamed.Prefs;
import unnamed.QuickActionBar;
import unnamed.RefreshListener;
import unnamed.RouteShareInfoDialog;
import unnamed.SiteDetailFragment;
import unnamed.SiteDetailFragment2;
import unnamed.TrackDatabase;
import unnamed.TrackDatabase.DbLocation;
import unnamed.ViewCleaner;
import unnamed.Waypoint;
import unnamed.Track;
import unnamed.ActionItem;
import unnamed.AlertPlayer;
import unnamed.ShareHelper;

public class ActivityVisorSitioSelector extends SherlockFragmentActivity {

	/**
	 * currentTabTag is the tag of the shown tab, set by FragmentTabListener; selectedTab is the
	 * tag restored from saved state and is used only while the tabs are built.
	 */
	private String currentTabTag,selectedTab;
	private ArrayList<Waypoint> pois = new ArrayList<Waypoint>();

	private long poiId;
	private DbLocation source;
	protected boolean paused;
	private QuickActionBar contextMenu;
	/**
	 * Ids recorded by onPrepareDialog so that onPause can dismiss every dialog shown so far;
	 * entries are unique.
	 */
	private ArrayList<Integer> shownDialogIds = new ArrayList<Integer>();
	/**
	 * A Track holding at most the one loaded waypoint, rebuilt by each loadPoi call; the export,
	 * share and delete actions work on it.
	 */
	private Track route;
	private boolean zoomVolumeEnabled;
	private int zoomVolumeStep;
	private Aplicacion aplicacion=Aplicacion.instance;

	private Waypoint poi;

	public Track getRoute() {
		return route;
	}

	public Waypoint getPoi() {
		return poi;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Aplicacion.themeResId);
		// Passing null instead of savedInstanceState keeps FragmentActivity from restoring old
		// fragments; only the tab tag is carried over, through selectedTab.
		super.onCreate(null);
		aplicacion=Aplicacion.instance;

		// si la aplicacion aun se esta iniciando hay que cerrar
		if (aplicacion.getState()==Aplicacion.AppState.INICIANDO){
			// Returns before any intent extras are read, so nothing else runs while the
			// application is still starting.
			finish();
			return;
		}

		aplicacion.applyLocale();

		paused = true;
		getWindow().setBackgroundDrawable(null);
		// Volume keys that the zoom handling does not consume change the media stream volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		Intent i = getIntent();
		poiId = i.getLongExtra("poiId", -1);

		// The "aw" extra must name a DbLocation constant; valueOf throws on a missing or unknown
		// name.
		source = DbLocation.valueOf(i.getStringExtra("aw"));

		if (poiId == -1)
			finish();

		// The restored tag is compared with the tab texts in createTabs; this works because each
		// tab's text equals its listener tag.
		if (savedInstanceState != null)
			selectedTab = savedInstanceState.getString("tab");
		else
			selectedTab = null;
		loadZoomPreferences();
		// The point must be loaded before createTabs, which checks its name and note to decide
		// whether the description tab exists.
		loadPoi(poiId, source);
		createTabs();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the shown tab's tag, for example "ST-3" when the map is open, so that after
		// recreation createTabs selects the map tab again.
		if (outState != null)
			outState.putString("tab", currentTabTag);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows one fragment per tab: it is created on first selection and then detached and attached
	 * again as the user switches tabs, so its state lives on between switches.
	 */
	public static class FragmentTabListener<T extends Fragment> implements
	ActionBar.TabListener {
		private final ActivityVisorSitioSelector activity;
		private final String tag;
		private final Class<T> fragmentClass;
		private final Bundle args;
		private Fragment fragment;

		public FragmentTabListener(ActivityVisorSitioSelector activity, String tag,
				Class<T> fragmentClass, Bundle args) {
			this.activity = activity;
			this.tag = tag;
			this.fragmentClass = fragmentClass;
			this.args = args;

			this.fragment = activity.getSupportFragmentManager()
					.findFragmentByTag(tag);

			// A fragment already registered under this tag is detached so that it starts hidden;
			// onTabSelected attaches it again instead of adding a second copy.
			if (fragment != null && !fragment.isDetached()) {
				FragmentTransaction ft = activity.getSupportFragmentManager()
						.beginTransaction();
				ft.detach(fragment);
				ft.commit();
			}
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			tab.getCustomView().findViewById(R.id.indicator)
			.setVisibility(View.VISIBLE);
			// First selection instantiates the fragment and adds it to the content view under the
			// tag that getCurrentFragment later looks up.
			if (fragment == null) {
				fragment = Fragment.instantiate(activity,
						fragmentClass.getName(), args);
				ft.add(android.R.id.content, fragment, tag);
			} else {
				ft.attach(fragment);
			}
			// Publishing the tag here is what lets key handling, onActivityResult and the
			// screenshot action reach the shown fragment.
			activity.currentTabTag = tag;
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			tab.getCustomView().findViewById(R.id.indicator)
			.setVisibility(View.GONE);
			if (fragment != null)
				ft.detach(fragment);
		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
		}
	}

	private void createTabs() {
		Tab defaultTab;

		Tab siteTab = getSupportActionBar().newTab();
		siteTab.setText("ST-1");
		siteTab.setTabListener(new FragmentTabListener<SiteDetailFragment>(this,
				"ST-1", SiteDetailFragment.class, null));
		View indicator = View.inflate(this, R.layout.aw_tab_indicator, null);
		((TextView) indicator.findViewById(R.id.texto_cabecera))
		.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.aw_etiqueta_rutas_sitios, 0, 0, 0);
		siteTab.setCustomView(indicator);
		getSupportActionBar().addTab(siteTab);//0

		// The detail tab is selected unless the restored tag names the description or map tab.
		defaultTab = siteTab;

		/** show description tab if needed */
		if (poi != null && poi.name != null && poi.name.length() > 0
				&& poi.note != null && poi.note.length() > 0) {
			Tab siteDescription = getSupportActionBar().newTab();
			siteDescription.setText("ST-2");
			siteDescription.setTabListener(new FragmentTabListener<SiteDetailFragment2>(
					this, "ST-2", SiteDetailFragment2.class, null));
			indicator = View.inflate(this, R.layout.aw_tab_indicator, null);
			((TextView) indicator.findViewById(R.id.texto_cabecera))
			.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.aw_etiqueta_rutas_descripcion, 0, 0, 0);
			siteDescription.setCustomView(indicator);
			getSupportActionBar().addTab(siteDescription);//1

			if (siteDescription.getText().equals(selectedTab))
				defaultTab = siteDescription;

		}
		/** map tab */
		Tab siteMapTab = getSupportActionBar().newTab();
		siteMapTab.setText("ST-3");
		siteMapTab.setTabListener(new FragmentTabListener<MapFragment>(this, "ST-3",
				MapFragment.class, null));
		indicator = View.inflate(this, R.layout.aw_tab_indicator, null);
		((TextView) indicator.findViewById(R.id.texto_cabecera))
		.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.aw_etiqueta_rutas_mapa, 0, 0, 0);
		siteMapTab.setCustomView(indicator);
		getSupportActionBar().addTab(siteMapTab);//2

		if (siteMapTab.getText().equals(selectedTab)){
			defaultTab = siteMapTab;
		}
		// Selecting a tab calls its listener's onTabSelected, which creates the first fragment and
		// sets currentTabTag.
		getSupportActionBar().selectTab(defaultTab);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 opens the media list (dialog 8) and item id 0 opens the quick-action menu;
		// onOptionsItemSelected dispatches on these ids.
		SubMenu subMenu2 = menu.addSubMenu(1, 1, 0, "");
		MenuItem subMenu1Item2 = subMenu2.getItem();
		subMenu1Item2.setIcon(R.drawable.aw_boton_multimedia);
		subMenu1Item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu subMenu = menu.addSubMenu(0, 0, 0, "");
		MenuItem subMenu1Item = subMenu.getItem();
		subMenu1Item.setIcon(R.drawable.aw_boton_acciones);
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	protected void dismissContextMenu() {
		if (contextMenu != null) {
			// Exceptions from dismiss are only logged, and the field is cleared in finally so the
			// same menu is never dismissed twice.
			try {
				contextMenu.dismiss();
			} catch (Exception e) {
				Log.e("oruxmaps-->", "error dismiss Qa");
			} finally {
				contextMenu = null;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		// Request 9 comes from the edit action; the point is reloaded from MISRUTAS whatever the
		// result code, and the shown tab is refreshed if it can be.
		case 9:
			loadPoi(poiId, DbLocation.MISRUTAS);
			Fragment f = getSupportFragmentManager().findFragmentByTag(currentTabTag);
			if (f instanceof RefreshListener)
				((RefreshListener) f).refresh();
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void createContextMenu() {

		// The menu is anchored to the view with id ancla; when the current layout has none, no
		// menu is shown.
		TextView view = (TextView) findViewById(R.id.ancla);
		if (view != null) {
			contextMenu = new QuickActionBar(view);

			OnClickListener l = new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionItem ai = (ActionItem) v.getTag();
					Integer id = (Integer) ai.getActionId();
					// After any case, including a failed license check, the menu is dismissed
					// below.
					switch (id) {

					case 0:
						Intent i = new Intent(ActivityVisorSitioSelector.this,
								ActivityWptCreation.class);
						i.putExtra("poi_id", poiId);
						startActivityForResult(i, 9);
						break;

					case 1:
						showDialog(6);
						break;

					case 3:
						if (!LicenseDialogs.isValid(4)) {
							LicenseDialogs.showExpiredDialog(ActivityVisorSitioSelector.this,
									R.string.aw_limite_compartir_rutas_sitios);						
							break;
						}
						showDialog(11);
						SharedPreferences preferences = Prefs.getPreferences();
						// The info dialog is shown on top of the share dialog only while the
						// info_ruta_exp preference is false or missing.
						if (!preferences.getBoolean("info_ruta_exp", false))
							onCreateDialog(13);
						break;
					case 4:
						if (!LicenseDialogs.isValid(10)) {
							LicenseDialogs.showExpiredDialog(ActivityVisorSitioSelector.this,
									R.string.aw_limite_exportar_rutas_sitios);
							break;
						}
						showDialog(9);
						break;
					case 22:
						// Screenshot of the shown tab, offered only when it is Cancellable.
						Fragment f = getCurrentFragment();
						if (f instanceof Cancellable)
							((Cancellable) f).cancel();
						break;
					}
					dismissContextMenu();
				}
			};
			// Edit, share and export are offered only for points in the MIS_RUTAS category; delete
			// is always offered, and the screenshot only when the shown fragment is Cancellable.
			if (poi!=null && poi.type.category==Waypoint.Category.MIS_RUTAS){
				// editar sitio
				ActionItem ai = new ActionItem();
				ai.setTitle(getString(R.string.aw_editar_sitio_b));
				ai.setOnClickListener(l);
				ai.setIcon(getResources().getDrawable(R.drawable.aw_boton_editar));
				ai.setActionId(0);
				contextMenu.addActionItem(ai);
			}
			// eliminar sitio
			ActionItem ai = new ActionItem();
			ai.setTitle(getString(R.string.aw_eliminar_sitio));
			ai.setIcon(getResources().getDrawable(R.drawable.aw_boton_eliminar));
			ai.setOnClickListener(l);
			ai.setActionId(1);
			contextMenu.addActionItem(ai);

			if (poi!=null && poi.type.category==Waypoint.Category.MIS_RUTAS){
				// agregar compartir sitio como...
				ai = new ActionItem();
				ai.setTitle(getString(R.string.aw_compartir_sitio));
				ai.setIcon(getResources().getDrawable(R.drawable.aw_boton_compartir));
				ai.setOnClickListener(l);
				ai.setActionId(3);
				contextMenu.addActionItem(ai);
			}

			// compartir pantalla como foto
			Fragment f = getCurrentFragment();
			boolean cancel = (f != null && f instanceof Cancellable);
			if (cancel) {
				ai = new ActionItem();
				ai.setTitle(getString(R.string.qa_share_screenshot));
				ai.setIcon(getResources().getDrawable(R.drawable.aw_boton_foto));
				ai.setOnClickListener(l);
				ai.setActionId(22);
				contextMenu.addActionItem(ai);
			}
			if (poi!=null && poi.type.category==Waypoint.Category.MIS_RUTAS){
				// agregar exportar sitio como
				ai = new ActionItem();
				ai.setTitle(getString(R.string.aw_exportar_sitio));
				ai.setIcon(getResources().getDrawable(R.drawable.aw_boton_exportar));
				ai.setOnClickListener(l);
				ai.setActionId(4);
				contextMenu.addActionItem(ai);
			}
			contextMenu.setAnimStyle(3);
			contextMenu.show();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Gives a short vibration for every menu item when the vibrate-on-touch setting is on.
		if (aplicacion.settings.vibrateOnTouch)
			AlertPlayer.vibrateShort();
		boolean result;
		switch (id) {

		case android.R.id.home:
			finish();
			result=true;
			break;
		case 0: // context menu
			createContextMenu();
			result=true;
			break;
		case 1:
			showDialog(8);
			result=true;
			break;

		case 22:
			Fragment f = getCurrentFragment();
			if (f != null && f instanceof Cancellable)
				((Cancellable) f).cancel();

		default:
			result=super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Returns null before any tab has been selected, since currentTabTag is still null then.
	 */
	private Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentByTag(currentTabTag);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The confirmation is shown as a fragment dialog, so this branch returns null; on confirm
		// it deletes the route's first waypoint and closes the screen.
		if (id==6){
			ConfirmDialog dialog1 = ConfirmDialog.newInstance(
					getString(R.string.confirma_borrado), true);
			dialog1.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm() {
					Waypoint poi = route.firstWaypoint();
					// firstWaypoint may be null because loadPoi adds the point only when it was
					// found with a dbId of -1 or more.
					if (poi != null)
						poi.delete();
	
					finish();
				}
			});
			dialog1.showDialog(getSupportFragmentManager().beginTransaction(),
					"",true);
		}

		if (id == 8) {
			// With no attachments a toast is shown and no dialog is returned.
			if (poi != null && poi.attachments.size() > 0) {
				View view = View.inflate(this, R.layout.aw_wpt_media_files, null);
				LinearLayout ll = (LinearLayout) view.findViewById(R.id.Ll_extensions);

				for (MediaAttachment extension : poi.attachments)
					addMediaItem(extension, ll);

				dialog = new AlertDialog.Builder(this).setView(view)
						.create();
			} else {
				aplicacion.showToast(R.string.aw_no_media,1);
			}
		} else if (id==13){
			RouteShareInfoDialog dialogF = RouteShareInfoDialog.newInstance();
			dialogF
					.display(getSupportFragmentManager()
							.beginTransaction(), "",true);
		} else if (id == 9) {
			dialog = new ExportDialog().createDialog(this,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// item is the index the user picked from the export list, passed on as
							// the export format.
							FileExporter.exportAsync(
										route,
										item,
										aplicacion.settings.exportPath,
										false, false, true, false, true);
						}
					}, R.array.entries_list_export_tracks);

		} else if (id == 11) {
			dialog = new ExportDialog().createDialog(this,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							new ShareHelper().exportTrack(
									route,
									aplicacion.settings.exportPath,
									ActivityVisorSitioSelector.this, item,
									false, true);
						}
					}, R.array.entries_list_export_tracks);
		}
		return dialog;
	}

	private String extractFileName(String filename) {
		if (filename != null) {
			// Keeps only the text after the last path separator and then drops everything from the
			// last '#': "/sdcard/media/photo.jpg#2" gives "photo.jpg". A null name is returned as
			// null.
			int p = filename.lastIndexOf(File.separator);
			if (p >= 0) {
				filename = filename.substring(p + 1);
			}
			p = filename.lastIndexOf("#");
			if (p >= 0)
				filename = filename.substring(0, p);
		}
		return filename;
	}

	private void addMediaItem(MediaAttachment attachment, LinearLayout container) {
		View item = getLayoutInflater().inflate(
				R.layout.lista_wpt_ext, null);
		TextView urlContent = (TextView) item.findViewById(R.id.Tv_url);
		ImageView icon = (ImageView) item.findViewById(R.id.Iv_icon);
		urlContent.setText(extractFileName(attachment.getPath()));
		// Types other than AUDIO, VIDEO and IMAGEN get no icon.
		switch (attachment.type) {
		case AUDIO:
			icon.setBackgroundResource(R.drawable.aw_boton_audio_peq);
			break;
		case VIDEO:
			icon.setBackgroundResource(R.drawable.aw_boton_video_peq);
			break;
		case IMAGEN:
			icon.setBackgroundResource(R.drawable.aw_boton_foto_peq);
			break;
		}
		// The attachment is stored as the view's tag so that the shared click listener can find
		// which item was tapped.
		item.setTag(attachment);
		container.addView(item);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaAttachment ext = (MediaAttachment) v.getTag();
				// The point's database location is passed so that the attachment is opened from
				// the same storage the point was loaded from.
				if (ext != null)
					ext.open(ActivityVisorSitioSelector.this, source);
			}
		});
	}

	private void loadPoi(long poiId, DbLocation storage) {
		route = new Track().activate();
		route.storage=storage;
		poi = TrackDatabase.getInstance(storage).getPoi(poiId, false);
		// The point joins the route only if it was found and has a dbId of -1 or more; otherwise
		// the route stays empty while poi may still be set.
		if (poi!=null && poi.dbId>-1)
			route.waypoints.add(poi);
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Dismissing a recorded id can throw, for example for a dialog no longer managed; such
		// errors are ignored so every remaining id is still tried.
		for (Integer id : shownDialogIds)
			try {
				dismissDialog(id);
			} catch (Exception e) {
			}
		shownDialogIds.clear();

		dismissContextMenu();
		paused = true;
		// Ends the analytics session that onResume starts.
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {

		route = null;

		// Temporary images created for attachments are removed when the screen goes away.
		MediaAttachment.clearTempImages();
		
		ViewCleaner.clean(findViewById(android.R.id.content));
		
		super.onDestroy();
	}

	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Records each id once, however often the dialog is shown, for onPause to dismiss.
		if (!shownDialogIds.contains(id))
			shownDialogIds.add(id);
	}

	@Override
	protected void onResume() {
		super.onResume();

		FlurryAgent.setReportLocation(false);
		FlurryAgent.setContinueSessionMillis(180000);
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// When volume zoom is enabled, key-up is consumed on every tab, matching key-down so that
		// the volume-up event is not handled on its own.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				&& zoomVolumeEnabled)
			return true;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (zoomVolumeEnabled
				&& (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentTabTag);
			// Volume keys zoom only when the map tab is shown; on other tabs they fall through to
			// super and change the media volume.
			if (fragment instanceof MapFragment) {
				((MapFragment) fragment).handleVolumeKey(keyCode, zoomVolumeStep);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void loadZoomPreferences() {
		SharedPreferences preferences = Prefs.getPreferences();
		// The step is stored as a string and parsed, with "2" as the default; a non-numeric value
		// makes parseInt throw. Volume zoom is on unless the preference turns it off.
		zoomVolumeStep = Integer.parseInt(preferences.getString(
				"app_zoom_vol", "2"));
		zoomVolumeEnabled = preferences.getBoolean("app_zoom_vol_en",
				true);
	}

}
