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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import unnamed.DashboardStore;
import unnamed.DashboardStore.DashboardField;
import unnamed.GeoUtils;
import unnamed.Track;
import unnamed.TrackPoint;

/** Route following, route and site screens, clubs and route calculation, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

	private Aplicacion app;
	private RutaTracker tracker;

	@Before
	public void setUp() throws Exception {
		// the app's own start runs on a thread of its own: let it end first
		for (int i = 0; i < 200 && Aplicacion.instance.getState() != Aplicacion.AppState.INICIADA; i++) loop(20);
		newProcess();
		org.robolectric.shadows.ShadowTextToSpeech.reset();
		app = Aplicacion.instance;
		tracker = (RutaTracker) RutaTracker.getServicio();
	}

	private static void newProcess() throws Exception {
		// Robolectric makes a new Application for each test but keeps the classes' static fields:
		// singletons made for the previous test's Application are dropped, as a new process would.
		for (Class<?> c : new Class<?>[] { RutaTracker.class, TrackLogger.class, unnamed.LocationTracker.class,
				unnamed.Speech.class, DashboardStore.class, unnamed.TrackDatabase.class }) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Lets the app's own threads (real time) and the main looper (Robolectric's clock) both go on. */
	private static void loop(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		}
	}

	/** A route due north along lon -3.7 from lat 40.000, 11 points 0.002 deg (about 222 m) and 100 s apart. */
	private File writeGpx(String name) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"t\">\n"
				+ "<wpt lat=\"40.0100\" lon=\"-3.7000\"><name>Fuente</name></wpt>\n<trk><name>" + name + "</name><trkseg>\n");
		for (int i = 0; i <= 10; i++) {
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
		shadowOf(lm).simulateLocation(fix(lat, lon, speed));
		loop(200);
	}

	private static void speechReady() throws Exception {
		android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotNull(tts);
		shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
	}

	private static java.util.List<String> spoken() {
		return shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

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
		double east = -3.7 + 30 / (111320 * Math.cos(Math.toRadians(40.01)));
		gps(40.010, east, 2f);
		int percent = Integer.parseInt(dash(DashboardField.PORCENTAJE_RUTA));
		assertTrue("percent " + percent, percent >= 48 && percent <= 50);
		DashboardStore.DashboardValue togo = DashboardStore.getInstance().getValue(DashboardField.DISTANCIA_DESTINO);
		assertEquals((total / 2 + 30) * app.settings.distanceFactor, Double.parseDouble(togo.label + togo.value), 0.02);
		// ETE = distance to go / speed: about 1142 s = 00:19
		assertEquals("00:09", dash(DashboardField.ETE));
		// the waypoint 30 m away is inside gps_dist_wpt (80 m): its name is spoken
		speechReady();
		assertTrue(spoken().toString(), spoken().contains("Fuente"));
		// after the logger's voice notice the tracker adds distance to target and ETA
		unnamed.Speech.getInstance().notifyListeners();
		DashboardStore.DashboardValue ete = DashboardStore.getInstance().getValue(DashboardField.ETE);
		assertTrue(spoken().toString(), spoken().contains(String.format(app.getString(R.string.tts_eta), ete.label + ete.value)));
		// off-route: 300 m away is past the band (80..240 m), 150 m is inside it
		ShadowToast.reset();
		gps(40.010, -3.7 + 300 / (111320 * Math.cos(Math.toRadians(40.01))), 2f);
		assertNull(ShadowToast.getTextOfLatestToast());
		gps(40.010, -3.7 + 150 / (111320 * Math.cos(Math.toRadians(40.01))), 2f);
		assertEquals(app.getString(R.string.out_ruta), ShadowToast.getTextOfLatestToast());

		tracker.setTracking(0);
		assertFalse(app.settings.routeActive);
		assertEquals("---", dash(DashboardField.PORCENTAJE_RUTA));
		tracker.clearRoute();
	}

	// ---- J4: reverse route ----

	@Test
	public void reversedRouteIsFollowedTheOtherWay() throws Exception {
		Track route = RutaTracker.loadRoute(writeGpx("Ida").getPath(), null, "gpx", false);
		tracker.setRoute(route);
		startGps();
		tracker.setTracking(1);
		loop(300);
		gps(40.004, -3.7, 1f);
		assertEquals("20", dash(DashboardField.PORCENTAJE_RUTA));
		tracker.reverseRoute();
		assertEquals(40.02, route.firstTrackPoint().latitude, 1e-9);
		assertEquals(40.0, route.lastTrackPoint().latitude, 1e-9);
		gps(40.004, -3.7, 1f);
		assertEquals("80", dash(DashboardField.PORCENTAJE_RUTA));
		tracker.setTracking(0);
	}

	// ---- J9: route, following and alarms kept across a restart ----

	@Test
	public void followedRouteAndAlarmsComeBackAfterARestart() throws Exception {
		File gpx = writeGpx("Vuelta");
		app.getSyncManager().startService(unnamed.ServiceManager.ServiceType.RUTATRACKER);
		tracker.setRoute(RutaTracker.loadRoute(gpx.getPath(), null, "gpx", false));
		tracker.setTracking(1);
		tracker.disableWptAlarm();
		assertEquals(1 + 16, tracker.getStateFlags());
		app.getSyncManager().pauseAll();

		newProcess();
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
		Track route = RutaTracker.loadRoute(writeGpx(name).getPath(), null, "gpx", false);
		route.storage = unnamed.TrackDatabase.DbLocation.MISRUTAS;
		route.date = name;
		assertTrue(route.save() > 0);
		return route;
	}

	private <A extends android.app.Activity> A open(Class<A> c, Intent i) throws Exception {
		A a = org.robolectric.Robolectric.buildActivity(c, i).setup().get();
		loop(500);
		return a;
	}

	@Test
	public void routeViewerShowsEveryTabOfASavedRoute() throws Exception {
		Track saved = savedRoute("Mi ruta");
		Intent i = new Intent(app, ActivityRutaVistaSelector.class).putExtra("rutaId", saved.databaseId).putExtra("aw", "MISRUTAS");
		ActivityRutaVistaSelector viewer = open(ActivityRutaVistaSelector.class, i);
		assertFalse(viewer.isFinishing());
		assertEquals("Mi ruta", viewer.getRoute().date);
		com.actionbarsherlock.app.ActionBar bar = viewer.getSupportActionBar();
		StringBuilder tags = new StringBuilder();
		for (int t = 0; t < bar.getTabCount(); t++) tags.append(bar.getTabAt(t).getTag()).append(' ');
		assertEquals("ST-1 ST-2 ST-3 ST-4 ST-5 ST-6 ", tags.toString());
		for (int t = 0; t < bar.getTabCount(); t++) {
			bar.selectTab(bar.getTabAt(t));
			loop(300);
			android.support.v4.app.Fragment f = viewer.getSupportFragmentManager().findFragmentByTag("ST-" + (t + 1));
			assertNotNull("tab " + t, f);
			assertNotNull("tab " + t, f.getView());
		}
	}

	// ---- J16: route metadata, upload to the club server ----

	private stubserver.StubServer server;

	private void startServer() throws Exception {
		server = stubserver.StubServer.start(0, null);
		System.setProperty("aswings.server", server.getBaseUrl());
	}

	@org.junit.After
	public void tearDown() {
		if (server != null) server.stop();
		System.clearProperty("aswings.server");
	}

	/** An account on the stand-in, made as the app's sign-up form sends it; the app is signed in with it. */
	private void signedIn(String email) throws Exception {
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
		Thread.setDefaultUncaughtExceptionHandler((th, ex) -> { System.out.println("UNCAUGHT " + th); ex.printStackTrace(System.out); });
		screen.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(screen, 0, 0, 0, 0, ""));
		for (int t = 0; t < 100 && !screen.isFinishing(); t++) loop(50);
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + e.getKey()); for (StackTraceElement el : e.getValue()) if (el.getClassName().contains("unnamed") || el.getClassName().contains("oruxmaps")) System.out.println("   " + el); }
		for (android.widget.Toast tt : shadowOf(app).getShownToasts()) System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " n=" + ShadowToast.shownToastCount());
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), screen.isFinishing());
		assertEquals(-1, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		long idServer = result.getLongExtra("idServer", -1);
		assertTrue(idServer > 0);
		assertEquals("ana@club.example", result.getStringExtra("user"));
		Track stored = Track.loadTrack(saved.databaseId, false, false, false, false, unnamed.TrackDatabase.DbLocation.MISRUTAS);
		assertEquals("Subida al puerto", stored.date);
		assertEquals("Madrid", stored.location);
		assertEquals(idServer, stored.creationTime);
	}
}
