/*
 * Shows statistics for a route in action-bar tabs. A route-stats tab and a graphs tab are always
 * present, and a splits tab is added only when the "aw" extra names MISRUTAS or NONE. Each tab has
 * a FragmentTabListener that creates its fragment on first selection, then attaches or detaches
 * it, and records the shown tab's tag in currentTabTag. That tag is saved across recreation and
 * used by getCurrentFragment. The options menu and the quick-action popup consult it to offer
 * editing the logging track or cancelling the current fragment. The activity finishes immediately
 * while the application is still starting.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.servicios.TrackLogger;

import unnamed.Cancellable;
import android.support.v4.app.FragmentTransaction;
import unnamed.GraphStatsFragment;
import unnamed.QuickActionBar;
import unnamed.ActionItem;
import unnamed.TrackDatabase;
import unnamed.RouteStatsFragment;
import unnamed.SplitsFragment;
import unnamed.ViewCleaner;

public class ActivityStatsSelector extends SherlockFragmentActivity {
	private Aplicacion app;
	/**
	 * Tag of the tab last selected, written by FragmentTabListener.onTabSelected. It is used to
	 * look up the shown fragment and is saved under "tab".
	 */
	private String currentTabTag;
	/**
	 * Tag restored from saved state, compared against each tab's text to pick the tab to reselect.
	 * It is null on a fresh start.
	 */
	private String selectedTabTag;

	@Override
	public void onDestroy() {
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
	}

	protected void onCreate(Bundle state) {
		setTheme(Aplicacion.themeResId);
		super.onCreate(state);
		app = Aplicacion.instance;
		// Leaves before touching the action bar or the intent extras while the application is
		// still in its INICIANDO state.
		if (app.getState() == Aplicacion.AppState.INICIANDO) {
			finish();
			return;
		}
		app.applyLocale();	
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		if (state != null)
			selectedTabTag = state.getString("tab");
		else 
			selectedTabTag = null;

		// Holds the first tab, "ST-1", as the fallback selection when no saved tag matches.
		ActionBar.Tab lastSelected = null;
		ActionBar.Tab selected = null;
		
		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setText("ST-1");
		tab.setTabListener(new FragmentTabListener<RouteStatsFragment>(this, "ST-1", RouteStatsFragment.class, null));
		View view  = View.inflate(this, R.layout.aw_tab_indicator, null);
		TextView tabTextView = (TextView) view.findViewById(R.id.texto_cabecera);
		tabTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aw_etiqueta_rutas_estadisticas, 0, 0, 0);
		tab.setCustomView(view); 
		getSupportActionBar().addTab(tab);
		lastSelected=tab;	
		// The caller must put a DbLocation constant name in "aw". Enum valueOf throws on null or
		// on an unknown name.
		TrackDatabase.DbLocation fuente = TrackDatabase.DbLocation.valueOf(getIntent().getStringExtra("aw"));
		if (fuente==TrackDatabase.DbLocation.MISRUTAS || fuente==TrackDatabase.DbLocation.NONE ) {
			tab = getSupportActionBar().newTab();	
			tab.setText("ST-2");
			tab.setTabListener(new FragmentTabListener<SplitsFragment>(this, "ST-2", SplitsFragment.class, null));
			view  = View.inflate(this, R.layout.aw_tab_indicator, null);
			tabTextView = (TextView) view.findViewById(R.id.texto_cabecera);
			tabTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aw_etiqueta_rutas_datoskm, 0, 0, 0);
			tab.setCustomView(view); 
			getSupportActionBar().addTab(tab);
			// Matching works because each tab's text is the same string as its listener tag.
			if (tab.getText().equals(selectedTabTag))
				selected = tab;
		}		
		tab = getSupportActionBar().newTab();	
		tab.setText("ST-3");
		tab.setTabListener(new FragmentTabListener<GraphStatsFragment>(this, "ST-3", GraphStatsFragment.class, null));
		view  = View.inflate(this, R.layout.aw_tab_indicator, null);
		tabTextView = (TextView) view.findViewById(R.id.texto_cabecera);
		tabTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aw_etiqueta_rutas_graficas, 0, 0, 0);
		tab.setCustomView(view); 
		getSupportActionBar().addTab(tab);
		// Example: a saved "ST-3" selects the graphs tab. A saved "ST-2" keeps the splits tab,
		// since selected is already set. A null or "ST-1" tag, or "ST-2" when that tab was not
		// added, falls back to the first tab.
		if (tab.getText().equals(selectedTabTag))
			selected = tab;
		else if (selected==null)
			selected = lastSelected;
		getSupportActionBar().selectTab(selected);
	}
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		// Stores the tab shown now, so onCreate can reselect it after recreation.
		if (outState != null){
			outState.putString("tab", currentTabTag);
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Ties one tab to one fragment class and tag. The fragment is created lazily and then only
	 * attached or detached, so its instance survives tab switches.
	 */
	public static class FragmentTabListener<T extends Fragment> implements ActionBar.TabListener {
		private Fragment fragment;
		private final ActivityStatsSelector activity;
		private final String tag;
		private final Class<T> fragmentClass;
		private final Bundle arguments;

		public FragmentTabListener(ActivityStatsSelector activity, String tag, Class<T> fragmentClass, Bundle arguments) {
			this.activity = activity;
			this.tag = tag;
			this.fragmentClass = fragmentClass;
			this.arguments = arguments;

			// After recreation the fragment manager may already hold a restored fragment with this
			// tag. It is reused instead of duplicated, and detached here so only the selected
			// tab's fragment is shown.
			fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (fragment != null && !fragment.isDetached()) {
				FragmentTransaction detach = activity.getSupportFragmentManager().beginTransaction();
				detach.detach(fragment);
				detach.commit();
			}
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			
			tab.getCustomView().findViewById(R.id.indicator).setVisibility(View.VISIBLE);
			
			if (fragment == null) {
				// The first selection creates the fragment and adds it to the content view under
				// the tag, which lets getCurrentFragment find it later.
				fragment = Fragment.instantiate(activity, fragmentClass.getName(), arguments);
				ft.add(android.R.id.content, fragment, tag);
			} else {
				ft.attach(fragment);
			}

			// Written directly into the enclosing activity's private field, which a nested class
			// may access.
			activity.currentTabTag = tag; 

		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
			tab.getCustomView().findViewById(R.id.indicator).setVisibility(View.GONE);
			
			if (fragment != null) {
				ft.detach(fragment);
			}
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}



	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// The action button appears if the launching intent marks the main track, or if the shown
		// fragment is Cancellable and a view with id dummy exists. showQuickActions additionally
		// checks the track id, so the popup may end up empty and show a toast.
		if (getIntent().getBooleanExtra("mainTrack", false)|| 
			(getCurrentFragment()!=null && getCurrentFragment() instanceof Cancellable && findViewById(R.id.dummy)!=null)) {
			// Item id 0 is routed to showQuickActions by onOptionsItemSelected.
			SubMenu itemQuick = menu.addSubMenu(0, 0, 0, "");
			MenuItem item = itemQuick.getItem();
			item.setIcon(R.drawable.aw_boton_acciones);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
	/**
	 * Non-null only while a popup built by showQuickActions may be showing. dismissQuickActions
	 * clears it.
	 */
	private QuickActionBar quickActions;
	/** quick actions **/
	private void showQuickActions() {
		TextView anchor = (TextView)findViewById(R.id.ancla);
		// Without the anchor view there is nothing to attach the popup to, so no popup is shown.
		if (anchor==null) return;
		
		
		boolean mainTrack = getIntent().getBooleanExtra("mainTrack", false);
		quickActions = new QuickActionBar(anchor);
		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				ActionItem pi = ((ActionItem) v.getTag());
				Fragment f;
				// The tag set on each item picks the action: 0 opens route editing for the logging
				// track, and 22 cancels the current fragment.
				switch ((Integer) pi.getTag()) {
				case 0:
					Intent i = new Intent(ActivityStatsSelector.this, ActivityRutaCreation.class);
					i.putExtra("track_id", ((TrackLogger)TrackLogger.getServicio()).getTrack().databaseId);
					ActivityStatsSelector.this.startActivity(i);
					break;		
				case 22:
					f = getCurrentFragment();
					if (f!=null && f instanceof Cancellable) {
						Cancellable cf = (Cancellable) f;
						cf.cancel();
					}
					break;
				}
				// Every action closes the popup and clears the field.
				dismissQuickActions();
			}
		};
		
		boolean added = false;
		// The edit item is offered only for the main track, and only when the logger's track has a
		// databaseId above -1.
		if (mainTrack && ((TrackLogger)TrackLogger.getServicio()).getTrack().databaseId>-1) {
			ActionItem qi = new ActionItem();
			qi.setTitle(getString(R.string.aw_editar_ruta_b));
			qi.setOnClickListener(listener);
			qi.setIcon(getResources().getDrawable(R.drawable.aw_boton_editar)); 
			qi.setTag(Integer.valueOf(0));
			quickActions.addActionItem(qi);
			added = true;
		}
		Fragment f = getCurrentFragment();
		if (f!=null && f instanceof Cancellable && findViewById(R.id.dummy)!=null) {
			ActionItem qi = new ActionItem();
			qi.setTitle(getString(R.string.qa_share_screenshot));
			qi.setIcon(getResources().getDrawable(R.drawable.aw_boton_foto));
			qi.setOnClickListener(listener);
			qi.setTag(Integer.valueOf(22));
			quickActions.addActionItem(qi);
			added = true;
		}
		if (added) {
			quickActions.setMode(3);
			quickActions.show();
		} else {
			// Cleared so dismissQuickActions has no popup to dismiss when none was shown.
			quickActions = null;
			Aplicacion.instance.showToast(R.string.no_actions,  Toast.LENGTH_LONG);
		}
	}
	private Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentByTag(currentTabTag);
	}
	protected void dismissQuickActions() {
		// Any exception while dismissing is logged and ignored. The finally block clears the field
		// whether or not dismissal succeeded.
		try {			
			if (quickActions!=null) quickActions.dismiss();
		} catch (Exception e) {
			Log.e("geoapp-->", "error dismiss Qa");
		} finally {
			quickActions=null;
		}
	}
	/** end quick actions **/

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled ids report true. Any other id defers to the superclass result.
		boolean result = true;
		switch (item.getItemId()) {
		case 0:
			showQuickActions();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Same analytics settings as the other activities: 3 * 60 * 1000 = 180000 ms session
		// continuation, with location and crash capture off.
		FlurryAgent.setReportLocation(false);
		FlurryAgent.setContinueSessionMillis(3 * 60 * 1000);
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Closes any open popup before the activity leaves the foreground, and then ends the
		// analytics session.
		dismissQuickActions();
		FlurryAgent.onEndSession(this);
	}
}
