package com.obdera.oruxmaps;

import static com.obdera.oruxmaps.TestApp.run;
import static com.obdera.oruxmaps.TestApp.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import chartlib.ChartDataset;
import chartlib.ChartSeries;
import chartlib.ChartView;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.aswings.R;
import com.obdera.oruxmaps.actividades.ActivityPreferencesXML;
import com.obdera.oruxmaps.actividades.ActivityRutasSitiosSelector;
import com.obdera.oruxmaps.actividades.ActivityStatsSelector;
import com.obdera.oruxmaps.actividades.ActivityWptCreation;
import com.obdera.oruxmaps.actividades.DeviceListActivity;
import com.obdera.oruxmaps.servicios.HeartLogger;
import com.obdera.oruxmaps.servicios.RutaTracker;
import com.obdera.oruxmaps.servicios.TrackLogger;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import me.mattlogan.stravaflow.ui.activity.AuthActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import unnamed.BtConnection;
import unnamed.DashboardStore;
import unnamed.FileExporter;
import unnamed.KmlParser;
import unnamed.LifecycleListener;
import unnamed.LocationTracker;
import unnamed.MediaAttachment;
import unnamed.Prefs;
import unnamed.ServiceManager;
import unnamed.Speech;
import unnamed.StravaUploader;
import unnamed.Track;
import unnamed.TrackDatabase;
import unnamed.TrackExporter;
import unnamed.TrackPoint;
import unnamed.Waypoint;

