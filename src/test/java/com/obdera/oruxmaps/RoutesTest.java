/*
 * Robolectric tests that drive the app's route features from its started state. They cover
 * following a loaded route, the route and site viewers, the route browsers, uploads and comments,
 * city route packs, route calculation and the club sync. Before each test, setUp waits for the
 * app's own start to finish, then drops the tracking, logging, speech, dashboard and database
 * singletons, and moves the database paths into this run's folders. Shared helpers write a GPX
 * route due north along one meridian, feed GPS fixes through Robolectric's location manager
 * shadow, and advance both real threads and the main looper with loop. Assertions read the
 * dashboard store, toasts, text sent to the speech engine, activity results and the route
 * databases. Tests that need the network start a local StubServer and sign up an account on it
 * first.
 */
package com.obdera.oruxmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.aswings.R;
import com.obdera.oruxmaps.actividades.ActivityRutaCreation;
import com.obdera.oruxmaps.actividades.ActivityRutaVistaSelector;
import com.obdera.oruxmaps.servicios.RutaTracker;
import com.obdera.oruxmaps.servicios.TrackLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import unnamed.DashboardStore;
import unnamed.DashboardStore.DashboardField;
import unnamed.GeoUtils;
import unnamed.Track;
import unnamed.TrackPoint;

