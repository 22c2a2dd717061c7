/*
 * Hosts the route and place lists, either as one list chosen by the launching intent's "rutas" or
 * "sitios" flag, or as a set of action-bar tabs whose icons depend on the "rutas_amigos" flag and
 * the "aw" database location. Each tab is driven by a FragmentTabListener that adds its fragment
 * on first selection, then attaches and detaches it, keyed by a tag that it also writes into
 * lastSessionTag. Search intents arriving through onNewIntent go to the fragment under that tag.
 * requestRefresh only marks the two list tags, so each list reloads the next time its tab is
 * selected.
 */
package com.obdera.oruxmaps.actividades;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;

import android.support.v4.app.FragmentTransaction;
import unnamed.FriendsFragment;
import unnamed.RouteListFragment;
import unnamed.TrackDatabase;
import unnamed.ScreenOrientation;
import unnamed.TrackGroupReportFragment;
import unnamed.TrackListFragment;
import unnamed.TrackSearchFragment;
import unnamed.ViewCleaner;

public class ActivityRutasSitiosSelector extends SherlockFragmentActivity{
	private Aplicacion app;
	private boolean mostrarrutas;
	private boolean mostrarsitios;
	private boolean rutasamigos;
	private TrackDatabase.DbLocation rutasaw;
	/**
	 * Tags of lists that still owe a reload; requestRefresh fills it and onTabSelected empties it
	 * one tag at a time.
	 */
	private final java.util.HashSet<String> refreshPending = new java.util.HashSet<String>();
	/**
	 * Tag of the fragment that receives search text: fixed in single-list mode, otherwise
	 * rewritten by each tab selection.
	 */
	private String lastSessionTag;

	@Override
	public void onDestroy() {
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Aplicacion.themeResId);
		super.onCreate(savedInstanceState);
		app=Aplicacion.instance;

		// While the application is still starting up, the screen closes at once, before any flag
		// is read or any fragment added.
		if (app.getState()==Aplicacion.AppState.INICIANDO){
			this.finish();
			return;
		}

		app.applyLocale();

		// Leer parametros
		Intent mIntent = getIntent();
		mostrarrutas = mIntent.getBooleanExtra("rutas", false);
		mostrarsitios = mIntent.getBooleanExtra("sitios", false);
		rutasamigos = mIntent.getBooleanExtra("rutas_amigos", false);
		// The "aw" extra names a TrackDatabase.DbLocation constant; it picks the tab icons and
		// decides whether the statistics and challenge tabs appear.
		rutasaw = TrackDatabase.DbLocation.valueOf(mIntent.getStringExtra("aw"));

