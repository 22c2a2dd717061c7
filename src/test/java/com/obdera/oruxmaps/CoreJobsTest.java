/*
 * Drives the app's main jobs end to end under Robolectric. Each test starts from the Application
 * that Robolectric made for it and waits until its background start reaches INICIADA. It then
 * builds activities, services or singletons, acts on them through clicks, touches, sensor events
 * or reflective calls to private methods, and checks the activities and services started, the
 * dialogs shown, the stored preferences and the files written. Started-activity intents are taken
 * one at a time from the shadow application's queue through next(), so each test consumes them in
 * step with its own clicks. run() moves real time and the main looper's clock forward together,
 * because the app's own threads run on the wall clock while looper tasks run only when the looper
 * is idled.
 */
package com.obdera.oruxmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.aswings.R;
import com.obdera.oruxmaps.actividades.ActivityAviso;
import com.obdera.oruxmaps.actividades.ActivityBase;
import com.obdera.oruxmaps.actividades.ActivityBaseExtension;
import com.obdera.oruxmaps.actividades.ActivityBaseSurfear;
import com.obdera.oruxmaps.actividades.ActivityHelp;
import com.obdera.oruxmaps.actividades.ActivityLogin;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.ActivityMiPerfil;
import com.obdera.oruxmaps.actividades.ActivityNoticiasSelector;
import com.obdera.oruxmaps.actividades.ActivityPreferencesXML;
import com.obdera.oruxmaps.actividades.ActivityRutasSitiosAW_ClubsSelector;
import com.obdera.oruxmaps.actividades.ActivityRutasSitiosSelector;
import com.obdera.oruxmaps.actividades.DeviceListActivity;
import com.obdera.oruxmaps.actividades.DialogActivityAcercade;
import com.obdera.oruxmaps.actividades.DialogActivityChangelog;
import com.obdera.oruxmaps.actividades.DialogActivityHelp2;
import com.obdera.oruxmaps.actividades.GpsService;
import com.obdera.oruxmaps.actividades.TaskIntentService;
import com.obdera.oruxmaps.actividades.Widget;
import com.obdera.oruxmaps.misviews.MiCircularView;
import com.obdera.oruxmaps.servicios.HeartLogger;
import com.obdera.oruxmaps.servicios.NoticasAvisosLayerService;
import com.obdera.oruxmaps.servicios.OverlayLayerService;
import com.obdera.oruxmaps.servicios.RutaTracker;
import com.obdera.oruxmaps.servicios.TrackLogger;
import com.obdera.oruxmaps.servicios.TrackingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import unnamed.ActionItem;
import unnamed.AlertPlayer;
import unnamed.BarometerManager;
import unnamed.CompassSensor;
import unnamed.DashboardStore;
import unnamed.FileHelper;
import unnamed.HtmlTextLoader;
import unnamed.InfoBarSettings;
import unnamed.InstallationId;
import unnamed.LifecycleListener;
import unnamed.LocationEvent;
import unnamed.LocationEventListener;
import unnamed.LocationTracker;
import unnamed.MapRepository;
import unnamed.MultitrackSettings;
import unnamed.Prefs;
import unnamed.Speech;
import unnamed.SubscriptionChecker;
import unnamed.TileCache;