/** Route following, route and site screens, clubs and route calculation, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

	/**
	 * The application singleton, read in setUp once the app's start has finished; the settings,
	 * services and files directory used by the tests come from it.
	 */
	private Aplicacion app;
	/**
	 * The route tracker fetched after newProcess has dropped the old singletons, so each test
	 * works on the instance getServicio returns at that point, not one left by an earlier test.
	 */
	private RutaTracker tracker;

	/**
	 * Waits up to 200 rounds of 20 ms for the app to reach INICIADA, then resets the per-process
	 * state. The order matters: singletons are dropped first, then the static caches and database
	 * paths are adjusted, and only then are app and tracker read.
	 */
	@Before
	public void setUp() throws Exception {
		// the app's own start runs on a thread of its own: let it end first
		for (int i = 0; i < 200 && Aplicacion.instance.getState() != Aplicacion.AppState.INICIADA; i++) loop(20);
		// Drops the singletons first, so later getInstance or getServicio calls in the test build
		// fresh ones instead of reusing an earlier test's objects.
		newProcess();
		// Sets CityRepository's three static lists to null through reflection, so the city list is
		// fetched again rather than read from an earlier test's run.
		for (String f : new String[] { "cities", "citiesRanked", "citiesFeatured" }) {
			java.lang.reflect.Field cf = unnamed.CityRepository.class.getDeclaredField(f);
			cf.setAccessible(true);
			cf.set(null, null);
		}
		// the databases' paths are fixed when DbLocation is first used, in the first test's folders: a new
		// process has them in its own folders
		String root = Aplicacion.instance.getFilesDir().getPath().replaceFirst(".*(/robolectric-[^/]+/).*", "$1");
		// The folder segment is taken from the current files directory: for a files dir like
		// /tmp/robolectric-A/files, root is /robolectric-A/. Each enum constant's path then has
		// its first /robolectric-…/ segment swapped for it, so /tmp/robolectric-B/x.db becomes
		// /tmp/robolectric-A/x.db.
		java.lang.reflect.Field pathField = unnamed.TrackDatabase.DbLocation.class.getDeclaredField("path");
		pathField.setAccessible(true);
		for (unnamed.TrackDatabase.DbLocation l : unnamed.TrackDatabase.DbLocation.values()) {
			// Constants whose path is still null are left as they are; only paths already fixed by
			// an earlier use are rebased.
			if (l.getPath() != null) pathField.set(l, l.getPath().replaceFirst("/robolectric-[^/]+/", root));
		}
		// Clears the shadow's record of the last speech engine, so spoken() reads the engine this
		// test creates and not one left from an earlier test.
		org.robolectric.shadows.ShadowTextToSpeech.reset();
		app = Aplicacion.instance;
		tracker = (RutaTracker) RutaTracker.getServicio();
	}

	@After
	public void endApp() throws Exception {
		TestApp.endApp();
	}

	/**
	 * Stands in for a process restart: the listed classes lose their singletons, and the next
	 * access builds new ones. The restart test relies on this to check what the services restore
	 * on their own.
	 */
	private static void newProcess() throws Exception {
		TestApp.dropSingletons(RutaTracker.class, TrackLogger.class, unnamed.LocationTracker.class,
				unnamed.Speech.class, DashboardStore.class, unnamed.TrackDatabase.class);
	}

	/** Lets the app's own threads (real time) and the main looper (Robolectric's clock) both go on. */
	private static void loop(long ms) throws InterruptedException {
		// Every wait in these tests goes through here, because fixes, downloads and database work
		// finish on other threads and post back to the main looper.
		TestApp.run(ms);
	}

	/** A route due north along lon -3.7 from lat 40.000, 11 points 0.002 deg (about 222 m) and 100 s apart. */
	private File writeGpx(String name) throws Exception {
		// A waypoint named Fuente sits at lat 40.0100, which is exactly track point 5. The name is
		// inserted into the XML unescaped, so callers pass plain names.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"t\">\n"
				+ "<wpt lat=\"40.0100\" lon=\"-3.7000\"><name>Fuente</name></wpt>\n<trk><name>" + name + "</name><trkseg>\n");
		for (int i = 0; i <= 10; i++) {
			// Locale.US keeps a dot as the decimal separator. Example: i = 5 gives lat 40.0100,
			// ele 650 and time 10:08:20 (500 s). i = 10 gives 40.0200, 700 and 10:16:40 (1000 s),
			// so the route spans 1000 s in all.
			sb.append(String.format(java.util.Locale.US, "<trkpt lat=\"%.4f\" lon=\"-3.7000\"><ele>%d</ele><time>2024-05-01T10:%02d:%02dZ</time></trkpt>\n",
					40.0 + 0.002 * i, 600 + 10 * i, (i * 100) / 60, (i * 100) % 60));
		}
		sb.append("</trkseg></trk></gpx>\n");
		File f = new File(app.getFilesDir(), name + ".gpx");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	/**
	 * A GPS fix with 5 m accuracy and the given speed. It carries both wall-clock time and
	 * SystemClock's elapsed-realtime nanos, so code that compares fix ages against either clock
	 * sees a fresh fix.
	 */
	private static Location fix(double lat, double lon, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/**
	 * Turns on location and the GPS provider on the shadow before logging starts.
	 * startLogging(false, 3) must return 0, and the 300 ms loop lets the logger register for
	 * updates before any fix is simulated.
	 */
	private void startGps() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager slm = shadowOf(lm);
		slm.setLocationEnabled(true);
		slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals(0, ((TrackLogger) TrackLogger.getServicio()).startLogging(false, 3));
		loop(300);
	}

	private void gps(double lat, double lon, float speed) throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The 200 ms loop after the simulated fix lets the listeners and the dashboard updates
		// posted to the main looper run before the test reads the results.
		shadowOf(lm).simulateLocation(fix(lat, lon, speed));
		loop(200);
	}

	/**
	 * Calls the last speech engine's init listener with SUCCESS by hand. Text only reaches the
	 * shadow's spoken list once the app treats the engine as ready.
	 */
	private static void speechReady() throws Exception {
		android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotNull(tts);
		shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
	}

	private static java.util.List<String> spoken() {
		return shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	/**
	 * Returns the label part of a dashboard field, or null if the store holds no value for that
	 * field.
	 */
	private static String dash(DashboardField f) {
		DashboardStore.DashboardValue v = DashboardStore.getInstance().getValue(f);
		return v == null ? null : v.label;
	}

	// ---- J5 + J1 + J2 + J3: load a GPX route, follow it with GPS fixes, alarms ----

	@Test
	public void followsALoadedGpxRouteFromGpsFixes() throws Exception {
		File gpx = writeGpx("Ruta norte");
		Track route = RutaTracker.loadRoute(gpx.getPath(), null, "gpx", false);
		assertNotNull(route);
		TrackPoint first = route.firstTrackPoint();
		assertEquals(40.0, first.latitude, 1e-9);
		assertEquals(-3.7, first.longitude, 1e-9);
		assertEquals(gpx.getPath(), route.description);
		tracker.setRoute(route);
		loop(200);
		assertEquals("Ruta norte", dash(DashboardField.RUTA));

		startGps();
		app.settings.ttsEnabled = true;
		app.settings.speakWaypointName = true;
		tracker.setTracking(1);
		loop(300);
		assertTrue(app.settings.routeActive);
		// a fix beside point 5 (lat 40.010), 30 m east of the route, at 2 m/s
		double total = GeoUtils.distance(40.0, -3.7, 40.02, -3.7);
		// 30 m converted to degrees of longitude: about 111320 m per degree at the equator, scaled
		// by cos(40.01°) ≈ 0.766, so about 85.3 km per degree and about 0.000352 degrees for 30 m.
		double east = -3.7 + 30 / (111320 * Math.cos(Math.toRadians(40.01)));
		gps(40.010, east, 2f);
		// Lat 40.010 is halfway between 40.000 and 40.020, so about 50%; the range 48 to 50 allows
		// for the 30 m sideways offset and rounding.
		int percent = Integer.parseInt(dash(DashboardField.PORCENTAJE_RUTA));
		assertTrue("percent " + percent, percent >= 48 && percent <= 50);
		DashboardStore.DashboardValue togo = DashboardStore.getInstance().getValue(DashboardField.DISTANCIA_DESTINO);
		// Expected to-go distance is about 1112 m + 30 m = 1142 m, scaled into the display unit by
		// distanceFactor. The label and value parts are joined and parsed as one number.
		assertEquals((total / 2 + 30) * app.settings.distanceFactor, Double.parseDouble(togo.label + togo.value), 0.02);
		// ETE = distance to go / speed: about 1142 s = 00:19
		assertEquals("00:09", dash(DashboardField.ETE));
		// delay against the route's own times: point 5 was reached 500 s after the start and nothing
		// has been recorded yet (only following, not logging), so the fix is 8 min 20 s ahead
		assertEquals("-00:08", dash(DashboardField.RETRASO));
		// Only the seconds part of the delay, 20 of the 8 min 20 s, is held in the value, apart
		// from the label.
		assertEquals(":20", DashboardStore.getInstance().getValue(DashboardField.RETRASO).value);
		// the waypoint 30 m away is inside gps_dist_wpt (80 m): its name is spoken
		speechReady();
		// Read only after speechReady, because until the engine reports success nothing spoken
		// shows up in the list.
		assertTrue(spoken().toString(), spoken().contains("Fuente"));
		// then the 30 m to it in the distance unit, truncated
		assertTrue(spoken().toString(), spoken().contains("0" + app.settings.distanceUnit));
		// after the logger's voice notice the tracker adds distance to target and ETA
		unnamed.Speech.getInstance().notifyListeners();
		DashboardStore.DashboardValue ete = DashboardStore.getInstance().getValue(DashboardField.ETE);
		assertTrue(spoken().toString(), spoken().contains(String.format(app.getString(R.string.tts_eta), ete.label + ete.value)));
		// off-route: 300 m away is past the band (80..240 m), 150 m is inside it
		ShadowToast.reset();
		// 300 m east at the midpoint: the assertion expects no off-route toast here.
		gps(40.010, -3.7 + 300 / (111320 * Math.cos(Math.toRadians(40.01))), 2f);
		assertNull(ShadowToast.getTextOfLatestToast());
		// 150 m east: the assertion expects the out_ruta toast this time.
		gps(40.010, -3.7 + 150 / (111320 * Math.cos(Math.toRadians(40.01))), 2f);
		assertEquals(app.getString(R.string.out_ruta), ShadowToast.getTextOfLatestToast());

		// Stopping the follow clears routeActive and resets the percent field to "---". clearRoute
		// then drops the loaded route.
		tracker.setTracking(0);
		assertFalse(app.settings.routeActive);
		assertEquals("---", dash(DashboardField.PORCENTAJE_RUTA));
		tracker.clearRoute();
	}

	// ---- J4: reverse route ----

	@Test
	public void reversedRouteIsFollowedTheOtherWay() throws Exception {
		// Same route as above. At lat 40.004 the fix is at point 2 of 10, so 20% of the way from
		// the start at 40.000.
		Track route = RutaTracker.loadRoute(writeGpx("Ida").getPath(), null, "gpx", false);
		tracker.setRoute(route);
		startGps();
		tracker.setTracking(1);
		loop(300);
		gps(40.004, -3.7, 1f);
		assertEquals("20", dash(DashboardField.PORCENTAJE_RUTA));
		// Reversing swaps the route in place, so the same Track now starts at 40.02 and ends at
		// 40.0.
		tracker.reverseRoute();
		assertEquals(40.02, route.firstTrackPoint().latitude, 1e-9);
		assertEquals(40.0, route.lastTrackPoint().latitude, 1e-9);
		// After the reversal, the same fix at 40.004 lies 0.016 of the 0.020 degrees along the
		// route, so 80%.
		gps(40.004, -3.7, 1f);
		assertEquals("80", dash(DashboardField.PORCENTAJE_RUTA));
		tracker.setTracking(0);
	}

	// ---- J9: route, following and alarms kept across a restart ----

	@Test
	public void followedRouteAndAlarmsComeBackAfterARestart() throws Exception {
		File gpx = writeGpx("Vuelta");
		// The tracker is started as a managed service, so pauseAll and restoreServices below act
		// on it.
		app.getSyncManager().startService(unnamed.ServiceManager.ServiceType.RUTATRACKER);
		tracker.setRoute(RutaTracker.loadRoute(gpx.getPath(), null, "gpx", false));
		tracker.setTracking(1);
		tracker.disableWptAlarm();
		// The state flags reported after setTracking(1) and disableWptAlarm. The restored tracker
		// must report exactly this value again.
		assertEquals(1 + 16, tracker.getStateFlags());
		app.getSyncManager().pauseAll();

		newProcess();
		// After newProcess, restoreServices rebuilds the tracker. The assertions show it is a
		// different object but carries the same route path and the same flags.
		app.getSyncManager().restoreServices(false);
		loop(300);
		RutaTracker restored = (RutaTracker) RutaTracker.getServicio();
		assertTrue(restored != tracker);
		assertNotNull(restored.getRoute());
		assertEquals(gpx.getPath(), restored.getRoute().description);
		assertEquals(1 + 16, restored.getStateFlags());
		restored.setTracking(0);
	}

	// ---- J10 + J12..J15: the route viewer and its tabs ----

	private Track savedRoute(String name) throws Exception {
		// Loads the GPX route and saves it in the MISRUTAS database. The given name is written to
		// the date field, which later asserts read back as the route's name; save must return a
		// positive id.
		Track route = RutaTracker.loadRoute(writeGpx(name).getPath(), null, "gpx", false);
		route.storage = unnamed.TrackDatabase.DbLocation.MISRUTAS;
		route.date = name;
		assertTrue(route.save() > 0);
		return route;
	}

	/** Stores 400 s of pauses in the saved routes' segments, as a recording with pauses keeps them. */
	private void pause400s() {
		// Updates segtimemov to 400000 ms in every row of the segments table, since the update has
		// no where clause. This affects every saved route in MISRUTAS, not only the last one.
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
				unnamed.TrackDatabase.DbLocation.MISRUTAS.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
		android.content.ContentValues v = new android.content.ContentValues();
		v.put("segtimemov", 400000L);
		db.update("segments", v, null, null);
		db.close();
	}

	/**
	 * setup() takes the activity through create, start and resume; the 500 ms loop then lets its
	 * background loading post its results.
	 */
	private <A extends android.app.Activity> A open(Class<A> c, Intent i) throws Exception {
		A a = org.robolectric.Robolectric.buildActivity(c, i).setup().get();
		loop(500);
		return a;
	}

	/**
	 * With 400 s of pauses on a 1000 s route, moving time is 600 s (00:10:00) and duration stays
	 * 1000 s (00:16:40). The distance is 10 legs of about 222 m, about 2.22 km.
	 */
	@Test
	public void routeViewerShowsEveryTabOfASavedRoute() throws Exception {
		Track saved = savedRoute("Mi ruta");
		pause400s();
		Intent i = new Intent(app, ActivityRutaVistaSelector.class).putExtra("rutaId", saved.databaseId).putExtra("aw", "MISRUTAS");
		ActivityRutaVistaSelector viewer = open(ActivityRutaVistaSelector.class, i);
		assertFalse(viewer.isFinishing());
		assertEquals("Mi ruta", viewer.getRoute().date);
		com.actionbarsherlock.app.ActionBar bar = viewer.getSupportActionBar();
		StringBuilder tags = new StringBuilder();
		for (int t = 0; t < bar.getTabCount(); t++) tags.append(bar.getTabAt(t).getTag()).append(' ');
		// Six tabs tagged ST-1 to ST-6 in order. Each one is then selected, and its fragment is
		// found by the tag "ST-" plus index + 1.
		assertEquals("ST-1 ST-2 ST-3 ST-4 ST-5 ST-6 ", tags.toString());
		for (int t = 0; t < bar.getTabCount(); t++) {
			bar.selectTab(bar.getTabAt(t));
			loop(300);
			android.support.v4.app.Fragment f = viewer.getSupportFragmentManager().findFragmentByTag("ST-" + (t + 1));
			assertNotNull("tab " + t, f);
			assertNotNull("tab " + t, f.getView());
			// Index 3 is tab ST-4 (statistics) and index 2 is ST-3 (sites), whose list holds the
			// route's one waypoint.
			if (t == 3) {
				// J15: the statistics tab: 2.22 km in 1000 s
				String dist = ((android.widget.TextView) f.getView().findViewById(R.id.Tv_dist)).getText().toString();
				assertTrue(dist, dist.startsWith("2.2"));
				// moving time leaves out the 400 s of pauses; the duration keeps them
				assertEquals("00:10:00", ((android.widget.TextView) f.getView().findViewById(R.id.Tv_timeMov)).getText().toString());
				assertEquals("00:16:40", ((android.widget.TextView) f.getView().findViewById(R.id.Tv_duracion)).getText().toString());
			}
			if (t == 2) {
				// J14: the route's sites
				android.widget.ListAdapter sites = ((unnamed.RouteListFragment) f).getListAdapter();
				assertEquals(1, sites.getCount());
			}
		}
		// J13: the map tab's follow button hands the route back to be followed
		bar.selectTab(bar.getTabAt(1));
		loop(300);
		// The follow button gives result code 364, and the aw extra names the database the route
		// was opened from.
		viewer.findViewById(R.id.bt_seguir).performClick();
		assertEquals(364, shadowOf(viewer).getResultCode());
		assertEquals("MISRUTAS", shadowOf(viewer).getResultIntent().getStringExtra("aw"));
	}

	// ---- J16: route metadata, upload to the club server ----

	private stubserver.StubServer server;

	/**
	 * Stored in a field so tearDown can stop the server. JUnit makes a new test object for each
	 * test, so the field is null in tests that never call this.
	 */
	private void startServer() throws Exception {
		server = TestApp.serve(null);
	}

	/**
	 * Stops the server only if this test started one; tests without a server skip this.
	 */
	@org.junit.After
	public void tearDown() {
		if (server != null) TestApp.stop(server);
	}

	/** An account on the stand-in, made as the app's sign-up form sends it; the app is signed in with it. */
	private void signedIn(String email) throws Exception {
		// The account name is the part of the address before '@', so a@b signs up as name a. The
		// form is posted to the multitracking service path, and a 200 response is required. The
		// app's multitrack settings then hold the same email and password.
		String form = "do=new2&lang=en&key=k&name=" + email.substring(0, email.indexOf('@')) + "&email=" + email + "&password=secret";
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl()
				+ "/rollerline.example/multitracking4/service/").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
		app.multitrackSettings.user = email;
		app.multitrackSettings.password = "secret";
	}

	/**
	 * Saves a route, opens the creation screen on it in upload mode, edits the name and city, and
	 * chooses menu item 0.
	 */
	@Test
	public void routeEditedAndUploadedToTheClubServerGivesOneResult() throws Exception {
		startServer();
		signedIn("ana@club.example");
		Track saved = savedRoute("Subida");
		Intent i = new Intent(app, ActivityRutaCreation.class).putExtra("track_id", saved.databaseId).putExtra("upload", true);
		ActivityRutaCreation screen = open(ActivityRutaCreation.class, i);
		assertFalse(screen.isFinishing());
		assertEquals("Subida", ((android.widget.EditText) screen.findViewById(R.id.Et_name)).getText().toString());
		((android.widget.EditText) screen.findViewById(R.id.Et_name)).setText("Subida al puerto");
		((android.widget.EditText) screen.findViewById(R.id.Et_ciudad)).setText("Madrid");
		screen.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(screen, 0, 0, 0, 0, ""));
		// Waits up to 100 rounds of 50 ms for the screen to finish, since the upload answers from
		// another thread.
		for (int t = 0; t < 100 && !screen.isFinishing(); t++) loop(50);
		assertTrue(screen.isFinishing());
		// -1 is Activity.RESULT_OK. The result carries the server's id for the route and the
		// uploading account.
		assertEquals(-1, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		long idServer = result.getLongExtra("idServer", -1);
		assertTrue(idServer > 0);
		assertEquals("ana@club.example", result.getStringExtra("user"));
		Track stored = Track.loadTrack(saved.databaseId, false, false, false, false, unnamed.TrackDatabase.DbLocation.MISRUTAS);
		assertEquals("Subida al puerto", stored.date);
		assertEquals("Madrid", stored.location);
		// The server id is stored in the saved route's creationTime, and the edited name and city
		// are written back to the local database too.
		assertEquals(idServer, stored.creationTime);

		// J12: another member opens the uploaded route: its comments and rating come from the server
		signedIn("bea@club.example");
		ActivityRutaVistaSelector viewer = open(ActivityRutaVistaSelector.class, new Intent(app, ActivityRutaVistaSelector.class)
				.putExtra("rutaId", saved.databaseId).putExtra("aw", "MISRUTAS"));
		android.view.View comments = viewer.findViewById(R.id.tv_comentarios);
		assertEquals(android.view.View.VISIBLE, viewer.findViewById(R.id.comments).getVisibility());
		assertEquals(android.view.View.VISIBLE, viewer.findViewById(R.id.tv_comentar).getVisibility());
		ShadowToast.reset();
		comments.performClick();
		// The comments request runs in the background; the wait ends once a toast appears, at most
		// 100 rounds of 50 ms.
		for (int t = 0; t < 100 && ShadowToast.getTextOfLatestToast() == null; t++) loop(50);
		assertEquals(app.getString(R.string.aw_no_comments), ShadowToast.getTextOfLatestToast());
		assertEquals("0 " + app.getString(R.string.aw_comentarios_l), ((android.widget.TextView) viewer.findViewById(R.id.tv_val)).getText().toString());
	}

	// ---- J8 + J20 + J6: city markers, a city's route pack from the stand-in, its POIs on the main map ----

	private static Intent menuItemIntent;

	/**
	 * A bare menu item with only its id set and an empty title, for calling onOptionsItemSelected
	 * directly.
	 */
	private static com.actionbarsherlock.view.MenuItem item(Context c, int id) {
		return new com.actionbarsherlock.internal.view.menu.ActionMenuItem(c, 0, id, 0, 0, "");
	}

	/**
	 * Finds the text in the latest popup window and clicks its parent view, the row that holds the
	 * text, rather than the text view itself.
	 */
	private static void tapPopup(String title) {
		android.widget.PopupWindow w = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(w);
		android.view.View v = TestApp.withText(w.getContentView(), title);
		assertNotNull(title, v);
		((android.view.View) v.getParent()).performClick();
	}

	/** The network routes browser's "import routes" for the first city of the list, as a user picks it. */
	private com.obdera.oruxmaps.actividades.ActivityRutasSitiosAW_ClubsSelector downloadCityPack(int index) throws Exception {
		// Opens the network routes browser, chooses menu item 122, taps the import entry in the
		// popup, and clicks the city at the given position in the dialog's list. It then waits up
		// to 5 s for the aw_down_ok toast.
		Intent i = new Intent(app, com.obdera.oruxmaps.actividades.ActivityRutasSitiosAW_ClubsSelector.class)
				.putExtra("rutas", true).putExtra("sitios", true).putExtra("rutas_red", true);
		com.obdera.oruxmaps.actividades.ActivityRutasSitiosAW_ClubsSelector browser = open(com.obdera.oruxmaps.actividades.ActivityRutasSitiosAW_ClubsSelector.class, i);
		browser.onOptionsItemSelected(item(browser, 122));
		tapPopup(app.getString(R.string.aw_importar_aw1));
		android.app.Dialog cities = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ShadowToast.reset();
		((android.app.AlertDialog) cities).getListView().performItemClick(null, index, index);
		for (int t = 0; t < 100 && ShadowToast.getTextOfLatestToast() == null; t++) loop(50);
		assertEquals(app.getString(R.string.aw_down_ok), ShadowToast.getTextOfLatestToast());
		return browser;
	}

	/**
	 * Every city built here gets id 7, the region as its sort key, and the position 40.0, -3.7.
	 */
	private stubserver.StubServer.City city(String name, String region) {
		stubserver.StubServer.City c = new stubserver.StubServer.City();
		c.id = 7; c.name = name; c.region = region; c.sortKey = region; c.rankOne = 1; c.rankTwo = 2;
		c.lat = 40.0; c.lon = -3.7;
		return c;
	}

	/** A route pack on the stand-in: a database of the app's own format holding one route of the region. */
	private void packOnServer(String pack, String routeName, String region) throws Exception {
		// Deletes the MISRUTAS file and sets the cached database instance to null, so the next
		// save creates a new database that holds only this one route.
		new File(unnamed.TrackDatabase.DbLocation.MISRUTAS.getPath()).delete();
		for (String f : new String[] { "instanceMisRutas" }) {
			java.lang.reflect.Field df = unnamed.TrackDatabase.class.getDeclaredField(f);
			df.setAccessible(true);
			df.set(null, null);
		}
		// The pack's route carries the region in location, so merging can tell regions apart. Its
		// waypoint Fuente gets the type with code 1300.
		Track packed = RutaTracker.loadRoute(writeGpx(routeName).getPath(), null, "gpx", false);
		packed.storage = unnamed.TrackDatabase.DbLocation.MISRUTAS;
		packed.location = region;
		packed.date = routeName;
		packed.waypoints.get(0).type = unnamed.Waypoint.TYPES.getTypeByCode(1300);
		assertTrue(packed.save() > 0);
		File packDb = new File(unnamed.TrackDatabase.DbLocation.MISRUTAS.getPath());
		// The pack is the raw bytes of that database file, registered on the server under the pack
		// name and a fixed file name.
		server.putPackFile(pack, "aswingsdata_aw4.ecw", java.nio.file.Files.readAllBytes(packDb.toPath()));
	}

	/** One of the tracker's drawn layers (city markers, planned POIs). */
	private java.util.List<unnamed.Waypoint> layer(String name) throws Exception {
		// Reads one of the tracker's private Track fields by name and returns its waypoint list.
		// Callers fetch it again inside wait loops rather than keeping one reference.
		java.lang.reflect.Field f = RutaTracker.class.getDeclaredField(name);
		f.setAccessible(true);
		return ((Track) f.get(tracker)).waypoints;
	}

	/**
	 * One city and one pack on the server. Starting the tracker should fetch the city list and
	 * draw one marker; the pack download should then fill the network routes database and the
	 * planned POI layer.
	 */
	@Test
	public void cityRoutePackIsDownloadedMergedAndShownOnTheMap() throws Exception {
		startServer();
		server.addCity(city("madrid", "Madrid"));
		packOnServer("dumpAWH.dump_madrid_en", "Casa de Campo", "Madrid");

		// J8: pausing the tracker fetches the city list (at most once a day): a marker per city
		app.getSyncManager().startService(unnamed.ServiceManager.ServiceType.RUTATRACKER);
		tracker.onStart();
		// Waits up to 60 rounds of 50 ms for the city marker layer to fill.
		for (int t = 0; t < 60 && layer("cacheLayer").isEmpty(); t++) loop(50);
		java.util.List<unnamed.Waypoint> tapped = layer("cacheLayer");
		assertEquals(1, tapped.size());
		assertEquals("Madrid", tapped.get(0).label);
		assertEquals(40.0, tapped.get(0).latitude, 1e-9);

		// J20: the network routes browser downloads the city's pack; its list (sites alone, no tabs) shows it at once
		com.obdera.oruxmaps.actividades.ActivityRutasSitiosAW_ClubsSelector browser = downloadCityPack(0);
		loop(500);
		assertEquals(1, ((unnamed.RouteListFragment) browser.getSupportFragmentManager().findFragmentByTag("sitios")).getListAdapter().getCount());
		// The downloaded pack's route lands in RUTASAW, with the name it had when it was packed.
		java.util.ArrayList<Track> network = Track.loadTracks(false, false, true, false, unnamed.TrackDatabase.DbLocation.RUTASAW);
		assertEquals(1, network.size());
		assertEquals("Casa de Campo", network.get(0).date);
		// J6: the downloaded sites are drawn as planned POIs on the main map
		java.util.List<unnamed.Waypoint> pois = layer("plannedLayer");
		assertEquals(1, pois.size());
		assertEquals("Fuente", pois.get(0).label);
	}

	// ---- J26: route calculation through tapped points ----

	@Test
	public void routeIsCalculatedThroughTappedPointsByTheRoutingService() throws Exception {
		// The TrackPoint constructor takes longitude before latitude, as the assertions on the
		// first and last points confirm.
		startServer();
		Track draft = new Track().activate();
		draft.currentSegment.points.add(new TrackPoint(-3.70, 40.40, 0, 0));
		draft.currentSegment.points.add(new TrackPoint(-3.68, 40.42, 0, 0));
		final android.os.Message[] got = new android.os.Message[1];
		android.os.Handler h = new android.os.Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message m) {
				// The message is copied because Looper recycles the original once handleMessage
				// returns.
				got[0] = android.os.Message.obtain(m);
			}
		};
		// a locale the server rejects (400) is asked again in en_US
		new unnamed.RouteCalculator().calculate(draft, "foot", null, "de_DE", null, h);
		// Waits up to 5 s for the route message; arg1 must be 0, and the message's object is
		// printed if it is not.
		for (int t = 0; t < 100 && got[0] == null; t++) loop(50);
		assertNotNull(got[0]);
		assertEquals(unnamed.RouteCalculator.MSG_ROUTE, got[0].what);
		assertEquals(String.valueOf(got[0].obj), 0, got[0].arg1);
		Track route = (Track) got[0].obj;
		assertEquals(40.40, route.firstTrackPoint().latitude, 0.001);
		assertEquals(-3.68, route.lastTrackPoint().longitude, 0.001);
		// A route through the two points cannot be shorter than the straight line between them, so
		// it must be at least 99% of that distance.
		assertTrue(route.distance > GeoUtils.distance(40.40, -3.70, 40.42, -3.68) * 0.99);
	}

	// ---- J27: the user's club from the server ----

	@Test
	public void userClubIsSyncedFromTheServer() throws Exception {
		// Signs up with the first club name in ClubDirectory.clubs, URL-encoded into the form.
		// syncClub must then set multitrackSettings.club to a club of that name within 5 s.
		startServer();
		String club = unnamed.ClubDirectory.clubs.keySet().iterator().next();
		String form = "do=new2&lang=en&key=k&name=luis&email=luis@club.example&password=secret&club=" + java.net.URLEncoder.encode(club, "UTF-8");
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl()
				+ "/rollerline.example/multitracking4/service/").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		app.multitrackSettings.user = "luis@club.example";
		app.multitrackSettings.password = "secret";
		new unnamed.ClubDirectory().syncClub();
		for (int t = 0; t < 100 && app.multitrackSettings.club == null; t++) loop(50);
		assertNotNull(app.multitrackSettings.club);
		assertEquals(club, app.multitrackSettings.club.name);
	}

	// ---- J21 + J22: the site viewer ----

	@Test
	public void siteViewerShowsASiteWithItsCoordinates() throws Exception {
		// The saved route's only waypoint gets a database id on save, and the site viewer opens it
		// by that id.
		Track saved = savedRoute("Con fuente");
		long poiId = saved.waypoints.get(0).dbId;
		assertTrue(poiId > 0);
		Intent i = new Intent(app, com.obdera.oruxmaps.actividades.ActivityVisorSitioSelector.class).putExtra("poiId", poiId).putExtra("aw", "MISRUTAS");
		com.obdera.oruxmaps.actividades.ActivityVisorSitioSelector viewer = open(com.obdera.oruxmaps.actividades.ActivityVisorSitioSelector.class, i);
		assertFalse(viewer.isFinishing());
		assertEquals("Fuente", ((android.widget.TextView) viewer.findViewById(R.id.textoSitio)).getText().toString());
		String lat = ((android.widget.TextView) viewer.findViewById(R.id.tv_lat)).getText().toString();
		String lon = ((android.widget.TextView) viewer.findViewById(R.id.tv_lon)).getText().toString();
		// The viewer shows latitude and longitude with six decimals and a hemisphere letter, so
		// -3.7 appears as 3.700000° W.
		assertTrue(lat, lat.endsWith("40.010000\u00b0 N"));
		assertTrue(lon, lon.endsWith("3.700000\u00b0 W"));
		// the map tab
		com.actionbarsherlock.app.ActionBar bar = viewer.getSupportActionBar();
		// The last tab is the map; after selecting it, the content fragment must have a view.
		bar.selectTab(bar.getTabAt(bar.getTabCount() - 1));
		loop(300);
		assertNotNull(viewer.getSupportFragmentManager().findFragmentById(android.R.id.content).getView());
	}

	// ---- J23 + J19: AW or club routes, then the routes and sites browser ----

	@Test
	public void choosingClubRoutesOpensTheBrowserOnTheClubDatabase() throws Exception {
		// Clicking the clubs button starts the browser with aw set to RUTAS_CLUB. That started
		// intent is then opened as the browser itself.
		Intent i = new Intent(app, com.obdera.oruxmaps.actividades.ActivitySelectorAWClubs.class).putExtra("rutas", true);
		com.obdera.oruxmaps.actividades.ActivitySelectorAWClubs chooser = open(com.obdera.oruxmaps.actividades.ActivitySelectorAWClubs.class, i);
		chooser.findViewById(R.id.bt_clubs).performClick();
		loop(300);
		Intent next = shadowOf(chooser).getNextStartedActivity();
		assertNotNull(next);
		assertEquals("RUTAS_CLUB", next.getStringExtra("aw"));
		com.obdera.oruxmaps.actividades.ActivityRutasSitiosSelector browser = open(com.obdera.oruxmaps.actividades.ActivityRutasSitiosSelector.class, next);
		assertFalse(browser.isFinishing());
		// routes only: the club routes list alone
		assertNotNull(browser.getSupportFragmentManager().findFragmentByTag("rutas").getView());
	}

	// ---- J17: the route picture card ----

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void routePictureCardShowsTheRouteAndItsFigures() throws Exception {
		// Native graphics mode lets the card be drawn and saved as a real picture. The same 400 s
		// of pauses give moving time 00:10:00 and duration 00:16:40.
		Track saved = savedRoute("Foto");
		pause400s();
		Intent i = new Intent(app, com.obdera.oruxmaps.actividades.ActivityRutaCapturaVista.class)
				.putExtra("rutaId", saved.databaseId).putExtra("aw", "MISRUTAS");
		android.app.Activity card = open(com.obdera.oruxmaps.actividades.ActivityRutaCapturaVista.class, i);
		assertFalse(card.isFinishing());
		assertEquals("Foto", ((android.widget.TextView) card.findViewById(R.id.tv_ruta)).getText().toString());
		assertEquals("00:10:00", ((android.widget.TextView) card.findViewById(R.id.Tv_timeMov)).getText().toString());
		assertEquals("00:16:40", ((android.widget.TextView) card.findViewById(R.id.Tv_duracion)).getText().toString());
		assertNotNull(card.findViewById(R.id.captura));
		// the photo button: the card is saved as a picture, offered to share, and the screen closes
		unnamed.RouteCaptureFragment f = (unnamed.RouteCaptureFragment) ((android.support.v4.app.FragmentActivity) card).getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The 500 ms loop lets the card finish loading before menu item 3 saves and shares it.
		loop(500);
		f.onOptionsItemSelected(item(card, 3));
		Intent chooser = shadowOf(card).getNextStartedActivity();
		// The chooser may be started from the card or from the application, so both shadows are
		// checked.
		if (chooser == null) chooser = shadowOf(app).getNextStartedActivity();
		assertNotNull(chooser);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream must point to a file that is not empty, i.e. the saved picture.
		assertTrue(new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		assertTrue(card.isFinishing());
	}

	// ---- J11: the viewer's actions ----

	@Test
	public void viewerActionsEditPictureFollowDeleteAndKeepTheLicenceGate() throws Exception {
		// Each action opens the menu with item 0 and taps one popup entry: edit starts the
		// creation screen with the route's id, and the screenshot entry starts the capture screen.
		Track saved = savedRoute("Acciones");
		Intent i = new Intent(app, ActivityRutaVistaSelector.class).putExtra("rutaId", saved.databaseId).putExtra("aw", "MISRUTAS");
		ActivityRutaVistaSelector viewer = open(ActivityRutaVistaSelector.class, i);
		viewer.onOptionsItemSelected(item(viewer, 0));
		tapPopup(app.getString(R.string.aw_editar_ruta_b));
		Intent edit = shadowOf(viewer).getNextStartedActivity();
		assertEquals(ActivityRutaCreation.class.getName(), edit.getComponent().getClassName());
		assertEquals(saved.databaseId, edit.getLongExtra("track_id", -1));
		viewer.onOptionsItemSelected(item(viewer, 0));
		tapPopup(app.getString(R.string.qa_share_screenshot));
		assertEquals(com.obdera.oruxmaps.actividades.ActivityRutaCapturaVista.class.getName(),
				shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		// sharing needs licence feature 4: the stand-in refuses, so only the limit dialog shows
		viewer.onOptionsItemSelected(item(viewer, 0));
		tapPopup(app.getString(R.string.aw_compartir_ruta));
		// Sharing shows the limit dialog instead of starting an activity, as the null check on the
		// next started activity confirms.
		android.app.AlertDialog limit = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(limit).getMessage().toString().startsWith(app.getString(R.string.aw_limite_compartir_rutas_sitios)));
		assertNull(shadowOf(viewer).getNextStartedActivity());
		viewer.onOptionsItemSelected(item(viewer, 0));
		// Following finishes the viewer with result 364 and the route's database id in the route
		// extra.
		tapPopup(app.getString(R.string.aw_seguir_ruta_b));
		assertTrue(viewer.isFinishing());
		assertEquals(364, shadowOf(viewer).getResultCode());
		assertEquals(saved.databaseId, shadowOf(viewer).getResultIntent().getLongExtra("route", -1));

		// delete, with its sites
		ActivityRutaVistaSelector second = open(ActivityRutaVistaSelector.class, i);
		second.onOptionsItemSelected(item(second, 0));
		tapPopup(app.getString(R.string.aw_eliminar_ruta));
		loop(200);
		// Deleting takes two confirmations in a row, each on the latest dialog's imageView1.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.imageView1).performClick();
		loop(200);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.imageView1).performClick();
		assertTrue(second.isFinishing());
		// The delete runs in the background, so the test waits up to 40 rounds of 50 ms for the
		// route to disappear from MISRUTAS.
		for (int t = 0; t < 40 && Track.loadTrack(saved.databaseId, false, false, false, false, unnamed.TrackDatabase.DbLocation.MISRUTAS) != null; t++) loop(50);
		assertNull(Track.loadTrack(saved.databaseId, false, false, false, false, unnamed.TrackDatabase.DbLocation.MISRUTAS));
	}

	// ---- J18: a server track's detail, with comments and rating ----

	@Test
	public void serverTrackDetailTakesACommentAndARating() throws Exception {
		// Uploads a route as the first account and keeps the id the server returns, then signs in
		// as a second account to open that server track's detail.
		startServer();
		signedIn("ana@club.example");
		Track saved = savedRoute("Del servidor");
		ActivityRutaCreation up = open(ActivityRutaCreation.class, new Intent(app, ActivityRutaCreation.class)
				.putExtra("track_id", saved.databaseId).putExtra("upload", true));
		up.onOptionsItemSelected(item(up, 0));
		for (int t = 0; t < 100 && !up.isFinishing(); t++) loop(50);
		long id = shadowOf(up).getResultIntent().getLongExtra("idServer", -1);
		assertTrue(id > 0);

		signedIn("bea@club.example");
		// The searched track is built by hand with only the id, name, user and description the
		// detail screen is given.
		com.obdera.oruxmaps.integracion.multitrack.SearchTracksMessageHandler.TrackSearched found =
				new com.obdera.oruxmaps.integracion.multitrack.SearchTracksMessageHandler.TrackSearched();
		found.id = id;
		found.name = "Del servidor";
		found.user = "ana";
		found.desc = "";
		Intent i = new Intent(app, com.obdera.oruxmaps.actividades.ActivityRutaDetall.class).putExtra("ruta", found);
		com.obdera.oruxmaps.actividades.ActivityRutaDetall detail = open(com.obdera.oruxmaps.actividades.ActivityRutaDetall.class, i);
		assertEquals("Del servidor", ((android.widget.TextView) detail.findViewById(R.id.tv_name)).getText().toString());
		detail.findViewById(R.id.tv_comentar).performClick();
		loop(200);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) d.findViewById(R.id.et_comment)).setText("Muy buena");
		((android.widget.RatingBar) d.findViewById(R.id.rb_puntos)).setRating(4);
		// Sends a comment with a 4-star rating. The list then waits until the server's comments
		// arrive, and must show exactly one, visible.
		d.findViewById(R.id.imageView1).performClick();
		android.widget.ListView list = (android.widget.ListView) detail.findViewById(R.id.list_comments);
		for (int t = 0; t < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); t++) loop(50);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(android.view.View.VISIBLE, list.getVisibility());
	}

	// ---- J25: the "how to share" help remembers "don't show again" ----

	@Test
	public void shareHelpRemembersNotToShowItAgain() throws Exception {
		// Opens the viewer on a saved route and shows dialog 13 directly.
		Track saved = savedRoute("Ayuda");
		ActivityRutaVistaSelector viewer = open(ActivityRutaVistaSelector.class, new Intent(app, ActivityRutaVistaSelector.class)
				.putExtra("rutaId", saved.databaseId).putExtra("aw", "MISRUTAS"));
		viewer.showDialog(13);
		loop(200);
		android.app.Dialog help = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.CheckBox) help.findViewById(R.id.Cb_novolver)).setChecked(true);
		// The preference is written as soon as the box is checked, before the dialog is confirmed.
		assertTrue(unnamed.Prefs.getPreferences().getBoolean("info_ruta_exp", false));
		help.findViewById(R.id.imageView1).performClick();
		loop(100);
		assertFalse(help.isShowing());
	}

	// ---- pack merging: a city's new pack replaces that region's routes only ----

	@Test
	public void cityPackReplacesOnlyTheRoutesOfItsRegion() throws Exception {
		// Waits for the tracker to fetch the city list before any download, so the browser's city
		// dialog lists both cities.
		startServer();
		server.addCity(city("madrid", "Madrid"));
		server.addCity(city("sevilla", "Sevilla"));
		tracker.onStart();
		for (int t = 0; t < 100 && app.getLocalTrackStore().getCities() == null; t++) loop(50);
		// Three downloads in order: Madrid, then Sevilla, then a new Madrid pack. Positions 0 and
		// 1 in the city dialog select Madrid and Sevilla.
		packOnServer("dumpAWH.dump_madrid_en", "Viejo Madrid", "Madrid");
		downloadCityPack(0);
		packOnServer("dumpAWH.dump_sevilla_en", "Triana", "Sevilla");
		downloadCityPack(1);
		packOnServer("dumpAWH.dump_madrid_en", "Nuevo Madrid", "Madrid");
		downloadCityPack(0);
		// A TreeSet sorts the names, so the check does not depend on load order. Viejo Madrid is
		// gone and Triana remains: the new Madrid pack replaced only its own region.
		java.util.Set<String> names = new java.util.TreeSet<String>();
		for (Track t : Track.loadTracks(false, false, false, false, unnamed.TrackDatabase.DbLocation.RUTASAW)) names.add(t.date);
		assertEquals("[Nuevo Madrid, Triana]", names.toString());
	}

	// ---- J10/J11 for a route file (a server track just downloaded): its sites, and import ----

	@Test
	public void routeFileViewerListsItsSitesAndOffersImport() throws Exception {
		// The viewer opens a GPX file rather than a database row. The idServer extra ends up in
		// the route's creationTime.
		File gpx = writeGpx("Descargada");
		Intent i = new Intent(app, ActivityRutaVistaSelector.class).putExtra("rutaPath", gpx.getPath()).putExtra("aw", "MISRUTAS")
				.putExtra("sitios", true).putExtra("idServer", 12L).putExtra("userServer", "ana");
		ActivityRutaVistaSelector viewer = open(ActivityRutaVistaSelector.class, i);
		assertEquals(12L, viewer.getRoute().creationTime);
		com.actionbarsherlock.app.ActionBar bar = viewer.getSupportActionBar();
		// Tab index 2 is ST-3, the sites list, with the file's one waypoint.
		bar.selectTab(bar.getTabAt(2));
		loop(300);
		unnamed.RouteListFragment sites = (unnamed.RouteListFragment) viewer.getSupportFragmentManager().findFragmentByTag("ST-3");
		assertEquals(1, sites.getListAdapter().getCount());
		// "remove filters" keeps the route's own site
		sites.onOptionsItemSelected(item(viewer, 1));
		tapPopup(app.getString(R.string.qa_desfiltrar));
		assertEquals(1, sites.getListAdapter().getCount());
		viewer.onOptionsItemSelected(item(viewer, 0));
		// Import finishes the viewer with result code 666.
		tapPopup(app.getString(R.string.aw_importar_aw));
		assertEquals(666, shadowOf(viewer).getResultCode());
		assertTrue(viewer.isFinishing());
	}

	// ---- the off-route band follows the distances set in the preferences ----

	@Test
	public void offRouteBandFollowsThePreferences() throws Exception {
		// The distances are written to preferences before the route is set and tracking starts.
		app.getSyncManager().startService(unnamed.ServiceManager.ServiceType.RUTATRACKER);
		unnamed.Prefs.getEditor().putString("gps_dist_ruta", "200").putString("gps_dist_wpt_end", "100").commit();
		app.refreshWakeLock();
		tracker.setRoute(RutaTracker.loadRoute(writeGpx("Banda").getPath(), null, "gpx", false));
		startGps();
		tracker.setTracking(1);
		loop(300);
		// Degrees of longitude per metre at lat 40.01, about 1.173e-5.
		double metre = 1 / (111320 * Math.cos(Math.toRadians(40.01)));
		ShadowToast.reset();
		// With these settings, 150 m and 320 m east give no toast, while 250 m gives the out_ruta
		// toast.
		gps(40.010, -3.7 + 150 * metre, 1f);
		assertNull(ShadowToast.getTextOfLatestToast());
		gps(40.010, -3.7 + 320 * metre, 1f);
		assertNull(ShadowToast.getTextOfLatestToast());
		gps(40.010, -3.7 + 250 * metre, 1f);
		assertEquals(app.getString(R.string.out_ruta), ShadowToast.getTextOfLatestToast());
		tracker.setTracking(0);
	}

	// ---- J28: the secondary maps' route overlay places the route as the main map's tracker ----

	@Test
	public void routeOverlayPlacesKilometreFlagsAsTheTracker() throws Exception {
		// Seven points that step 0.004 degrees north each time, while longitude zigzags: the east
		// offset is multiplied by 1.5 on odd points. Example: i = 1 gives -3.6955, i = 2 gives
		// -3.6940, i = 3 gives -3.6865, i = 4 gives -3.6880.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><trkseg>");
		for (int i = 0; i <= 6; i++) {
			sb.append(String.format(java.util.Locale.US, "<trkpt lat=\"%.4f\" lon=\"%.4f\"></trkpt>", 40.0 + 0.004 * i, -3.7 + 0.003 * i * (i % 2 == 0 ? 1 : 1.5)));
		}
		File f = new File(app.getFilesDir(), "diagonal.gpx");
		java.nio.file.Files.write(f.toPath(), (sb + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
		Track route = RutaTracker.loadRoute(f.getPath(), null, "gpx", false);
		tracker.setRoute(route);
		// The overlay's private marker route and the tracker's marker layer are read through
		// reflection. They must hold the same number of flags, more than four.
		unnamed.RouteOverlay overlay = new unnamed.RouteOverlay(false);
		overlay.setRoute(route);
		java.lang.reflect.Field mf = unnamed.RouteOverlay.class.getDeclaredField("markerRoute");
		mf.setAccessible(true);
		java.util.List<unnamed.Waypoint> fromOverlay = ((Track) mf.get(overlay)).waypoints;
		java.util.List<unnamed.Waypoint> fromTracker = layer("markerLayer");
		assertTrue(fromTracker.size() > 4);
		assertEquals(fromTracker.size(), fromOverlay.size());
		// Each flag except the last must lie within 1 m of the tracker's flag at the same
		// position.
		for (int k = 0; k < fromTracker.size() - 1; k++) {
			unnamed.Waypoint a = fromTracker.get(k), b = fromOverlay.get(k);
			assertEquals("flag " + k, 0, GeoUtils.distance(a.latitude, a.longitude, b.latitude, b.longitude), 1.0);
		}
		// the first flag is 1 km along the route from its start (on its second leg)
		unnamed.Waypoint first = fromTracker.get(1);
		TrackPoint p1 = route.segments.get(0).points.get(1);
		assertEquals(1000, GeoUtils.distance(40.0, -3.7, p1.latitude, p1.longitude)
				+ GeoUtils.distance(p1.latitude, p1.longitude, first.latitude, first.longitude), 5);
	}

	// ---- J14: my sites, searched by text ----

	@Test
	public void mySitesListIsSearchedByText() throws Exception {
		// The saved route gives the sites list its one entry, Fuente.
		savedRoute("Sitios");
		Intent i = new Intent(app, com.obdera.oruxmaps.actividades.ActivityRutasSitiosSelector.class)
				.putExtra("sitios", true).putExtra("mis_rutas", true).putExtra("aw", "MISRUTAS");
		com.obdera.oruxmaps.actividades.ActivityRutasSitiosSelector browser = open(com.obdera.oruxmaps.actividades.ActivityRutasSitiosSelector.class, i);
		unnamed.RouteListFragment sites = (unnamed.RouteListFragment) browser.getSupportFragmentManager().findFragmentByTag("sitios");
		for (int t = 0; t < 40 && (sites.getListAdapter() == null || sites.getListAdapter().getCount() == 0); t++) loop(50);
		assertEquals(1, sites.getListAdapter().getCount());
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "fuen");
		// onNewIntent is called through reflection because it is protected. The same search intent
		// is reused with a new query each time.
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(browser, "onNewIntent",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, search));
		// "fuen" still matches the site Fuente, while "castillo" below leaves the list empty.
		assertEquals(1, sites.getListAdapter().getCount());
		search.putExtra(android.app.SearchManager.QUERY, "castillo");
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(browser, "onNewIntent",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, search));
		assertEquals(0, sites.getListAdapter().getCount());
	}

	/**
	 * After the activity is recreated, the sites fragment must still be found by its tag.
	 */
	@Test
	public void mySitesListIsShownAgainWhenTheScreenIsRecreated() throws Exception {
		Intent i = new Intent(app, com.obdera.oruxmaps.actividades.ActivityRutasSitiosSelector.class)
				.putExtra("sitios", true).putExtra("mis_rutas", true).putExtra("aw", "MISRUTAS");
		org.robolectric.android.controller.ActivityController<com.obdera.oruxmaps.actividades.ActivityRutasSitiosSelector> browser =
				org.robolectric.Robolectric.buildActivity(com.obdera.oruxmaps.actividades.ActivityRutasSitiosSelector.class, i).setup();
		loop(500);
		browser.recreate();
		loop(500);
		assertNotNull(browser.get().getSupportFragmentManager().findFragmentByTag("sitios"));
	}
}
