/*
 * Obtains and caches a Google ID token for a chosen device account, storing the account name,
 * token and expiry in shared preferences. onCreate picks the path. With no stored account it opens
 * the system account chooser under request 1, whose result saves the name and requests a token.
 * With a stored account but no token, or a passed expiry, it requests a token directly.
 * requestToken runs fetchToken on an AsyncTask worker, which gets the token through AuthUtil,
 * checks it with TokenVerifier and stores it only when the check passes. Recoverable failures
 * start a user flow under request 3, whose OK result fetches again.
 */
package com.obdera.oruxmaps.actividades;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import unnamed.ViewCleaner;
import unnamed.Prefs;
import unnamed.AuthException;
import unnamed.AuthUtil;
import unnamed.PlayServicesAvailabilityException;
import unnamed.RecoverableAuthException;
import unnamed.PlayServicesUtil;

public class ActivityGoogle extends SherlockActivity {

	private String accountName;
	private SharedPreferences prefs;
	private long accountExpiry;
	private String accountToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = Prefs.getPreferences();
		// The keys "accountName9", "accountToken9" and "accountExp" are also written in
		// saveAccountName and fetchToken, so renaming one means changing every use.
		accountName = prefs.getString("accountName9", null);
		accountToken = prefs.getString("accountToken9", null);
		accountExpiry = prefs.getLong("accountExp", 0L);