/** The CORE jobs as the app reaches them from its start (CORE.md §1). */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

	/**
	 * Every singleton class whose static instance can outlive one test's Application. started()
	 * drops them all when it finds a new Application, so the modules are made again and bound to
	 * that app.
	 */
	static final Class<?>[] SINGLETONS = {TrackLogger.class, RutaTracker.class, NoticasAvisosLayerService.class,
			TrackingService.class, HeartLogger.class, OverlayLayerService.class, DashboardStore.class,
			LocationTracker.class, CompassSensor.class, BarometerManager.class, Speech.class, TileCache.class};

	/**
	 * The Application of the current test, set by startApp before each test and used by every
	 * helper that takes the app.
	 */
	Aplicacion app;

	@Before
	public void startApp() throws Exception {
		// Blocks until the background start has ended, so every test begins from the INICIADA
		// state.
		app = started();
	}

	@After
	public void endApp() throws Exception {
		// JUnit runs this after each test, a failing one included, so the next test starts from
		// TestApp's cleanup.
		TestApp.endApp();
	}

	/**
	 * Waits until the app's background start is done. Robolectric keeps static singletons between
	 * tests while it makes a new Application for each: the modules of an earlier test's app are
	 * dropped here and restored by this app's own ServiceManager, as in a new process.
	 */
	static Aplicacion started() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		// Polls up to 400 times at 25 ms each, which gives the start about 10 seconds of real and
		// looper time before the assertion below fails.
		for (int i = 0; i < 400 && app.getState() != Aplicacion.AppState.INICIADA; i++) run(25);
		assertEquals(Aplicacion.AppState.INICIADA, app.getState());
		// TrackLogger's singleton pointing at another Application shows that static state survived
		// from an earlier test. When it already belongs to this app, nothing below is reset.
		if (TrackLogger.getServicio().app != app) {
			TestApp.dropSingletons(SINGLETONS);
			// Clearing the static cache keeps an id cached by an earlier test's app from being
			// handed back to this one.
			setStatic(InstallationId.class, "cachedId", null);
			// BitmapPoint keeps its cache folder in a static field, so it would still name the
			// earlier app's storage path. htmlTextShowsLocalAndRemoteImages looks for its cached
			// file under this folder.
			setStatic(unnamed.BitmapPoint.class, "cacheDir", app.storagePath + "/aswings/.cachekml/");
			// Aplicacion's private state is reached by reflection. The field is written and the
			// private createFolders is run before restoreServices, so the folder step comes ahead
			// of the restored services.
			Field min = Aplicacion.class.getDeclaredField("minTimestamp");
			min.setAccessible(true);
			min.set(app, Long.MAX_VALUE);
			Method folders = Aplicacion.class.getDeclaredMethod("createFolders");
			folders.setAccessible(true);
			folders.invoke(app);
			app.getSyncManager().restoreServices(false);
		}
		// A last 50 ms lets work queued by the start or the restore run before the test body
		// begins.
		run(50);
		return app;
	}

	/**
	 * Writes a private static field by reflection, so the value may be null as for cachedId. A
	 * misspelt name throws NoSuchFieldException and fails the caller.
	 */
	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The activities started since the last call, in the order they were started. */
	static ArrayList<String> started(ArrayList<String> into) {
		// Robolectric's getNextStartedActivity hands back the most recently started intent first,
		// so inserting each one at index 0 restores start order. An intent without a component
		// adds a null entry.
		Intent i;
		while ((i = next()) != null) into.add(0, target(i));
		return into;
	}

	/** Lets the app's threads and the main looper run for about ms milliseconds. */
	static void run(long ms) throws InterruptedException {
		// Works in 25 ms steps: ms of 0 runs nothing, and a value that is not a multiple of 25
		// rounds up, so 60 runs three steps, 75 ms in all. The sleep gives the app's threads real
		// time, and idleFor moves the looper's clock the same amount so delayed messages due in
		// that span run.
		for (long t = 0; t < ms; t += 25) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(25, TimeUnit.MILLISECONDS);
		}
	}

	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String target(Intent i) {
		// Maps a null intent, or an implicit intent with no component, to null. assertEquals
		// against a class name then fails plainly instead of throwing, and assertNull can check
		// that nothing was started.
		return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
	}

	/** What the launcher runs once the licence check has let it go on (ActivityBase.showDialogOnUi(-1)). */
	static void afterLicenceCheck(ActivityBase a) throws Exception {
		// showDialogOnUi is private in ActivityBase and is invoked on the given activity with the
		// int the launcher uses.
		Method m = ActivityBase.class.getDeclaredMethod("showDialogOnUi", int.class);
		m.setAccessible(true);
		m.invoke(a, -1);
		// Runs what showDialogOnUi posted to the main looper, so the activities it starts are
		// queued before the caller reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the row of the showing quick-action popup whose ActionItem has the tag. */
	static void clickPopupItem(int tag) {
		// Works on the latest popup window the shadow application recorded, so the caller must
		// have just shown the popup.
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Rows are matched by the ActionItem kept as each view's tag. The int is boxed so
		// Integer.equals compares values, and views whose tag is not an ActionItem are skipped.
		View row = TestApp.find(content, v -> v.getTag() instanceof ActionItem && Integer.valueOf(tag).equals(((ActionItem) v.getTag()).getTag()));
		assertNotNull("popup row " + tag, row);
		row.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The account is saved and then loaded back, so the app's in-memory multitrack settings and
	 * hasCredentials come from what was stored. accountBackupInstallationIdAndScrambling reads
	 * registrationMillis back this way.
	 */
	static void register(Aplicacion app, long registrationMillis) {
		app.saveMultitrack(new MultitrackSettings("ana@example.org", "secret", "ana", "", new Date(0), true,
				60, 1.7f, 8, null, true, registrationMillis, 0));
		app.loadMultitrack();
	}

	private ActivityBaseExtension home() {
		// The launch intent for the app's package makes the activity start as it does from the
		// launcher. setup() takes it through create, start and resume.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.aswings");
		ActivityBaseExtension home = Robolectric.buildActivity(ActivityBaseExtension.class, launch).setup().get();
		while (next() != null) ;
		return home;
	}

	// J4: the home screen's buttons reach their screens; friends' routes stay behind the licence
	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		register(app, System.currentTimeMillis()); // a fresh registration without a purchase
		ActivityBaseExtension home = home();
		assertEquals(R.drawable.aw_pie_centro, // J37: no club, the default logo
				shadowOf(((ImageView) home.findViewById(R.id.im_logo_club)).getDrawable()).getCreatedFromResId());
		// Each click is followed by one next(), which consumes that click's intent. The queue is
		// empty between clicks because home() drained it.
		home.findViewById(R.id.im_play).performClick();
		assertEquals(ActivityBaseSurfear.class.getName(), target(next()));
		home.findViewById(R.id.im_misrutas).performClick();
		Intent i = next();
		assertEquals(ActivityRutasSitiosSelector.class.getName(), target(i));
		assertTrue(i.getBooleanExtra("mis_rutas", false));
		home.findViewById(R.id.im_aw).performClick();
		assertEquals(ActivityRutasSitiosAW_ClubsSelector.class.getName(), target(next()));
		home.findViewById(R.id.im_avisos).performClick();
		assertEquals(ActivityNoticiasSelector.class.getName(), target(next()));
		home.findViewById(R.id.im_amigos).performClick();
		// With a fresh registration and no purchase, the friends button starts nothing. It shows
		// an alert whose message joins two strings with a blank line.
		assertNull(next());
		assertEquals(app.getString(R.string.aw_limite_ruta_grupo) + "\n\n" + app.getString(R.string.aw_caducada),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// a route picked in a selector opens the map in mode 32
		Intent picked = new Intent().putExtra("id", 7L);
		// Robolectric matches the request intent against those home started for a result, and that
		// matching ignores extras. The selector opened by im_misrutas above therefore supplies the
		// pending request this result answers.
		shadowOf(home).receiveResult(new Intent(home, ActivityRutasSitiosSelector.class), Activity.RESULT_OK, picked);
		i = next();
		assertEquals(ActivityMap2.class.getName(), target(i));
		assertEquals(32, i.getIntExtra("modo", 0));
	}

	// J5: the home menu
	@Test
	public void homeMenuOpensAccountSettingsHelpIntroAbout() throws Exception {
		ActivityBaseExtension home = home();
		// info_init is set true first, so the final assertion shows that one of the menu actions
		// turned it off.
		Prefs.getEditor().putBoolean("info_init", true).commit();
		// Tags and screens are paired by index: popup tag 2 opens the profile, 3 settings, 4 help,
		// 7 the intro and 5 About.
		int[] tags = {2, 3, 4, 7, 5};
		Class<?>[] screens = {ActivityMiPerfil.class, ActivityPreferencesXML.class, ActivityHelp.class,
				DialogActivityHelp2.class, DialogActivityAcercade.class};
		for (int k = 0; k < tags.length; k++) {
			// The menu popup is opened again in every round, and clickPopupItem reads the latest
			// popup window, so each row is looked up in the new one.
			home.findViewById(R.id.bt_maestro).performClick();
			clickPopupItem(tags[k]);
			assertEquals(screens[k].getName(), target(next()));
		}
		assertFalse(Prefs.getPreferences().getBoolean("info_init", true));
	}

	// J6, J11, J21, J29: first run after the check: intro, setup, About; then resume of a running session
	@Test
	public void firstRunSetsUpAndARunningSessionResumesOnTheMap() throws Exception {
		// A newly started app still has setup pending, which is what makes the check below run the
		// first-run path.
		assertTrue(app.settings.pendingSetup);
		// Every external files directory is reported as mounted, so the setup can create its
		// folders there. The loop below checks each for an aswings folder.
		for (File f : app.getExternalFilesDirs(null))
			org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(f, android.os.Environment.MEDIA_MOUNTED);
		ActivityBaseExtension home = home();
		afterLicenceCheck(home);
		// started() returns the whole run in order: login first, then the intro, then About.
		assertEquals(java.util.Arrays.asList(ActivityLogin.class.getName(), DialogActivityHelp2.class.getName(),
				DialogActivityAcercade.class.getName()), started(new ArrayList<String>()));
		assertFalse(app.settings.pendingSetup);
		assertEquals(app.storagePath + "/aswings/tracklogs/", Prefs.getPreferences().getString("dir_routes", null));
		for (File f : app.getExternalFilesDirs(null)) assertTrue(new File(f, "aswings").isDirectory());
		// Reloading the settings from the stored preferences and finding pendingSetup still false
		// shows that the end of setup was persisted, not only set in memory.
		Prefs.refresh();
		assertFalse(app.settings.pendingSetup);

		// With a session marked running, a second home screen taken through the check starts the
		// map. next() takes the most recent start, which is the map.
		app.settings.routeActive = true;
		afterLicenceCheck(home());
		assertEquals(ActivityMap2.class.getName(), target(next()));
	}

	// J7: a fresh start with an oversized tile cache offers compaction, which trims the cache
	@Test
	public void freshStartCompactsAnOversizedTileCache() throws Exception {
		// Both flags are written and Prefs is refreshed, so the app's settings hold them before
		// the home screen starts.
		Prefs.getEditor().putBoolean(Prefs.KEY_SETUP_DONE, true).putBoolean("info_init", true).commit();
		Prefs.refresh();
		TileCache cache = TileCache.getInstance();
		cache.open();
		// Forty tiles of 4096 bytes make 163,840 bytes. The maximum and target sizes set below are
		// 1, and maxCacheSize counts bytes, as the 100L << 20 check in the settings test shows, so
		// the cache is far over its limit.
		for (int x = 0; x < 40; x++) cache.saveTileFile(1, x, 0, 10, x, new byte[4096]);
		// Every cache access is bracketed by open and release, so the check at the end opens the
		// cache again before reading.
		cache.release();
		app.settings.maxCacheSize = 1;
		app.settings.cacheTargetSize = 1;
		ActivityBaseExtension home = home();
		afterLicenceCheck(home);
		run(100);
		AlertDialog d = null;
		// The compaction offer is picked by its message from all the dialogs shown, not taken as
		// the latest one, since other dialogs may come after it.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof AlertDialog && shown.isShowing()
					&& app.getString(R.string.reset_cache).equals(shadowOf((AlertDialog) shown).getMessage().toString()))
				d = (AlertDialog) shown;
		assertNotNull(d);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Gives the compaction up to a second. Then the first tile saved above must be gone.
		run(1000);
		cache.open();
		assertNull(cache.loadTileBytes(1, 0, 0, 10));
		cache.release();
	}

	// J9: the surf screen's quadrants start the map modes; group and route calculation stay behind the licence
	@Test
	public void surfQuadrantsStartTheMapModes() throws Exception {
		register(app, System.currentTimeMillis());
		ActivityBaseSurfear surf = Robolectric.buildActivity(ActivityBaseSurfear.class).setup().get();
		View centre = surf.findViewById(R.id.centroview);
		// Laying the centre view out at 400 by 400 gives the touch points known places: top
		// middle, right middle, left middle and bottom middle.
		centre.layout(0, 0, 400, 400);
		float[][] touches = {{200, 10}, {390, 200}, {10, 200}, {200, 390}};
		// Pairs with the touches: the top quadrant opens the map in mode 2 and the right one in
		// mode 4. A 0 means nothing is started, which is how the two licence-held quadrants show.
		int[] modes = {2, 4, 0, 0};
		for (int k = 0; k < touches.length; k++) {
			// Only a down event is sent, so the quadrant is chosen on the press alone.
			MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, touches[k][0], touches[k][1], 0);
			centre.dispatchTouchEvent(e);
			Intent i = next();
			if (modes[k] == 0) {
				assertNull(i);
			} else {
				assertEquals(ActivityMap2.class.getName(), target(i));
				assertEquals(modes[k], i.getIntExtra("modo", 0));
			}
		}
		// The latest alert is the one from the last licence-held quadrant, the route calculation
		// limit.
		assertEquals(app.getString(R.string.aw_limite_calcular_rutas) + "\n\n" + app.getString(R.string.aw_caducada),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	// J10: the surf menu
	@Test
	public void surfMenuOpensRoutesFriendsAndSettings() throws Exception {
		ActivityBaseSurfear surf = Robolectric.buildActivity(ActivityBaseSurfear.class).setup().get();
		// showMenuPopup is private and is invoked in every round, so each tag is looked for in a
		// newly opened popup.
		Method show = ActivityBaseSurfear.class.getDeclaredMethod("showMenuPopup");
		show.setAccessible(true);
		// Pairs with the screens by index: 0 routes, 1 clubs, 8 profile, 3 settings, 4 help and 5
		// About.
		int[] tags = {0, 1, 8, 3, 4, 5};
		Class<?>[] screens = {ActivityRutasSitiosSelector.class, ActivityRutasSitiosAW_ClubsSelector.class,
				ActivityMiPerfil.class, ActivityPreferencesXML.class, ActivityHelp.class, DialogActivityAcercade.class};
		for (int k = 0; k < tags.length; k++) {
			show.invoke(surf);
			clickPopupItem(tags[k]);
			assertEquals(screens[k].getName(), target(next()));
		}
	}

	// J11, J12, J13: intro pager "don't show again", About's links to the texts, offline help
	@Test
	public void introAboutChangelogAndHelpScreens() throws Exception {
		DialogActivityHelp2 intro = Robolectric.buildActivity(DialogActivityHelp2.class).setup().get();
		run(50);
		((CheckBox) intro.findViewById(R.id.Cb_novolver)).setChecked(true);
		// Ticking the box stores info_init at once, before the quit button is pressed.
		assertTrue(Prefs.getPreferences().getBoolean("info_init", false));
		intro.findViewById(R.id.bt_quit).performClick();
		assertTrue(intro.isFinishing());

		// The data URI chooses which text the changelog screen shows. For t_servicio the title is
		// the terms-of-use string.
		Intent terms = new Intent(app, DialogActivityChangelog.class).setData(android.net.Uri.parse("aswings://t_servicio"));
		Activity text = Robolectric.buildActivity(DialogActivityChangelog.class, terms).setup().get();
		assertEquals(app.getString(R.string.aw_term_uso), ((TextView) text.findViewById(R.id.tv_titulo)).getText().toString());

		Activity help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		String url = shadowOf((android.webkit.WebView) help.findViewById(R.id.webkit)).getLastLoadedUrl();
		// The URL is also passed as the assertion message, so a failure shows what was actually
		// loaded.
		assertTrue(url, url.startsWith("file:///android_asset/ayuda"));
	}

	// J14, J15, J17: the widget's buttons reach TaskIntentService; its actions stay behind the licence
	@Test
	public void widgetButtonsReachTheServiceBehindTheLicence() throws Exception {
		PendingIntent pi = Widget.getPendingIntent(app, Widget.avisosAction);
		// Sending the widget's pending intent is recorded by Robolectric as a started service,
		// read back on the next line.
		pi.send();
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(TaskIntentService.class.getName(), target(sent));
		// Only create() is run. onHandleIntent is protected and is invoked by reflection on the
		// test thread, so its work is done before run() lets posted tasks go on.
		TaskIntentService service = Robolectric.buildIntentService(TaskIntentService.class, sent).create().get();
		Method handle = TaskIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, sent);
		run(50);
		Intent aviso = next();
		assertEquals(ActivityAviso.class.getName(), target(aviso));
		Activity notice = Robolectric.buildActivity(ActivityAviso.class, aviso).setup().get();
		// Without an account the notice shows the not-registered message, and its image3 button
		// leads to the login screen.
		assertEquals(app.getString(R.string.aw_no_registrado), ((TextView) notice.findViewById(R.id.Tv_msg)).getText().toString());
		notice.findViewById(R.id.image3).performClick();
		assertEquals(ActivityLogin.class.getName(), target(next()));
	}

	// J17, J26, J16: with a real registration's data, the widget's record button starts logging with
	// its notification, and GpsService runs in the foreground
	@Test
	public void registeredWidgetRecordingStartsLoggingAndTheGpsService() throws Exception {
		register(app, System.currentTimeMillis());
		// The GPS provider is enabled so that starting a recording does not stop on a disabled
		// provider.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Intent start = new Intent(Widget.startRecordAction).setClass(app, TaskIntentService.class);
		TaskIntentService service = Robolectric.buildIntentService(TaskIntentService.class, start).create().get();
		Method handle = TaskIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, start); // no subscription yet: the notice, no recording
		run(100);
		assertFalse(app.settings.logging);
		assertEquals(ActivityAviso.class.getName(), target(shadowOf(app).getNextStartedActivity()));
		// Once a subscription is applied, the same intent handled again turns logging on, shows
		// notification 1 and keeps the internal GPS.
		SubscriptionChecker.applySubscription(System.currentTimeMillis(), "token", true);
		handle.invoke(service, start);
		run(100);
		assertTrue(app.settings.logging);
		assertFalse(app.settings.externalGps);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(1));

		Intent gps = shadowOf(app).getNextStartedService();
		while (gps != null && !GpsService.class.getName().equals(target(gps))) gps = shadowOf(app).getNextStartedService();
		assertNotNull(gps);
		// startCommand(0, 1) delivers the intent with flags 0 and start id 1, as the system would
		// for a first start.
		GpsService gs = Robolectric.buildService(GpsService.class, gps).create().startCommand(0, 1).get();
		assertEquals(333, shadowOf(gs).getLastForegroundNotificationId());
		assertEquals("gps", shadowOf(gs).getLastForegroundNotification().getChannelId());
	}

	// J18: settings: every screen opens, a change applies through Prefs, folder and device choosers
	@Test
	public void settingsScreensOpenAndChangesApply() throws Exception {
		ActivityPreferencesXML prefs = Robolectric.buildActivity(ActivityPreferencesXML.class).setup().get();
		String[] screens = {"pref_mapas", "pref_wpts", "pref_tracks", "pref_route", "pref_units", "pref_gps",
				"pref_screen", "pref_hrm", "pref_group"};
		for (String key : screens) {
			android.preference.PreferenceScreen ps = (android.preference.PreferenceScreen) prefs.findPreference(key);
			// Preference.performClick(PreferenceScreen) is hidden API. Invoking it by reflection
			// opens each nested screen's dialog as a tap would, and each dialog is dismissed
			// before the next screen.
			Method click = android.preference.Preference.class.getDeclaredMethod("performClick", android.preference.PreferenceScreen.class);
			click.setAccessible(true);
			click.invoke(ps, prefs.getPreferenceScreen());
			assertNotNull(key, ps.getDialog());
			assertTrue(key, ps.getDialog().isShowing());
			ps.getDialog().dismiss();
		}
		TileCache cache = TileCache.getInstance(); // clear the whole tile cache: dialog 3, "All", dialog 4
		cache.open();
		// One tile is written first, so its removal shows that the clearing ran.
		cache.saveTileFile(1, 0, 0, 5, 1, new byte[16]);
		cache.release();
		prefs.findPreference("reset_cache").getOnPreferenceClickListener().onPreferenceClick(prefs.findPreference("reset_cache"));
		// The neutral button of the first dialog leads to a second dialog. run(25) lets it be
		// shown before it is read as the latest alert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		run(25);
		AlertDialog all = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.all_maps), shadowOf(all).getMessage().toString());
		all.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The tile starts as a one-byte array so the loop is entered. It then polls up to 40 times
		// at 50 ms, about 2 seconds, until the tile is gone.
		byte[] tile = {0};
		for (int k = 0; k < 40 && tile != null; k++) {
			run(50);
			cache.open();
			tile = cache.loadTileBytes(1, 0, 0, 5);
			cache.release();
		}
		assertNull(tile);

		com.att.preference.colorpicker.ColorPickerPreference colour =
				(com.att.preference.colorpicker.ColorPickerPreference) prefs.findPreference("color_trk_act_");
		colour.setValue(0xff00ff00);
		// The colour's summary is the ARGB text made by the preference's own converter from the
		// stored int.
		assertEquals(com.att.preference.colorpicker.ColorPickerPreference.convertToARGB(0xff00ff00), colour.getSummary().toString());
		((ListPreference) prefs.findPreference("units_dist")).setValue("mi");
		// a row recycled from one unit list for the next shows the next one's choice alone
		android.view.ViewGroup list = new android.widget.LinearLayout(prefs);
		// A row is made with no view to reuse. The second getView hands that row to the speed list
		// as its recycled view, as a ListView would.
		View row = prefs.findPreference("units_dist").getView(null, list);
		prefs.findPreference("units_speed").getView(row, list);
		android.view.ViewGroup pad = (android.view.ViewGroup) row.findViewById(android.R.id.summary).getParent();
		// Counts the texts starting with "(" beside the summary. Exactly one shows that the
		// distance list's label was not left behind next to the speed list's.
		int labels = 0;
		for (int k = 0; k < pad.getChildCount(); k++)
			if (pad.getChildAt(k) instanceof TextView && ((TextView) pad.getChildAt(k)).getText().toString().startsWith("(")) labels++;
		assertEquals(1, labels);
		((ListPreference) prefs.findPreference("cache_max_mb")).setValue("100"); // J19: kept as an int
		// The list preference's string value "100" is stored under its key as an int.
		assertEquals(100, Prefs.getPreferences().getInt("cache_max_mb", 0));
		prefs.finish();
		app.refreshWakeLock(); // what the home screen does on the settings' result (999)
		assertEquals("mi", app.settings.distanceUnit);
		// The 100 MB setting becomes 100 << 20 = 104,857,600 bytes in the app's settings.
		assertEquals(100L << 20, app.settings.maxCacheSize);
		assertEquals(0xff00ff00, app.settings.trackColor);

		File dir = new File(app.storagePath, "aswings/mine");
		dir.mkdirs();
		// A new settings screen is built because the first one was finished above.
		prefs = Robolectric.buildActivity(ActivityPreferencesXML.class).setup().get();
		prefs.findPreference("dir_routes").getOnPreferenceClickListener().onPreferenceClick(prefs.findPreference("dir_routes"));
		Intent chooser = next();
		assertEquals(FileChooserActivity.class.getName(), target(chooser));
		// The chooser's result carries its picks as a list of File under "results". A one-entry
		// list selects the folder made above.
		shadowOf(prefs).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra("results", new ArrayList<File>(Collections.singletonList(dir))));
		Prefs.refresh();
		// The export path is the folder's absolute path with a trailing slash added.
		assertEquals(dir.getAbsolutePath() + "/", app.settings.exportPath);

		prefs.findPreference("heartMonitor_address").getOnPreferenceClickListener().onPreferenceClick(prefs.findPreference("heartMonitor_address"));
		Intent devices = next();
		assertEquals(DeviceListActivity.class.getName(), target(devices));
		shadowOf(prefs).receiveResult(devices, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:55"));
		// Picking a heart-rate device stores its address and, as the next check shows, leaves
		// HeartLogger in STARTED.
		assertEquals("00:11:22:33:44:55", app.settings.hrmAddress);
		assertEquals(LifecycleListener.LifecycleState.STARTED, HeartLogger.getServicio().getState());
	}

	// J20, J23: a circular label keeps its XML text and draws with the app's font
	@Test
	public void circularViewKeepsItsXmlLabel() throws Exception {
		// The attribute set gives the view android:text "Go" as it would come from a layout.
		MiCircularView v = new MiCircularView(app, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.text, "Go").build());
		// The label is held in a private field, so it is read by reflection.
		Field text = MiCircularView.class.getDeclaredField("text");
		text.setAccessible(true);
		assertEquals("Go", text.get(v));
		// The typeface is compared with the app's own fontMediumAw object.
		assertEquals(app.fontMediumAw, v.getTypeface());
	}

	// J36: the framed dialog runs its primary action and closes
	@Test
	public void customDialogRunsItsPrimaryActionAndCloses() throws Exception {
		ActivityBaseSurfear host = Robolectric.buildActivity(ActivityBaseSurfear.class).setup().get();
		// A one-element array lets the anonymous listener record the call while the variable stays
		// final.
		final boolean[] done = {false};
		unnamed.CustomDialogFragment f = unnamed.CustomDialogFragment.newInstance(R.layout.init, false, true, true);
		f.setPrimaryListener(new unnamed.CustomDialogFragment.PrimaryClickListener() {
			public void onPrimaryClick() {
				done[0] = true;
			}
		});
		f.showDialog(host.getSupportFragmentManager().beginTransaction(), "d", false);
		// Idling the looper runs the pending fragment transaction, so the dialog exists and is
		// showing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(f.getDialog().isShowing());
		// imageView1 of the init layout acts as the primary button. After the click the listener
		// has run and no fragment is left under the tag "d".
		f.findView(R.id.imageView1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done[0]);
		assertNull(host.getSupportFragmentManager().findFragmentByTag("d"));
	}

	// J22, J25: the info bar's slot picker stores the choice and shows the field's latest value
	@Test
	public void infoBarPickerStoresTheSlotAndShowsItsValue() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		TextView[] tv = new TextView[6];
		for (int k = 0; k < 6; k++) tv[k] = new TextView(a);
		// A speed value labelled "12" is published under the GPS group before the picker opens, so
		// the picker can show it at once.
		DashboardStore.DashboardValue v = new DashboardStore.DashboardValue(DashboardStore.DashboardField.VELOCIDAD);
		v.label = "12";
		DashboardStore.getInstance().publish(v, DashboardStore.DashboardGroup.GPS);
		InfoBarSettings bar = new InfoBarSettings();
		Dialog d = bar.showPicker(InfoBarSettings.Slot.IZQUIERDA, a, tv[0], tv[1], tv[2], tv[3], tv[4], tv[5]);
		d.show();
		android.widget.ListView list = ((AlertDialog) d).getListView();
		int pos = -1;
		// The speed row is found by its label, so the test does not depend on the order of the
		// list. pos stays -1 if no row matches.
		for (int k = 0; k < list.getCount(); k++)
			if (app.getString(DashboardStore.DashboardField.VELOCIDAD.labelResId).equals(list.getItemAtPosition(k))) pos = k;
		assertTrue(pos >= 0);
		shadowOf(list).performItemClick(pos);
		// The left slot's choice is stored under datoIzq as the field's enum name.
		assertEquals("VELOCIDAD", Prefs.getPreferences().getString("datoIzq", null));
		// The value appears in the second of the six views passed to showPicker.
		assertTrue(tv[1].getText().toString().startsWith("12"));
	}

	// J30: a recent last fix reaches the bus at start, live GPS fixes and Bluetooth NMEA sentences the logger
	@Test
	public void locationTrackerPostsFixes() throws Exception {
		final ArrayList<Object> got = new ArrayList<Object>();
		app.getTrackStore().subscribe(LocationEvent.TYPE, new LocationEventListener() {
			public void onLocationEvent(LocationEvent e) {
				got.add(e);
			}
		});
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final ArrayList<Location> fixes = new ArrayList<Location>();
		android.location.LocationListener listener = new android.location.LocationListener() {
			public void onLocationChanged(Location l) {
				fixes.add(l);
			}
			public void onStatusChanged(String p, int s, android.os.Bundle b) {}
			public void onProviderEnabled(String p) {}
			public void onProviderDisabled(String p) {}
		};
		// The last known location carries the current time, so it counts as recent when tracking
		// starts.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(42.5);
		l.setLongitude(1.5);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		run(50);
		LocationTracker.getInstance().startTracking(false, false, 0, 0, listener);
		run(50);
		// Starting tracking posts the recent last known location to the track store's bus as
		// exactly one event.
		assertEquals(1, got.size());
		assertEquals(42.5, ((LocationEvent) got.get(0)).location.getLatitude(), 1e-9);
		l.setLatitude(42.6);
		// A simulated GPS location reaches the listener passed to startTracking.
		shadowOf(lm).simulateLocation(l);
		run(100);
		assertEquals(1, fixes.size());
		assertEquals(42.6, fixes.get(0).getLatitude(), 1e-9);
		LocationTracker.getInstance().stopTracking(listener);

		// Setting a Bluetooth address and passing true makes the tracker take NMEA sentences
		// through its private handler, which the test then reaches by reflection.
		app.settings.btDeviceAddress = "00:11:22:33:44:55";
		LocationTracker.getInstance().startTracking(true, false, 0, 0, listener);
		Field h = LocationTracker.class.getDeclaredField("handler");
		h.setAccessible(true);
		android.os.Handler bt = (android.os.Handler) h.get(LocationTracker.getInstance());
		String rmc = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";
		String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
		// Each sentence goes in as the handler's message object, with its length as arg1.
		bt.obtainMessage(8882, rmc.length(), 0, rmc).sendToTarget();
		bt.obtainMessage(8882, gga.length(), 0, gga).sendToTarget();
		// The copy with a changed checksum must be dropped, so the three sentences add only one
		// location.
		bt.obtainMessage(8882, gga.length(), 0, gga.replace("*47", "*48")).sendToTarget(); // bad checksum
		run(50);
		// The valid RMC and GGA sentences make one location. 4807.038 N is 48° 7.038', about
		// 48.1173; 01131.000 E is about 11.5167. GGA gives 545.4 m of altitude, and RMC's 22.4
		// knots × 0.514444 is about 11.52 m/s.
		assertEquals(2, fixes.size());
		assertEquals(48 + 7.038 / 60, fixes.get(1).getLatitude(), 1e-9);
		assertEquals(11 + 31.0 / 60, fixes.get(1).getLongitude(), 1e-9);
		assertEquals(545.4, fixes.get(1).getAltitude(), 1e-9);
		assertEquals(22.4f * 0.514444f, fixes.get(1).getSpeed(), 1e-4);
		LocationTracker.getInstance().stopTracking(listener);
	}

	// J31, J32: compass from accelerometer and magnetometer; barometric altitude and calibration
	@Test
	public void compassAndBarometerReadTheirSensors() throws Exception {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor mag = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The two shadow sensors are added to the app's sensor manager, so the compass can
		// register for them.
		shadowOf(sm).addSensor(acc);
		shadowOf(sm).addSensor(mag);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(60);
		here.setLongitude(-150); // Alaska: declination about 15 degrees east
		here.setTime(System.currentTimeMillis());
		// The last known location at 60 N, 150 W is where the declination is taken from.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// NaN until the listener is first called, so a compass that never reports fails the check.
		final float[] az = {Float.NaN};
		CompassSensor.getInstance().addListener(new CompassSensor.OrientationListener() {
			public void onOrientationChanged(float azimuth, float pitch, float roll) {
				az[0] = azimuth;
			}
		});
		// lying flat with its top to the east: magnetic north is on the device's left (-x)
		for (int k = 0; k < 60; k++) {
			if (k == 59) Thread.sleep(1100); // the dashboard takes at most one value a second
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setValues(new float[] {-20, 0, -40}).setTimestamp(2 * k + 1).build());
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {0, 0, 9.81f}).setTimestamp(2 * k + 2).build());
		}
		// the heading given to the map is corrected by the declination at the last fix
		float declination = new android.hardware.GeomagneticField(60, -150, 0, System.currentTimeMillis()).getDeclination();
		assertTrue(declination > 5);
		assertEquals(90 + declination, az[0], 0.5);
		String compass = DashboardStore.getInstance().getValue(DashboardStore.DashboardField.RUMBO_BRUJULA).value;
		// The dashboard keeps the compass heading as an integer string, so it is checked to within
		// 1 degree.
		assertEquals(90 + declination, Integer.parseInt(compass), 1);

		// BarometerManager keeps its sensor manager in a static field. The pressure sensor must be
		// added to that instance's shadow to reach the manager.
		Field f = BarometerManager.class.getDeclaredField("sensorManager");
		f.setAccessible(true);
		SensorManager bsm = (SensorManager) f.get(null);
		Sensor p = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		shadowOf(bsm).addSensor(p);
		BarometerManager baro = BarometerManager.getInstance();
		// A listener with no overrides is added before the reading is sent.
		baro.addListener(new BarometerManager.Listener() {});
		baro.setAltitude(1000); // no reading yet: the calibration is kept
		shadowOf(bsm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(p).setValues(new float[] {900f}).setTimestamp(3).build());
		// With no calibration kept, 900 hPa gives 44307.69396 × (1 − (900 / 1013.25)^0.190284),
		// about 988 m.
		assertEquals(44307.69396 * (1 - Math.pow(900 / 1013.25, 0.190284)), baro.getAltitude(), 0.01);
		// Once a reading exists, setting the altitude calibrates to it, so the same pressure now
		// reads 1000 m.
		baro.setAltitude(1000);
		assertEquals(1000, baro.getAltitude(), 0.01);
	}

	// J33, J34: alerts vibrate; speech starts its engine on first use and speaks once ready
	@Test
	public void alertsVibrateAndSpeechWaitsForItsEngine() throws Exception {
		AlertPlayer.vibrateShort();
		assertTrue(shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// a waypoint's two voice notes play at full volume, and the level from before comes back
		android.media.AudioManager am = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The music stream is set to 4 first, so the check after the alert shows the level came
		// back.
		am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 4, 0);
		app.settings.maxVolumeOnAlerts = true;
		app.settings.ttsEnabled = false;
		unnamed.Waypoint w = new unnamed.Waypoint(null, 0, 0, -3.7, 40.4, 0, new Date(), 1, "Fuente", null);
		for (String note : new String[] {"/sdcard/a.3gp", "/sdcard/b.3gp"}) {
			// Each voice note is registered with Robolectric's media player as a 100 ms clip with
			// no preparation delay, so both can play to the end.
			org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(note),
					new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
			w.attachments.add(new unnamed.MediaAttachment(unnamed.MediaAttachment.MediaType.AUDIO, note, 0));
		}
		AlertPlayer.alertForTrack(w, 50);
		// Polls the private static audioPlaying flag up to 80 times at 25 ms, about 2 seconds,
		// until both notes have played.
		for (int k = 0; k < 80 && (Boolean) org.robolectric.util.ReflectionHelpers.getStaticField(AlertPlayer.class, "audioPlaying"); k++) run(25);
		assertFalse((Boolean) org.robolectric.util.ReflectionHelpers.getStaticField(AlertPlayer.class, "audioPlaying"));
		assertEquals(4, am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
		// The text is given before the engine has reported ready. Once onInit is called with
		// SUCCESS, the shadow records it as the last spoken text.
		Speech.getInstance().speak("hola", 1);
		android.speech.tts.TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotNull(tts);
		shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
		assertEquals("hola", shadowOf(tts).getLastSpokenText());
	}

	// J35: descriptions in HTML show local images by drawable name and remote ones, kept in the cache
	@Test
	public void htmlTextShowsLocalAndRemoteImages() throws Exception {
		// A stub server is started over a folder in the cache dir. The PNG below is put under the
		// host and path that the remote img points at.
		stubserver.StubServer server = TestApp.serve(new File(app.getCacheDir(), "srv"));
		// A 4 by 4 bitmap is encoded as PNG, so the remote span can later be told apart by its
		// width of 4.
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		server.putFile("images.example", "/pic.png", png.toByteArray());
		try {
			Activity a = Robolectric.buildActivity(Activity.class).setup().get();
			TextView tv = new TextView(a);
			// The HTML holds one local image named like a drawable and one remote URL.
			new HtmlTextLoader().setHtml(tv, "<p>Top <img src=\"aw_pie_centro\"> <img src=\"http://images.example/pic.png\"></p>", a);
			android.text.style.ImageSpan[] img = null;
			// The remote image is cached in BitmapPoint's folder under the SHA-1 hex of its URL.
			File cached = new File(unnamed.BitmapPoint.cacheDir, unnamed.BitmapPoint.sha1Hex("http://images.example/pic.png"));
			// Waits at least four rounds and until both spans exist and the cached file is there,
			// up to 40 × 50 ms, about 2 seconds.
			for (int k = 0; k < 40 && (img == null || !cached.isFile() || k < 4); k++) {
				run(50);
				android.text.Spanned s = (android.text.Spanned) tv.getText();
				img = s.getSpans(0, s.length(), android.text.style.ImageSpan.class);
			}
			assertEquals(2, img.length);
			for (android.text.style.ImageSpan span : img) {
				if (span.getSource().startsWith("http"))
					assertEquals(4, ((android.graphics.drawable.BitmapDrawable) span.getDrawable()).getBitmap().getWidth());
				else
					assertTrue(span.getDrawable() instanceof android.graphics.drawable.GradientDrawable); // aw_pie_centro
			}
			assertTrue(cached.isFile());
		} finally {
			// The server is stopped in finally, so a failed assertion does not leave it running.
			TestApp.stop(server);
		}
	}

	// J1 (J16): a step of the background start that fails still ends the start, so the splash closes
	@Test
	public void aFailingStartStepStillEndsTheStart() throws Exception {
		Field state = Aplicacion.class.getDeclaredField("state");
		state.setAccessible(true);
		// The state is forced back to INICIANDO, so the start can be run again and the test sees
		// it move on.
		state.set(app, Aplicacion.AppState.INICIANDO);
		MapRepository maps = app.mapRegistry;
		app.mapRegistry = null; // loading the maps throws
		try {
			// startBackgroundInit is private and is run again with false, while loading the maps
			// throws.
			Method init = Aplicacion.class.getDeclaredMethod("startBackgroundInit", boolean.class);
			init.setAccessible(true);
			init.invoke(app, false);
			// Polls up to 40 times at 25 ms, about 1 second, for the state to leave INICIANDO.
			for (int k = 0; k < 40 && app.getState() == Aplicacion.AppState.INICIANDO; k++) run(25);
			assertEquals(Aplicacion.AppState.INICIADA, app.getState());
		} finally {
			// The map registry is put back even if the start hangs, so the cleanup after the test
			// finds it.
			app.mapRegistry = maps;
		}
	}

	// J2, J3, J27, J28: account storage, daily backup of the track DB, installation id, zip header scrambling
	@Test
	public void accountBackupInstallationIdAndScrambling() throws Exception {
		register(app, 1234L);
		assertTrue(app.hasCredentials());
		assertEquals(1234L, app.multitrackSettings.registrationMillis);

		// A 3-byte file at the track database's path is enough for the backup to copy it to a
		// .backup file beside it.
		File db = new File(app.storagePath, "aswings/tracklogs/aswingsdata.ecw");
		FileOutputStream out = new FileOutputStream(db);
		out.write(new byte[] {1, 2, 3});
		out.close();
		Method backup = Aplicacion.class.getDeclaredMethod("backupTrackLogs");
		backup.setAccessible(true);
		backup.invoke(app);
		assertTrue(new File(db.getPath() + ".backup").exists());

		String id = InstallationId.getInstallationId(app);
		// Two calls give the same id.
		assertEquals(id, InstallationId.getInstallationId(app));
		assertTrue(InstallationId.getInstallTime() > 0);

		File zip = new File(app.getCacheDir(), "z.bin");
		// The bytes are 0 to 99, so every byte's place can be checked after the change.
		byte[] data = new byte[100];
		for (int k = 0; k < 100; k++) data[k] = (byte) k;
		out = new FileOutputStream(zip);
		out.write(data);
		out.close();
		FileHelper.xorFile(zip.getPath());
		byte[] once = java.nio.file.Files.readAllBytes(zip.toPath());
		// After one pass, the bytes at 0 and 50 are not both unchanged, while byte 51 is left as
		// it was, so only the start of the file changes.
		assertFalse(once[0] == data[0] && once[50] == data[50]);
		assertEquals(data[51], once[51]);
		// A second pass gives back the original bytes, so the change undoes itself.
		FileHelper.xorFile(zip.getPath());
		assertTrue(java.util.Arrays.equals(data, java.nio.file.Files.readAllBytes(zip.toPath())));
	}
}