		// Single-list mode needs no tab bar, so tabs are used only when neither list flag is set.
		if (mostrarrutas || mostrarsitios){
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);	  
		}else{
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		ActionBar.Tab tab;
		if (mostrarsitios){
			// The single list is where a search goes.
			lastSessionTag = "sitios";
			// On re-creation the FragmentManager restores the fragment under its tag, so adding it
			// again would put a second copy in the content view.
			if (savedInstanceState == null){
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RouteListFragment(), "sitios").commit();
			}
		} else if (mostrarrutas){
			lastSessionTag = "rutas";
			if (savedInstanceState == null){
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TrackListFragment(), "rutas").commit();
			}
		} else {
			//landcape o portrait
			Rect rectgle= new Rect();
			Window window= getWindow();
			// The visible display frame decides the tab style: when it is narrower than tall, for
			// example 480 by 800, each tab gets a custom view with the icon beside the text; at
			// 800 by 480 only the plain icon is set.
			window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
			boolean displayIconText = false;  
			if(rectgle.width()<rectgle.height()){
				displayIconText= true;              
			}

			// options para las etiquetas     
			if (rutasamigos){
				tab = getSupportActionBar().newTab();
				tab.setTabListener(new FragmentTabListener<FriendsFragment>(this, "friends", FriendsFragment.class, null));
				if (displayIconText) {
					View view = View.inflate(this, R.layout.aw_tab_indicator, null);
					TextView text = (TextView) view.findViewById(R.id.texto_cabecera);
					text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aw_etiqueta_listadoamigos,0,0,0);
					tab.setCustomView(view);
				} else {
					tab.setIcon(R.drawable.aw_etiqueta_listadoamigos);
				}
				getSupportActionBar().addTab(tab);
				getSupportActionBar().selectTab(tab);
			} else if( rutasaw== TrackDatabase.DbLocation.MISRUTAS){
				tab = getSupportActionBar().newTab();
				tab.setTabListener(new FragmentTabListener<TrackGroupReportFragment>(this, "total", TrackGroupReportFragment.class, null));
				if (displayIconText) {
					View view = View.inflate(this, R.layout.aw_tab_indicator, null);
					TextView text = (TextView) view.findViewById(R.id.texto_cabecera);
					text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aw_etiqueta_rutas_estadisticas,0,0,0);
					tab.setCustomView(view);
				} else {
					tab.setIcon(R.drawable.aw_etiqueta_rutas_estadisticas);
				}
				getSupportActionBar().addTab(tab);
				getSupportActionBar().selectTab(tab);
			}

			int icontab;
			tab = getSupportActionBar().newTab();
			tab.setTabListener(new FragmentTabListener<TrackListFragment>(this, "rutas", TrackListFragment.class, null));
			// RUTASAW and the two club locations have their own icons; any other location uses the
			// friends icon when rutas_amigos is set, else the plain route icon. The place tab
			// below repeats this choice.
			if(rutasaw == TrackDatabase.DbLocation.RUTASAW){
				icontab=R.drawable.aw_etiqueta_rutasaw;
			}else if(rutasaw == TrackDatabase.DbLocation.RUTAS_CLUB||rutasaw== TrackDatabase.DbLocation.RUTAS_CLUBS_AW){
				icontab=R.drawable.aw_etiqueta_rutas_clubs;
			}else{
				if(rutasamigos){
					icontab =R.drawable.aw_etiqueta_rutasamigos;
				}else{
					icontab =R.drawable.aw_misrutas_rutas;
				}					
			}

			if (displayIconText) {
				View view = View.inflate(this, R.layout.aw_tab_indicator, null);
				TextView text = (TextView) view.findViewById(R.id.texto_cabecera);
				text.setCompoundDrawablesWithIntrinsicBounds(icontab,0,0,0);
				tab.setCustomView(view);
			} else {
				tab.setIcon(icontab);
			}
			getSupportActionBar().addTab(tab);

			tab = getSupportActionBar().newTab();
			tab.setTabListener(new FragmentTabListener<RouteListFragment>(this, "sitios", RouteListFragment.class, null));			
			if(rutasaw == TrackDatabase.DbLocation.RUTASAW){
				icontab=R.drawable.aw_etiqueta_sitiosaw;
			}else if(rutasaw == TrackDatabase.DbLocation.RUTAS_CLUB||rutasaw== TrackDatabase.DbLocation.RUTAS_CLUBS_AW){
				icontab=R.drawable.aw_etiqueta_sitios_clubs;
			}else{
				if(rutasamigos){
					icontab =R.drawable.aw_etiqueta_sitiosamigos;
				}else{
					icontab =R.drawable.aw_misrutas_sitios;
				}					
			}

			if (displayIconText) {
				View view = View.inflate(this, R.layout.aw_tab_indicator, null);
				TextView text = (TextView) view.findViewById(R.id.texto_cabecera);
				text.setCompoundDrawablesWithIntrinsicBounds(icontab,0,0,0);
				tab.setCustomView(view);
			} else {
				tab.setIcon(icontab);
			}
			getSupportActionBar().addTab(tab);
			// Si estan los datos del reto mostrar lista de retos
			if (app.multitrackSettings != null && icontab==R.drawable.aw_misrutas_sitios && rutasaw == TrackDatabase.DbLocation.MISRUTAS){
				tab = getSupportActionBar().newTab();
				tab.setTabListener(new FragmentTabListener<TrackSearchFragment>(this, "reto", TrackSearchFragment.class, null));
				if (displayIconText) {
					View view = View.inflate(this, R.layout.aw_tab_indicator, null);
					TextView text = (TextView) view.findViewById(R.id.texto_cabecera);
					text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aw_etiqueta_retos,0,0,0);
					tab.setCustomView(view);
				} else {
					tab.setIcon(R.drawable.aw_etiqueta_retos);
				}
				getSupportActionBar().addTab(tab);
			}				
		}

		ScreenOrientation.applyScreenOrientation(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			// Stores the tag of the list last shown under the "tab" key.
			outState.putString("tab", lastSessionTag);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) { // Handle item selection
		case android.R.id.home:
			// The action-bar home button just closes this screen.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}       
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only the route and place lists can filter; when lastSessionTag names any other tab's
		// fragment, the query is ignored.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);

			android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(lastSessionTag);	

			if (fragment instanceof TrackListFragment) {
				((TrackListFragment) fragment).filterByText(query);
			} else if (fragment instanceof RouteListFragment) {
				((RouteListFragment) fragment).filterByText(query);
			}
		}
	}

	/**
	 * Ties one action-bar tab to one fragment class and tag. It creates the fragment lazily and
	 * swaps it in and out with attach and detach, so its state survives tab changes.
	 */
	public static class FragmentTabListener<T extends Fragment> implements ActionBar.TabListener {
		private final ActivityRutasSitiosSelector activity;
		private final String tag;
		private final Class<T> fragmentClass;
		private final Bundle arguments;
		private Fragment fragment;

		public FragmentTabListener(ActivityRutasSitiosSelector activity, String tag,
				Class<T> classType, Bundle arguments) {
			this.activity = activity;
			this.tag = tag;
			this.fragmentClass = classType;
			this.arguments = arguments;

			// wire up the fragment, but detach it if we don't need it
			this.fragment = this.activity.getSupportFragmentManager().findFragmentByTag(tag);

			// After re-creation the manager may already hold an attached fragment under this tag.
			// Detaching it here leaves only the selected tab's fragment showing, because
			// onTabSelected reattaches it.
			if (this.fragment != null && !this.fragment.isDetached()) {
				FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
				ft.detach(this.fragment);
				ft.commit();
			}
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// tab customview
			View customView = tab.getCustomView();

			if (customView != null) {     
				// The indicator view exists only in the custom tab layout used when the display is
				// taller than wide; icon-only tabs have no custom view.
				View view = customView.findViewById(R.id.indicator);

				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
			}

			// The action bar commits the transaction passed in, so this method only queues
			// operations. The first selection creates the fragment from its class with the stored
			// arguments and adds it under the tag, so the constructor's lookup and onNewIntent can
			// later find it by that tag.
			if (this.fragment == null){
				// if we're adding the fragment, we need to use a transaction to create it
				this.fragment = Fragment.instantiate(this.activity, fragmentClass.getName(), this.arguments);
				ft.add(android.R.id.content, this.fragment, this.tag);
			}
			else {
				// otherwise, we're restoring the existing fragment, so show it
				ft.attach(this.fragment);

				// notify the tab that we should refresh the tab contents; each list clears only its
				// own pending mark, so the other list still reloads when it is selected.
				if (this.activity.refreshPending.remove(this.tag)){
					// remove returns true only when the tag was pending, so each requestRefresh
					// causes at most one reload per list. Tags other than "rutas" and "sitios" are
					// never added, so they never reload.
					if(this.tag.equals("rutas")){
						((TrackListFragment)this.fragment).loadTracks();
					} else if(this.tag.equals("sitios")){
						((RouteListFragment)this.fragment).loadTracks();
					}
				}
			}

			// Makes the newly shown list the target of later search intents.
			this.activity.lastSessionTag = this.tag;
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// tab customview
			View customView = tab.getCustomView();

			if (customView != null) {     
				View view = customView.findViewById(R.id.indicator);

				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			// Detaching keeps the fragment and its state in the manager; before a tab's first
			// selection there is nothing to detach.
			if (this.fragment != null) {
				ft.detach(this.fragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// nothing to do here.
		}
	}

	/**
	 * This only marks both lists. Each reloads the next time its existing tab is selected.
	 */
	public void requestRefresh() {
		// The set holds each tag once, so repeated calls before a tab switch still give a single
		// reload.
		this.refreshPending.add("rutas");
		this.refreshPending.add("sitios");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Location reporting and uncaught-exception capture are off, and a session resumed within
		// 3*60*1000 = 180000 ms continues the previous one; onPause ends it, so start and end stay
		// paired.
		FlurryAgent.setReportLocation(false);
		FlurryAgent.setContinueSessionMillis(3*60*1000);
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		FlurryAgent.onEndSession(this);
	}
}
