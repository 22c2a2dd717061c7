/*
 * Hosts a FriendsFragment in the content area of an action-bar activity, and closes at once if the
 * application is still in its INICIANDO state. The Up button finishes the activity. Each resume
 * and pause opens and closes a Flurry analytics session.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.Aplicacion.AppState;

import unnamed.FriendsFragment;
import unnamed.ViewCleaner;

public class ActivityFriendsSelector extends SherlockFragmentActivity {

	private Aplicacion app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setTheme(Aplicacion.themeResId);
		// null: no se restaura el estado guardado
		super.onCreate(null);
		app = Aplicacion.instance;
		// In the INICIANDO state the activity finishes before any locale, action bar or fragment
		// setup, so nothing below runs.
		if (app.getState() == AppState.INICIANDO) {
			finish();
			return;
		}
		app.applyLocale();

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		FriendsFragment oruxMapsFragment = new FriendsFragment();
		// The fragment is added on every onCreate. Because super.onCreate got null, the fragment
		// manager restores no earlier copy, so only one instance sits in the content view.
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, oruxMapsFragment).commit();
	}

	@Override
	public void onDestroy() {
		// Cleans the view tree under the content root before the superclass tears the activity
		// down.
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;
		switch (item.getItemId()) {
		// Up/home closes this activity instead of navigating to a parent. Every other item falls
		// through to the superclass.
		case android.R.id.home:
			finish();
			itemHandled = true;
			break;
		}

		if (!itemHandled)
			itemHandled = super.onOptionsItemSelected(item);

		return itemHandled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.setReportLocation(false); // no enviamos localizacion
		// 60 * 3 * 1000 = 180000 ms, so a resume within three minutes of a pause continues the
		// same session.
		FlurryAgent.setContinueSessionMillis(60 * 3 * 1000); // en milis
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onPause() {
		super.onPause();
		FlurryAgent.onEndSession(this);
	}
}
