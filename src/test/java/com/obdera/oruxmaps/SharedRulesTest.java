/*
 * Robolectric tests that pin down the rules of the shared types: settings loading, event delivery
 * between threads, the module lifecycle with its saved list, and the licence gates. Each test gets
 * a started app from CoreJobsTest.started() and releases it in endApp. CoreJobsTest.run is called
 * wherever queued main-looper work has to finish before an assertion.
 */
package com.obdera.oruxmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.aswings.R;
import com.obdera.oruxmaps.actividades.ActivityGp;
import com.obdera.oruxmaps.actividades.ActivityLogin;
import com.obdera.oruxmaps.servicios.OverlayLayerService;
import com.obdera.oruxmaps.servicios.TrackLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;

import unnamed.BaseModule;
import unnamed.BusEvent;
import unnamed.EventListener;
import unnamed.LicenseDialogs;
import unnamed.LifecycleListener.LifecycleState;
import unnamed.LocationEvent;
import unnamed.LocationEventListener;
import unnamed.MultitrackSettings;
import unnamed.Prefs;
import unnamed.ServiceManager;
import unnamed.ServiceStateEvent;
import unnamed.SettingsHolder;
import unnamed.SubscriptionChecker;

/** The rules of the shared types: settings, event bus, module lifecycle, licence. */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

	/**
	 * Milliseconds per day: 24 * 3600 * 1000 = 86,400,000. The 24L keeps the product a long, so
	 * 366 * DAY (31,622,400,000) does not wrap.
	 */
	static final long DAY = 24L * 3600 * 1000;
	Aplicacion app;

	@Before
	public void startApp() throws Exception {
		// Paired with TestApp.endApp() after each test, so every test begins from a freshly
		// started app.
		app = CoreJobsTest.started();
	}

	@After
	public void endApp() throws Exception {
		TestApp.endApp();
	}

	@Test
	public void settingsLoadWithTheDefaultsOfThePreferenceScreen() throws Exception {
		SettingsHolder s = app.settings;
		// The holder s is fetched once and read again after each refresh, so these assertions
		// depend on refresh updating the same object in place.
		Prefs.refresh();
		assertTrue(s.pendingSetup);
		assertEquals("km", s.distanceUnit);
		assertEquals(1000, s.voiceDistanceInterval);
		assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, s.maxRetries);
		// 500L << 20 is 500 MiB in bytes (524,288,000); the long shift keeps the value from
		// overflowing an int.
		assertEquals(500L << 20, s.maxCacheSize);
		assertEquals(app.storagePath + "/aswings/mapfiles/", s.mapsPath);
		// Snapshot of eleven fields, taken so the same fields can be compared once the screen's
		// defaults have been written.
		Object[] before = {s.distanceUnit, s.voiceDistanceInterval, s.maxRetries, s.maxCacheSize, s.trackWidth,
				s.gridColumns, s.wakeLock, s.rotateMap, s.ttsEnabled, s.keepGpsOn, s.multitrackPeriod};
		// the first run writes the screen's defaults: they are the ones the code already used
		PreferenceManager.setDefaultValues(app, R.xml.preferences, true);
		Prefs.refresh();
		Object[] after = {s.distanceUnit, s.voiceDistanceInterval, s.maxRetries, s.maxCacheSize, s.trackWidth,
				s.gridColumns, s.wakeLock, s.rotateMap, s.ttsEnabled, s.keepGpsOn, s.multitrackPeriod};
		// Lists compare element by element with equals, so boxed numbers and booleans are compared
		// by value.
		assertEquals(java.util.Arrays.asList(before), java.util.Arrays.asList(after));
		// values stored as int (IntegerListPreference) or string both load; a changed unit applies
		Prefs.getEditor().putInt("cache_max_mb", 100).putString("units_dist", "mi").putString("voice_dist_interval", "0").commit();
		Prefs.refresh();
		assertEquals(100L << 20, s.maxCacheSize);
		assertEquals("mi", s.distanceUnit);
		// The miles factor converts metres: one metre is 1 / 1609.344 mile, checked to within
		// 1e-12.
		assertEquals(1 / 1609.344, s.distanceFactor, 1e-12);
		assertEquals(1, s.voiceDistanceInterval);
	}

	@Test
	public void eventsReachTheirSubscribersOnTheMainThread() throws Exception {
		// A single list collects both kinds of event in arrival order, so the indices checked
		// below depend on that order.
		final ArrayList<Object> got = new ArrayList<Object>();
		LocationEventListener l = new LocationEventListener() {
			public void onLocationEvent(LocationEvent e) {
				got.add(e);
			}
		};
		EventListener modules = new EventListener() {
			public void onEvent(BusEvent e) {
				got.add(e.debugMessage);
			}
		};
		app.getTrackStore().subscribe(LocationEvent.TYPE, l);
		app.getTrackStore().subscribe(ServiceStateEvent.TYPE, modules);
		CoreJobsTest.run(50);
		final LocationEvent fix = new LocationEvent(new Location("gps"), 1, 2, 3);
		// Posting from a background thread; join guarantees the post has returned before the empty
		// check runs.
		Thread t = new Thread() {
			public void run() {
				app.getTrackStore().post(fix);
			}
		};
		t.start();
		t.join();
		assertTrue(got.isEmpty()); // from another thread it arrives through the main looper
		CoreJobsTest.run(25);
		assertEquals(1, got.size());
		assertEquals(fix, got.get(0));

		// Starting the overlay module delivers a ServiceStateEvent whose debugMessage is the
		// module instance, and it arrives without any run() because the call is made on the main
		// thread.
		app.getSyncManager().startService(ServiceManager.ServiceType.OVERLAYLAYERSERVICE);
		assertEquals(OverlayLayerService.getInstance(), got.get(1));

		app.getTrackStore().unsubscribe(LocationEvent.TYPE, l);
		CoreJobsTest.run(50);
		// With the listener gone, a main-thread post adds nothing, so the size stays 2.
		app.getTrackStore().post(fix);
		assertEquals(2, got.size());
	}

	@Test
	public void modulesStartPauseResumeStopAndTheirListIsKept() throws Exception {
		ServiceManager sm = app.getSyncManager();
		BaseModule logger = TrackLogger.getServicio();
		BaseModule overlay = OverlayLayerService.getInstance();
		// The logger is already started by the app start-up, before any call here.
		assertEquals(LifecycleState.STARTED, logger.getState());
		sm.startService(ServiceManager.ServiceType.OVERLAYLAYERSERVICE);
		assertEquals(LifecycleState.STARTED, overlay.getState());
		// The saved list holds module class names: starting a module adds its name and stopping it
		// removes it.
		assertTrue(saved().contains(OverlayLayerService.class.getName()));

		sm.pauseAll();
		assertEquals(LifecycleState.PAUSED, logger.getState());
		assertEquals(LifecycleState.PAUSED, overlay.getState());
		sm.resumeAll();
		assertEquals(LifecycleState.STARTED, logger.getState());
		assertEquals(LifecycleState.STARTED, overlay.getState());
		sm.reloadSettings();
		assertEquals(LifecycleState.STARTED, logger.getState());

		sm.stopService(ServiceManager.ServiceType.OVERLAYLAYERSERVICE);
		// Stopping takes the module back to CREATED rather than discarding it.
		assertEquals(LifecycleState.CREATED, overlay.getState());
		assertFalse(saved().contains(OverlayLayerService.class.getName()));

		// a new process restores the saved modules with their state (paused until a screen resumes
		// them), unless a crash was found: then the state is dropped and the module starts afresh
		sm.pauseAll();
		// Clearing the static instance makes restoreServices build a new logger, as a fresh
		// process would.
		CoreJobsTest.setStatic(TrackLogger.class, "instance", null);
		sm.restoreServices(false);
		assertEquals(LifecycleState.PAUSED, TrackLogger.getServicio().getState());
		CoreJobsTest.setStatic(TrackLogger.class, "instance", null);
		// With true, a crash is reported, so the saved paused state is dropped and the module
		// comes back STARTED.
		sm.restoreServices(true);
		assertEquals(LifecycleState.STARTED, TrackLogger.getServicio().getState());

		for (BaseModule m : sm.getServices()) sm.removeService(m);
		// After the last removal the list is an empty string, not null.
		assertEquals("", saved()); // the last one removed leaves no stale list
	}

	private String saved() {
		// Mode 0 opens the preferences file private to the app; null is returned when the key was
		// never written.
		return app.getSharedPreferences("estadoAplicacion", 0).getString("serviciosActivos", null);
	}

	@Test
	public void licenceRulesRefuseWithoutARegistrationOrSubscription() throws Exception {
		// Feature ids passed to isValid; without an account every one of them is refused.
		int[] features = {1, 2, 4, 6, 9, 10, 11, 12};
		for (int f : features) assertFalse(LicenseDialogs.isValid(f));
		assertEquals(0, LicenseDialogs.getRemainingDays());
		// a registration date alone, without the account, passes nothing
		app.multitrackSettings.registrationMillis = System.currentTimeMillis();
		assertFalse(LicenseDialogs.isValid(11));
		android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		LicenseDialogs.showExpiredDialog(a, R.string.aw_limite_ruta_grupo);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With no account, the positive button leads to the login screen.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CoreJobsTest.run(25);
		assertEquals(ActivityLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// a registration made today, with no purchase, passes no gate: the code gives no trial
		account(System.currentTimeMillis(), 0);
		assertEquals(0, LicenseDialogs.getRemainingDays());
		for (int f : features) assertFalse(LicenseDialogs.isValid(f));
		LicenseDialogs.showExpiredDialog(a, R.string.aw_limite_calcular_rutas);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CoreJobsTest.run(25);
		// Once an account exists, the same button leads to ActivityGp instead of the login screen.
		assertEquals(ActivityGp.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// a subscription bought today runs for a year; one bought 366 days ago has expired and is cleared
		SubscriptionChecker.applySubscription(System.currentTimeMillis(), "token", true);
		assertTrue(LicenseDialogs.isValid(6));
		// 366 days ago is past the one-year term, so the gate closes.
		SubscriptionChecker.applySubscription(System.currentTimeMillis() - 366 * DAY, "token", false);
		assertFalse(LicenseDialogs.isValid(6));
		// Reloading after the check shows that the stored subscription time itself was reset to 0,
		// not just the in-memory value.
		new SubscriptionChecker().checkSubscription();
		app.loadMultitrack();
		assertEquals(0, app.multitrackSettings.subscriptionMillis);
	}

	private void account(long registration, long subscription) {
		// The registration and subscription times are the constructor's last two arguments.
		app.saveMultitrack(new MultitrackSettings("ana@example.org", "secret", "ana", "", new Date(0), true,
				60, 1.7f, 8, null, true, registration, subscription));
		// Reloading makes app.multitrackSettings reflect the saved account.
		app.loadMultitrack();
	}
}
