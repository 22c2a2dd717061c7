/*
 * Robolectric tests that drive the app's map screens and loaders end to end against a stub HTTP
 * server started once for the class. Before each test the app must have reached its started state,
 * the map database singleton is reset and the maps are scanned again, so each test sees only the
 * files it writes. Tests build map folders, MBTiles files, catalogue XML and HGT files on disk
 * with the static helpers at the bottom, then open activities, click views and check what the
 * registries and tile loaders return. waitFor and settle advance the app's work between steps, and
 * loadTile turns a map into one delivered Tile.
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
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.aswings.R;
import com.obdera.oruxmaps.actividades.ActivityCiudadesSelector;
import com.obdera.oruxmaps.actividades.ActivityMapDownloader;
import com.obdera.oruxmaps.actividades.ActivityMapSelector;
import com.obdera.oruxmaps.actividades.ActivitySearch;
import com.obdera.oruxmaps.actividades.ActivityWmsCreation;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import unnamed.CityRepository;
import unnamed.GeoidReader;
import unnamed.HgtElevationReader;
import unnamed.MapConfig;
import unnamed.MapDatabase;
import unnamed.MapProjection;
import unnamed.MercatorProjection;
import unnamed.Protocol;
import unnamed.ProtocolFactory;
import unnamed.Tile;
import unnamed.TileCache;
import unnamed.Waypoint;
import unnamed.AddressLookup;

/** The map catalogue, map files, tile loaders, map picker, WMS, downloader, search and cities, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapSourcesTest {
	/**
	 * Shared by every test in the class; tests register cities, pack files and downloadable files
	 * on it before they trigger the app's requests.
	 */
	private static StubServer server;
	/**
	 * The app instance under test, reread before each test so that no test keeps the previous
	 * one's reference.
	 */
	private Aplicacion app;

	@BeforeClass
	public static void startServer() throws Exception {
		// Passing null is expected to start the server with its default content, which the
		// online-catalogue tests rely on for OpenStreetMap, the base WMS and the mapsforge source.
		server = TestApp.serve(null);
	}

	@AfterClass
	public static void stopServer() {
		TestApp.stop(server);
	}

	@Before
	public void appStarted() throws Exception {
		app = Aplicacion.instance;
		// Every later step reads registries that exist only once start-up is complete, so the test
		// blocks until the state is INICIADA or waitFor fails.
		waitFor(() -> app.getState() == Aplicacion.AppState.INICIADA);
		// the map database is a process singleton: point it at this test's app, as a fresh process would
		for (String f : new String[]{"instance", "inactiveMaps"}) {
			// Setting both static fields to null forces the next access to build a new database
			// and inactive-map set for this app, instead of reusing state left by an earlier test.
			Field field = MapDatabase.class.getDeclaredField(f);
			field.setAccessible(true);
			field.set(null, null);
		}
		// Rescans after the reset so the registry and the database agree before the test writes
		// its own files; the source tree is then rebuilt with a forced reload.
		app.mapRegistry.scanMaps();
		app.mapSourceRegistry.getSourceTree(true);
	}

	@After
	public void endApp() throws Exception {
		// Each test ends the app so the next @Before waits for a fresh start.
		TestApp.endApp();
	}

	// ---- J1, J2, J20: offline tree from a scan of otrk2 folders and .mbtiles; offline picks stay behind the licence ----
	@Test
	public void rescanListsOtrk2AndMbtilesMapsInTheOfflineTree() throws Exception {
		// The bounds of XYZ tile (2005, 1544) at zoom 12; the otrk2 map covers exactly that one
		// tile, so its single stored tile lines up with it.
		double[] box = tileBox(12, 2005, 1544);
		makeOtrk2(new File(app.settings.mapsPath, "Area/Town"), "Town", "WGS84", 12, box);
		makeMbtiles(new File(app.settings.mapsPath, "Hills.mbtiles"), "Hills", 3, 5);

		ActivityMapSelector picker = Robolectric.buildActivity(ActivityMapSelector.class, new Intent()).setup().get();
		ActivityMapSelector.MapsFragment offline = (ActivityMapSelector.MapsFragment) picker.getSupportFragmentManager()
				.findFragmentByTag("offline");
		// Menu item id 100 is what the picker's fragment takes as a rescan; the same id is used
		// for reload in the online and datum tests.
		offline.onOptionsItemSelected(new ActionMenuItem(picker, 0, 100, 0, 0, null));
		// Three maps are expected: the two written here and the "world" map the registry already
		// holds, as the locking test shows.
		waitFor(() -> app.mapRegistry.getMaps().size() == 3 && findButton(picker, "Hills") != null);

		ArrayList<String> kinds = new ArrayList<String>();
		for (MapConfig m : app.mapRegistry.getMaps()) kinds.add(m.mapId + " " + m.mapFileName);
		// Each entry is the map id and its mapFileName value, which the registry sets per map
		// kind; the test pins the values it expects for an otrk2 folder and an MBTiles file.
		assertTrue(kinds.toString(), kinds.containsAll(Arrays.asList("Town 3.0", "Hills 5.0")));
		double lat = (box[0] + box[1]) / 2, lon = (box[2] + box[3]) / 2;
		// The centre of the tile box must resolve to the folder map, so it has to rank above the
		// world map there.
		assertEquals("Town", app.mapRegistry.findTopMapAt(lon, lat).mapId);
		// as the next start reads them back from the map database: same place, same tile
		app.mapRegistry.loadMaps();
		MapConfig stored = app.mapRegistry.findTopMapAt(lon, lat);
		// Both coordinates must land at about pixel 128 of the one 256 px tile, the centre, with
		// one pixel of slack for rounding after the reload from the database.
		int[] px = stored.levels[0].getProjection().latLonToPixelsInt(lat, lon, new int[2]);
		assertEquals(128, px[0], 1);
		assertEquals(128, px[1], 1);
		// Tile (0, 0) at zoom 12 is the only row written by makeOtrk2, filled with green, so any
		// pixel of it must be green.
		assertEquals(Color.GREEN, loadTile(stored, 12, 0, 0).bitmap.getPixel(10, 10));

		// The map sits in Area/Town, so the folder button has to be opened before the Town button
		// becomes visible.
		findButton(picker, "Area").performClick();
		Button town = findButton(picker, "Town");
		assertNotNull(town);
		town.performClick();
		settle(100);
		// without a licence an offline pick is refused and the picker stays open
		assertFalse(picker.isFinishing());
		// The refusal is shown as an alert dialog while the picker stays open.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	// ---- J1, J3: the online list picks a source by name; reload re-reads the catalogue (malformed entries skipped) ----
	@Test
	public void onlineListReloadsTheCatalogueAndReturnsThePickedSource() throws Exception {
		Intent intent = new Intent().putExtra("online", true);
		ActivityController<ActivityMapSelector> c = Robolectric.buildActivity(ActivityMapSelector.class, intent).setup();
		ActivityMapSelector picker = c.get();
		assertNotNull(findButton(picker, "OpenStreetMap"));
		assertNotNull(findButton(picker, "WMS:Base map"));
		assertNotNull(findButton(picker, "Mapnik->mapsforge"));

		// Writing this file replaces the catalogue: after reload the built-in OpenStreetMap entry
		// is gone, the entry with an unknown projection and the one without a url are dropped, and
		// only Topo remains.
		writeFile(new File(app.settings.mapsPath, "onlinemapsources.xml"), "<onlinemapsources>"
				+ source(7, "Topo", "http://topo.example/{$z}/{$x}/{$y}.png", "MERCATORESFERICA")
				+ source(8, "Broken", "http://broken.example/{$z}/{$x}/{$y}.png", "NOSUCHPROJECTION")
				+ "<onlinemapsource uid=\"9\"><name>No url</name><minzoom>0</minzoom><maxzoom>3</maxzoom></onlinemapsource>"
				+ "</onlinemapsources>");
		ActivityMapSelector.MapsFragment online = (ActivityMapSelector.MapsFragment) picker.getSupportFragmentManager()
				.findFragmentByTag("online");
		online.onOptionsItemSelected(new ActionMenuItem(picker, 0, 100, 0, 0, null));
		assertNull(findButton(picker, "OpenStreetMap"));
		assertNull(findButton(picker, "Broken"));
		assertNull(findButton(picker, "No url"));
		findButton(picker, "Topo").performClick();
		// The picker is expected to finish with result code 99 and the source's name in the
		// "mapaName" extra.
		assertEquals(99, shadowOf(picker).getResultCode());
		assertEquals("Topo", shadowOf(picker).getResultIntent().getStringExtra("mapaName"));
		assertTrue(picker.isFinishing());
	}

	// ---- J4: locking a folder hides its maps from scans; unlocking brings them back ----
	@Test
	public void lockingAFolderDropsItsMapsAndUnlockingRestoresThem() throws Exception {
		makeOtrk2(new File(app.settings.mapsPath, "Area/Town"), "Town", "WGS84", 12, tileBox(12, 2005, 1544));
		app.mapRegistry.scanMaps();
		ActivityMapSelector picker = Robolectric.buildActivity(ActivityMapSelector.class, new Intent()).setup().get();
		// A long click on a folder toggles its lock; the first click locks Area and removes Town
		// from the registry.
		findButton(picker, "Area").performLongClick();
		waitFor(() -> !mapIds().contains("Town"));
		// Extra settling lets the lock reach storage before the picker closes and a rescan reads
		// it back.
		settle(200);
		picker.finish();
		app.mapRegistry.scanMaps();
		// With Area locked only the world map is left after a rescan.
		assertEquals(Arrays.asList("world"), mapIds());

		ActivityMapSelector picker2 = Robolectric.buildActivity(ActivityMapSelector.class, new Intent()).setup().get();
		// A second long click in a new picker unlocks the folder and Town comes back on the next
		// scan, ahead of world.
		findButton(picker2, "Area").performLongClick();
		waitFor(() -> mapIds().contains("Town") && findButton(picker2, "Town") != null);
		app.mapRegistry.scanMaps();
		assertEquals(Arrays.asList("Town", "world"), mapIds());
	}

	// ---- J4: locking and unlocking a folder leaves a sibling whose name begins with the folder's alone ----
	@Test
	public void lockingAFolderLeavesASiblingWithALongerName() throws Exception {
		makeOtrk2(new File(app.settings.mapsPath, "Area/Town"), "Town", "WGS84", 12, tileBox(12, 2005, 1544));
		// "Area2" starts with the text "Area", so this checks that locking and unlocking Area does
		// not touch a folder whose path only shares that prefix.
		makeOtrk2(new File(app.settings.mapsPath, "Area2/Hill"), "Hill", "WGS84", 12, tileBox(12, 2005, 1544));
		app.mapRegistry.scanMaps();
		ActivityMapSelector picker = Robolectric.buildActivity(ActivityMapSelector.class, new Intent()).setup().get();
		findButton(picker, "Area").performLongClick();
		waitFor(() -> !mapIds().contains("Town"));
		settle(200);
		picker.finish();
		ActivityMapSelector picker2 = Robolectric.buildActivity(ActivityMapSelector.class, new Intent()).setup().get();
		findButton(picker2, "Area").performLongClick();
		waitFor(() -> mapIds().contains("Town"));
		settle(200);
		// Hill must appear exactly once in the tree after the lock and unlock, neither dropped nor
		// added twice.
		assertEquals(1, countNodes(app.mapRegistry.getTree(), "Hill"));
		// as the next start reads them back from the map database
		app.mapRegistry.loadMaps();
		// Reloading from the map database must bring back all three maps, with Hill still present
		// after Area's lock and unlock.
		assertEquals(Arrays.asList("Hill", "Town", "world"), mapIds());
	}

	/**
	 * Depth-first count of tree nodes whose name equals name, including the node itself; for
	 * example a tree of root → Area2 → Hill gives 1 for "Hill".
	 */
	private static int countNodes(unnamed.TreeNode<MapConfig> node, String name) {
		int n = name.equals(node.getName()) ? 1 : 0;
		for (unnamed.TreeNode<MapConfig> child : node.getChildren()) n += countNodes(child, name);
		return n;
	}

	/**
	 * Map ids in the registry's own order; tests compare this list with an expected order, so the
	 * order matters.
	 */
	private ArrayList<String> mapIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (MapConfig m : app.mapRegistry.getMaps()) ids.add(m.mapId);
		return ids;
	}

	// ---- J7, J8, J5: a user WMS from the server's GetCapabilities: tested, saved with its credentials, edited, deleted ----
	@Test
	public void wmsFromCapabilitiesIsTestedSavedEditedAndDeleted() throws Exception {
		ActivityMapSelector picker = Robolectric.buildActivity(ActivityMapSelector.class, new Intent().putExtra("online", true)).setup().get();
		ActivityMapSelector.MapsFragment online = (ActivityMapSelector.MapsFragment) picker.getSupportFragmentManager()
				.findFragmentByTag("online");
		// Menu item id 200 makes the picker start another activity; the next started intent is
		// then used to open the WMS creation screen.
		online.onOptionsItemSelected(new ActionMenuItem(picker, 0, 200, 0, 0, null));
		Intent create = shadowOf(picker).getNextStartedActivity();
		ActivityWmsCreation wms = Robolectric.buildActivity(ActivityWmsCreation.class, create).setup().get();
		// The create button stays disabled until layers have been chosen from the server's
		// capabilities.
		assertFalse(wms.findViewById(R.id.Bt_create).isEnabled()); // no layers chosen yet
		((EditText) wms.findViewById(R.id.Et_url)).setText("http://wms.example/wms");
		((EditText) wms.findViewById(R.id.Et_user)).setText("ana");
		((EditText) wms.findViewById(R.id.Et_pass)).setText("secret");
		// Pressing OK on the url asks the stub server for GetCapabilities with the given
		// credentials; the layer list appears as an alert dialog once the reply is parsed.
		wms.findViewById(R.id.Bt_ok_url).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog layers = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Base map", layers.getListView().getAdapter().getItem(0).toString());
		shadowOf(layers).clickOnItem(0);
		layers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(50);
		// After picking the first layer, titled "Base map", the layer button shows that layer's
		// name, "base".
		assertEquals("base", ((Button) wms.findViewById(R.id.Bt_selelect_layers)).getText().toString());

		((EditText) wms.findViewById(R.id.Et_z)).setText("10");
		((EditText) wms.findViewById(R.id.Et_lat)).setText("40.4");
		((EditText) wms.findViewById(R.id.Et_lon)).setText("-3.7");
		wms.findViewById(R.id.Bt_test).performClick();
		// The test button fetches one image for zoom 10 at the given position; the check passes
		// only when the image view holds a drawable.
		waitFor(() -> ((ImageView) wms.findViewById(R.id.Iv_test)).getDrawable() != null);

		((EditText) wms.findViewById(R.id.Et_name)).setText("Ortho");
		((EditText) wms.findViewById(R.id.Et_minz)).setText("2");
		((EditText) wms.findViewById(R.id.Et_maxz)).setText("16");
		// Creating stores the source under the "WMS:" prefix plus the typed name.
		wms.findViewById(R.id.Bt_create).performClick();
		waitFor(wms::isFinishing);
		MapConfig ortho = app.mapSourceRegistry.findSource("WMS:Ortho");
		assertEquals("3.2b", ortho.mapFileName);
		// The saved source keeps the user and password as its two mapFiles entries.
		assertEquals(Arrays.asList("ana", "secret"), Arrays.asList(ortho.mapFiles));
		// Zooms 2 to 16 inclusive give 16 − 2 + 1 = 15 levels.
		assertEquals(15, ortho.levels.length);

		// Reloading the online list makes the new source appear as a button; its long-click menu
		// offers delete at index 0 and edit at index 1.
		online.onOptionsItemSelected(new ActionMenuItem(picker, 0, 100, 0, 0, null));
		findButton(picker, "WMS:Ortho").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settle(50);
		Intent edit = shadowOf(picker).getNextStartedActivity();
		// The edit intent carries "modo" set to true, and the editor is filled from the saved
		// source, credentials included.
		assertTrue(edit.getBooleanExtra("modo", false));
		ActivityWmsCreation editor = Robolectric.buildActivity(ActivityWmsCreation.class, edit).setup().get();
		assertEquals("Ortho", ((EditText) editor.findViewById(R.id.Et_name)).getText().toString());
		assertEquals("ana", ((EditText) editor.findViewById(R.id.Et_user)).getText().toString());
		assertEquals("secret", ((EditText) editor.findViewById(R.id.Et_pass)).getText().toString());
		settle(300);
		// Even after settling, an edited source cannot be saved until its layers are chosen again.
		assertFalse(editor.findViewById(R.id.Bt_create).isEnabled()); // the layers are chosen again first

		findButton(picker, "WMS:Ortho").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle(50);
		// Delete asks for confirmation; only after the positive button does the source leave both
		// the list and the registry.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(50);
		waitFor(() -> findButton(picker, "WMS:Ortho") == null);
		assertNull(app.mapSourceRegistry.findSource("WMS:Ortho"));
	}

	// ---- J9, J6: a multi-map built from two sources is offered in the online list and deleted from there ----
	@Test
	public void multiMapBuiltFromTwoSourcesIsListedAndDeleted() throws Exception {
		ActivityMapSelector picker = Robolectric.buildActivity(ActivityMapSelector.class, new Intent().putExtra("online", true)).setup().get();
		ActivityMapSelector.MapsFragment online = (ActivityMapSelector.MapsFragment) picker.getSupportFragmentManager()
				.findFragmentByTag("online");
		// Menu item id 300 opens the dialog that builds a map from several sources.
		online.onOptionsItemSelected(new ActionMenuItem(picker, 0, 300, 0, 0, null));
		settle(100);
		Dialog builder = ShadowDialog.getLatestDialog();
		Spinner spinner = (Spinner) builder.findViewById(R.id.Sp_ns);
		for (String name : new String[]{"OpenStreetMap", "WMS:Base map"}) {
			// Selects the spinner entry with this name, then button1 adds that source to the map
			// being built; run for two names this gives two children.
			for (int i = 0; i < spinner.getCount(); i++) if (name.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
			builder.findViewById(R.id.button1).performClick();
		}
		((EditText) builder.findViewById(R.id.Et_mapname)).setText("Mix");
		builder.findViewById(R.id.buttonOK).performClick();
		settle(100);
		MapConfig mix = app.mapSourceRegistry.findSource("Mix");
		// The combined map is expected to carry this mapFileName and be an OverlayGroup with one
		// child per added source.
		assertEquals("6.0", mix.mapFileName);
		assertEquals(2, ((unnamed.OverlayGroup) mix).getChildren().size());
		// its tiles are the children's tiles drawn one over the other
		Bitmap combined = loadTile(mix, 3, 4, 3).bitmap;
		assertEquals(256, combined.getWidth());

		findButton(picker, "Mix").performLongClick();
		// A long click on a combined map goes straight to a confirmation dialog rather than the
		// delete/edit list used for WMS sources.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(50);
		waitFor(() -> findButton(picker, "Mix") == null);
		assertNull(app.mapSourceRegistry.findSource("Mix"));
	}

	// ---- J10, J2: a scan that meets an unknown datum asks for it; the datum chosen lets the map load ----
	@Test
	public void unknownDatumIsAskedForAndTheChosenDatumLetsTheMapLoad() throws Exception {
		// The datum string is one the app does not know, so the scan has to stop and ask for a
		// datum before it can add this map.
		makeOtrk2(new File(app.settings.mapsPath, "Old"), "Old", "Local 1900@x", 12, tileBox(12, 2005, 1544));
		// A truncated calibration file in a second folder; the scan must get past it and still
		// reach the datum question.
		writeFile(new File(app.settings.mapsPath, "Bad/Bad.otrk2.xml"), "<OruxTracker versionCode=\"3.0\"><MapCalibration");
		ActivityMapSelector picker = Robolectric.buildActivity(ActivityMapSelector.class, new Intent()).setup().get();
		((ActivityMapSelector.MapsFragment) picker.getSupportFragmentManager().findFragmentByTag("offline"))
				.onOptionsItemSelected(new ActionMenuItem(picker, 0, 100, 0, 0, null));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof unnamed.DatumDialog);
		assertFalse(mapIds().contains("Old"));
		Dialog datums = ShadowDialog.getLatestDialog();
		Spinner spinner = (Spinner) datums.findViewById(R.id.spinner1);
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).toString().equals("European 1950:Spain and Portugal")) spinner.setSelection(i);
		datums.findViewById(R.id.Bt_ok).performClick();
		// OK applies the chosen datum and Cancel then closes the dialog; after that the scan goes
		// on and adds the map.
		datums.findViewById(R.id.Bt_cancel).performClick();
		waitFor(() -> mapIds().contains("Old"));
		// Maps found by folder are keyed by the folder path with a trailing slash; the chosen
		// datum has to give the map the International 1924 ellipsoid.
		assertEquals("International 1924", app.mapRegistry.findMapByName(new File(app.settings.mapsPath, "Old").getPath() + "/").datum.ellipsoid.getId());
	}

	// ---- J11, V31, V30: a rectangle of an online source becomes an offline map the registry lists and reads ----
	@Test
	public void downloaderMakesAnOfflineMapOfARectangle() throws Exception {
		// The rectangle runs from its north-west corner (lat0, lon0) to its south-east corner
		// (lat1, lon1).
		Intent intent = new Intent().putExtra("mapa", "OpenStreetMap").putExtra("lat0", 40.45).putExtra("lon0", -3.75)
				.putExtra("lat1", 40.40).putExtra("lon1", -3.65);
		ActivityMapDownloader downloader = Robolectric.buildActivity(ActivityMapDownloader.class, intent).setup().get();
		ViewGroup levels = (ViewGroup) downloader.findViewById(R.id.Rl_botones);
		// Only zoom 13 is checked, so the count and the download cover that one level.
		checkBox(levels, "13").setChecked(true);
		int[] nw = MercatorProjection.forZoom(13).latLonToPixelsInt(40.45, -3.75, new int[2]);
		int[] se = MercatorProjection.forZoom(13).latLonToPixelsInt(40.40, -3.65, new int[2]);
		// The count is the number of tile columns times tile rows between the corner tiles;
		// corners in columns 4000 to 4002 and rows 3000 to 3001, for example, give 3 × 2 = 6.
		int tiles = (se[0] / 256 - nw[0] / 256 + 1) * (se[1] / 256 - nw[1] / 256 + 1);
		// The tiles label must end with that count, matching the downloader's own calculation.
		assertTrue(((TextView) downloader.findViewById(R.id.Tv_tiles)).getText().toString().endsWith(" " + tiles));
		((EditText) downloader.findViewById(R.id.Et_map_name)).setText("Madrid");
		downloader.findViewById(R.id.Bt_download).performClick();
		// The download button is disabled while downloading and enabled again when the job ends,
		// which is what the wait relies on.
		assertFalse(downloader.findViewById(R.id.Bt_download).isEnabled());
		waitFor(() -> downloader.findViewById(R.id.Bt_download).isEnabled());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.settings.mapsPath + "/Madrid/OruxMapsImages.db", null, SQLiteDatabase.OPEN_READONLY);
		// The new map's image database must hold one row per tile counted above.
		assertEquals(tiles, android.database.DatabaseUtils.queryNumEntries(db, "tiles"));
		db.close();
		downloader.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		// Leaving with back reports "newMap" true so the caller knows to rescan.
		assertTrue(shadowOf(downloader).getResultIntent().getBooleanExtra("newMap", false));

		app.mapRegistry.scanMaps();
		// The test expects the downloaded map first in the list, ahead of the world map.
		MapConfig madrid = app.mapRegistry.getMaps().get(0);
		assertEquals("Madrid 3.0", madrid.mapId + " " + madrid.mapFileName);
		assertEquals(13, madrid.levels[0].zoom);
		int[] px = madrid.levels[0].getProjection().latLonToPixelsInt(40.42, -3.70, new int[2]);
		// A tile in the middle of the rectangle must load from the new offline map.
		Tile tile = loadTile(madrid, 13, px[0] / 256, px[1] / 256);
		assertNotNull(tile.bitmap);
	}

	// ---- V31 with TileCache, V50 MBTiles, V39b through the renderer: each loader delivers tiles ----
	@Test
	public void onlineMbtilesAndRenderedLoadersDeliverTiles() throws Exception {
		MapConfig osm = app.mapSourceRegistry.findSource("OpenStreetMap");
		// A tile is fetched through the online loader from the stub server.
		assertNotNull(loadTile(osm, 3, 3, 2).bitmap);
		TileCache cache = TileCache.getInstance();
		cache.open();
		// Once it has been fetched, the tile cache must be able to return a tile of that source at
		// zoom 3; the cache is opened and released around the read.
		assertNotNull(cache.loadTile(osm.imageFormat, 3, 2, 3));
		cache.release();

		// Tiles exist at zooms 3 to 5 around 40.5 N, 3.5 W, inside the MBTiles bounds, so that
		// point must resolve to this map.
		makeMbtiles(new File(app.settings.mapsPath, "Hills.mbtiles"), "Hills", 3, 5);
		app.mapRegistry.scanMaps();
		MapConfig hills = app.mapRegistry.findTopMapAt(-3.5, 40.5);
		assertEquals("5.0", hills.mapFileName);
		int[] xy = MercatorProjection.forZoom(4).latLonToPixelsInt(40.5, -3.5, new int[2]);
		assertNotNull(loadTile(hills, 4, xy[0] / 256, xy[1] / 256).bitmap);

		// The mapsforge source is drawn by a renderer, not downloaded, and still has to deliver a
		// bitmap for this tile.
		assertNotNull(loadTile(app.mapSourceRegistry.findSource("Mapnik->mapsforge"), 5, 15, 12).bitmap);
	}

	/** The host's geocoding backend: a gazetteer the test fills, looked up by name and by nearness. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * Static so the test can fill it before the activity's geocoder is created; it is cleared
		 * at the start of the test that uses it.
		 */
		static final ArrayList<Address> PLACES = new ArrayList<Address>();

		@Implementation
		protected static boolean isPresent() {
			// Reports a backend as present so the app takes the geocoder path.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			ArrayList<Address> found = new ArrayList<Address>();
			// Case-insensitive substring match on the first address line, stopping at max results;
			// "plaza mayor" finds "Plaza Mayor 1".
			for (Address a : PLACES) if (found.size() < max && a.getAddressLine(0).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) found.add(a);
			return found;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			ArrayList<Address> found = new ArrayList<Address>();
			// A place matches when both its latitude and longitude are within 0.01 degree of the
			// query, up to max results.
			for (Address a : PLACES) if (found.size() < max && Math.abs(a.getLatitude() - lat) < 0.01 && Math.abs(a.getLongitude() - lon) < 0.01) found.add(a);
			return found;
		}
	}

	// ---- J12, J13: geocoding through the host's Geocoder; a chosen address becomes a waypoint ----
	@Test
	@Config(shadows = HostGeocoder.class)
	public void searchListsTheGeocoderAddressesAndSavesTheChosenOneAsAWaypoint() throws Exception {
		Address plaza = new Address(Locale.US);
		plaza.setAddressLine(0, "Plaza Mayor 1");
		plaza.setAddressLine(1, "Madrid");
		plaza.setLatitude(40.4155);
		plaza.setLongitude(-3.7074);
		plaza.setPhone("+34 900 000 000");
		HostGeocoder.PLACES.clear();
		HostGeocoder.PLACES.add(plaza);

		ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class,
				new Intent().putExtra("cadena", "plaza mayor").putExtra("lat", 40.4168).putExtra("lon", -3.7038)).setup().get();
		// The search runs in the background with the query from "cadena"; the list fills once the
		// single match arrives.
		waitFor(() -> search.getListAdapter().getCount() == 1);
		View row = search.getListAdapter().getView(0, null, search.getListView());
		// The name cell joins every address line, each followed by a newline.
		assertEquals("Plaza Mayor 1\nMadrid\n", ((TextView) row.findViewById(R.id.Tv_nombre)).getText().toString());
		assertEquals("+34 900 000 000", ((TextView) row.findViewById(R.id.Tv_telef)).getText().toString());
		// The distance from the intent's position to the address is about 0.34 km, since 0.0013°
		// of latitude is about 145 m, 0.0036° of longitude at that latitude is about 305 m, and
		// the square root of the sum of their squares is about 337 m.
		assertTrue(((TextView) row.findViewById(R.id.Tv_dist)).getText().toString().startsWith("0.3"));

		shadowOf(search.getListView()).performItemClick(0);
		// Picking a row offers actions; item 0 saves the address as a waypoint whose id is
		// returned in "wpt_id".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		long id = shadowOf(search).getResultIntent().getLongExtra("wpt_id", -1);
		Waypoint saved = unnamed.TrackDatabase.getInstance(unnamed.TrackDatabase.DbLocation.MISRUTAS).getPoi(id, false);
		assertEquals(40.4155, saved.latitude, 1e-6);
		assertEquals(-3.7074, saved.longitude, 1e-6);

		// a waypoint's address is looked up in the background from its position
		Waypoint w = new Waypoint(null, 0, 0, -3.7072, 40.4154, 0, new java.util.Date(), 0, "", "");
		AddressLookup.lookupAddress(w);
		// The lookup runs in the background and the address lines end up in the waypoint's website
		// field.
		waitFor(() -> w.website != null);
		assertEquals("Plaza Mayor 1\nMadrid\n", w.website);
	}

	// ---- J15, J14: the city list and a route pack come from the server; the city picker opens a city's routes ----
	@Test
	public void cityListAndRoutePackComeFromTheServer() throws Exception {
		StubServer.City madrid = new StubServer.City();
		madrid.id = 1;
		madrid.name = "Madrid";
		madrid.region = "Comunidad de Madrid";
		// A rank of one makes the city appear in the ranked list checked below.
		madrid.rankOne = 1;
		madrid.lat = 40.4168;
		madrid.lon = -3.7038;
		server.addCity(madrid);
		final CityRepository.City[][] got = new CityRepository.City[1][];
		// The listener stores the downloaded array in a one-element holder that the lambda can
		// write to.
		CityRepository.CityListener listener = cities -> got[0] = cities;
		app.getLocalTrackStore().downloadCities(listener);
		waitFor(() -> got[0] != null);
		assertEquals("Madrid", got[0][0].name);
		assertEquals(40.4168, got[0][0].latitude, 1e-9);
		assertEquals(1, app.getLocalTrackStore().getRankedCities().length);

		// Any valid SQLite file serves as the route pack; its bytes are served under the pack file
		// names passed to the server.
		SQLiteDatabase pack = SQLiteDatabase.openOrCreateDatabase(new File(app.getCacheDir(), "pack.db"), null);
		pack.execSQL("CREATE TABLE t (a int)");
		pack.close();
		server.putPackFile("dumpAWH.dump", "megamap_aw.ecw", java.nio.file.Files.readAllBytes(new File(app.getCacheDir(), "pack.db").toPath()));
		ActivityCiudadesSelector picker = Robolectric.buildActivity(ActivityCiudadesSelector.class, new Intent().putExtra("rutas", true)).setup().get();
		settle(100);
		Dialog choose = ShadowDialog.getLatestDialog();
		// In route mode the clubs choice is hidden; unticking groups and pressing the image starts
		// the pack download.
		assertEquals(View.GONE, choose.findViewById(R.id.Rb_clubs).getVisibility());
		((CheckBox) choose.findViewById(R.id.Rb_grupos)).setChecked(false);
		choose.findViewById(R.id.imageView1).performClick();
		waitFor(picker::isMegamapAw);
		// The downloaded pack is stored in the app's files directory and must not be empty.
		assertTrue(new File(picker.getFilesDir(), "megamap_aw.ecw").length() > 0);

		android.widget.ListView cities = (android.widget.ListView) picker.findViewById(android.R.id.list);
		shadowOf(cities).populateItems();
		// Clicking the first city opens its routes, passing the city name and keeping the "rutas"
		// flag.
		shadowOf(cities).performItemClick(0);
		Intent open = shadowOf(picker).getNextStartedActivity();
		assertEquals("Madrid", open.getStringExtra("ciudad"));
		assertTrue(open.getBooleanExtra("rutas", false));
	}

	// ---- J21: elevation from an HGT tile (south/west names), geoid correction from the egm84 asset ----
	@Test
	public void elevationComesFromTheHgtTileAndTheGeoidFromTheAsset() throws Exception {
		File dem = new File(app.settings.elevationDir);
		dem.mkdirs();
		RandomAccessFile hgt = new RandomAccessFile(new File(dem, "S06W004.HGT"), "rw");
		// An 11 × 11 grid of signed shorts written row by row, each sample being 100 × row +
		// column, so a value shows where it was read.
		for (int r = 0; r <= 10; r++) for (int c = 0; c <= 10; c++) hgt.writeShort(100 * r + c);
		hgt.close();
		// With interpolation off the reader returns one grid sample rather than a blend.
		app.settings.interpolate = false;
		HgtElevationReader dtm = HgtElevationReader.getInstance();
		assertTrue(dtm.hasElevationFiles());
		// The expected 507 is the sample at row 5, column 7 of the written grid.
		assertEquals(507, dtm.getElevation(-5.5, -3.25), 0);
		// This point falls outside the one file written, so the reader reports -9999.
		assertEquals(-9999, dtm.getElevation(-4.5, -3.25), 0);

		// the asset's EGM96 grid: the correction is minus the geoid height of the nearest 30' node
		GeoidReader geoid = new GeoidReader();
		assertEquals(-51.80, geoid.geoidHeight(40.4, -3.7), 0.01);
		assertEquals(-42.60, geoid.geoidHeight(28.1, -15.4), 0.01);
		// a first fix near 0°, 0° reads the grid too
		assertEquals(-17.16, new GeoidReader().geoidHeight(0.1, 0.1), 0.01);
	}

	// ---- J18: a point with a remote image gets it from the server through the loader thread ----
	@Test
	public void remoteImagePointLoadsItsPictureFromTheServer() throws Exception {
		// A bitmap point with no bitmap yet; the url below is served by the stub server.
		unnamed.BitmapPoint point = new unnamed.BitmapPoint(null, 0, 0, -3.7, 40.4, 0, new java.util.Date(), 0, "t", "");
		point.url = "http://maps.google.com/maps/api/staticmap?size=64x64&maptype=map&sensor=false&path=color:0xff0000ff%7Cweight:4%7C_p~iF~ps%7CU_ulLnnqC";
		// The first call returns a 1 px placeholder at once while the loader thread fetches the
		// image.
		assertEquals(1, point.prepareBitmap(Waypoint.Anchor.CENTRO_ABAJO).getWidth());
		waitFor(() -> point.bitmap.getWidth() == 64);
		// With this anchor the vertical offset is minus the loaded image's height of 64.
		assertEquals(-64, point.offsetY);
	}

	// ---- J1 with a map link: the map screen hands on an openandromaps.org link; the picker fetches and lists the map ----
	@Test
	public void mapLinkIsDownloadedIntoTheMapsFolderAndListed() throws Exception {
		File mb = new File(app.getCacheDir(), "Alps.mbtiles");
		makeMbtiles(mb, "Alps", 3, 3);
		// The MBTiles file is packed in a zip, as the map link serves it.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip);
		out.putNextEntry(new java.util.zip.ZipEntry("Alps.mbtiles"));
		out.write(java.nio.file.Files.readAllBytes(mb.toPath()));
		out.close();
		server.putFile("download.openandromaps.org", "/mapsV4/Europe/Alps.zip", zip.toByteArray());

		// The picker takes this custom-scheme link as a download, fetches the zip from the server,
		// extracts the map into the maps folder and lists it.
		Intent link = new Intent().setData(android.net.Uri.parse("orux-map://download.openandromaps.org/mapsV4/Europe/Alps.zip"));
		ActivityMapSelector picker = Robolectric.buildActivity(ActivityMapSelector.class, link).setup().get();
		waitFor(() -> mapIds().contains("Alps") && findButton(picker, "Alps") != null);
		// Only the extracted map stays in the maps folder; the zip itself is not kept there.
		assertFalse(new File(app.settings.mapsPath, "Alps.zip").exists());
	}

	// small helpers --------------------------------------------------------------------------------

	static String source(int uid, String name, String url, String projection) {
		// One catalogue entry; the url sits in CDATA so its braces and any query characters need
		// no escaping, and zoom runs 0 to 12.
		return "<onlinemapsource uid=\"" + uid + "\"><name>" + name + "</name><url><![CDATA[" + url + "]]></url>"
				+ "<minzoom>0</minzoom><maxzoom>12</maxzoom><projection>" + projection + "</projection></onlinemapsource>";
	}

	/** {north, south, west, east} of an XYZ tile. */
	static double[] tileBox(int z, int x, int y) {
		// Uses the corner pixels of the tile: for z = 12, x = 2005, y = 1544 the north-west pixel
		// is (513280, 395264) and the south-east one is (513536, 395520).
		MapProjection p = MercatorProjection.forZoom(z);
		double[] nw = p.pixelsToLatLon(x * 256, y * 256, new double[2]);
		double[] se = p.pixelsToLatLon((x + 1) * 256, (y + 1) * 256, new double[2]);
		// Reorders the two lat/lon pairs into north, south, west, east.
		return new double[]{nw[0], se[0], nw[1], se[1]};
	}

	static byte[] png(int color) {
		// A plain 256 px tile of one colour, so any pixel read back reveals which source produced
		// it.
		Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** An otrk2 v3.0 folder of one 256 px level over box, its tile in OruxMapsImages.db. */
	static void makeOtrk2(File dir, String name, String datum, int zoom, double[] b) throws Exception {
		dir.mkdirs();
		// Formatted with Locale.US so coordinates use a decimal point in every default locale.
		String f = "%.8f";
		// An outer version 3.0 calibration wraps one version 2.1 layer at the given zoom with a
		// single 256 × 256 chunk.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<OruxTracker versionCode=\"3.0\">\n"
				+ "<MapCalibration layers=\"true\" layerLevel=\"0\"><MapName><![CDATA[" + name + "]]></MapName>\n"
				+ "<OruxTracker versionCode=\"2.1\"><MapCalibration layers=\"false\" layerLevel=\"" + zoom + "\">"
				+ "<MapName><![CDATA[" + name + " " + zoom + "]]></MapName>"
				+ "<MapChunks xMax=\"1\" yMax=\"1\" datum=\"" + datum + "\" projection=\"Mercator\" img_height=\"256\" img_width=\"256\" file_name=\"" + name + "\"/>"
				+ "<MapDimensions height=\"256\" width=\"256\"/>"
				+ String.format(Locale.US, "<MapBounds minLat=\"" + f + "\" maxLat=\"" + f + "\" minLon=\"" + f + "\" maxLon=\"" + f + "\"/>", b[1], b[0], b[2], b[3])
				+ "<CalibrationPoints>"
				+ String.format(Locale.US, "<CalibrationPoint corner=\"TL\" lon=\"" + f + "\" lat=\"" + f + "\"/>", b[2], b[0])
				+ String.format(Locale.US, "<CalibrationPoint corner=\"BR\" lon=\"" + f + "\" lat=\"" + f + "\"/>", b[3], b[1])
				+ String.format(Locale.US, "<CalibrationPoint corner=\"TR\" lon=\"" + f + "\" lat=\"" + f + "\"/>", b[3], b[0])
				+ String.format(Locale.US, "<CalibrationPoint corner=\"BL\" lon=\"" + f + "\" lat=\"" + f + "\"/>", b[2], b[1])
				+ "</CalibrationPoints></MapCalibration></OruxTracker>\n</MapCalibration></OruxTracker>\n";
		// The calibration file must be named after the map with the .otrk2.xml suffix.
		writeFile(new File(dir, name + ".otrk2.xml"), xml);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "OruxMapsImages.db"), null);
		db.execSQL("CREATE TABLE tiles (x int, y int, z int, image blob, PRIMARY KEY (x,y,z))");
		// The only stored tile is (0, 0) at this zoom, which is the single chunk of the layer.
		db.execSQL("INSERT INTO tiles VALUES (0, 0, ?, ?)", new Object[]{zoom, png(Color.GREEN)});
		db.close();
	}

	static void makeMbtiles(File file, String name, int minZoom, int maxZoom) {
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE metadata (name text, value text)");
		db.execSQL("CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
		db.execSQL("INSERT INTO metadata VALUES ('name', ?)", new Object[]{name});
		// Bounds of -4 to -3 longitude and 40 to 41 latitude enclose the point whose tiles are
		// written below.
		db.execSQL("INSERT INTO metadata VALUES ('bounds', '-4.0,40.0,-3.0,41.0')");
		for (int z = minZoom; z <= maxZoom; z++) {
			// XYZ column/row of (40.5 N, 3.5 W), stored with the TMS row
			int[] xy = MercatorProjection.forZoom(z).latLonToPixelsInt(40.5, -3.5, new int[2]);
			// MBTiles rows count from the south, so the XYZ row is flipped to (2^z − 1) − row; at
			// zoom 3 an XYZ row of 3 is stored as 7 − 3 = 4.
			db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", new Object[]{z, xy[0] / 256, (1 << z) - 1 - xy[1] / 256, png(Color.BLUE)});
		}
		db.close();
	}

	static void writeFile(File f, String text) throws Exception {
		// Creates missing parent folders first, since tests write into folders that do not exist
		// yet.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	static Button findButton(Activity a, String text) {
		return findButton(a.findViewById(android.R.id.content), text);
	}

	static Button findButton(View v, String text) {
		// Matches only buttons that are on screen with exactly this text; tests read a null result
		// as "absent or hidden".
		return (Button) TestApp.find(v, b -> b instanceof Button && text.equals(((Button) b).getText().toString()) && b.isShown());
	}

	static CheckBox checkBox(View v, String text) {
		// Unlike findButton, this match does not require the checkbox to be shown.
		return (CheckBox) TestApp.find(v, b -> b instanceof CheckBox && text.equals(((CheckBox) b).getText().toString()));
	}

	/** One tile through the loader ProtocolFactory builds for the map, as the map view asks for it. */
	static Tile loadTile(MapConfig map, int zoom, int x, int y) throws Exception {
		final Tile[] got = new Tile[1];
		// The loader must start before any request; a cache of one tile is enough for a single
		// fetch.
		Protocol loader = ProtocolFactory.create(map);
		assertTrue(loader.start4());
		loader.setCacheSize(1);
		// The finished Tile comes back as msg.obj on a main-looper handler, so the result is
		// polled for with waitFor rather than read right after getTiles.
		loader.setListenerHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				got[0] = (Tile) msg.obj;
			}
		});
		// The request takes an array of x values and an array of y values; here both hold one
		// entry.
		loader.getTiles(zoom, new int[][]{{x}, {y}}, 1);
		waitFor(() -> got[0] != null);
		// Stops the loader so it does not keep running into the next test.
		loader.stop();
		return got[0];
	}

	static void settle(long ms) throws InterruptedException {
		TestApp.run(ms);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 checks with 20 ms of settling between them, about 10 seconds of app time,
		// before the final check fails with a message.
		for (int i = 0; i < 500; i++) {
			if (condition.call()) return;
			settle(20);
		}
		assertTrue("condition not reached", condition.call());
	}
}