/** Tracks: recording, the track database, import/export, stats, waypoints, heart rate, Strava. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {

	private Aplicacion app;

	@Before
	public void appStarted() throws Exception {
		app = (Aplicacion) RuntimeEnvironment.getApplication();
		for (int i = 0; i < 400 && app.getState() != Aplicacion.AppState.INICIADA; i++)
			run(20);
		assertEquals(Aplicacion.AppState.INICIADA, app.getState());
		// Robolectric keeps static fields from test to test: modules and open databases of an earlier
		// test's app are dropped, and the logger is started as the app starts it
		TestApp.dropSingletons(TrackDatabase.class);
		new File(TrackDatabase.DbLocation.MISRUTAS.getPath()).delete(); // its path stays the first test's
		if (((TrackLogger) TrackLogger.getServicio()).app != app) {
			TestApp.dropSingletons(TrackLogger.class, HeartLogger.class, Speech.class, LocationTracker.class);
			app.getSyncManager().startService(ServiceManager.ServiceType.TRACKLOGGER);
		}
	}

	/** The modules outlive the test (see above): recording, GPS and the belt's link are stopped. */
	@After
	public void stopRecording() throws Exception {
		TestApp.endApp();
	}

	private static Location fix(double lat, double lon, double alt, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setTime(time);
		l.setAccuracy(5);
		l.setSpeed(5);
		return l;
	}

	private static void feed(Location l) throws InterruptedException {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		run(60);
	}

	private static SQLiteDatabase db() {
		return SQLiteDatabase.openDatabase(TrackDatabase.DbLocation.MISRUTAS.getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	/** Job: record a track from the stats screen's buttons with GPS fixes, with its first-fix alarm and voice notices; it lands in the database. */
	@Test
	public void recordsFromTheStatsScreenIntoTheDatabase() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Intent i = new Intent(app, ActivityStatsSelector.class);
		i.putExtra("mainTrack", true);
		i.putExtra("displayButtons", true);
		i.putExtra("aw", TrackDatabase.DbLocation.MISRUTAS.toString());
		Activity stats = Robolectric.buildActivity(ActivityStatsSelector.class, i).setup().get();
		run(200);
		app.settings.voiceDistance = true; // spoken notice every 500 m
		app.settings.voiceDistanceInterval = 500;
		Prefs.getEditor().putBoolean("gps_aviso1", true).commit(); // an alarm on the first fix
		app.getSyncManager().reloadSettings();
		stats.findViewById(R.id.bt_pausa).performClick();
		run(200);
		assertTrue(app.settings.logging);
		TrackLogger logger = (TrackLogger) TrackLogger.getServicio();
		long t0 = System.currentTimeMillis() - 600000;
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		for (int k = 0; k < 6; k++) {
			feed(fix(40.0 + k * 0.001, -3.0, 600 + k, t0 + k * 30000));
			if (k == 0) // the first fix buzzes (and rings, where the host has ringtones)
				assertTrue(Arrays.equals(new long[] {100, 100, 100, 100}, shadowOf(vibrator).getPattern()));
		}
		Track track = logger.getTrack();
		assertEquals(6, track.currentSegment.points.size());
		assertEquals(555, track.distance, 5);
		// the fixes' 5 m/s is 18.0 km/h: one tenth digit after the point
		assertEquals(".0", DashboardStore.getInstance().getValue(DashboardStore.DashboardField.VELOCIDAD).value);
		speechEngineReady();
		List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
		assertEquals(3, spoken.size());
		assertEquals("Distance 0.55" + app.settings.distanceUnit, spoken.get(0));
		stats.findViewById(R.id.bt_pausa).performClick();
		assertTrue(!app.settings.logging);
		SQLiteDatabase db = db();
		Cursor c = null;
		for (int k = 0; k < 50 && (c == null || c.getCount() < 6); k++) { // saved in the background
			run(100);
			if (c != null)
				c.close();
			c = db.rawQuery("SELECT trkptlat, trkptlon FROM trackpoints p JOIN segments s ON p.trkptseg=s._id WHERE s.segtrack=?",
					new String[] {String.valueOf(track.databaseId)});
		}
		assertEquals(6, c.getCount());
		c.moveToLast();
		assertEquals(40.005, c.getDouble(0), 1e-6);
		assertEquals(-3.0, c.getDouble(1), 1e-6);
		c.close();
		c = db.rawQuery("SELECT segdist FROM segments WHERE segtrack=?", new String[] {String.valueOf(track.databaseId)});
		assertTrue(c.moveToFirst());
		assertEquals(555, c.getDouble(0), 5);
		c.close();
		db.close();
	}

	private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"x\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			+ "<metadata><name>Ride</name><desc>Along the river</desc></metadata>\n"
			+ "<wpt lat=\"40.0020000\" lon=\"-3.0010000\"><ele>612.5</ele><time>2024-05-01T10:01:00Z</time><name>Bridge</name>"
			+ "<desc>old</desc></wpt>\n"
			+ "<trk><name>Ride</name><trkseg>\n"
			+ "<trkpt lat=\"40.0000000\" lon=\"-3.0000000\"><ele>600</ele><time>2024-05-01T10:00:00Z</time></trkpt>\n"
			+ "<trkpt lat=\"40.0010000\" lon=\"-3.0000000\"><ele>605</ele><time>2024-05-01T10:00:30Z</time></trkpt>\n"
			+ "</trkseg><trkseg>\n"
			+ "<trkpt lat=\"40.0020000\" lon=\"-3.0000000\"><ele>610</ele><time>2024-05-01T10:02:00Z</time></trkpt>\n"
			+ "<trkpt lat=\"40.0030000\" lon=\"-3.0000000\"><ele>612</ele><time>2024-05-01T10:02:30Z</time></trkpt>\n"
			+ "</trkseg></trk></gpx>\n";

	private File write(String name, String text) throws Exception {
		File f = new File(app.getCacheDir(), name);
		java.io.FileOutputStream out = new java.io.FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	private static void assertSameRide(Track t) {
		assertEquals("Ride", t.date);
		assertEquals(2, t.segments.size());
		assertEquals(2, t.segments.get(1).points.size());
		TrackPoint p = t.segments.get(1).points.get(1);
		assertEquals(40.003, p.latitude, 1e-6);
		assertEquals(-3.0, p.longitude, 1e-6);
		assertEquals(612, p.altitude, 0.01);
		assertEquals(1714557750000L, p.time);
		assertEquals(1, t.waypoints.size());
		Waypoint w = t.waypoints.get(0);
		assertEquals("Bridge", w.label);
		assertEquals(-3.001, w.longitude, 1e-6);
		assertEquals(40.002, w.latitude, 1e-6);
		assertEquals(612.5, w.altitude, 0.01);
	}

	/** Rules: GPX import, the database round trip, and export to GPX, KML and KMZ (with the waypoint's type and photo) read back by the importers. */
	@Test
	public void gpxImportDatabaseAndExportRoundTrips() throws Exception {
		File gpx = write("ride.gpx", GPX);
		Track t = RutaTracker.loadRoute(gpx.getPath(), null, "gpx", false);
		assertSameRide(t);
		assertEquals(111 + 111, t.distance, 3);
		t.storage = TrackDatabase.DbLocation.MISRUTAS;
		t.colorIndex = 2; // the difficulty
		assertTrue(t.save() > 0);
		Track db = Track.loadTrack(t.databaseId, false, true, true, false, TrackDatabase.DbLocation.MISRUTAS);
		assertSameRide(db);
		assertEquals(2, db.colorIndex);
		File pic = new File(app.getCacheDir(), "pic.jpg");
		jpeg(pic);
		db.waypoints.get(0).attachments.add(new MediaAttachment(MediaAttachment.MediaType.IMAGEN, pic.getPath(), 0));
		Waypoint.TypeRegistry.WptType type = Waypoint.TYPES.getTypes().get(3);
		db.waypoints.get(0).type = type;
		String dir = app.getCacheDir().getPath() + File.separator;
		for (int fmt = 0; fmt < 3; fmt++) {
			Track out = FileExporter.exportSync(db, fmt, dir, false, false, true, true, true);
			assertNotNull(out);
			String path = out.description;
			assertTrue(path, new File(path).isFile());
			String ext = path.substring(path.length() - 3);
			assertEquals(new String[] {"gpx", "kml", "kmz"}[fmt], ext);
			Track back = RutaTracker.loadRoute(path, null, ext, false);
			assertSameRide(back);
			assertEquals(type.code, back.waypoints.get(0).type.code);
			if (fmt != 1) // the photo: its path in a GPX, the copy inside a KMZ
				assertEquals(fmt == 0 ? pic.getPath() : "jar://" + path + "!files/pic.jpg", back.waypoints.get(0).attachments.get(0).getPath());
		}
		// saveGpx reports a file it could not create
		assertTrue(!TrackExporter.saveGpx(dir + "no/such/dir/", db));
	}

	/** Rule: saving a recording drops a fix older than the one before it and still stores the fix after it. */
	@Test
	public void savingDropsAnOutOfOrderFixAndKeepsTheNext() {
		Track t = new Track().activate();
		long[] times = {1000000L, 1030000L, 1020000L, 1040000L};
		for (int k = 0; k < times.length; k++)
			t.currentSegment.points.add(new TrackPoint(-3.0, 40.0 + k * 0.001, 600f, times[k]));
		TrackDatabase.getInstance(TrackDatabase.DbLocation.MISRUTAS).saveTrack(t);
		Track back = Track.loadTrack(t.databaseId, false, true, false, false, TrackDatabase.DbLocation.MISRUTAS);
		assertEquals(3, back.segments.get(0).points.size());
		assertEquals(1040000L, back.segments.get(0).points.get(2).time);
	}

	/** Rules: malformed files give no points from bad coordinates and no track from a broken document. */
	@Test
	public void malformedFilesAreRefusedOrSkipped() throws Exception {
		File bad = write("bad.gpx", GPX.replace("lat=\"40.0010000\"", "lat=\"4O.001\"").replace("lat=\"40.0020000\" lon=\"-3.0010000\"", "lon=\"-3.001\""));
		Track t = RutaTracker.loadRoute(bad.getPath(), null, "gpx", false);
		assertEquals(1, t.segments.get(0).points.size());
		assertEquals(0, t.waypoints.size());
		File cut = write("cut.kml", "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>x</name><Placemark><Point><coordinates>1,2");
		Track k = RutaTracker.loadRoute(cut.getPath(), null, "kml", false);
		assertTrue(k == null || k.segments.size() == 0 || k.segments.get(0).points.isEmpty());
		assertEquals(null, RutaTracker.loadRoute(write("x.kmz", "not a zip").getPath(), null, "kmz", false));
	}

	/** Taps the list row showing title and picks an item of the row's menu. */
	private void pickFromRowMenu(View root, String title, int item) {
		View row = withText(root, title);
		assertNotNull("the row shows the track's title", row);
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		ListView lv = (ListView) row.getParent();
		lv.performItemClick(row, lv.indexOfChild(row) + lv.getFirstVisiblePosition(), 0);
		View menu = shadowOf(app).getLatestPopupWindow().getContentView();
		((View) withText(menu, app.getString(item)).getParent()).performClick();
	}

	/** Jobs: importing a GPX file into my track list, and a row's menu uploading the track to Strava after the sign-in. */
	@Test
	public void trackListShowsTracksAndUploadsToStrava() throws Exception {
		StubServer server = TestApp.serve(null);
		try {
			Intent i = new Intent(app, ActivityRutasSitiosSelector.class);
			i.putExtra("mis_rutas", true);
			i.putExtra("aw", TrackDatabase.DbLocation.MISRUTAS.toString());
			SherlockFragmentActivity list = Robolectric.buildActivity(ActivityRutasSitiosSelector.class, i).setup().get();
			run(1000);
			View root = list.getWindow().getDecorView();
			ActionBar bar = list.getSupportActionBar();
			bar.selectTab(bar.getTabAt(1));
			run(1000);
			// the file chooser (opened behind the licence check) hands back a GPX file to import
			ArrayList<LocalFile> chosen = new ArrayList<LocalFile>();
			chosen.add(new LocalFile(write("ride.gpx", GPX)));
			list.getSupportFragmentManager().findFragmentByTag("rutas").onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("results", chosen));
			run(1500);
			pickFromRowMenu(root, "Ride", R.string.aw_up_strava);
			run(200);
			ShadowDialog.getLatestDialog().findViewById(R.id.imageView1).performClick();
			run(1000);
			// not signed in yet: the app opens Strava's sign-in page
			Intent auth = shadowOf(list).getNextStartedActivityForResult().intent;
			assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
			Activity authScreen = Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
			WebView web = (WebView) ((ViewGroup) authScreen.findViewById(android.R.id.content)).getChildAt(0);
			HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
			page.setInstanceFollowRedirects(false);
			String back = page.getHeaderField("Location");
			page.disconnect();
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back));
			for (int k = 0; k < 100 && !authScreen.isFinishing(); k++)
				run(50);
			assertEquals(Activity.RESULT_OK, shadowOf(authScreen).getResultCode());
			shadowOf(list).receiveResult(auth, Activity.RESULT_OK, null);
			for (int k = 0; k < 100 && server.stravaUploads().isEmpty(); k++)
				run(50);
			run(300);
			assertEquals(1, server.stravaUploads().size());
			Map<String, String> up = server.stravaUploads().get(0);
			assertEquals("Ride", up.get("name"));
			assertEquals("1", up.get("private"));
			assertEquals(app.getString(R.string.aw_uploaded_track_ok).replace("AsWings", "Strava"), ShadowToast.getTextOfLatestToast());
		} finally {
			TestApp.stop(server);
		}
	}

	private static void choose(Activity stats, int button) throws InterruptedException {
		stats.findViewById(R.id.bt_pausa).performClick();
		run(100);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		run(200);
	}

	/** Job and rules: the GPS on and off alone; pause keeps it on; continue keeps the segment, "new segment" opens one, "new track" starts another track. */
	@Test
	public void continueNewSegmentAndNewTrack() throws Exception {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Intent i = new Intent(app, ActivityStatsSelector.class);
		i.putExtra("mainTrack", true);
		i.putExtra("displayButtons", true);
		i.putExtra("aw", TrackDatabase.DbLocation.MISRUTAS.toString());
		Activity stats = Robolectric.buildActivity(ActivityStatsSelector.class, i).setup().get();
		run(200);
		TrackLogger logger = (TrackLogger) TrackLogger.getServicio();
		long t0 = System.currentTimeMillis() - 3600000;
		stats.findViewById(R.id.bt_inicia).performClick(); // the GPS alone
		run(100);
		assertTrue(app.settings.tracking && !app.settings.logging);
		assertEquals(app.getString(R.string.aw_para_gps), ((TextView) stats.findViewById(R.id.bt_inicia)).getText().toString());
		stats.findViewById(R.id.bt_pausa).performClick();
		run(100);
		feed(fix(40.0, -3.0, 600, t0));
		feed(fix(40.001, -3.0, 600, t0 + 30000));
		stats.findViewById(R.id.bt_pausa).performClick(); // pause: the GPS, on before, stays on
		run(300);
		assertTrue(app.settings.tracking && !app.settings.logging);
		Track first = logger.getTrack();
		choose(stats, R.id.image1); // continue
		feed(fix(40.002, -3.0, 600, t0 + 600000));
		assertEquals(1, first.segments.size());
		assertEquals(3, first.currentSegment.points.size());
		stats.findViewById(R.id.bt_pausa).performClick();
		run(300);
		choose(stats, R.id.image2); // new segment
		feed(fix(40.003, -3.0, 600, t0 + 900000));
		feed(fix(40.004, -3.0, 600, t0 + 930000));
		assertEquals(2, first.segments.size());
		assertEquals(2, first.currentSegment.points.size());
		stats.findViewById(R.id.bt_pausa).performClick();
		run(300);
		choose(stats, R.id.image3); // new track
		assertTrue(logger.getTrack() != first);
		assertTrue(logger.getTrack().databaseId > first.databaseId);
		stats.findViewById(R.id.bt_pausa).performClick();
		stats.findViewById(R.id.bt_inicia).performClick(); // GPS off
		run(500);
		assertTrue(!app.settings.tracking);
		Track saved = Track.loadTrack(first.databaseId, false, true, false, false, TrackDatabase.DbLocation.MISRUTAS);
		assertEquals(2, saved.segments.size());
		assertEquals(3, saved.segments.get(0).points.size());
		assertEquals(2, saved.segments.get(1).points.size());
	}

	/** Jobs: the stats screen of a stored track with its splits table and its charts; the totals of my tracks. */
	@Test
	public void statsScreenShowsSplitsAndCharts() throws Exception {
		Track t = RutaTracker.loadRoute(write("ride.gpx", GPX).getPath(), null, "gpx", false);
		t.storage = TrackDatabase.DbLocation.MISRUTAS;
		assertTrue(t.save() > 0);
		Intent i = new Intent(app, ActivityStatsSelector.class);
		i.putExtra("rutaId", t.databaseId);
		i.putExtra("aw", TrackDatabase.DbLocation.MISRUTAS.toString());
		SherlockFragmentActivity stats = Robolectric.buildActivity(ActivityStatsSelector.class, i).setup().get();
		run(1000);
		View root = stats.getWindow().getDecorView();
		assertNotNull(withText(root, "612" + app.settings.altitudeUnit)); // maximum altitude
		ActionBar bar = stats.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		run(500);
		// one split row per segment: 111 m each, cumulative within its segment
		TableLayout splits = (TableLayout) stats.findViewById(R.id.table_partials);
		assertEquals(2, splits.getChildCount());
		assertEquals("0.11", ((TextView) splits.getChildAt(1).findViewById(R.id.textView1)).getText().toString());
		bar.selectTab(bar.getTabAt(2));
		run(500);
		ViewGroup charts = (ViewGroup) stats.findViewById(R.id.main_stats);
		assertEquals(2, charts.getChildCount());
		assertTrue(charts.getChildAt(0) instanceof ChartView);
		// elevation over distance (km), then speed (km/h) and pace (min/km) over distance
		ChartSeries alt = ((ChartDataset) ReflectionHelpers.getField(charts.getChildAt(0), "dataset")).getSeriesAt(0);
		assertEquals(4, alt.getItemCount());
		assertEquals(0.222, alt.getMaxX(), 0.001);
		assertEquals(600, alt.getMinY(), 0.01);
		assertEquals(612, alt.getMaxY(), 0.01);
		ChartDataset speed = ReflectionHelpers.getField(charts.getChildAt(1), "dataset");
		assertEquals(13.34, speed.getSeriesAt(0).getMaxY(), 0.01);
		assertEquals(4.50, speed.getSeriesAt(1).getMaxY(), 0.01);
		// the totals of all my tracks: the first tab of my track list (TrackGroupReportFragment)
		i = new Intent(app, ActivityRutasSitiosSelector.class);
		i.putExtra("mis_rutas", true);
		i.putExtra("aw", TrackDatabase.DbLocation.MISRUTAS.toString());
		Activity totals = Robolectric.buildActivity(ActivityRutasSitiosSelector.class, i).setup().get();
		run(1000);
		assertNotNull(withText(totals.getWindow().getDecorView(), "0.22" + app.settings.distanceUnit));
	}

	private static void jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(f);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** Job: a new waypoint with a type from the type picker, a camera photo and a picked picture, stored with its position; then edited. */
	@Test
	public void waypointCreationWithTypeAndPhotos() throws Exception {
		Intent i = new Intent(app, ActivityWptCreation.class);
		i.putExtra("lat", 40.5);
		i.putExtra("lon", -3.5);
		i.putExtra("alt", 700f);
		i.putExtra("name", "Fountain");
		ActivityWptCreation screen = Robolectric.buildActivity(ActivityWptCreation.class, i).setup().get();
		screen.findViewById(R.id.Sp_TipoWpt).performClick();
		ViewGroup types = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.Ll_1);
		Waypoint.TypeRegistry.WptType chosen = (Waypoint.TypeRegistry.WptType) types.getChildAt(1).getTag();
		types.getChildAt(1).performClick();
		screen.findViewById(R.id.Bt_camara).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(out.getPath()));
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
		screen.findViewById(R.id.Bt_foto).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		File picked = new File(app.getCacheDir(), "picked photo.jpg"); // a space: the file uri is percent-encoded
		jpeg(picked);
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals(2, ((ViewGroup) screen.findViewById(R.id.Lv_extensions)).getChildCount());
		screen.applyAction("ok");
		long id = shadowOf(screen).getResultIntent().getLongExtra("wpt_id", -1);
		assertTrue(id > 0);
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery("SELECT poilat, poilon, poialt, poiname, poitipo FROM pois WHERE _id=?", new String[] {String.valueOf(id)});
		assertTrue(c.moveToFirst());
		assertEquals(40.5, c.getDouble(0), 1e-9);
		assertEquals(-3.5, c.getDouble(1), 1e-9);
		assertEquals(700, c.getDouble(2), 1e-3);
		assertEquals("Fountain", c.getString(3));
		assertEquals(chosen.code, c.getInt(4));
		c.close();
		c = db.rawQuery("SELECT extdata FROM ext WHERE extpoi=?", new String[] {String.valueOf(id)});
		assertEquals(2, c.getCount());
		c.close();
		db.close();
		Waypoint back = TrackDatabase.getInstance(TrackDatabase.DbLocation.MISRUTAS).getPoi(id, false);
		assertEquals(2, back.attachments.size());
		assertEquals(picked.getPath(), back.attachments.get(1).getPath());
		// editing it again updates the same row
		ActivityWptCreation edit = Robolectric.buildActivity(ActivityWptCreation.class, new Intent(app, ActivityWptCreation.class).putExtra("poi_id", id)).setup().get();
		((TextView) edit.findViewById(R.id.Et_name)).setText("Old fountain");
		edit.applyAction("ok");
		db = db();
		c = db.rawQuery("SELECT _id, poiname FROM pois", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Old fountain", c.getString(1));
		c.close();
		db.close();
	}

	/** The text-to-speech engine reports that it is ready (the host does so on a device). */
	private static void speechEngineReady() {
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	private static void beltSends(HeartLogger hr, int pulse) throws Exception {
		Object link = ReflectionHelpers.getField(ReflectionHelpers.getField(hr, "connection"), "connectedThread");
		BluetoothSocket socket = ReflectionHelpers.getField(link, "socket");
		// a Polar frame: 0xFE, its length, battery level in bits 5-6 of byte 4, the pulse in byte 5
		shadowOf(socket).getInputStreamFeeder().write(new byte[] {(byte) 0xFE, 8, 0, 0, 0x60, (byte) pulse, 0, 0});
		shadowOf(socket).getInputStreamFeeder().flush();
		for (int k = 0; k < 40 && hr.getTrackData().values.indexOf(pulse) < 0; k++)
			run(50);
	}

	/** Job: the heart-rate belt is picked in the settings' device list; the logger connects, reads the pulse with its alarm, and links it to the track. */
	@Test
	public void heartRateBeltFromTheDeviceList() throws Exception {
		Prefs.getEditor().putString("heartMonitor_mintime", "0").putBoolean("heartMonitor_minmax", true)
				.putString("heartMonitor_max", "160").putString("heartMonitor_peso", "70").putString("heartMonitor_edad", "30").putBoolean("alert_tts", true).putBoolean("heartMonitor_keep", false).commit();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice belt = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(belt).setName("Polar H7");
		shadowOf(adapter).setBondedDevices(new java.util.HashSet<BluetoothDevice>(java.util.Collections.singleton(belt)));
		Activity settings = Robolectric.buildActivity(ActivityPreferencesXML.class).setup().get();
		Preference pref = ((PreferenceActivity) settings).findPreference("heartMonitor_address");
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		Activity devices = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
		ListView paired = (ListView) devices.findViewById(R.id.paired_devices);
		View row = paired.getAdapter().getView(0, null, paired);
		assertEquals("Polar H7\n00:11:22:33:44:55", ((TextView) row).getText().toString());
		paired.performItemClick(row, 0, 0);
		assertTrue(devices.isFinishing());
		shadowOf(settings).receiveResult(pick.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		HeartLogger hr = (HeartLogger) HeartLogger.getServicio();
		for (int k = 0; k < 40 && ReflectionHelpers.getField(ReflectionHelpers.getField(hr, "connection"), "connectedThread") == null; k++)
			run(50);
		assertEquals(LifecycleListener.LifecycleState.STARTED, hr.getState());
		beltSends(hr, 120);
		beltSends(hr, 170);
		DashboardStore dash = DashboardStore.getInstance();
		assertEquals("170", dash.getValue(DashboardStore.DashboardField.PULSO).label);
		assertEquals("145", dash.getValue(DashboardStore.DashboardField.PULSO_MED).label);
		assertEquals("120", dash.getValue(DashboardStore.DashboardField.PULSO_MIN).label);
		assertEquals("100", dash.getValue(DashboardStore.DashboardField.PULSO_BATERIA).label);
		assertEquals(2, hr.getTrackData().values.size());
		// 170 is above the 160 limit: the alarm speaks
		speechEngineReady();
		assertEquals(String.format(app.getString(R.string.tts_hrm_max), 170),
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// the pulse belongs to the logger's track: stored with it and written into its GPX
		Track track = ((TrackLogger) TrackLogger.getServicio()).getTrack();
		assertTrue(track.getSession() == hr.getTrackData());
		long at = hr.getTrackData().timestamps.get(1);
		track.currentOrNewSegment().points.add(new TrackPoint(-3.0, 40.0, 600, at + 1000));
		assertTrue(track.persist());
		assertEquals(Arrays.asList(120, 170), TrackDatabase.getInstance(TrackDatabase.DbLocation.MISRUTAS).loadHeartRate(track.databaseId).values);
		assertTrue(TrackExporter.gpxToStream(track, "UTF-8").toString("UTF-8").contains("<gpxtpx:hr>170</gpxtpx:hr>"));
		// the module lifecycle: leaving the app drops the link when it is not to be kept in the background
		BtConnection link = ReflectionHelpers.getField(hr, "connection");
		app.getSyncManager().pauseAll();
		assertEquals(BtConnection.STATE_NONE, link.getState());
	}

	/** Rules: calories from the mean pulse, weight, age and sex; the vo2max model; never negative. */
	@Test
	public void calorieModels() {
		// male, 30 years, 70 kg, mean 150 bpm for an hour: (-55.0969 + 94.635 + 13.916 + 6.051) / 4.184 * 60
		assertEquals(853.3, new HeartLogger.CalorieModel(30, 70, 190, true).calculateCalories(3600000, 150), 0.5);
		assertEquals(426.7, new HeartLogger.CalorieModel(30, 70, 190, true).calculateCalories(1800000, 150), 0.5);
		assertEquals(0, new HeartLogger.CalorieModel(30, 70, 190, true).calculateCalories(3600000, 30), 0);
		// female: (-20.4022 + 67.08 - 8.841 + 2.22) / 4.184 * 60
		assertEquals(574.4, new HeartLogger.CalorieModel(30, 70, 190, false).calculateCalories(3600000, 150), 0.5);
		// vo2max 50, male: (-95.7735 + 95.1 + 20.2 + 27.58 + 8.13) / 4.184 * 60
		assertEquals(792.1, new HeartLogger.Vo2CalorieModel(30, 70, 190, true, 50).calculateCalories(3600000, 150), 0.5);
	}

	/** Jobs: export and sharing from the track list stay behind the licence check (after it, the chosen format is shared as a file); deleting a track. */
	@Test
	public void shareFromTheTrackListBehindTheLicenceCheck() throws Exception {
		Track t = RutaTracker.loadRoute(write("ride.gpx", GPX).getPath(), null, "gpx", false);
		t.storage = TrackDatabase.DbLocation.MISRUTAS;
		assertTrue(t.save() > 0);
		SherlockFragmentActivity list = openMyTrackList();
		pickFromRowMenu(list.getWindow().getDecorView(), "Ride", R.string.aw_compartir_ruta);
		run(100);
		// the stand-in licence refuses: the "register or subscribe" dialog, and nothing is shared
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
				.startsWith(app.getString(R.string.aw_limite_compartir_rutas_sitios)));
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		// what the menu does once the check has passed: pick the format (KMZ) and share the file
		ReflectionHelpers.callInstanceMethod(list.getSupportFragmentManager().findFragmentByTag("rutas"), "showConfirmation",
				ReflectionHelpers.ClassParameter.from(int.class, 11));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Intent chooser = null;
		for (int k = 0; k < 60 && chooser == null; k++) {
			run(50);
			chooser = shadowOf(list).getNextStartedActivity();
		}
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(file.getPath().endsWith(".kmz"));
		assertSameRide(KmlParser.readKmz(file.getPath(), false));
		// delete from the row's menu: the track, and after a second question its waypoint
		pickFromRowMenu(list.getWindow().getDecorView(), "Ride", R.string.aw_eliminar_ruta);
		for (int k = 0; k < 2; k++) {
			run(100);
			ShadowDialog.getLatestDialog().findViewById(R.id.imageView1).performClick();
		}
		run(500);
		assertEquals(null, withText(list.getWindow().getDecorView(), "Ride"));
		SQLiteDatabase db = db();
		for (String table : new String[] {"tracks", "pois"}) {
			Cursor c = db.rawQuery("SELECT _id FROM " + table, null);
			assertEquals(0, c.getCount());
			c.close();
		}
		db.close();
	}

	/** Job: a track deleted in its viewer leaves my track list when the viewer closes. */
	@Test
	public void trackDeletedInItsViewerLeavesTheList() throws Exception {
		Track t = RutaTracker.loadRoute(write("ride.gpx", GPX).getPath(), null, "gpx", false);
		t.storage = TrackDatabase.DbLocation.MISRUTAS;
		assertTrue(t.save() > 0);
		SherlockFragmentActivity list = openMyTrackList();
		pickFromRowMenu(list.getWindow().getDecorView(), "Ride", R.string.aw_ver_ruta);
		TrackDatabase.getInstance(TrackDatabase.DbLocation.MISRUTAS).deleteTrack(t, true); // done in the viewer
		list.getSupportFragmentManager().findFragmentByTag("rutas").onActivityResult(4, Activity.RESULT_CANCELED, null);
		run(500);
		assertEquals(null, withText(list.getWindow().getDecorView(), "Ride"));
	}

	/** My track list, on its tracks tab. */
	private SherlockFragmentActivity openMyTrackList() throws Exception {
		Intent i = new Intent(app, ActivityRutasSitiosSelector.class);
		i.putExtra("mis_rutas", true);
		i.putExtra("aw", TrackDatabase.DbLocation.MISRUTAS.toString());
		SherlockFragmentActivity list = Robolectric.buildActivity(ActivityRutasSitiosSelector.class, i).setup().get();
		list.getSupportActionBar().selectTab(list.getSupportActionBar().getTabAt(1));
		run(1000);
		return list;
	}

	private static Location fix(double lat, double lon, double alt, long time, float speed) {
		Location l = fix(lat, lon, alt, time);
		l.setSpeed(speed);
		return l;
	}

	/** Rules: statistics while recording, and segments split by distance and by standing still; stored, exported on stop and read back. */
	@Test
	public void recordingStatisticsAndSegmentSplitting() throws Exception {
		Prefs.getEditor().putString("app_autodist", "0.25").putString("maxTimeNoMovNewSeg", "15").putBoolean("gps_nmea", false)
				.putBoolean("app_autogpx", true).commit();
		Prefs.refresh();
		app.getSyncManager().reloadSettings();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TrackLogger logger = (TrackLogger) TrackLogger.getServicio();
		logger.startNewTrack();
		assertTrue(logger.getTrack().persist());
		assertEquals(0, logger.startLogging(false, 0));
		run(100);
		long t0 = System.currentTimeMillis() - 3600000;
		for (int k = 0; k < 6; k++) // 111 m every 20 s, climbing 10 m each time
			feed(fix(40.0 + k * 0.001, -3.0, 600 + 10 * k, t0 + k * 20000));
		Track t = logger.getTrack();
		// over 250 m the fix that crosses the limit ends the segment and opens the next one
		assertEquals(2, t.segments.size());
		assertEquals(5, t.segments.get(0).points.size());
		assertEquals(2, t.segments.get(1).points.size());
		assertEquals(111.2 * 5, t.distance, 1);
		assertEquals(111.2 / 20, t.maxSpeed, 0.05); // measured over windows of at least 10 s
		assertEquals(111.2 / 20, t.segments.get(0).maxSpeed, 0.05); // the segment's maximum speed
		// each altitude is the mean of the fix and the altitude before it: 600, 605, 612.5, ... 640.3125
		assertEquals(40.3125, t.totalAscent, 0.001);
		assertEquals(640.3125, t.maxAltitude, 0.001); // the track's maximum altitude
		assertEquals(8, logger.gradient); // 9.69 m over 111 m, in whole percent
		// standing still for more than 15 s closes the segment; the next moving fix opens another
		feed(fix(40.0051, -3.0, 650, t0 + 120000, 0));
		feed(fix(40.006, -3.0, 650, t0 + 140000));
		feed(fix(40.007, -3.0, 650, t0 + 160000));
		assertEquals(3, t.segments.size());
		assertEquals(2, t.segments.get(2).points.size());
		final int[] saved = {0};
		logger.stopLogging(0, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				saved[0] = msg.what;
			}
		});
		for (int k = 0; k < 100 && saved[0] == 0; k++)
			run(50);
		assertEquals(268431361, saved[0]); // the track's "saved" message
		Track back = Track.loadTrack(t.databaseId, false, true, false, false, TrackDatabase.DbLocation.MISRUTAS);
		assertEquals(3, back.segments.size());
		assertEquals(5, back.segments.get(0).points.size());
		assertEquals(t.distance, back.distance, 1);
		assertEquals(t.segments.get(0).maxSpeed, back.segments.get(0).maxSpeed, 0.01);
		// stopping also wrote the GPX file (preference app_autogpx)
		File[] gpx = new File(app.settings.exportPath).listFiles((d, n) -> n.endsWith(".gpx"));
		assertEquals(1, gpx.length);
		assertEquals(3, RutaTracker.loadRoute(gpx[0].getPath(), null, "gpx", false).segments.size());
	}

	/** Rule: a recording survives the death of the process: the next start restores the logger, its track and its recording. */
	@Test
	public void recordingIsRestoredAfterProcessDeath() throws Exception {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TrackLogger logger = (TrackLogger) TrackLogger.getServicio();
		logger.startNewTrack();
		assertTrue(logger.getTrack().persist());
		logger.startLogging(false, 0);
		run(100);
		long t0 = System.currentTimeMillis() - 60000;
		feed(fix(40.0, -3.0, 600, t0));
		feed(fix(40.001, -3.0, 600, t0 + 20000));
		run(500);
		long id = logger.getTrack().databaseId;
		// the process dies: the next start finds the saved module list and the logger's saved state
		ReflectionHelpers.setStaticField(TrackLogger.class, "instance", null);
		app.getSyncManager().restoreServices(false);
		run(500);
		TrackLogger restored = (TrackLogger) TrackLogger.getServicio();
		assertTrue(restored != logger);
		assertEquals(id, restored.getTrack().databaseId);
		assertEquals(2, restored.getTrack().segments.get(0).points.size());
		assertTrue(app.settings.logging);
		feed(fix(40.002, -3.0, 600, t0 + 40000));
		assertEquals(3, restored.getTrack().currentSegment.points.size());
	}

	/** Rule: a Strava upload the server refuses (a token it does not know) is reported as failed, and nothing is stored. */
	@Test
	public void refusedStravaUploadIsReportedAsFailed() throws Exception {
		StubServer server = TestApp.serve(null);
		try {
			Prefs.getEditor().putString("strava_access_token", "expired").commit();
			Track t = RutaTracker.loadRoute(write("ride.gpx", GPX).getPath(), null, "gpx", false);
			final int[] result = {0};
			new StravaUploader().start(Robolectric.setupActivity(Activity.class), new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					result[0] = msg.what;
				}
			}, t, "0");
			for (int k = 0; k < 100 && result[0] == 0; k++)
				run(50);
			assertEquals(6783, result[0]);
			assertTrue(server.stravaUploads().isEmpty());
		} finally {
			TestApp.stop(server);
		}
	}
}
