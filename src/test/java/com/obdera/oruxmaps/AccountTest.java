/*
 * Robolectric tests drive the app's account screens (sign-up and login wizard, profile,
 * subscription screen, licence notice, Google sign-in) against a local StubServer started before
 * each test. Results are checked in two places: in app.multitrackSettings and the preferences, and
 * on the server through service(), which posts the same forms another client would. Before each
 * test the app has reached INICIADA and a device account is registered; after each test the app,
 * the server and the stored store purchases are reset. Screens opened through login() need
 * dialogIcon(true) first to accept the data-policy notice before their buttons respond.
 */
package com.obdera.oruxmaps;

import static com.obdera.oruxmaps.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingService;
import com.aswings.R;
import com.obdera.oruxmaps.actividades.ActivityGoogle;
import com.obdera.oruxmaps.actividades.ActivityGp;
import com.obdera.oruxmaps.actividades.ActivityLogin;
import com.obdera.oruxmaps.actividades.ActivityMiPerfil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Scanner;

import stubserver.StubServer;
import unnamed.ClubDirectory;
import unnamed.MultitrackSettings;
import unnamed.Prefs;
import unnamed.UserProfileParser;

/** Account, profile, subscription and sign-in, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static final String EMAIL = "ana@mail.example", PASS = "secret1";
	private Aplicacion app;
	private StubServer server;

	@Before
	public void appAndServer() throws Exception {
		// TestApp.serve(null) starts the server each test talks to; getBaseUrl and getPort are
		// read from it later.
		server = TestApp.serve(null);
		app = (Aplicacion) RuntimeEnvironment.getApplication();
		// The app starts asynchronously; tests that touch screens before the app has reached
		// INICIADA would see it half set up.
		waitFor(() -> app.getState() == Aplicacion.AppState.INICIADA);
		// The wizard offers this device account as the e-mail, which is why the login screen shows
		// EMAIL without it being typed.
		shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
	}

	@After
	public void stop() throws Exception {
		TestApp.endApp();
		TestApp.stop(server);
		PlayBillingService.clearPurchases();
	}

	/**
	 * Used after clicks and dialog buttons so that work the app posts in response has run before
	 * the next assertion.
	 */
	private static void idle() throws Exception {
		TestApp.run(100);
	}

	/** What another client (or a second device) sends to the service: form POST, JSON reply. */
	private JSONObject service(String... kv) throws Exception {
		// Form fields are appended as name=value pairs from kv, read two at a time; an odd count
		// would throw on kv[i + 1].
		StringBuilder body = new StringBuilder("key=YOUR_API_KEY&lang=en");
		for (int i = 0; i < kv.length; i += 2)
			body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		// The URL has the form base/host/path, the layout the server uses to tell outside hosts
		// apart, so this reaches the same service path as the app.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/rollerline.example/multitracking4/service/").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole reply body as one token, which is
			// then parsed as a single JSON object.
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	/** An account on the server, and the same account stored in the app as after a login. */
	private void loggedIn(String club) throws Exception {
		// Creates the account on the server with the same credentials the app gets just below, so
		// later server calls with EMAIL and PASS succeed.
		service("do", "new2", "email", EMAIL, "password", PASS, "name", "Ana", "birthday", "1990-03-05", "sex", "1",
				"activity", "1", "weight", "60", "height", "1.7", "club", club == null ? "" : club);
		// Stores the matching account in the app as a completed login would; club null gives an
		// account with no club on both sides.
		app.setMultitrack(new MultitrackSettings(EMAIL, PASS, "Ana", "", new Date(636595200000L), false, 60f, 1.7f, 10,
				club == null ? null : ClubDirectory.clubs.get(club), true, System.currentTimeMillis(), 0));
		app.saveMultitrack(app.multitrackSettings);
	}

	private static void click(Activity a, int id) {
		// performClick returns false when the view has no click listener, so this also asserts
		// that the button is wired up.
		assertTrue(a.findViewById(id).performClick());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The primary (OK) or cancel icon of the app's dialog frame last shown. */
	private static void dialogIcon(boolean ok) throws Exception {
		// Waits until the app's own dialog frame is showing; imageView1 is its OK icon and
		// imageView2 its cancel icon.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.imageView1) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.findViewById(ok ? R.id.imageView1 : R.id.imageView2).performClick());
		idle();
	}

	private String toast() {
		// Null when no toast has been shown yet, so waitFor comparisons with an expected text
		// simply keep waiting.
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	private ActivityLogin login(int screen) {
		Intent i = new Intent(app, ActivityLogin.class);
		// Without the extra the wizard starts on its first screen; joinsAClub passes 6 to open the
		// club step directly.
		if (screen > 0) i.putExtra("pantalla", screen);
		return Robolectric.buildActivity(ActivityLogin.class, i).setup().get();
	}

	/** J1: the data-policy notice; accepting keeps the wizard, rejecting closes it; "never remind" is stored. */
	@Test
	public void wizardDataPolicyAndNeverRemind() throws Exception {
		// from the launcher, past its licence check (the app's own continuation): no account -> the wizard
		Activity home = Robolectric.buildActivity(com.obdera.oruxmaps.actividades.ActivityBaseExtension.class,
				app.getPackageManager().getLaunchIntentForPackage("com.aswings")).setup().get();
		// The launcher's private continuation is called by reflection with -1, as the comment
		// above describes, instead of going through its check.
		java.lang.reflect.Method go = com.obdera.oruxmaps.actividades.ActivityBase.class.getDeclaredMethod("showDialogOnUi", int.class);
		go.setAccessible(true);
		go.invoke(home, -1);
		idle();
		Intent started;
		while ((started = shadowOf(home).getNextStartedActivity()) != null && !ActivityLogin.class.getName().equals(started.getComponent().getClassName()));
		assertNotNull(started);
		ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class, started).setup().get();
		dialogIcon(true);
		assertFalse(a.isFinishing());
		click(a, R.id.bt_norecordar);
		assertTrue(a.isFinishing());
		// Never remind closes the wizard and stores recuerda_ligon as false; the default true in
		// getBoolean means an unwritten key would fail this check.
		assertFalse(Prefs.getPreferences().getBoolean("recuerda_ligon", true));

		ActivityLogin b = login(0);
		dialogIcon(false);
		// Cancelling the data-policy notice finishes the wizard straight away.
		assertTrue(b.isFinishing());

		// the profile without an account sends to the wizard
		ActivityMiPerfil p = Robolectric.buildActivity(ActivityMiPerfil.class).setup().get();
		assertTrue(p.isFinishing());
		// A profile screen with no account closes itself and forwards to the wizard.
		assertEquals(ActivityLogin.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}

	/** J2: register with the wizard; the server receives each field in its own slot. */
	@Test
	public void registersWithEachFieldInItsSlot() throws Exception {
		ActivityLogin a = login(0);
		dialogIcon(true);
		click(a, R.id.bt_registrarse);
		idle();
		type(a, R.id.et_nombre, "Ana");
		type(a, R.id.et_passw, PASS);
		type(a, R.id.et_confirmar, PASS);
		// The birth date is typed day.month.year and must reach the server as 1990-03-05, as
		// asserted below.
		type(a, R.id.et_nacimiento, "05.03.1990");
		((android.widget.CompoundButton) a.findViewById(R.id.rb_mujer)).setChecked(true);
		click(a, R.id.bt_aceptar);
		idle();
		type(a, R.id.et_peso, "60");
		type(a, R.id.et_altura, "170");
		click(a, R.id.bt_actividad);
		// Picks the third activity in the list; the server then holds activity 2, while the app's
		// stored value is asserted to be 12.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		click(a, R.id.bt_club);
		idle();
		// Selecting the club row and pressing continue sets the club button's text to the club's
		// name.
		clubRow(a).performClick();
		click(a, R.id.bt_cont);
		idle();
		assertEquals("PATINALMERIA", ((TextView) a.findViewById(R.id.bt_club)).getText().toString());
		click(a, R.id.bt_cont);
		// Waits for the summary screen, recognised by the continue button being gone from the view
		// tree.
		waitFor(() -> a.findViewById(R.id.bt_cont) == null);
		assertNotNull(TestApp.find(a.getWindow().getDecorView(), v -> v instanceof TextView
				&& "Your account was made. Welcome!".equals(((TextView) v).getText().toString())));
		click(a, R.id.bt_aceptar);
		idle();
		assertFalse(a.isFinishing());
		assertEquals(ClubDirectory.clubs.get("PATINALMERIA"), app.multitrackSettings.club);

		assertEquals(EMAIL, app.multitrackSettings.user);
		assertEquals(12, app.multitrackSettings.activity);
		// userOk stays false right after registering, whereas the login test below expects it true
		// after a password login.
		assertFalse(app.multitrackSettings.userOk);
		JSONObject p = service("do", "login", "email", EMAIL, "password", PASS).getJSONObject("profile");
		assertEquals("Ana", p.getString("name"));
		assertEquals(1, p.getInt("sex"));
		assertEquals(2, p.getInt("activity"));
		assertEquals(60.0, p.getDouble("weight"), 0.01);
		assertEquals(1.7, p.getDouble("height"), 0.01);
		assertEquals("1990-03-05", p.getString("birthday"));
		assertEquals("PATINALMERIA", p.getString("name_club"));
		// Registration sends exactly one mail; passwordReminder and the profile options test count
		// mails from this one.
		assertEquals(1, server.mails().size());
	}

	/** J3 + J26: log in; a wrong password shows the server's error; the account survives a reload from preferences. */
	@Test
	public void logsInAndTheAccountRoundTripsThroughPreferences() throws Exception {
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		// A small JPEG, Base64-encoded as the avatar of the account created on the server, which
		// the login then saves to s.url.
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		service("do", "new2", "email", EMAIL, "password", PASS, "name", "Ana", "birthday", "1990-03-05", "sex", "1",
				"activity", "3", "weight", "61.5", "height", "1.68", "club", "PATINALMERIA",
				"avatar", android.util.Base64.encodeToString(jpeg.toByteArray(), android.util.Base64.NO_WRAP));
		// Shares the account with another user on the server, so the login also downloads a user
		// list, checked at the end through TrackingService.loadUsers.
		service("do", "share", "email", EMAIL, "password", PASS, "allow", "bob@mail.example|Bob|1", "request", "");
		ActivityLogin a = login(0);
		dialogIcon(true);
		click(a, R.id.bt_entrar);
		idle();
		assertEquals(EMAIL, ((TextView) a.findViewById(R.id.bt_email)).getText().toString());
		type(a, R.id.et_passw, "wrong");
		click(a, R.id.bt_aceptar);
		String[] errors = app.getResources().getStringArray(R.array.mt_errors);
		// A wrong password makes the app toast the server's error text, entry 1 of
		// R.array.mt_errors, and leaves the wizard open.
		waitFor(() -> errors[1].equals(toast()));
		assertFalse(a.isFinishing());

		type(a, R.id.et_passw, PASS);
		click(a, R.id.bt_aceptar);
		waitFor(a::isFinishing);
		MultitrackSettings s = app.multitrackSettings;
		assertEquals("Ana", s.nick);
		assertTrue(s.userOk);
		assertEquals(ClubDirectory.clubs.get("PATINALMERIA"), s.club);
		// s.url holds the path of the avatar file written by the login; a non-empty file shows the
		// Base64 photo was decoded and stored.
		assertTrue(new File(s.url).length() > 0);

		// Reloading from the preferences must give back every field the login stored, which the
		// assertions below compare one by one.
		app.loadMultitrack();
		MultitrackSettings r = app.multitrackSettings;
		assertEquals(EMAIL, r.user);
		assertEquals(PASS, r.password);
		assertEquals("Ana", r.nick);
		assertFalse(r.male);
		assertEquals(61.5f, r.weight, 0.01f);
		assertEquals(1.68f, r.height, 0.01f);
		// The server was sent activity 3, while the app's reloaded value is asserted to be 14.
		assertEquals(14, r.activity);
		assertEquals(s.birthDate, r.birthDate);
		assertEquals(s.club, r.club);
		assertTrue(r.userOk);
		assertEquals(s.registrationMillis, r.registrationMillis);
		assertEquals("bob@mail.example", com.obdera.oruxmaps.servicios.TrackingService.loadUsers(false).get(0).name);
	}

	/** J4: the password reminder mails a new password and closes the wizard. */
	@Test
	public void passwordReminder() throws Exception {
		service("do", "new2", "email", EMAIL, "password", PASS, "name", "Ana");
		ActivityLogin a = login(0);
		dialogIcon(true);
		click(a, R.id.bt_entrar);
		idle();
		click(a, R.id.bt_rec_passw);
		waitFor(a::isFinishing);
		assertEquals(app.getString(R.string.remember_pass), toast());
		// Index 1 is the reminder mail; index 0 is the registration mail sent by new2.
		assertEquals("Your new password", server.mails().get(1).get("subject"));
	}

	/** The first row of the wizard's club list (the only featured club). */
	private static View clubRow(Activity a) {
		android.widget.ListView clubs = (android.widget.ListView) a.findViewById(R.id.ll_clubs);
		// The list only creates its rows during layout; without measure and layout, getChildAt(0)
		// would be null.
		clubs.measure(0, 0);
		clubs.layout(0, 0, 480, 800);
		return clubs.getChildAt(0);
	}

	/** J5: join a club from the profile's club entry (wizard screen 6). */
	@Test
	public void joinsAClub() throws Exception {
		loggedIn(null);
		ActivityLogin a = login(6);
		dialogIcon(true);
		assertTrue(clubRow(a).performClick());
		click(a, R.id.bt_cont);
		waitFor(() -> a.findViewById(R.id.ll_clubs) == null);
		// The server reports club 1 once the account has joined, and 0 when it has none, as the
		// profile options test checks after leaving the club.
		assertEquals(1, service("do", "login", "email", EMAIL, "password", PASS).getInt("club"));
	}

	private ActivityMiPerfil profile() throws Exception {
		ActivityMiPerfil p = Robolectric.buildActivity(ActivityMiPerfil.class).setup().get();
		idle();
		return p;
	}

	/** J6: edit nick and photo on the profile; Back saves them on the server before the screen can be left. */
	@Test
	public void editsTheProfileWithPhotoAndSavesOnLeaving() throws Exception {
		loggedIn(null);
		ActivityMiPerfil p = profile();
		assertEquals(EMAIL, ((TextView) p.findViewById(R.id.Tv_mail)).getText().toString());
		click(p, R.id.nick);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.nick) != null);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.nick)).setText("Anita");
		dialogIcon(true);

		File jpg = new File(app.getCacheDir(), "me.jpg");
		Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		click(p, R.id.Foto);
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Returns the picked image as a file Uri, so the profile reads the JPEG written just
		// above.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));

		// Back is consumed (true) while the profile is being saved; the nick and photo reach the
		// app and the server before the screen finishes.
		assertTrue(p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		waitFor(() -> "Anita".equals(app.multitrackSettings.nick));
		assertEquals(jpg.getPath(), app.multitrackSettings.url);
		JSONObject s = service("do", "login", "email", EMAIL, "password", PASS).getJSONObject("profile");
		assertEquals("Anita", s.getString("name"));
		// An avatar longer than 100 characters shows the photo itself was uploaded, not an empty
		// value.
		assertTrue(s.getString("avatar").length() > 100);
	}

	/** J8 + J9 + J10: from the profile's options: change password (club kept), resend confirmation, leave club. */
	@Test
	public void profileOptionsPasswordResendAndClub() throws Exception {
		loggedIn("PATINALMERIA");
		ActivityMiPerfil p = profile();
		// Opens the profile's options dialog by its id; items 0 to 3 are delete account, change
		// password, resend confirmation and leave club in these tests.
		p.showDialog(10101);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.Et_pass) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.Et_pass)).setText(PASS);
		((EditText) d.findViewById(R.id.Et_new_pass)).setText("newpass");
		((EditText) d.findViewById(R.id.Et_pass_retry)).setText("newpass");
		dialogIcon(true);
		waitFor(() -> "newpass".equals(app.multitrackSettings.password));
		// Changing the password must keep the club the account already had.
		assertEquals(ClubDirectory.clubs.get("PATINALMERIA"), app.multitrackSettings.club);
		assertEquals(0, service("do", "login", "email", EMAIL, "password", "newpass").getInt("error"));

		p.showDialog(10101);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor(() -> app.getString(R.string.resend_confirm).equals(toast()));
		// Two mails: the registration from loggedIn plus the resent confirmation.
		assertEquals(2, server.mails().size());

		p.showDialog(10101);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		dialogIcon(true);
		waitFor(() -> app.multitrackSettings.club == null);
		// The login now uses newpass because the password change above went through.
		assertEquals(0, service("do", "login", "email", EMAIL, "password", "newpass").getInt("club"));
	}

	/** J7: delete the account; the local account and both user lists are wiped. */
	@Test
	public void deletesTheAccount() throws Exception {
		loggedIn(null);
		ActivityMiPerfil p = profile();
		p.showDialog(10101);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		dialogIcon(true);
		waitFor(p::isFinishing);
		assertFalse(app.hasCredentials());
		app.loadMultitrack();
		// After deletion the reloaded account has an empty user, and hasCredentials is false.
		assertEquals("", app.multitrackSettings.user);
		// Error 1 from the server login shows the account is gone on the server as well.
		assertEquals(1, service("do", "login", "email", EMAIL, "password", PASS).getInt("error"));
	}

	/** J11 + expiry: the profile shows the subscription as running for 365 days after its purchase time. */
	@Test
	public void subscriptionStateExpiresAfterAYear() throws Exception {
		loggedIn(null);
		// 364 days old is inside the 365-day window of SubscriptionChecker.isSubscribed, so the
		// profile shows the running state.
		app.multitrackSettings.subscriptionMillis = System.currentTimeMillis() - 364L * 24 * 3600 * 1000;
		ActivityMiPerfil p = profile();
		TextView state = (TextView) p.findViewById(R.id.tv_subsc);
		assertEquals(app.getString(R.string.aw_subs_ok), state.getText().toString());
		click(p, R.id.ll_suscpr);
		Intent gp = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(ActivityGp.class.getName(), gp.getComponent().getClassName());
		// Moving the purchase time to 366 days ago puts it outside the window; the profile rereads
		// the state when the subscription screen returns.
		app.multitrackSettings.subscriptionMillis = System.currentTimeMillis() - 366L * 24 * 3600 * 1000;
		shadowOf(p).receiveResult(gp, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.aw_no_subs), state.getText().toString());
	}

	private void storeService() {
		// The bind intent of the store's billing service, mapped to the PlayBillingService binder
		// so ActivityGp can query products and purchases.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, PlayBillingService.class), PlayBillingService.newBinder());
	}

	private static String latestMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog has been shown, so waitFor keeps polling until one appears.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** J22 + J30: the subscription offer with the store's price and the trial; buying is refused (nothing is paid here). */
	@Test
	public void subscriptionOfferOverTheStore() throws Exception {
		loggedIn(null);
		// no store on the host (a null binder): the screen says the store cannot answer
		ActivityGp none = Robolectric.buildActivity(ActivityGp.class).setup().get();
		// No binder is registered yet, so the subscription screen cannot reach the store and shows
		// its error message.
		waitFor(() -> none.getString(R.string.aw_no_subs_err3).equals(latestMessage()));

		storeService();
		PlayBillingService.setProduct("subs", "annual_subscription",
				"{\"productId\":\"annual_subscription\",\"type\":\"subs\",\"price\":\"9,99 EUR\",\"title\":\"Year\"}");
		ActivityGp gp = Robolectric.buildActivity(ActivityGp.class).setup().get();
		TextView offer = (TextView) gp.findViewById(R.id.tv_precio);
		waitFor(() -> offer.getText().toString().contains("9,99 EUR"));
		// tv_data stays hidden while there is no active subscription, here and in the
		// bad-signature test.
		assertEquals(View.GONE, gp.findViewById(R.id.tv_data).getVisibility());
		click(gp, R.id.bt_subscribe);
		idle();
		assertEquals(0, app.multitrackSettings.subscriptionMillis);
		// Pressing subscribe neither stores a purchase time nor starts a purchase activity.
		assertNull(shadowOf(gp).getNextStartedActivityForResult());
	}

	/** Purchase check: an owned subscription whose signature does not verify with the app's key counts for nothing. */
	@Test
	public void purchaseWithABadSignatureIsRefused() throws Exception {
		loggedIn(null);
		storeService();
		PlayBillingService.setProduct("subs", "annual_subscription",
				"{\"productId\":\"annual_subscription\",\"type\":\"subs\",\"price\":\"9,99 EUR\"}");
		long now = System.currentTimeMillis();
		// The developer payload equals the account's user, so SubscriptionChecker.isValidPurchase
		// alone would accept it; the signature is what makes it fail.
		PlayBillingService.setPurchase("subs", "annual_subscription", "{\"productId\":\"annual_subscription\",\"purchaseTime\":" + now
				+ ",\"purchaseState\":0,\"developerPayload\":\"" + EMAIL + "\",\"purchaseToken\":\"t\"}", "c2lnbmVkIGJ5IG5vYm9keQ==");
		ActivityGp gp = Robolectric.buildActivity(ActivityGp.class).setup().get();
		waitFor(() -> gp.getString(R.string.aw_no_subs_err3).equals(latestMessage()));
		// The rejected purchase leaves subscriptionMillis at 0, so isSubscribed stays false.
		assertEquals(0, app.multitrackSettings.subscriptionMillis);
		assertEquals(View.GONE, gp.findViewById(R.id.tv_data).getVisibility());
	}

	/** The licence notice (ActivityAviso): unregistered -> register; trial over and no subscription -> subscribe. */
	@Test
	public void noticeLeadsToRegisterOrSubscribe() throws Exception {
		Activity n = Robolectric.buildActivity(com.obdera.oruxmaps.actividades.ActivityAviso.class).setup().get();
		assertEquals(app.getString(R.string.aw_no_registrado), ((TextView) n.findViewById(R.id.Tv_msg)).getText().toString());
		click(n, R.id.image3);
		assertEquals(ActivityLogin.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());

		loggedIn(null);
		// A registration 400 days old makes LicenseDialogs.isValid(11) false, so the notice shows
		// the expired text and its button leads to ActivityGp.
		app.multitrackSettings.registrationMillis = System.currentTimeMillis() - 400L * 24 * 3600 * 1000;
		assertFalse(unnamed.LicenseDialogs.isValid(11));
		n = Robolectric.buildActivity(com.obdera.oruxmaps.actividades.ActivityAviso.class).setup().get();
		assertEquals(app.getString(R.string.aw_caducada), ((TextView) n.findViewById(R.id.Tv_msg)).getText().toString());
		click(n, R.id.image3);
		assertEquals(ActivityGp.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
	}

	/** J21: Google sign-in without Play services: the account is kept, no token, the host's error is shown. */
	@Test
	public void googleSignInFailsWithoutPlayServices() throws Exception {
		ActivityController<ActivityGoogle> c = Robolectric.buildActivity(ActivityGoogle.class).setup();
		ActivityGoogle g = c.get();
		Intent chooser = shadowOf(g).getNextStartedActivityForResult().intent;
		// Clears earlier dialogs so latestMessage only sees what the account result produces.
		ShadowAlertDialog.reset();
		shadowOf(g).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
		waitFor(() -> latestMessage() != null && latestMessage().contains("not available"));
		assertEquals(EMAIL, Prefs.getPreferences().getString("accountName9", null));
		// The chosen account name is kept under accountName9, but no token is stored under
		// accountToken9 when sign-in fails.
		assertNull(Prefs.getPreferences().getString("accountToken9", null));
	}

	/** J24 + J25: a multipart upload through the API client; when the https setup fails the request thread still answers. */
	@Test
	public void transportMultipartAndFailedHttps() throws Exception {
		loggedIn(null);
		File kml = new File(app.getCacheDir(), "ride.kml");
		try (FileOutputStream out = new FileOutputStream(kml)) {
			out.write(("<kml><Document><name>Ride</name><Placemark><LineString><coordinates>-3.70,40.40,600 -3.71,40.41,610"
					+ "</coordinates></LineString></Placemark></Document></kml>").getBytes("UTF-8"));
		}
		final String[] reply = new String[1];
		android.os.Handler h = new android.os.Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				// The API client replies through this handler, with the response text under
				// RESPONSE; reply[0] turns non-null when the request thread answers.
				reply[0] = msg.getData().getString("RESPONSE");
			}
		};
		// Uploads the KML as a track; the server's search below shows it under its KML name with
		// difficulty 2.
		new unnamed.TrackApiClient(h).uploadKmz(EMAIL, PASS, "en", "2", "1", "3", kml);
		waitFor(() -> reply[0] != null);
		unnamed.WpResponseParser.WpResponse r = new unnamed.WpResponseParser().parseResponse(reply[0]);
		assertEquals(0, r.errorCode);
		JSONObject t = service("do", "search_track", "email", EMAIL, "password", PASS, "ids", String.valueOf(r.resultId), "limit", "1")
				.getJSONArray("tracks").getJSONObject(0);
		assertEquals("Ride", t.getString("name"));
		assertEquals(2, t.getInt("difficulty"));

		// ServerAddress.url reads this property on every call, so the next request goes to the
		// same port over https and fails during setup.
		System.setProperty("aswings.server", "https://127.0.0.1:" + server.getPort());
		reply[0] = null;
		new unnamed.TrackApiClient(h).login(EMAIL, PASS, "", "en");
		waitFor(() -> reply[0] != null);
		// The failed request still answers, with a reply starting with Error - ; the reply is the
		// assertion's message if the check fails.
		assertTrue(reply[0], reply[0].startsWith("Error - "));
	}

	/** J28: scheme-less links in news and descriptions get http:// (links with a scheme stay). */
	@Test
	public void linksGetAScheme() {
		android.text.Spanned t = unnamed.LinkFixer.fixLinks(android.text.Html.fromHtml("<a href=\"www.a.example/x\">a</a> <a href=\"https://b.example\">b</a>"));
		android.text.style.URLSpan[] links = t.getSpans(0, t.length(), android.text.style.URLSpan.class);
		assertEquals("http://www.a.example/x", links[0].getURL());
		assertEquals("https://b.example", links[1].getURL());
	}

	/** J26: the reply rules: text before the JSON is skipped, "error" is required, stale positions are dropped. */
	@Test
	public void replyParsing() throws Exception {
		UserProfileParser parser = new UserProfileParser();
		// The text before the first brace is skipped and the JSON after it is parsed.
		UserProfileParser.UserProfileResult r = parser.parse("Warning: x\n{\"error\":7,\"club\":1}");
		assertEquals(7, r.error);
		assertEquals(1, r.club);
		try {
			// A reply without an error field must throw; reaching the next line means it parsed
			// and fails the test.
			parser.parse("{\"club\":1}");
			assertTrue("a reply without error must not parse", false);
		} catch (Exception expected) {
		}
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		// Times are written in UTC: fresh is one minute old and old is two hours old; only the
		// fresh position survives the parse.
		String fresh = f.format(new Date(System.currentTimeMillis() - 60000)), old = f.format(new Date(System.currentTimeMillis() - 7200000));
		r = parser.parse("{\"error\":0,\"mt\":[{\"email\":\"a@x\",\"recorded\":\"" + fresh + "\",\"lat\":40.1,\"lon\":-3.2}],"
				+ "\"publics\":[{\"email\":\"b@x\",\"recorded\":\"" + old + "\"}]}");
		java.util.List<?> users = (java.util.List<?>) r.groups;
		assertEquals(1, users.size());
		// The kept entry is a MapMarker carrying the reply's latitude.
		assertEquals(40.1, ((unnamed.MapMarker) users.get(0)).latitude, 1e-9);
		assertNotNull(r);
	}
}
