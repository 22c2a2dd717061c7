package com.obdera.oruxmaps;

import static com.obdera.oruxmaps.TestApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aswings.R;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.misviews.MosaicView2;
import com.obdera.oruxmaps.servicios.NoticasAvisosLayerService;
import com.obdera.oruxmaps.servicios.RutaTracker;
import com.obdera.oruxmaps.servicios.TrackLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;
import unnamed.DashboardStore;
import unnamed.MapConfig;
import unnamed.MapPresenter;
import unnamed.QuickActionBar;
import unnamed.RouteCalculator;
import unnamed.Tile;
import unnamed.Track;
import unnamed.TrackDatabase;
import unnamed.TrackPoint;
import unnamed.Waypoint;

/** The map screen (ActivityMap2, MapPresenter, MosaicView2, VistaCursorGps, MapFragment) as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {

	private Aplicacion app;
	private StubServer server;

	@Before
	public void appStarted() throws Exception {
		app = (Aplicacion) RuntimeEnvironment.getApplication();
		for (int i = 0; i < 400 && app.getState() != Aplicacion.AppState.INICIADA; i++) {
			run(20);
		}
		assertEquals(Aplicacion.AppState.INICIADA, app.getState());
		// Robolectric keeps static fields from test to test: singletons of an earlier test's app are
		// dropped and the modules started again, as a new process would
		TestApp.dropSingletons(TrackLogger.class, RutaTracker.class, NoticasAvisosLayerService.class,
				DashboardStore.class, TrackDatabase.class, unnamed.LocationTracker.class, unnamed.CompassSensor.class,
				unnamed.BarometerManager.class, unnamed.TileCache.class);
		TestApp.restartModules(app);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void stopServer() throws Exception {
		TestApp.endApp();
		if (server != null) {
			TestApp.stop(server);
		}
	}

	private void startServer() throws Exception {
		File dir = new File(app.getFilesDir(), "stub");
		dir.mkdirs();
		server = TestApp.serve(dir);
	}

	/** Opens the map screen with the intent the dashboard sends and waits for its first map. */
	private ActivityMap2 openMap(Intent intent) throws InterruptedException {
		ActivityController<ActivityMap2> c = Robolectric.buildActivity(ActivityMap2.class, intent).setup();
		ActivityMap2 map = c.get();
		waitReady(map);
		return map;
	}

	private static void waitReady(ActivityMap2 map) throws InterruptedException {
		for (int i = 0; i < 250 && (presenter(map) == null || !presenter(map).isReady()); i++) {
			run(20);
		}
		run(100);
	}

	private ActivityMap2 openMap(int mode) throws InterruptedException {
		return openMap(new Intent(app, ActivityMap2.class).putExtra("modo", mode));
	}

	static MapPresenter presenter(ActivityMap2 map) {
		return ReflectionHelpers.getField(map, "mapPresenter");
	}

	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	private static Location fix(double lat, double lon, float acc, float bearing) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(acc);
		l.setBearing(bearing);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	private void feed(Location l) throws InterruptedException {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		run(100);
	}

	/** Picks the action bar item the user touches (0 actions, 1 maps, 2 filter, 6 main menu). */
	private static void menu(ActivityMap2 map, int id) {
		com.actionbarsherlock.view.Menu m = ReflectionHelpers.getField(map, "optionsMenu");
		map.onOptionsItemSelected(m.findItem(id));
	}

	/** Touches the item with that title in the quick-action popup the map shows now. */
	private static void pick(ActivityMap2 map, String title) {
		pick(map, "activePopup", title);
	}

	private static void pick(Object screen, String field, String title) {
		QuickActionBar bar = ReflectionHelpers.getField(screen, field);
		assertNotNull("no popup for " + title, bar);
		PopupWindow w = ReflectionHelpers.getField(bar, "window");
		View item = find(w.getContentView(), title);
		assertNotNull("no item " + title, item);
		item.performClick();
	}

	/** The quick-action row whose ActionItem has the title. */
	private static View find(View v, String title) {
		return TestApp.find(v, r -> r.getTag() instanceof unnamed.ActionItem && title.equals(((unnamed.ActionItem) r.getTag()).getTitle()));
	}

	private static MotionEvent touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		return e;
	}

	/** Raw screen point of the map centre, as MapPresenter.screenToMap counts it. */
	private static int[] centre(ActivityMap2 map) {
		View v = map.findViewById(R.id.mapaview);
		int h = map.getResources().getDisplayMetrics().heightPixels;
		return new int[] {v.getWidth() / 2, h - v.getHeight() / 2};
	}

	/** Draws the screen twice, letting the tiles asked for by the first drawing arrive, and saves the second. */
	private static Bitmap shot(ActivityMap2 map, String name) throws Exception {
		View root = map.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		run(1000);
		map.findViewById(R.id.mapaview).invalidate();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bmp;
	}

	/** Sets the map mode in the settings screen and comes back from it (request 0), as the user does. */
	private void setMapMode(ActivityMap2 map, String mode) {
		unnamed.Prefs.getPreferences().edit().putString("app_def_map_mode", mode).commit();
		menu(map, 6);
		pick(map, app.getString(R.string.configurar));
		shadowOf(map).receiveResult(next(), 0, null);
	}

	private static String alertText() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	/** Job: the map loads on start, draws its tiles, and follows the GPS fix with cursor and accuracy circle. */
	@Test
	public void mapDrawsTilesAndFollowsTheGpsFix() throws Exception {
		unnamed.Prefs.getPreferences().edit().putString("autoscroll", "400").commit();
		ActivityMap2 map = openMap(2);
		MapPresenter p = presenter(map);
		assertNotNull(p.getCurrentMap());
		assertEquals(app.getString(R.string.aw_grabar), ((TextView) map.findViewById(R.id.Tv_visor)).getText().toString());
		map.findViewById(R.id.bt_inicia).performClick();
		run(200);
		assertTrue(app.settings.tracking);
		feed(fix(40.4168, -3.7038, 20000, 0));
		Location at = p.getLocation();
		assertEquals(40.4168, at.getLatitude(), 1e-3);
		assertEquals(-3.7038, at.getLongitude(), 1e-3);
		Object cursor = ReflectionHelpers.getField(map, "cursorView");
		float acc = ReflectionHelpers.getField(cursor, "accuracyPx");
		float mpp = ReflectionHelpers.getField(cursor, "metersPerPixel");
		assertEquals(20000, acc * mpp, 1);
		View mv = map.findViewById(R.id.mapaview);
		Bitmap b = shot(map, "map-gps");
		Tile[] tiles = ReflectionHelpers.getField(mv, "tiles");
		assertTrue(tiles.length > 0 && tiles[0].bitmap != null);
		int[] loc = new int[2];
		mv.getLocationInWindow(loc);
		int cx = loc[0] + mv.getWidth() / 2, cy = loc[1] + mv.getHeight() / 2;
		// the tiles fill the map, the accuracy circle is drawn round the fix at the centre
		assertEquals(tiles[0].bitmap.getPixel(1, 1), b.getPixel(cx + 120, cy));
		assertTrue(tiles[0].bitmap.getPixel(1, 1) != b.getPixel(cx + 25, cy));

		// a drag stops the following and shows the centre mark; after "autoscroll" ms the map returns to the fix
		map.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
		map.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 300));
		map.onTouchEvent(touch(MotionEvent.ACTION_UP, 40, 300));
		assertEquals(View.VISIBLE, map.findViewById(R.id.centroview).getVisibility());
		assertTrue(p.getLocation().getLongitude() > -3.7038 + 0.01);
		run(600);
		assertEquals(View.INVISIBLE, map.findViewById(R.id.centroview).getVisibility());
		assertEquals(-3.7038, p.getLocation().getLongitude(), 1e-3);
	}

	/** Job: maps menu → map picker → the offline world map (the asset copied on first run) and an online source from the tile server. */
	@Test
	public void mapsMenuLoadsTheWorldMapAndAnOnlineSource() throws Exception {
		startServer();
		ActivityMap2 map = openMap(2);
		MapPresenter p = presenter(map);
		menu(map, 1);
		pick(map, app.getString(R.string.offline));
		Intent picker = next();
		assertEquals("com.obdera.oruxmaps.actividades.ActivityMapSelector", picker.getComponent().getClassName());
		MapConfig world = app.mapRegistry.findMapByName("world");
		assertNotNull(world);
		shadowOf(map).receiveResult(picker, 99, new Intent().putExtra("mapaId", world.fileSize));
		waitReady(map);
		assertEquals("world", p.getCurrentMap().mapId);
		shot(map, "map-world");
		Tile[] tiles = ReflectionHelpers.getField(map.findViewById(R.id.mapaview), "tiles");
		assertTrue(tiles[0].bitmap != null);

		menu(map, 1);
		pick(map, app.getString(R.string.online));
		picker = next();
		assertTrue(picker.getBooleanExtra("online", false));
		shadowOf(map).receiveResult(picker, 99, new Intent().putExtra("mapaName", "OpenStreetMap"));
		waitReady(map);
		assertEquals("OpenStreetMap", p.getCurrentMap().mapId);
		shot(map, "map-online");
		tiles = ReflectionHelpers.getField(map.findViewById(R.id.mapaview), "tiles");
		assertTrue(tiles[0].bitmap != null);
	}

	/** Jobs: drag pans, volume keys, pinch and double tap zoom; the map modes rotate the map (GPS bearing, north up). */
	@Test
	public void panZoomAndRotate() throws Exception {
		ActivityMap2 map = openMap(2);
		MapPresenter p = presenter(map);
		int[] before = p.getMapOffset(null);
		map.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
		map.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 250));
		map.onTouchEvent(touch(MotionEvent.ACTION_UP, 60, 250));
		int[] after = p.getMapOffset(null);
		assertEquals(before[0] + 40, after[0]);
		assertEquals(before[1] + 50, after[1]);

		map.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(after[0] + 10, p.getMapOffset(null)[0]);

		// volume keys: "app_zoom_vol" mode 2 scales the image one step each press
		assertEquals(1f, p.getZoom(), 0);
		map.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(1.1f, p.getZoom(), 1e-6);
		map.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(1f, p.getZoom(), 1e-6);

		// pinch out to twice the span: two levels deeper
		int level = p.getLevelIndex();
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		pc[0].x = 100; pc[0].y = 300; pc[1].x = 200; pc[1].y = 300;
		map.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
		map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		pc[0].x = 50; pc[1].x = 250;
		map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		waitReady(map);
		assertEquals(level + 2, p.getLevelIndex()); // a span twice as wide is two steps

		// double tap on the centre: centred there, one zoom step in
		int[] c = centre(map);
		int[] o = p.getMapOffset(null);
		long t0 = SystemClock.uptimeMillis();
		int[] acts = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
		for (int k = 0; k < 4; k++) {
			MotionEvent e = MotionEvent.obtain(k < 2 ? t0 : t0 + 100, t0 + 50 * k, acts[k], c[0], c[1], 0);
			e.setLocation(c[0], c[1]);
			map.onTouchEvent(e);
		}
		assertEquals(1.1f, p.getZoom(), 1e-6);
		assertEquals(o[0], p.getMapOffset(null)[0]);

		// map mode 2 (GPS bearing) turns the map with the fix's bearing; the default, 3, keeps north up
		MosaicView2 mv = (MosaicView2) map.findViewById(R.id.mapaview);
		assertTrue((Boolean) ReflectionHelpers.getField(mv, "rotating"));
		setMapMode(map, "2");
		map.findViewById(R.id.bt_inicia).performClick();
		feed(fix(40.4168, -3.7038, 10, 90));
		int base = (int) (float) (Float) ReflectionHelpers.getField(p, "baseAngle");
		assertEquals(base + 90, (int) (Integer) ReflectionHelpers.getField(mv, "angle"));

		// map mode 1 turns it with the compass: the device, lying flat, faces east
		android.hardware.SensorManager sm = (android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		org.robolectric.shadows.ShadowSensorManager ssm = shadowOf(sm);
		android.hardware.Sensor accel = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
		android.hardware.Sensor magnet = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
		ssm.addSensor(accel);
		ssm.addSensor(magnet);
		setMapMode(map, "1");
		for (int k = 0; k < 60; k++) {
			ssm.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(magnet, new float[] {-22f, 0f, -40f}).build());
			ssm.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(accel, new float[] {0f, 0f, 9.81f}).build());
		}
		run(100);
		assertEquals(base + 90, (int) (Integer) ReflectionHelpers.getField(mv, "angle"), 5);
	}

	/** Rules: a pixel of a level and its lat/lon go round trip; the zoom steps; the menus refuse while a map is loading. */
	@Test
	public void pixelLatLonRoundTripAndMenusWaitForTheMap() throws Exception {
		ActivityMap2 map = openMap(2);
		MapPresenter p = presenter(map);
		double[] ll = new double[2];
		int[] px = new int[2];
		p.getCurrentProjection().pixelsToLatLon(31000, 24000, ll);
		p.getCurrentProjection().latLonToPixelsInt(ll[0], ll[1], px);
		assertEquals(31000, px[0], 1);
		assertEquals(24000, px[1], 1);
		assertTrue(ll[0] > 35 && ll[0] < 50 && ll[1] > -20 && ll[1] < 0);

		// zoom steps: mode 2 only scales the image; mode 1 snaps back to native scale, and from there loads the next level
		int level = p.getLevelIndex();
		p.handleZoomOutMode(2);
		assertEquals(0.9f, p.getZoom(), 1e-6);
		p.handleZoomMode(1);
		assertEquals(1f, p.getZoom(), 1e-6);
		assertEquals(level, p.getLevelIndex());
		p.handleZoomMode(1);
		waitReady(map);
		assertEquals(level + 1, p.getLevelIndex());

		// while the next level loads, the action bar refuses and shows no menu
		assertTrue(p.loadMap(p.getCurrentMap(), p.getLevelIndex() + 1, true, p.getLocation()));
		menu(map, 6);
		assertNull(ReflectionHelpers.getField(map, "activePopup"));
		waitReady(map);
		menu(map, 6);
		assertNotNull(ReflectionHelpers.getField(map, "activePopup"));
	}

	/** Job: a Bluetooth GPS chosen in the settings opened from the map is used when the map starts the GPS. */
	@Test
	public void bluetoothGpsChosenInSettingsIsUsed() throws Exception {
		ActivityMap2 map = openMap(2);
		unnamed.Prefs.getPreferences().edit().putString("gps_bt_address", "00:11:22:33:44:55").commit();
		menu(map, 6);
		pick(map, app.getString(R.string.configurar));
		shadowOf(map).receiveResult(next(), 0, null);
		shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		map.findViewById(R.id.bt_inicia).performClick();
		run(200);
		assertTrue(app.settings.tracking);
		assertTrue(app.settings.externalGps);
	}

	/** Jobs: the actions, load, maps and main menus reach their targets. */
	@Test
	public void menusReachTheirTargets() throws Exception {
		ActivityMap2 map = openMap(2);
		String[][] main = {{"aw_avisos_noticias_l", "ActivityNoticiasSelector"}, {"aw_mis_rutas_y_sitios", "ActivityRutasSitiosSelector"},
				{"aw_rutas_y_sitios", "ActivityRutasSitiosAW_ClubsSelector"}, {"aw_friends_l", "ActivityMiPerfil"},
				{"aw_micuenta", "ActivityMiPerfil"}, {"configurar", "ActivityPreferencesXML"}, {"aw_ayuda", "ActivityHelp"},
				{"aw_acercade", "DialogActivityAcercade"}};
		for (String[] item : main) {
			menu(map, 6);
			pick(map, app.getString(app.getResources().getIdentifier(item[0], "string", "com.aswings")));
			assertTrue(item[0], next().getComponent().getClassName().endsWith("." + item[1]));
		}
		menu(map, 0);
		pick(map, app.getString(R.string.qa_carga_ruta));
		pick(map, app.getString(R.string.aw_desde_misrutas));
		Intent i = next();
		assertTrue(i.getComponent().getClassName().endsWith(".ActivityRutasSitiosSelector"));
		assertEquals("MISRUTAS", i.getStringExtra("aw"));
		menu(map, 0);
		pick(map, app.getString(R.string.qa_carga_ruta));
		pick(map, app.getString(R.string.aw_desde_rutasaw));
		assertTrue(next().getComponent().getClassName().endsWith(".ActivityCiudadesSelector"));
		menu(map, 0);
		pick(map, app.getString(R.string.aw_anadir_sitio_b));
		i = next();
		assertTrue(i.getComponent().getClassName().endsWith(".ActivityWptCreation"));
		assertEquals(presenter(map).getLocation().getLatitude(), i.getDoubleExtra("lat", 0), 1e-9);
		// maps menu: invert colours, kept in the settings
		boolean inverted = app.settings.invertColors;
		menu(map, 1);
		pick(map, app.getString(R.string.aw_invertir_mapa));
		assertEquals(!inverted, app.settings.invertColors);
		assertEquals(!inverted, unnamed.Prefs.getPreferences().getBoolean("map_invert", inverted));
		// the filter: the info dialog first, the type selector once "don't show again" is ticked
		menu(map, 2);
		run(100);
		assertNotNull(map.getSupportFragmentManager().findFragmentByTag(""));
		unnamed.Prefs.getPreferences().edit().putBoolean("info_sitios", true).commit();
		menu(map, 2);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Jobs: the record/pause/stop buttons drive the track logger; "new track" starts a new track. */
	@Test
	public void recordPauseNewTrackAndStop() throws Exception {
		ActivityMap2 map = openMap(2);
		TrackLogger logger = (TrackLogger) TrackLogger.getServicio();
		map.findViewById(R.id.bt_pausa).performClick();
		run(200);
		assertTrue(app.settings.logging);
		Track first = logger.getTrack();
		assertTrue(first.databaseId > -1);
		for (int k = 0; k < 3; k++) {
			feed(fix(40.0 + k * 0.001, -3.0, 5, 0));
		}
		assertEquals(3, first.currentSegment.points.size());
		assertEquals(app.getString(R.string.aw_pausar), ((TextView) map.findViewById(R.id.bt_pausa)).getText().toString());
		map.findViewById(R.id.bt_pausa).performClick();
		run(200);
		assertFalse(app.settings.logging);
		assertEquals(app.getString(R.string.msg_trck_ok), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.aw_continuar), ((TextView) map.findViewById(R.id.bt_pausa)).getText().toString());
		// a track exists: dialog 1 offers continue / new segment / new track
		map.findViewById(R.id.bt_pausa).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.image3).performClick();
		run(200);
		assertTrue(app.settings.logging);
		assertTrue(logger.getTrack() != first && logger.getTrack().databaseId != first.databaseId);
		feed(fix(40.01, -3.0, 5, 0));
		// back is refused while recording; a long touch on a dashboard field opens its picker
		assertTrue(map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(map.isFinishing());
		Dialog before = ShadowDialog.getLatestDialog();
		map.findViewById(R.id.Ll_vel).performLongClick();
		assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		// stop: recording and GPS end, the finished track opens
		map.findViewById(R.id.bt_inicia).performClick();
		run(200);
		assertFalse(app.settings.logging);
		// without an account the track opens for viewing, not for upload
		Intent view = next();
		assertTrue(view.getComponent().getClassName().endsWith(".ActivityRutaVistaSelector"));
		assertEquals(logger.getTrack().databaseId, view.getLongExtra("rutaId", -2));
		// now back twice closes the map
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(map.isFinishing());
	}

	/** Jobs: single tap on a waypoint opens its popup (view, edit, navigate, delete); long press offers its menu. */
	@Test
	public void waypointPopupAndLongPressMenu() throws Exception {
		ActivityMap2 map = openMap(2);
		MapPresenter p = presenter(map);
		TrackLogger logger = (TrackLogger) TrackLogger.getServicio();
		Location at = p.getLocation();
		Waypoint w = new Waypoint(logger.getTrack(), 0, 0, at.getLongitude(), at.getLatitude(), 0f, new java.util.Date(), 0, "Fuente", "");
		w.source = TrackDatabase.DbLocation.MISRUTAS;
		w.save();
		logger.addPoint(w, false);
		assertTrue(w.dbId > -1);
		int[] c = centre(map);
		String[][] actions = {{"ver", "ActivityVisorSitioSelector"}, {"editar", "ActivityWptCreation"}};
		for (String[] a : actions) {
			assertTrue(map.onSingleTap(touch(MotionEvent.ACTION_UP, c[0], c[1])));
			PopupWindow pw = ReflectionHelpers.getField(map, "popupWindow");
			assertEquals("Fuente", ((TextView) pw.getContentView().findViewById(R.id.textView1)).getText().toString());
			pw.getContentView().findViewById(map.getResources().getIdentifier(a[0], "id", "com.aswings")).performClick();
			Intent i = next();
			assertTrue(a[0], i.getComponent().getClassName().endsWith("." + a[1]));
		}
		map.onSingleTap(touch(MotionEvent.ACTION_UP, c[0], c[1]));
		PopupWindow pw = ReflectionHelpers.getField(map, "popupWindow");
		pw.getContentView().findViewById(R.id.navegar).performClick();
		run(100);
		unnamed.CustomDialogFragment nav = (unnamed.CustomDialogFragment) map.getSupportFragmentManager().findFragmentByTag("");
		nav.getDialog().findViewById(R.id.imageView1).performClick();
		Intent go = next();
		assertEquals("google.navigation:ll=" + at.getLatitude() + "," + at.getLongitude() + (((android.widget.RadioButton) nav.findView(R.id.Rb_en_coche)).isChecked() ? "" : "&mode=w"),
				go.getData().toString());

		// a long press on one's own waypoint lifts it; dragging and letting go saves where it lands
		int x0 = w.pixelX, y0 = w.pixelY;
		map.onLongPressAt(touch(MotionEvent.ACTION_DOWN, c[0], c[1]));
		assertTrue((Boolean) ReflectionHelpers.getField(map, "draggingWaypoint"));
		int px = w.pixelX;
		map.onTouchEvent(touch(MotionEvent.ACTION_DOWN, c[0], c[1]));
		map.onTouchEvent(touch(MotionEvent.ACTION_MOVE, c[0] + 40, c[1]));
		map.onTouchEvent(touch(MotionEvent.ACTION_UP, c[0] + 40, c[1]));
		assertEquals(px + 40, w.pixelX);
		assertTrue(w.longitude > at.getLongitude());
		assertEquals(w.longitude, TrackDatabase.getInstance(TrackDatabase.DbLocation.MISRUTAS).getPoi(w.dbId, false).longitude, 1e-9);
		w.pixelX = x0;
		w.pixelY = y0;
		map.onSingleTap(touch(MotionEvent.ACTION_UP, c[0], c[1]));
		pw = ReflectionHelpers.getField(map, "popupWindow");
		pw.getContentView().findViewById(R.id.eliminar).performClick();
		assertFalse(logger.getTrack().waypoints.contains(w));
		assertNull(TrackDatabase.getInstance(TrackDatabase.DbLocation.MISRUTAS).getPoi(w.dbId, false));
		assertFalse(map.onSingleTap(touch(MotionEvent.ACTION_UP, c[0], c[1])));

		// long press away from waypoints: centre here / maps here / search / add a waypoint here
		String[] opts = map.getResources().getStringArray(R.array.long_press_opt);
		map.onLongPressAt(touch(MotionEvent.ACTION_DOWN, c[0] + 50, c[1]));
		pick(map, opts[3]);
		Intent add = next();
		assertTrue(add.getComponent().getClassName().endsWith(".ActivityWptCreation"));
		assertEquals(at.getLatitude(), add.getDoubleExtra("lat", 0), 0.5);
		assertTrue(add.getDoubleExtra("lon", 0) > at.getLongitude());
		map.onLongPressAt(touch(MotionEvent.ACTION_DOWN, c[0] + 50, c[1]));
		pick(map, opts[2]);
		assertTrue(next().getComponent().getClassName().endsWith(".ActivitySearch"));
		// maps at that point: the world map is offered and opens there
		map.onLongPressAt(touch(MotionEvent.ACTION_DOWN, c[0] + 50, c[1]));
		pick(map, opts[1]);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		waitReady(map);
		assertEquals("world", p.getCurrentMap().mapId);
		assertEquals(add.getDoubleExtra("lon", 0), p.getLocation().getLongitude(), 0.5);
		// centre here: 50 px east at this level
		int[] o = p.getMapOffset(null);
		map.onLongPressAt(touch(MotionEvent.ACTION_DOWN, c[0] + 50, c[1]));
		pick(map, opts[0]);
		assertEquals(o[0] + 50, p.getMapOffset(null)[0], 1);
		assertEquals(o[1], p.getMapOffset(null)[1], 1);
	}

	/** Jobs: a geo: URI opens the new-waypoint screen and a search intent the search screen; their results move the map. */
	@Test
	public void geoUriSearchAndResults() throws Exception {
		Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=40.5,-3.6&name=Fuente_Vieja"), app, ActivityMap2.class);
		ActivityMap2 map = openMap(geo);
		Intent wpt = next();
		assertTrue(wpt.getComponent().getClassName().endsWith(".ActivityWptCreation"));
		assertEquals(40.5, wpt.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(-3.6, wpt.getDoubleExtra("lon", 0), 1e-9);
		assertEquals("Fuente Vieja", wpt.getStringExtra("name"));
		// the new waypoint comes back (request 11): it joins the track and the map centres on it
		TrackLogger logger = (TrackLogger) TrackLogger.getServicio();
		Waypoint w = new Waypoint(logger.getTrack(), 0, 0, -3.6, 40.5, 0f, new java.util.Date(), 0, "Fuente Vieja", "");
		w.source = TrackDatabase.DbLocation.MISRUTAS;
		w.save();
		shadowOf(map).receiveResult(wpt, -1, new Intent().putExtra("wpt_id", w.dbId));
		assertEquals(40.5, presenter(map).getLocation().getLatitude(), 1e-4);
		assertEquals(1, logger.getTrack().waypoints.size());

		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "Vigo");
		ReflectionHelpers.callInstanceMethod(map, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, search));
		Intent s = next();
		assertTrue(s.getComponent().getClassName().endsWith(".ActivitySearch"));
		assertEquals("Vigo", s.getStringExtra("cadena"));
		// a map download link opens the map picker
		ReflectionHelpers.callInstanceMethod(map, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.openandromaps.org/maps/spain.zip"))));
		Intent dl = next();
		assertTrue(dl.getComponent().getClassName().endsWith(".ActivityMapSelector"));
		assertEquals("http://www.openandromaps.org/maps/spain.zip", dl.getDataString());
		// a search result (request 11 with lat/lon) moves the map there
		shadowOf(map).receiveResult(s, -1, new Intent().putExtra("lat", 42.24).putExtra("lon", -8.72));
		assertEquals(-8.72, presenter(map).getLocation().getLongitude(), 1e-4);
	}


	/** Job: results of the screens the map opens: a route from the selectors, a route file, the new track's info. */
	@Test
	public void resultsFromOpenedScreens() throws Exception {
		ActivityMap2 map = openMap(2);
		RutaTracker tracker = (RutaTracker) RutaTracker.getServicio();
		// a route chosen in the selectors (request 10, result 364) is followed
		Track r = new Track().activate();
		r.name = "Paseo";
		for (int k = 0; k < 5; k++) {
			r.currentSegment.points.add(new TrackPoint(-8.72 + k * 0.001, 42.24, 0f, k * 1000L));
		}
		r.storage = TrackDatabase.DbLocation.MISRUTAS;
		assertTrue(r.persist());
		menu(map, 6);
		pick(map, app.getString(R.string.aw_mis_rutas_y_sitios));
		shadowOf(map).receiveResult(next(), 364, new Intent().putExtra("route", r.databaseId).putExtra("aw", "MISRUTAS"));
		for (int i = 0; i < 100 && tracker.getRoute() == null; i++) {
			run(20);
		}
		assertEquals("Paseo", tracker.getRoute().name);
		assertEquals(4, (int) (Integer) ReflectionHelpers.getField(map, "mode"));
		waitReady(map);
		assertEquals(42.24, presenter(map).getLocation().getLatitude(), 0.01);

		// a GPX file from the file chooser (request 3; the chooser itself sits behind licence feature 9)
		File gpx = new File(app.settings.exportPath, "ruta.gpx");
		gpx.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(gpx)) {
			out.write(("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>Orilla</name><trkseg>"
					+ "<trkpt lat=\"43.0\" lon=\"-2.0\"></trkpt><trkpt lat=\"43.01\" lon=\"-2.0\"></trkpt></trkseg></trk></gpx>").getBytes("UTF-8"));
		}
		java.util.ArrayList<File> chosen = new java.util.ArrayList<File>();
		chosen.add(gpx);
		ReflectionHelpers.callInstanceMethod(map, "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, 3),
				ReflectionHelpers.ClassParameter.from(int.class, -1),
				ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().putExtra("results", chosen)));
		Track paseo = tracker.getRoute();
		for (int i = 0; i < 100 && tracker.getRoute() == paseo; i++) {
			run(20);
		}
		assertEquals(43.0, tracker.getRoute().firstTrackPoint().latitude, 1e-6);

		// the info of a new track (request 13) names the recorded track
		ReflectionHelpers.callInstanceMethod(map, "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, 13),
				ReflectionHelpers.ClassParameter.from(int.class, -1),
				ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().putExtra("nombre", "Mañana").putExtra("ciudad", "Vigo")));
		assertEquals("Mañana", ((TrackLogger) TrackLogger.getServicio()).getTrack().name);
	}

	/** Licence-gated actions stay gated: route builder (2), map creator (1), group route (6), import from file (9). */
	@Test
	public void gatedActionsShowTheExpiryDialog() throws Exception {
		ActivityMap2 map = openMap(16);
		assertTrue(alertText().startsWith(app.getString(R.string.aw_limite_calcular_rutas)));
		assertFalse((Boolean) ReflectionHelpers.getField(map, "buildingRoute"));
		menu(map, 0);
		pick(map, app.getString(R.string.aw_ruta_grupo_start));
		assertTrue(alertText().startsWith(app.getString(R.string.aw_limite_ruta_grupo)));
		menu(map, 0);
		pick(map, app.getString(R.string.qa_carga_ruta));
		pick(map, app.getString(R.string.aw_desde_fichero));
		assertTrue(alertText().startsWith(app.getString(R.string.aw_limite_importar_rutas_sitios)));
		menu(map, 1);
		pick(map, app.getString(R.string.aw_crear_mapa));
		assertTrue(alertText().startsWith(app.getString(R.string.aw_limite_mapas)));
		assertFalse((Boolean) ReflectionHelpers.getField(map, "creatingMap"));
		assertNull(next());
		// "group route" from the dashboard without an account sends to the profile screen
		openMap(8);
		assertTrue(next().getComponent().getClassName().endsWith(".ActivityMiPerfil"));
	}

	/** Jobs behind the route builder's check: RouteCalculator against the routing server, the route shown and exported. */
	@Test
	public void calculatedRouteIsFollowedAndExported() throws Exception {
		startServer();
		ActivityMap2 map = openMap(4);
		// "follow a route" from the dashboard: the first map event brings up the load menu
		assertNotNull(find(((PopupWindow) ReflectionHelpers.getField(ReflectionHelpers.getField(map, "activePopup"), "window")).getContentView(),
				app.getString(R.string.aw_desde_misrutas)));
		Track draft = new Track().activate();
		draft.currentSegment.points.add(new TrackPoint(-3.70, 40.41, 0f, 0L));
		draft.currentSegment.points.add(new TrackPoint(-3.68, 40.43, 0f, 0L));
		new RouteCalculator().calculate(draft, "foot", null, "en_US", null, (android.os.Handler) ReflectionHelpers.getField(map, "mapHandler"));
		RutaTracker tracker = (RutaTracker) RutaTracker.getServicio();
		for (int i = 0; i < 200 && tracker.getRoute() == null; i++) {
			run(20);
		}
		Track route = tracker.getRoute();
		assertNotNull(route);
		assertTrue(route.currentSegment.points.size() >= 2);
		assertEquals(40.41, route.firstTrackPoint().latitude, 1e-3);
		waitReady(map);
		Location at = presenter(map).getLocation();
		assertEquals(40.42, at.getLatitude(), 0.02);
		assertEquals(-3.69, at.getLongitude(), 0.02);
		shot(map, "map-route");

		// the route's alarms are switched on, and the route reversed, from the actions menu
		menu(map, 0);
		pick(map, app.getString(R.string.aw_alarma_sitio_on));
		assertTrue(app.settings.wptAlarmEnabled);
		menu(map, 0);
		pick(map, app.getString(R.string.aw_alarma_ruta_on));
		assertTrue(app.settings.routeAlarmEnabled);
		TrackPoint end = route.lastTrackPoint();
		menu(map, 0);
		pick(map, app.getString(R.string.aw_invertir_ruta));
		assertEquals(end.latitude, tracker.getRoute().firstTrackPoint().latitude, 1e-9);

		// the followed route is exported from the actions menu
		menu(map, 0);
		pick(map, app.getString(R.string.aw_exportar_ruta));
		AlertDialog export = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(export).clickOnItem(0);
		File dir = new File(app.settings.exportPath);
		for (int i = 0; i < 100 && (dir.list() == null || dir.list().length == 0); i++) {
			run(20);
		}
		assertTrue(dir.list().length > 0);

		// a route the server refuses: its message is shown and the map closes
		Track one = new Track().activate();
		one.currentSegment.points.add(new TrackPoint(-3.70, 40.41, 0f, 0L));
		new RouteCalculator().calculate(one, "foot", null, "en_US", null, (android.os.Handler) ReflectionHelpers.getField(map, "mapHandler"));
		for (int i = 0; i < 400 && !map.isFinishing(); i++) {
			run(20);
		}
		assertTrue(map.isFinishing());
		assertEquals(app.getString(R.string.err_mapquest), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** Jobs: screenshot sharing; the clear-track and barometer calibration dialogs. */
	@Test
	public void screenshotAndDialogs() throws Exception {
		ActivityMap2 map = openMap(2);
		menu(map, 0);
		pick(map, app.getString(R.string.qa_share_screenshot));
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(png.length() > 0);

		TrackLogger logger = (TrackLogger) TrackLogger.getServicio();
		Track old = logger.getTrack();
		map.showDialog(11);
		run(100);
		unnamed.CustomDialogFragment clear = (unnamed.CustomDialogFragment) map.getSupportFragmentManager().findFragmentByTag("");
		clear.getDialog().findViewById(R.id.imageView1).performClick();
		assertTrue(logger.getTrack() != old);

		map.showDialog(106);
		ShadowDialog.getLatestDialog().findViewById(R.id.image2).performClick();
		assertTrue((Boolean) ReflectionHelpers.getField(logger, "calibrating"));
	}

	/** Job: the map tab of the site viewer (MapFragment) shows the site, centred, with its coordinates. */
	@Test
	public void siteViewerMapTab() throws Exception {
		Track t = new Track().activate();
		Waypoint w = new Waypoint(t, 0, 0, -8.72, 42.24, 35f, new java.util.Date(), 0, "Castro", "");
		w.source = TrackDatabase.DbLocation.MISRUTAS;
		w.save();
		Intent i = new Intent(app, com.obdera.oruxmaps.actividades.ActivityVisorSitioSelector.class)
				.putExtra("aw", "MISRUTAS").putExtra("poiId", w.dbId);
		com.actionbarsherlock.app.SherlockFragmentActivity viewer = Robolectric.buildActivity(
				com.obdera.oruxmaps.actividades.ActivityVisorSitioSelector.class, i).setup().get();
		com.actionbarsherlock.app.ActionBar bar = viewer.getSupportActionBar();
		bar.selectTab(bar.getTabAt(bar.getTabCount() - 1));
		run(200);
		unnamed.MapFragment f = (unnamed.MapFragment) viewer.getSupportFragmentManager().findFragmentByTag("ST-3");
		View root = f.getView();
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 470);
		MapPresenter p = ReflectionHelpers.getField(f, "mapController");
		for (int k = 0; k < 100 && !"Castro".contentEquals(((TextView) root.findViewById(R.id.textoSitio)).getText()); k++) {
			run(20);
		}
		for (int k = 0; k < 100 && !p.isReady(); k++) {
			run(20);
		}
		assertEquals("Castro", ((TextView) root.findViewById(R.id.textoSitio)).getText().toString());
		assertEquals(42.24, p.getLocation().getLatitude(), 1e-3);
		assertEquals(-8.72, p.getLocation().getLongitude(), 1e-3);
		assertTrue(((TextView) root.findViewById(R.id.tv_lat)).getText().toString().contains("42"));
		// a tap on the site's flag (drawn above the point) shows its popup
		View mv = root.findViewById(R.id.mapaview);
		Waypoint site = ((com.obdera.oruxmaps.actividades.ActivityVisorSitioSelector) viewer).getRoute().firstWaypoint();
		int y = viewer.getResources().getDisplayMetrics().heightPixels - mv.getHeight() / 2 - (int) (float) (Float) ReflectionHelpers.getField(site, "anchorOffset");
		long t0 = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, mv.getWidth() / 2, y, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_UP, mv.getWidth() / 2, y, 0));
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertEquals("Castro", ((TextView) pop.getContentView().findViewById(R.id.textView1)).getText().toString());
		// the volume keys zoom the map tab
		viewer.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(1.1f, p.getZoom(), 1e-6);
		// its maps menu opens the map picker, whose answer loads the map in the tab
		f.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(viewer, 0, 11, 0, 0, ""));
		pick(f, "popupMenu", app.getString(R.string.offline));
		Intent picker = next();
		assertTrue(picker.getComponent().getClassName().endsWith(".ActivityMapSelector"));
		shadowOf(viewer).receiveResult(picker, 99, new Intent().putExtra("mapaId", app.mapRegistry.findMapByName("world").fileSize));
		for (int k = 0; k < 100 && !"world".equals(p.getCurrentMap().mapId); k++) {
			run(20);
		}
		assertEquals("world", p.getCurrentMap().mapId);
	}
}