		// A stored token is reused until the current time passes the stored expiry. With the
		// default expiry 0L, any stored token counts as expired and a new one is requested.
		if (accountName == null)
			chooseAccount();
		else if (accountToken == null || System.currentTimeMillis() > accountExpiry)
			requestToken(this, accountName);
	}

	@Override
	public void onDestroy() {
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
	}

	// hay que hacer otro para versiones anteriores a ICE
	@TargetApi(14)
	private void chooseAccount() {
		// newChooseAccountIntent needs API 14, hence the annotation. It limits the chooser to
		// "com.google" accounts, and its result arrives in onActivityResult with request code 1.
		Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// resultCode is not checked here. When the chooser returns no data, or no
			// "authAccount" extra, nothing is saved and no token is requested.
			if (data != null && data.getExtras() != null) {
				String account = data.getExtras().getString("authAccount");
				if (account != null)
					saveAccountName(account);
			}
			break;
		case 3:
			// The user granted access (or fixed Play services): the token is fetched again.
			if (resultCode == RESULT_OK && prefs.getString("accountName9", null) != null)
				requestToken(this, prefs.getString("accountName9", null));
			break;
		}
	}

	/**
	 * Saves the chosen name synchronously with commit, then starts a token fetch for it.
	 */
	private void saveAccountName(String account) {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("accountName9", account);
		prefsEditor.commit();
		requestToken(this, account);
	}

	/**
	 * Runs on the AsyncTask worker thread and blocks on the network for both token retrieval and
	 * verification. The result lands in the accountToken field before verification, whether or not
	 * it passes.
	 */
	void fetchToken(Context context, String accountName) {

		try {

			accountToken = AuthUtil.getToken(context, accountName, "audience:server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
			if (accountToken != null) {
				TokenVerifier verifier = new TokenVerifier(new String[] { "YOUR_ANDROID_CLIENT_ID.apps.googleusercontent.com" },
						"YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
				GoogleIdToken.Payload payload = verifier.verify(accountToken);
				// A rejected token goes to AuthUtil.invalidateToken and nothing is written, so the
				// preferences keep their previous token and expiry.
				if (payload == null)
					AuthUtil.invalidateToken(context, accountToken);
				else {
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putString("accountToken9", accountToken);
					// Payload times are in seconds. They are scaled to milliseconds to match
					// System.currentTimeMillis in onCreate, so 3600 s becomes 3,600,000 ms.
					long expiry = payload.getExpirationTimeSeconds() * 1000L;
					long issued = payload.getIssuedAtTimeSeconds() * 1000L;
					Log.d("expira", new Date(expiry).toString());
					Log.d("issued", new Date(issued).toString());
					prefsEditor.putLong("accountExp", expiry);
					prefsEditor.commit();
				}
			}
		} catch (PlayServicesAvailabilityException e) {
			// This runs on the worker thread: the dialog is shown on the UI thread.
			final int status = e.getConnectionStatusCode();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PlayServicesUtil.getErrorDialog(status, ActivityGoogle.this, 3).show();
				}
			});
		} catch (RecoverableAuthException e) {
			// Starts the exception's intent under request code 3. An OK result there makes
			// onActivityResult call requestToken again with the stored account.
			startActivityForResult(e.getIntent(), 3);
			e.printStackTrace();
		} catch (IOException e) {
			// Network and other auth errors are only logged, and no token or expiry is stored.
			e.printStackTrace();
		} catch (AuthException e) {
			e.printStackTrace();
		}
	}

	void requestToken(Context context, String accountName) {
		// Each call starts a fresh AsyncTask with the context and account name as its two params.
		// onPostExecute is empty, so the outcome reaches the rest of the code only through the
		// preferences.
		new AsyncTask<Object, Void, Void>() {
			@Override
			protected Void doInBackground(Object... params) {
				fetchToken((Context) params[0], (String) params[1]);
				return null;
			}

			@Override
			protected void onPostExecute(Void unused) {

			}
		}.execute(context, accountName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Play services are checked on every resume. The boolean result is not used here.
		checkPlayServices();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		final int status = PlayServicesUtil.checkAvailability(this);
		// Returns false only for user-recoverable statuses, after showing the error dialog.
		if (PlayServicesUtil.isUserRecoverableError(status)) {
			showPlayServicesError(status);
			return false;
		}
		return true;
	}

	void showPlayServicesError(final int statusCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This dialog uses request code 0, which onActivityResult does not handle, unlike
				// the code 3 used from fetchToken.
				PlayServicesUtil.getErrorDialog(statusCode, ActivityGoogle.this, 0).show();
			}
		});
	}

	/**
	 * Wraps GoogleIdTokenVerifier and adds two payload checks. The aud claim must equal the single
	 * audience, and the azp claim must be one of the audiences list.
	 */
	class TokenVerifier {

		private String errorMessage = "Verification failed. (Time-out?)";
		private final List<String> audiences;
		private final String audience;
		private final GoogleIdTokenVerifier verifier;
		private final GsonFactory jsonFactory;
		private Logger logger;

		public TokenVerifier(String[] audiences, String audience) {
			this.audiences = Arrays.asList(audiences);
			this.audience = audience;
			NetHttpTransport transport = new NetHttpTransport();
			jsonFactory = new GsonFactory();
			// The public certificates used for signature checks are fetched from the URL that
			// ServerAddress.url returns for the library's default certs URL.
			verifier = new GoogleIdTokenVerifier.Builder(transport, jsonFactory).setPublicCertsEncodedUrl(unnamed.ServerAddress.url(com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants.DEFAULT_PUBLIC_CERTS_ENCODED_URL)).build();
			logger = Logger.getLogger(TokenVerifier.class.getName());
			logger.severe("CHECKER CRETAED");

		}

		public GoogleIdToken.Payload verify(String idTokenString) {
			GoogleIdToken.Payload payload = null;
			logger.severe("CHECK START");

			try {
				logger.severe("CHECK 1");
				GoogleIdToken token = GoogleIdToken.parse(jsonFactory, idTokenString);
				logger.severe("CHECK 2");
				
				// The library verify call checks signature, issuer and time claims. A false result
				// leaves payload null.
				if (verifier.verify(token)) {
					logger.severe("CHECK 3");
					GoogleIdToken.Payload jwtPayload = token.getPayload();
					logger.severe("CHECK4");
					// Audience mismatch is tested before client ID mismatch, so a token failing
					// both records only "Audience mismatch".
					if (!jwtPayload.getAudience().equals(audience)) {
						errorMessage = "Audience mismatch";
						logger.severe("Audience mismatch");
					} else if(!audiences.contains(jwtPayload.getAuthorizedParty())) {
						errorMessage = "Client ID mismatch";
						logger.severe("Client ID mismatch");
					} else {
						payload = jwtPayload;
						logger.severe(payload.getSubject().toString());
						logger.severe("CHECK 5");
					}
				}

			} catch (GeneralSecurityException e) {
				logger.severe("Security issue: " + e.getLocalizedMessage());
				errorMessage = "Security issue: " + e.getLocalizedMessage();
			} catch (IOException e) {
				logger.severe("Network problem: " + e.getLocalizedMessage());
				errorMessage = "Network problem: " + e.getLocalizedMessage();
			}
			logger.severe("CHECK END");
			return payload;
		}

	}
}
