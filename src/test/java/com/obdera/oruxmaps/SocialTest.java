package com.obdera.oruxmaps;

import static com.obdera.oruxmaps.TestApp.run;
import static com.obdera.oruxmaps.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.aswings.R;
import com.obdera.oruxmaps.actividades.ActivityDownloadTracks;
import com.obdera.oruxmaps.actividades.ActivityFriendsSelector;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.ActivityMapNoticiaViewer;
import com.obdera.oruxmaps.actividades.ActivityMultitrack;
import com.obdera.oruxmaps.actividades.ActivityNoticiasSelector;
import com.obdera.oruxmaps.actividades.ActivityRutaVistaSelector;
import com.obdera.oruxmaps.modelo.Friend;
import com.obdera.oruxmaps.servicios.NoticasAvisosLayerService;
import com.obdera.oruxmaps.servicios.TrackLogger;
import com.obdera.oruxmaps.servicios.TrackingService;
import com.reptilemobile.MultipleContactsPicker.ContactPickerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer;
import unnamed.ActionItem;
import unnamed.FriendManager;
import unnamed.LicenseDialogs;
import unnamed.MapConfig;
import unnamed.MapMarker;
import unnamed.MapPresenter;
import unnamed.MultitrackSettings;
import unnamed.NewsManager;
import unnamed.NewsParser;
import unnamed.Prefs;
import unnamed.ServiceManager;
import unnamed.TrackDatabase;
import unnamed.UserProfileParser;
import unnamed.Waypoint;

