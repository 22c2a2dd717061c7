/*
 * Shows a news list in a full-screen fragment and lets the user filter it with a search query.
 * onCreate calls finish() at once while the application is still starting; otherwise it sets up
 * the action bar and adds a NewsListFragment to the content view. The search icon added in
 * onCreateOptionsMenu starts the system search, and the resulting ACTION_SEARCH intent arrives in
 * onNewIntent, which passes the lower-cased query to the fragment's filterNews. onResume and
 * onPause open and close a Flurry session around the time the screen is visible.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

import unnamed.NewsListFragment;
import unnamed.ViewCleaner;

public class ActivityNoticiasSelector extends SherlockFragmentActivity {

	private Aplicacion app;
	
	@Override
	public void onDestroy() {
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(Aplicacion.themeResId);
		// Passing null instead of the saved state means the fragment manager restores no earlier
		// fragments, so after a recreation the fragment added below is the only one in the content
		// view.
		super.onCreate(null);
		app = Aplicacion.instance;
		if (app.getState() == Aplicacion.AppState.INICIANDO) {
			finish();
		} else {
			app.applyLocale();
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			NewsListFragment alf = new NewsListFragment();
			getSupportFragmentManager().beginTransaction().add(
					android.R.id.content, alf).commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		boolean retorno;
		switch (item.getItemId()) {
		// 33 is the group and item id given to the search submenu in onCreateOptionsMenu; the
		// search it starts comes back through onNewIntent.
		case 33:
			onSearchRequested();
			retorno = true;
			break;
		case android.R.id.home: // click en icono
			finish();
			return true;
		default:
			retorno = super.onOptionsItemSelected(item);
			break;
		}
		
		return retorno;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mi;
		// The submenu has an empty title, so it shows only as the search icon, which is always on
		// the action bar.
		com.actionbarsherlock.view.SubMenu sub = menu.addSubMenu(33, 33, Menu.NONE, "");
		mi = sub.getItem();
		mi.setIcon(R.drawable.aw_boton_buscar);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return null;
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		String query;
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			try {
				// The fragment is looked up in the content view, where onCreate placed it; a
				// missing fragment or a null query makes the call throw, and the empty catch then
				// drops the search. filterNews gets the query in lower case for the default
				// locale, and its other two arguments are null.
				NewsListFragment nlf = (NewsListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
				nlf.filterNews(query.toLowerCase(Locale.getDefault()), null, null);
			} catch (Exception e) {
			}
		} 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//flurry
		com.flurry.android.FlurryAgent.setReportLocation(false);
		// Sessions resumed within 180000 ms (three minutes) of the last end count as the same
		// analytics session.
		com.flurry.android.FlurryAgent.setContinueSessionMillis(180000);
		com.flurry.android.FlurryAgent.setCaptureUncaughtExceptions(false);
		com.flurry.android.FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}	
	@Override
	protected void onPause() {
		super.onPause();
		FlurryAgent.onEndSession(this);
	}	
}