/** Group tracking, friends, track search and download, news: from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	private static final String ME = "ana@mail.example", PASS = "secret1", BOB = "bob@mail.example", CAROL = "carol@mail.example";
	private Aplicacion app;
	private StubServer server;

	@Before
	public void appAndServer() throws Exception {
		server = TestApp.serve(null);
		app = (Aplicacion) RuntimeEnvironment.getApplication();
		waitFor(() -> app.getState() == Aplicacion.AppState.INICIADA);
		// Robolectric keeps static fields from test to test: the modules of an earlier test's app are
		// dropped, as a new process would, and started as the app's start starts them
		if (((TrackLogger) TrackLogger.getServicio()).app != app) {
			TestApp.dropSingletons(TrackLogger.class, com.obdera.oruxmaps.servicios.RutaTracker.class,
					TrackingService.class, NoticasAvisosLayerService.class, unnamed.LocationTracker.class, TrackDatabase.class);
			TestApp.restartModules(app);
		}
		FriendManager.friendsById.clear();
		FriendManager.friendNames.clear();
	}

	@After
	public void stop() throws Exception {
		TestApp.endApp();
		TestApp.stop(server);
	}

	// ---- helpers ----

	/** Lets the app's threads (real time) and the main looper (Robolectric's clock) go on until done. */
	/** What another client sends to the service: a form POST (multipart when a kmz goes along), JSON reply. */
	private JSONObject service(byte[] kmz, String... kv) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/rollerline.example/multitracking4/service/").openConnection();
		c.setDoOutput(true);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] all = new String[kv.length + 4];
		System.arraycopy(new String[] { "key", "YOUR_API_KEY", "lang", "en" }, 0, all, 0, 4);
		System.arraycopy(kv, 0, all, 4, kv.length);
		if (kmz == null) {
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			for (int i = 0; i < all.length; i += 2)
				body.write(((i > 0 ? "&" : "") + all[i] + "=" + URLEncoder.encode(all[i + 1], "UTF-8")).getBytes("UTF-8"));
		} else {
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
			for (int i = 0; i < all.length; i += 2)
				body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + all[i] + "\"\r\n\r\n" + all[i + 1] + "\r\n").getBytes("UTF-8"));
			body.write("--XyZ\r\nContent-Disposition: form-data; name=\"kmz\"; filename=\"t.kmz\"\r\n\r\n".getBytes("UTF-8"));
			body.write(kmz);
			body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		}
		try (OutputStream out = c.getOutputStream()) {
			body.writeTo(out);
		}
		try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8")) {
			return new JSONObject(sc.useDelimiter("\\A").next());
		}
	}

	private void register(String email, String nick) throws Exception {
		assertEquals(0, service(null, "do", "new2", "email", email, "password", PASS, "name", nick, "birthday", "1990-03-05",
				"sex", "1", "activity", "1", "weight", "60", "height", "1.7").getInt("error"));
	}

	/** The user's account on the server, stored in the app as after a login (no subscription). */
	private void loggedIn() throws Exception {
		register(ME, "Ana");
		app.setMultitrack(new MultitrackSettings(ME, PASS, "Ana", "", new Date(636595200000L), false, 60f, 1.7f, 10,
				null, true, 1262304000000L, 0));
		app.saveMultitrack(app.multitrackSettings);
		// group tracking (6) and friends' routes (12) stay gated: the jobs are tried from behind the check
		assertFalse(LicenseDialogs.isValid(6));
		assertFalse(LicenseDialogs.isValid(12));
	}

	/** A track of the user, uploaded as the app's upload sends it: a kmz of a line from (lat, lon) northwards. */
	private long upload(String email, String name, double lat, double lon, String shared) throws Exception {
		StringBuilder coords = new StringBuilder();
		for (int i = 0; i < 5; i++) coords.append(lon).append(',').append(lat + i * 0.001).append(",100 ");
		String kml = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>" + name
				+ "</name><description>ridge walk</description><Placemark><name>" + name
				+ "</name><LineString><coordinates>" + coords + "</coordinates></LineString></Placemark></Document></kml>";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(kml.getBytes("UTF-8"));
			zip.closeEntry();
		}
		JSONObject r = service(bytes.toByteArray(), "do", "upload_kmz", "email", email, "password", PASS, "shared", shared,
				"type", "1", "difficulty", "2");
		assertEquals(r.toString(), 0, r.getInt("error"));
		return r.getLong("id");
	}

	private static ActionMenuItem menu(int id) {
		return new ActionMenuItem(RuntimeEnvironment.getApplication(), 0, id, 0, 0, "");
	}

	/** Taps the item of the quick-action bar last shown whose tag is tag. */
	private void quickAction(int tag) {
		View content = shadowOf(app).getLatestPopupWindow().getContentView();
		View item = TestApp.find(content, v -> v.getTag() instanceof ActionItem && Integer.valueOf(tag).equals(((ActionItem) v.getTag()).getTag()));
		assertTrue(item != null && item.performClick());
	}

	/** The app's dialog frame (CustomDialogFragment/ConfirmDialog) last shown. */
	private static Dialog frame() throws Exception {
		Dialog[] found = new Dialog[1];
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d.findViewById(R.id.imageView1) != null) found[0] = d;
			return found[0] != null;
		});
		return found[0];
	}

	/** Picks the item with this label in the list dialog last shown. */
	private static void pick(String label) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			if (label.equals(String.valueOf(d.getListView().getAdapter().getItem(i)))) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		assertTrue("no " + label, false);
	}

	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(350);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	// ---- jobs ----

	// Group tracking: the module sends the GPS fix and draws the friends the server gives back
	@Test
	public void groupTrackingSendsPositionAndDrawsFriends() throws Exception {
		loggedIn();
		register(BOB, "Bob");
		// Bob lets Ana see him and sends his position; Ana lets Bob see her and wants to see him
		assertEquals(0, service(null, "do", "share", "email", BOB, "password", PASS, "allow", ME + "|Ana|1", "request", ME + "|Ana|1").getInt("error"));
		service(null, "do", "request", "email", BOB, "password", PASS, "lat", "42.51", "lon", "1.52", "alt", "1200", "public", "0", "dist", "0");
		register(CAROL, "Carol");
		service(null, "do", "request", "email", CAROL, "password", PASS, "lat", "42.6", "lon", "1.6", "public", "1", "dist", "100000");
		assertEquals(0, service(null, "do", "share", "email", ME, "password", PASS, "allow", BOB + "|Bob|1", "request", BOB + "|Bob|1").getInt("error"));
		ArrayList<MapMarker> wanted = new ArrayList<MapMarker>();
		MapMarker bob = new MapMarker();
		bob.name = BOB;
		bob.description = "Bob";
		bob.visible = true;
		wanted.add(bob);
		TrackingService.saveUsers(wanted, true);

		// the map screen in group-route mode opens the group settings; their OK starts group tracking and the GPS
		ShadowLocationManager slm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		slm.setLocationEnabled(true);
		slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Prefs.getEditor().putString("multitrack_period", "0.3").commit();
		app.settings.multitrackPeriod = 300;
		ActivityMap2 map = Robolectric.buildActivity(ActivityMap2.class, new Intent(app, ActivityMap2.class).putExtra("modo", 8)).setup().get();
		MapPresenter presenter = ReflectionHelpers.getField(map, "mapPresenter");
		waitFor(presenter::isReady);
		org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(ActivityMultitrack.class.getName(), settings.intent.getComponent().getClassName());
		ActivityMultitrack mt = Robolectric.buildActivity(ActivityMultitrack.class, settings.intent).setup().get();
		// public: people nearby may see Ana, and she sees the public ones within 100 km
		((android.widget.CheckBox) mt.findViewById(R.id.cb_public)).setChecked(true);
		assertTrue(((android.widget.CheckBox) mt.findViewById(R.id.cb_request_public)).isChecked());
		assertTrue(mt.onOptionsItemSelected(menu(3)));
		assertTrue(app.settings.multitrackPublic && app.settings.multitrackPublicRequest);
		shadowOf(map).receiveResult(settings.intent, shadowOf(mt).getResultCode(), null);
		assertTrue(app.settings.multitrackActive);
		assertTrue(app.settings.tracking);
		TrackingService tracking = (TrackingService) TrackingService.getServicio();
		TreeSet<Object> overlays = ReflectionHelpers.getField(presenter, "overlays");
		assertTrue(overlays.contains(tracking));
		run(200);
		slm.simulateLocation(fix(42.5, 1.5));

		// the server now has Ana's fix: Bob, who wants to see Ana, gets it back
		waitFor(() -> service(null, "do", "request", "email", BOB, "password", PASS, "public", "0", "dist", "0")
				.getJSONArray("mt").length() == 1);
		JSONObject ana = service(null, "do", "request", "email", BOB, "password", PASS, "public", "0", "dist", "0").getJSONArray("mt").getJSONObject(0);
		assertEquals(42.5, ana.getDouble("lat"), 1e-6);
		assertEquals(1.5, ana.getDouble("lon"), 1e-6);

		// Bob is on Ana's map at his position, placed on the map's pixels
		HashMap<String, Waypoint> markers = ReflectionHelpers.getField(tracking, "markers");
		waitFor(() -> markers.get(BOB) != null && markers.get(BOB).latitude != 0);
		assertEquals(42.51, markers.get(BOB).latitude, 1e-6);
		assertEquals(1.52, markers.get(BOB).longitude, 1e-6);
		waitFor(() -> markers.get(CAROL) != null);
		assertEquals(42.6, markers.get(CAROL).latitude, 1e-6);
		assertEquals(ME, service(null, "do", "request", "email", CAROL, "password", PASS, "lat", "42.6", "lon", "1.6", "public", "1", "dist", "100000")
				.getJSONArray("publics").getJSONObject(0).getString("email"));
		MapConfig shown = presenter.getCurrentMap();
		int level = ReflectionHelpers.getField(presenter, "currentLevelIndex");
		int[] xy = shown.levels[level].getProjection().latLonToPixelsInt(42.51, 1.52, new int[2]);
		assertEquals(xy[0], markers.get(BOB).pixelX);
		assertEquals(xy[1], markers.get(BOB).pixelY);
		tracking.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)), 2, 0, 0, 0, 0, 0);
		// the map's pause pauses the module (its requests stop unless it runs in the background), its resume resumes it
		app.getSyncManager().pauseAll();
		assertEquals(unnamed.LifecycleListener.LifecycleState.PAUSED, tracking.getState());
		app.getSyncManager().resumeAll();
		assertEquals(unnamed.LifecycleListener.LifecycleState.STARTED, tracking.getState());

		app.getSyncManager().stopService(ServiceManager.ServiceType.MULTITRACKING);
		assertFalse(app.settings.multitrackActive);
		assertEquals(unnamed.LifecycleListener.LifecycleState.CREATED, tracking.getState());
		assertFalse(overlays.contains(tracking));
	}

	/** The device's contacts provider with one contact, Carol, and her e-mail address. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			String u = uri.toString();
			if (u.startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString()) || u.startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					String col = projection[i];
					row[i] = col.equals("_id") || col.equals("contact_id") ? (Object) 7L : col.equals("display_name") ? "Carol Pérez"
							: col.equals(ContactsContract.CommonDataKinds.Email.ADDRESS) ? CAROL
							: col.equals(ContactsContract.CommonDataKinds.Email.TYPE) ? (Object) ContactsContract.CommonDataKinds.Email.TYPE_HOME : null;
				}
				c.addRow(row);
			}
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static void contacts() {
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(Contacts.class).create(info);
	}

	// ActivityMultitrack: a contact picked with the multi-contact picker joins both lists, the public flags
	// are kept, and on OK the lists go to the server (do=share) and into the settings
	@Test
	public void multitrackListsAddFromPickerAndShare() throws Exception {
		loggedIn();
		register(CAROL, "Carol");
		contacts();
		app.settings.multitrackPublic = true;
		app.settings.multitrackPublicRequest = true;

		ActivityMultitrack mt = Robolectric.buildActivity(ActivityMultitrack.class).setup().get();
		assertTrue(((android.widget.CheckBox) mt.findViewById(R.id.cb_public)).isChecked());
		assertEquals("Ana", ((TextView) mt.findViewById(R.id.texto_cabecera)).getText().toString());
		assertTrue(mt.findViewById(R.id.Iv_add_deseado).performClick());
		run(100);
		assertTrue(frame().findViewById(R.id.button1).performClick());
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(mt).getNextStartedActivityForResult();
		Intent pick = started.intent;
		assertEquals(ContactPickerActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(9992, started.requestCode);

		// the picker replacement: check Carol, Done
		ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, pick).setup().get();
		ListView list = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
		buttons.getChildAt(1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(mt).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		ListView wanted = (ListView) mt.findViewById(R.id.Lv_deseados);
		assertEquals(1, wanted.getAdapter().getCount());
		assertEquals(CAROL, ((TextView) row(wanted, 0).findViewById(R.id.Tv_id)).getText().toString());
		ListView shared = (ListView) mt.findViewById(R.id.Lv_compartidos);
		assertEquals(1, shared.getAdapter().getCount());
		// Carol may not see me for now
		((android.widget.CheckBox) row(shared, 0).findViewById(R.id.Cb_enabled)).setChecked(false);

		assertTrue(mt.onOptionsItemSelected(menu(3)));
		waitFor(mt::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(mt).getResultCode());
		assertTrue(app.settings.multitrackPublic);
		assertEquals(CAROL, TrackingService.loadUsers(true).get(0).name);
		assertEquals(CAROL, TrackingService.loadUsers(false).get(0).name);
		JSONObject mtLists = service(null, "do", "login", "email", ME, "password", PASS).getJSONObject("mt");
		assertEquals(CAROL, mtLists.getJSONArray("allow").getJSONObject(0).getString("email"));
		assertEquals("0", mtLists.getJSONArray("allow").getJSONObject(0).getString("active"));
		assertFalse(TrackingService.loadUsers(false).get(0).visible);
		assertEquals(CAROL, mtLists.getJSONArray("request").getJSONObject(0).getString("email"));
	}

	// ActivityMultitrack: a user typed in by hand joins both lists and, like a picked one, may see me
	@Test
	public void multitrackUserTypedInIsShared() throws Exception {
		loggedIn();
		ActivityMultitrack mt = Robolectric.buildActivity(ActivityMultitrack.class).setup().get();
		assertTrue(mt.findViewById(R.id.Iv_add_deseado).performClick());
		run(100);
		Dialog add = frame();
		((EditText) add.findViewById(R.id.Et_nick)).setText("Carol");
		((EditText) add.findViewById(R.id.Et_email)).setText(CAROL);
		assertTrue(add.findViewById(R.id.imageView1).performClick());
		ListView shared = (ListView) mt.findViewById(R.id.Lv_compartidos);
		assertEquals(1, shared.getAdapter().getCount());
		assertTrue(((android.widget.CheckBox) row(shared, 0).findViewById(R.id.Cb_enabled)).isChecked());
	}

	// Friends: a pending request is shown and accepted, an invitation is sent by e-mail, a friend's tracks
	// open, a friend is removed
	@Test
	public void friendsAcceptInviteOpenTracksAndRemove() throws Exception {
		loggedIn();
		register(BOB, "Bob");
		register(CAROL, "Carol");
		upload(BOB, "Bob's ridge", 42.5, 1.5, "0");
		// Bob's photo: a JPEG sent as Base64 text
		java.awt.image.BufferedImage photo = new java.awt.image.BufferedImage(10, 12, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(photo, "jpg", jpeg);
		assertEquals(0, service(null, "do", "change_profile", "email", BOB, "password", PASS, "name", "Bob",
				"avatar", java.util.Base64.getEncoder().encodeToString(jpeg.toByteArray())).getInt("error"));
		assertEquals(0, service(null, "do", "add_friend", "email", BOB, "password", PASS, "email_friend", ME).getInt("error"));
		Prefs.getPreferences().edit().putLong("lastfriends", 0).commit();

		ActivityFriendsSelector fs = Robolectric.buildActivity(ActivityFriendsSelector.class).setup().get();
		ListView list = (ListView) fs.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View pending = row(list, 0);
		assertEquals(View.VISIBLE, pending.findViewById(R.id.botones).getVisibility());
		android.graphics.drawable.Drawable face = ((android.widget.ImageView) pending.findViewById(R.id.Foto)).getDrawable();
		assertEquals(12, ((android.graphics.drawable.BitmapDrawable) face).getBitmap().getHeight());
		assertTrue(pending.findViewById(R.id.tv_aceptar).performClick());
		waitFor(() -> FriendManager.friendsById.containsKey(BOB) && !FriendManager.friendsById.get(BOB).online);
		waitFor(() -> row(list, 0).findViewById(R.id.textos).getVisibility() == View.VISIBLE);
		assertEquals("1", ((TextView) row(list, 0).findViewById(R.id.tv_rutas)).getText().toString());
		// the list is kept for the next start of the app
		FriendManager.friendsById.clear();
		new FriendManager();
		assertEquals("Bob", FriendManager.friendsById.get(BOB).name);

		// invite Carol by e-mail
		android.support.v4.app.Fragment fragment = ((android.support.v4.app.FragmentActivity) fs).getSupportFragmentManager().findFragmentById(android.R.id.content);
		((com.actionbarsherlock.app.SherlockListFragment) fragment).onOptionsItemSelected(menu(1));
		run(100);
		Dialog add = frame();
		// the browse button picks a contact (its own request code, not the settings screen's)
		contacts();
		assertTrue(add.findViewById(R.id.button1).performClick());
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(fs).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(fs).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals(CAROL, ((EditText) add.findViewById(R.id.Et_email)).getText().toString());
		assertTrue(add.findViewById(R.id.imageView1).performClick());
		waitFor(() -> service(null, "do", "friend_requests", "email", CAROL, "password", PASS).getJSONArray("other").length() == 1);

		// the main menu's settings screen has a request code of its own: its OK does not reach the contact pick
		((com.actionbarsherlock.app.SherlockListFragment) fragment).onOptionsItemSelected(menu(4));
		quickAction(3);
		org.robolectric.shadows.ShadowActivity.IntentForResult prefs = shadowOf(fs).getNextStartedActivityForResult();
		assertEquals(com.obdera.oruxmaps.actividades.ActivityPreferencesXML.class.getName(), prefs.intent.getComponent().getClassName());
		shadowOf(fs).receiveResult(prefs.intent, Activity.RESULT_OK, null);

		// open Bob's tracks
		View bobRow = row(list, 0);
		list.performItemClick(bobRow, 0, 0);
		quickAction(0);
		Intent tracks = shadowOf(fs).getNextStartedActivity();
		assertEquals(ActivityDownloadTracks.class.getName(), tracks.getComponent().getClassName());
		assertEquals(BOB, tracks.getStringExtra("friend"));

		// remove Bob
		list.performItemClick(row(list, 0), 0, 0);
		quickAction(1);
		assertTrue(frame().findViewById(R.id.imageView1).performClick());
		waitFor(() -> service(null, "do", "friends", "email", BOB, "password", PASS).getJSONArray("friends").length() == 0);
	}

	// ActivityDownloadTracks: the filter panel searches public tracks; one is downloaded into the track database
	@Test
	public void searchPublicTracksAndDownloadOne() throws Exception {
		loggedIn();
		register(BOB, "Bob");
		// the upload's privacy is the index of the app's list: Public, Friends only, Private
		upload(BOB, "Pic Negre", 42.5, 1.5, "0");
		upload(BOB, "Negre friends' loop", 42.5, 1.5, "1");
		upload(BOB, "Negre private loop", 42.5, 1.5, "2");

		ActivityDownloadTracks dt = Robolectric.buildActivity(ActivityDownloadTracks.class).setup().get();
		Dialog panel = ShadowDialog.getLatestDialog();
		assertTrue(panel.isShowing());
		((EditText) panel.findViewById(R.id.et_text)).setText("negre");
		assertTrue(panel.findViewById(R.id.bt_buscar).performClick());
		ListView list = dt.getListView();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Pic Negre", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());

		// option 1: download with photos, into the track database, opened by its id
		assertTrue(row(list, 0).performClick());
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(options).clickOnItem(1);
		waitFor(() -> shadowOf(dt).peekNextStartedActivityForResult() != null);
		Intent open = shadowOf(dt).getNextStartedActivityForResult().intent;
		assertEquals(ActivityRutaVistaSelector.class.getName(), open.getComponent().getClassName());
		long id = open.getLongExtra("rutaId", -1);
		assertTrue(id > -1);
		assertEquals(1, shadowOf(dt).getResultCode());
		// searched again, the track shows as stored here; its thumbnail came from the static-map server
		dt.onOptionsItemSelected(menu(499));
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.bt_buscar).performClick());
		waitFor(() -> "NONE".equals(String.valueOf((Object) ReflectionHelpers.getField(dt, "mode"))));
		waitFor(() -> row(list, 0).findViewById(R.id.im_mapa).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.im_social).getVisibility());

		// a result without extras (back from the view) closes nothing and does not crash
		shadowOf(dt).receiveResult(open, Activity.RESULT_OK, new Intent());
		assertFalse(dt.isFinishing());
	}

	// ActivityDownloadTracks: my data (stats banner + own tracks), a friend's tracks, a route from a ?route= link
	@Test
	public void myDataFriendTracksAndRouteLink() throws Exception {
		loggedIn();
		register(BOB, "Bob");
		upload(ME, "Mine", 42.5, 1.5, "2");
		long bobs = upload(BOB, "Bob's", 42.6, 1.6, "0");
		long friendsOnly = upload(BOB, "Bob's friends' loop", 42.6, 1.6, "1");
		upload(BOB, "Bob's private loop", 42.6, 1.6, "2");

		ActivityDownloadTracks mine = Robolectric.buildActivity(ActivityDownloadTracks.class,
				new Intent(app, ActivityDownloadTracks.class).putExtra("midata", true)).setup().get();
		waitFor(() -> mine.getListView().getAdapter().getCount() == 1);
		assertEquals("1", ((TextView) mine.findViewById(R.id.tv_rutas)).getText().toString());
		assertEquals("Mine", ((TextView) row(mine.getListView(), 0).findViewById(R.id.tv_name)).getText().toString());
		// option 1 on my own track: downloaded with photos, saved here and opened by its id
		assertTrue(row(mine.getListView(), 0).performClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> shadowOf(mine).peekNextStartedActivityForResult() != null);
		assertTrue(shadowOf(mine).getNextStartedActivityForResult().intent.getLongExtra("rutaId", -1) > -1);

		// a stranger's link to a friends-only route finds nothing
		ActivityDownloadTracks stranger = Robolectric.buildActivity(ActivityDownloadTracks.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(unnamed.ShareHelper.ROUTE_LINK + friendsOnly))).setup().get();
		waitFor(() -> "Nothing found.".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
		assertEquals(0, stranger.getListView().getAdapter().getCount());

		// once friends, Bob's public and friends-only routes are listed, the private one is not
		assertEquals(0, service(null, "do", "add_friend", "email", BOB, "password", PASS, "email_friend", ME).getInt("error"));
		assertEquals(0, service(null, "do", "add_friend", "email", ME, "password", PASS, "email_friend", BOB).getInt("error"));
		FriendManager.friendsById.put(BOB, new Friend("Bob", 2, 1, 0, BOB, 500, 3725, null, false));
		ActivityDownloadTracks friend = Robolectric.buildActivity(ActivityDownloadTracks.class,
				new Intent(app, ActivityDownloadTracks.class).putExtra("friend", BOB)).setup().get();
		assertEquals("01:02 h:m", ((TextView) friend.findViewById(R.id.tv_dur)).getText().toString());
		waitFor(() -> friend.getListView().getAdapter().getCount() == 2);

		// the link that sharing a route sends opens the screen through the manifest's filter
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(unnamed.ShareHelper.ROUTE_LINK + bobs));
		assertEquals(ActivityDownloadTracks.class.getName(),
				app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		ActivityDownloadTracks route = Robolectric.buildActivity(ActivityDownloadTracks.class, link).setup().get();
		waitFor(() -> route.getListView().getAdapter().getCount() == 1);
		assertEquals("Bob's", ((TextView) row(route.getListView(), 0).findViewById(R.id.tv_name)).getText().toString());
		// option 0: the kmz is downloaded and opened in the route view
		assertTrue(row(route.getListView(), 0).performClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> shadowOf(route).peekNextStartedActivityForResult() != null);
		Intent view = shadowOf(route).getNextStartedActivityForResult().intent;
		assertTrue(new File(view.getStringExtra("rutaPath")).length() > 0);
		assertEquals(bobs, view.getLongExtra("idServer", -1));
	}

	// News: fetched into a folder that is made, unread flag raised, pins placed, the 2-hourly refresh running
	@Test
	public void newsLayerFetchesFlagsAndRefreshes() throws Exception {
		StubServer.News n = new StubServer.News();
		n.title = "Night skate";
		n.desc = "Meet at <b>8pm</b><img src=\"http://pics.example/a.jpg\">";
		n.mode = 2;
		n.type = 1;
		n.clubName = "Rollers";
		n.clubLogo = "rollers.png";
		n.lat = 41.39;
		n.lon = 2.17;
		server.addNews(n);
		Prefs.getPreferences().edit().putBoolean("hay_noticias", false).putLong("ultima_noticia", 0).commit();
		NoticasAvisosLayerService layer = NoticasAvisosLayerService.getInstance();

		// the app's start fetches the news: the dashboard's news button lights up
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.aswings");
		Activity home = Robolectric.buildActivity(com.obdera.oruxmaps.actividades.ActivityBaseExtension.class, launch).setup().get();
		waitFor(() -> layer.getNews().length == 1);
		assertTrue(new File(app.storagePath + "/skateapp/preferences/.noticias.data").isFile());
		assertTrue(layer.hasNews());
		android.widget.ImageView button = (android.widget.ImageView) home.findViewById(R.id.im_avisos);
		waitFor(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.aw_rueda_noticias_iluminada);
		NewsManager.NewsItem first = layer.getNews()[0];
		assertEquals("Night skate", first.getTitle());
		assertEquals(41.39, first.getFirstTrack().latitude, 1e-9);
		assertEquals(2.17, first.getFirstTrack().longitude, 1e-9);

		// two hours on, the map screen's resume resumes the modules: the refresh timer fetches what is new at once
		StubServer.News later = new StubServer.News();
		later.title = "Race day";
		later.mode = 1;
		later.clubLogo = "wheels.png";
		later.lat = 41.38;
		later.lon = 2.18;
		server.addNews(later);
		ReflectionHelpers.setField(layer, "lastFetchTime", System.currentTimeMillis() - 7200001L);
		ActivityMap2 map = Robolectric.buildActivity(ActivityMap2.class, new Intent(app, ActivityMap2.class)).setup().get();
		MapPresenter presenter = ReflectionHelpers.getField(map, "mapPresenter");
		waitFor(() -> presenter.isReady() && layer.getNews().length == 2);
		NewsManager.NewsItem item = layer.getNews()[0];
		assertEquals("Race day", item.getTitle());
		// the pin stands on the map's pixel of the item
		TreeSet<Object> overlays = ReflectionHelpers.getField(presenter, "overlays");
		assertTrue(overlays.contains(layer));
		int level = ReflectionHelpers.getField(presenter, "currentLevelIndex");
		int[] xy = presenter.getCurrentMap().levels[level].getProjection().latLonToPixelsInt(41.38, 2.18, new int[2]);
		waitFor(() -> item.priority == xy[0] && item.level == xy[1]);
		// the next refresh is due two hours after this one
		java.util.Timer timer = ReflectionHelpers.getField(layer, "refreshTimer");
		assertNotNull(timer);
		map.finish();
	}

	// ActivityNoticiasSelector / NewsListFragment: list, text search, club filter; ActivityMapNoticiaViewer opens one
	@Test
	public void newsListSearchFilterAndMapViewer() throws Exception {
		for (String[] t : new String[][] { { "Night skate", "Rollers", "1" }, { "Race day", "Wheels", "2" } }) {
			StubServer.News n = new StubServer.News();
			n.title = t[0];
			n.clubName = t[1];
			n.type = Integer.parseInt(t[2]);
			n.desc = "see you";
			n.mode = 2;
			n.clubLogo = t[1] + ".png";
			n.lat = 41.39;
			n.lon = 2.17;
			server.addNews(n);
		}
		java.awt.image.BufferedImage logo = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(logo, "png", png);
		server.putFile("rollerline.example", "/RL/contributor/uploads/logos/Rollers.png", png.toByteArray());
		Prefs.getPreferences().edit().putBoolean("hay_noticias", true).commit();
		org.robolectric.android.controller.ActivityController<ActivityNoticiasSelector> c = Robolectric.buildActivity(ActivityNoticiasSelector.class).setup();
		ActivityNoticiasSelector ns = c.get();
		ListView list = (ListView) ns.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertFalse(NoticasAvisosLayerService.getInstance().hasNews());
		android.support.v4.app.Fragment f = ns.getSupportFragmentManager().findFragmentById(android.R.id.content);

		// reload brings what the server published since
		StubServer.News later = new StubServer.News();
		later.title = "Repair workshop";
		later.lat = 41.4;
		later.lon = 2.1;
		server.addNews(later);
		((com.actionbarsherlock.app.SherlockListFragment) f).onOptionsItemSelected(menu(3));
		waitFor(() -> list.getAdapter().getCount() == 3);

		// text search: the search key sends ACTION_SEARCH back to the single-top screen
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "RACE"));
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Race day", ((TextView) row(list, 0).findViewById(R.id.tv_titulo)).getText().toString());

		// filter by type, then by club
		((com.actionbarsherlock.app.SherlockListFragment) f).onOptionsItemSelected(menu(11));
		quickAction(1);
		pick(app.getResources().getStringArray(R.array.entries_list_tipos_noticias)[2]);
		waitFor(() -> ReflectionHelpers.getField(f, "loadingDialog") == null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Race day", ((TextView) row(list, 0).findViewById(R.id.tv_titulo)).getText().toString());
		((com.actionbarsherlock.app.SherlockListFragment) f).onOptionsItemSelected(menu(11));
		quickAction(0);
		pick("Rollers");
		waitFor(() -> list.getAdapter().getCount() == 1
				&& "Night skate".equals(((TextView) row(list, 0).findViewById(R.id.tv_titulo)).getText().toString()));

		// map icon: the item on the map viewer
		View mapIcon = row(list, 0).findViewById(R.id.im_avisos_hay);
		assertTrue(mapIcon.performClick());
		Intent viewer = shadowOf(ns).getNextStartedActivity();
		assertEquals(ActivityMapNoticiaViewer.class.getName(), viewer.getComponent().getClassName());
		ActivityMapNoticiaViewer mv = Robolectric.buildActivity(ActivityMapNoticiaViewer.class, viewer).setup().get();
		run(200);
		assertEquals("Night skate", ((TextView) mv.findViewById(R.id.tv_titulo)).getText().toString());
		MapPresenter shown = ReflectionHelpers.getField(mv.getSupportFragmentManager().findFragmentById(android.R.id.content), "presenter");
		waitFor(() -> Math.abs(shown.getLocation().getLatitude() - 41.39) < 1e-3 && Math.abs(shown.getLocation().getLongitude() - 2.17) < 1e-3);
	}

	// ---- rules ----

	// Position freshness: the parser drops entries older than an hour, the module's markers those older than 20 minutes
	@Test
	public void positionFreshnessCutOffs() throws Exception {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		String reply = "junk{\"error\":0,\"mt\":[{\"email\":\"a\",\"lat\":1,\"lon\":2,\"recorded\":\"" + f.format(new Date(now - 30 * 60000))
				+ "\"},{\"email\":\"b\",\"recorded\":\"" + f.format(new Date(now - 61 * 60000)) + "\"}],"
				+ "\"publics\":[{\"email\":\"c\",\"lat\":3,\"lon\":4,\"active\":\"0\",\"recorded\":\"" + f.format(new Date(now - 60000)) + "\"}]}";
		@SuppressWarnings("unchecked")
		ArrayList<MapMarker> users = (ArrayList<MapMarker>) new UserProfileParser().parse(reply).groups;
		assertEquals(2, users.size());
		assertEquals("a", users.get(0).name);
		assertEquals(1.0, users.get(0).latitude, 0);
		assertFalse(users.get(1).visible);

		// the same reply reaching the running module: only c (1 minute old) becomes a marker, and as c is within
		// the 5 km alarm distance of the user's fix, the alarm sounds
		loggedIn();
		app.settings.multitrackPeriod = 60000;
		Prefs.getEditor().putString("multitrack_distAlarm", "5").commit();
		assertTrue(app.getSyncManager().startService(ServiceManager.ServiceType.MULTITRACKING));
		TrackingService tracking = (TrackingService) TrackingService.getServicio();
		app.getTrackStore().post(new unnamed.LocationEvent(fix(3.01, 4.0), 0, 0, 0));
		app.settings.wakeLockOnAlerts = true;
		android.os.PowerManager.WakeLock alertLock = ReflectionHelpers.getField(app, "shortWakeLock");
		assertFalse(alertLock.isHeld());
		android.os.Handler h = ReflectionHelpers.getField(tracking, "handler");
		android.os.Message m = h.obtainMessage();
		m.getData().putString("RESPONSE", reply);
		h.sendMessage(m);
		run(100);
		HashMap<String, Waypoint> markers = ReflectionHelpers.getField(tracking, "markers");
		assertEquals(1, markers.size());
		assertEquals(3.0, markers.get("c").latitude, 0);
		assertEquals(4.0, markers.get("c").longitude, 0);
		assertTrue(alertLock.isHeld());
	}

	// The search panel's fields: distance from the last fix, track length range (display units), difficulty range
	@Test
	public void searchPanelFilterFields() throws Exception {
		loggedIn();
		upload(ME, "Near", 42.5, 1.5, "0");
		upload(ME, "Far", 41.0, 2.0, "0");
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(42.5, 1.5));
		ActivityDownloadTracks dt = Robolectric.buildActivity(ActivityDownloadTracks.class).setup().get();
		Dialog panel = ShadowDialog.getLatestDialog();
		ListView list = dt.getListView();
		String[][] searches = {
				{ "entry_text_max_dist", "10", "Near" },                 // 10 km around the fix
				{ "entry_text_min_dist_trk", "0.3", "Near,Far" },       // tracks from 300 m (both are ~445 m), oldest first
				{ "entry_text_min_dist_trk", "0.5", "" },               // from 500 m: none
				{ "entry_text_min_diff", "3", "" },                     // difficulty 3 to 5: none (both 2)
				{ "entry_text_max_diff", "2", "Near,Far" } };           // difficulty up to 2
		for (String[] q : searches) {
			for (int id : new int[] { R.id.entry_text_max_dist, R.id.entry_text_min_dist_trk, R.id.entry_text_min_diff, R.id.entry_text_max_diff })
				((EditText) panel.findViewById(id)).setText("");
			((EditText) panel.findViewById(ReflectionHelpers.getStaticField(R.id.class, q[0]))).setText(q[1]);
			ShadowToast.reset();
			assertTrue(panel.findViewById(R.id.bt_buscar).performClick());
			waitFor(() -> "NONE".equals(String.valueOf((Object) ReflectionHelpers.getField(dt, "mode"))));
			StringBuilder names = new StringBuilder();
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				names.append(i > 0 ? "," : "").append(((TextView) row(list, i).findViewById(R.id.tv_name)).getText());
			assertEquals(q[0] + "=" + q[1], q[2], names.toString());
			if (q[2].isEmpty()) assertEquals(app.getString(R.string.aw_no_data_found), ShadowToast.getTextOfLatestToast());
			panel = ShadowDialog.getLatestDialog();
			if (!panel.isShowing()) {
				dt.onOptionsItemSelected(menu(499));
				panel = ShadowDialog.getLatestDialog();
			}
		}
	}

	// The challenge tab of my routes: my tracks are scored only inside the 2016 contest window, so now it stays empty
	@Test
	public void challengeTabOutsideItsWindow() throws Exception {
		loggedIn();
		upload(ME, "April ride", 42.5, 1.5, "0");
		Intent mine = new Intent(app, com.obdera.oruxmaps.actividades.ActivityRutasSitiosSelector.class)
				.putExtra("aw", TrackDatabase.DbLocation.MISRUTAS.toString());
		com.obdera.oruxmaps.actividades.ActivityRutasSitiosSelector sel =
				Robolectric.buildActivity(com.obdera.oruxmaps.actividades.ActivityRutasSitiosSelector.class, mine).setup().get();
		com.actionbarsherlock.app.ActionBar bar = sel.getSupportActionBar();
		bar.selectTab(bar.getTabAt(bar.getTabCount() - 1));
		run(100);
		unnamed.TrackSearchFragment reto = (unnamed.TrackSearchFragment) sel.getSupportFragmentManager().findFragmentByTag("reto");
		assertNotNull(reto);
		waitFor(() -> app.getString(R.string.aw_no_data_found).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, reto.getListAdapter().getCount());
		assertTrue(System.currentTimeMillis() > Aplicacion.start2017Millis);
	}

	// News parsing: the error field is required, mode must be 0..2, club-only news needs the active club,
	// newest first, the last absolute <img> is the photo
	@Test
	public void newsParserRules() throws Exception {
		try {
			new NewsParser().parseNews("{\"noticias\":[]}", null);
			assertTrue(false);
		} catch (Exception expected) {
		}
		try {
			new NewsParser().parseNews("{\"error\":0,\"noticias\":[{\"mode\":3}]}", null);
			assertTrue(false);
		} catch (Exception expected) {
		}
		NewsParser.NewsResponse r = new NewsParser().parseNews("<html>{\"error\":0,\"noticias\":["
				+ "{\"title\":\"old\",\"created\":100,\"desc\":\"a<img src=\\\"/rel.png\\\"><img src=\\\"http://x.example/p.jpg\\\">b\"},"
				+ "{\"title\":\"club\",\"created\":300,\"scope\":1,\"club_name\":\"Rollers\"},"
				+ "{\"title\":\"new\",\"created\":200}]}", null);
		assertEquals(2, r.items.length);
		assertEquals("new", r.items[0].getTitle());
		assertEquals(1, r.items[1].id);
		assertEquals("ab", r.items[1].getSubtitle());
		assertEquals("http://x.example/p.jpg", r.items[1].getSecondTrack().url);
	}
}
