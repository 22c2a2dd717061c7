/*
 * Shows one route on a map: it centres the map on the route's first waypoint, fills the header
 * views with that waypoint's name, address, coordinates and type icons, and turns touches into
 * panning, pinch zoom and waypoint popups. A MapPresenter wraps the MosaicView2, and a
 * RouteOverlay holding the route is its one overlay. The route is started once per resume cycle,
 * when the view has a nonzero width and the presenter is ready; either a size change (posted
 * through the handler and ignored while paused) or a MapEvent from the track store can trigger it,
 * and routeStarted guards against a second start. Action bar buttons open QuickActionBar popups
 * whose items launch other activities, and onActivityResult reloads the map or the preferences for
 * request codes 2 and 10.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityHelp;
import com.obdera.oruxmaps.actividades.ActivityMapSelector;
import com.obdera.oruxmaps.actividades.ActivityMiPerfil;
import com.obdera.oruxmaps.actividades.ActivityPreferencesXML;
import com.obdera.oruxmaps.actividades.ActivityVisorSitioSelector;
import com.obdera.oruxmaps.actividades.DialogActivityAcercade;
import com.obdera.oruxmaps.misviews.MosaicView2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MapFragment extends SherlockFragment implements RefreshListener
{
	/**
	 * Created in onCreateView, so it is null before that; the options menu and onPause check for
	 * this.
	 */
	protected MapPresenter mapController;
	/**
	 * Set from onCreate until onResume, and again after onPause; posted size-change work does
	 * nothing while it is set.
	 */
	protected boolean paused;
	private ActivityVisorSitioSelector activity;
	private TextView altText;
	private TextView latText;
	private TextView lonText;
	/**
	 * Used only to post size-change work as a Runnable onto the message queue of the thread that
	 * ran onCreate.
	 */
	private WeakHandler handler;
	/**
	 * Pointer position from the previous touch event; handleTouch pans by the change from this
	 * value.
	 */
	private float lastTouchX;
	private float lastTouchY;
	/**
	 * Stops startRoute from running twice; onPause resets it so the route is shown again after the
	 * next resume.
	 */
	private boolean routeStarted;
	private TextView siteText;

	private TextView cityText;
	protected int viewHeight;
	/**
	 * Spacing of the first two pointers when the second finger touched down; pinchDist /
	 * pinchStartDist is the live zoom factor.
	 */
	private float pinchStartDist;
	/**
	 * The popup now showing, if any, so dismissPopup can close it before another screen opens or
	 * the fragment pauses.
	 */
	private QuickActionBar popupMenu;
	private float pinchDist;
	/**
	 * 0 is idle, 1 is a one-finger pan, 2 is a two-finger pinch.
	 */
	private int touchMode;
	protected int viewWidth;

	private View rootView;
	private TextView anchorText;

	private MosaicView2 mosaicView;

	/**
	 * Ids of dialogs on the host activity that onPause dismisses, ignoring failures, before
	 * clearing the list.
	 */
	private ArrayList<Integer> dialogIds;

	private Aplicacion app;

	/**
	 * Overlay that holds the route and its screen points; it is the only overlay given to the
	 * presenter.
	 */
	private RouteOverlay zoomState;

	/**
	 * Every touch event is fed to both detectors: the first reports long presses and single taps,
	 * the second double taps.
	 */
	private GestureDetector tapDetector,doubleTapDetector;

	
	// handlers
	private SessionListener mapReadyListener = new SessionListener()
	{
		@Override
		public void onSessionEvent(RefreshEvent e)
		{
			if (mapController != null)
				mapController.invalidateMap();
		}
	};

	private MapEventListener routeListener = new MapEventListener()
	{
		@Override
		public void onMapEvent(MapEvent e)
		{
			// This is the same check as in the size-change callback, so whichever happens last,
			// layout or map readiness, starts the route.
			if (!routeStarted && viewWidth > 0
					&& mapController.isReady())
			{
				startRoute();
				routeStarted = true;
				mapController.refreshView();
			}
		}
	};


	public MapFragment()
	{
		dialogIds = new ArrayList<Integer>();
		app = Aplicacion.instance;
		touchMode = 0;
		zoomState = new RouteOverlay(false);
		
		
		// The single-tap callback returns false, so handleTap's result has no effect on the
		// detector.
		tapDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

			@Override
			public void onLongPress(MotionEvent e) {
				handleLongPress(e);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				handleTap(e);
				return false;
			}
			
		});
		
		doubleTapDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				handleDoubleTap(e);
				return false;
			}
			
		});
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(null);
		// Starts out paused, so size changes posted before onResume are ignored.
		paused = true;
		// The cast fails with ClassCastException unless the host activity is an
		// ActivityVisorSitioSelector, which startRoute asks for the route.
		activity = (ActivityVisorSitioSelector) getActivity();
		handler = new WeakHandler(this);
		routeStarted = false;	
		// Without this the action bar would never call onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.main_mapaview2, container, false);
		
		ImageView logoclub = (ImageView) rootView.findViewById(R.id.im_logo_club);
		IconHelper.setCurrentIcon(logoclub);
		
		siteText = (TextView) rootView.findViewById(R.id.textoSitio);
		cityText = (TextView) rootView.findViewById(R.id.textoCiudad);
		anchorText = (TextView) rootView.findViewById(R.id.ancla);

		latText = (TextView) rootView.findViewById(R.id.tv_lat);
		altText = (TextView) rootView.findViewById(R.id.tv_alt);
		lonText = (TextView) rootView.findViewById(R.id.tv_lon);

		mosaicView = (MosaicView2) rootView.findViewById(R.id.mapaview);
		// Every touch goes to handleTouch, which always returns true, so the map view consumes the
		// whole gesture.
		mosaicView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return handleTouch(event);
			}
		});
        mapController = new MapPresenter(mosaicView, getClass().getName(), false);

        // prepare overlays
        mapController.clearOverlays();
		// Setting the overlay ready right after adding it lets the presenter draw the route as
		// soon as one is set.
		mapController.addOverlay(zoomState);
		zoomState.setReady(true);
		mosaicView.setOnChangeSizeListener(new MosaicView2.OnChangeSizeListener(){
			@Override
			public void onChangeSize() {
				// Posting moves the work to a later turn of the message queue, so it reads the new
				// width and height and sees the paused flag as it stands then.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!paused)
						{
							updateViewSize();
			
							if (!routeStarted && viewWidth > 0
									&& mapController.isReady())
							{
								startRoute();
								routeStarted = true;
								mapController.refreshView();
							}
						}
						else
						{
							Log.d("oruxmaps-->","ajjj, pausado!");
						}
					}
				});
			}
			
		});
		// Both listeners are unsubscribed in onDestroy, so the track store stops calling into this
		// fragment after it is gone.
		app.getTrackStore().subscribe(RefreshEvent.TYPE, mapReadyListener);
        app.getTrackStore().subscribe(MapEvent.TYPE, routeListener);
		loadInitialMap();
		return rootView;
	}

	

	private void updateViewSize()
	{
		viewWidth = mosaicView.getWidth();
		viewHeight = mosaicView.getHeight();
	}

	private void loadInitialMap()
	{
		// A false result from the online load falls back to the default map.
		if (!mapController.loadOnlineMap((Location) null))
		{
			mapController.loadDefaultMap();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean rv = true;

		// While the map is not ready, every action bar item only shows a loading toast and is
		// reported as handled.
		if (mapController == null || !mapController.isReady())
		{
			Aplicacion.instance.showToast(R.string.loading, 0);
			return rv;
		}

		int itemId = item.getItemId();

		if (app.settings.vibrateOnTouch) AlertPlayer.vibrateShort(); 
		switch (itemId)
		{
		case 11: // maps

			showMapMenu();
			break;
		// Ids 11 and 33 match the two items added in onCreateOptionsMenu.
		case 33: // principal

			showMainMenu();
			break;
		}
		// The value from super replaces rv, so the switch above only has side effects.
		rv = super.onOptionsItemSelected(item);
		return rv;
	}

	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
	{
		// Both items have empty titles and always show as icons in the action bar.
		MenuItem m = menu.addSubMenu(11, 11,
				Menu.NONE, "").getItem();
		m.setIcon(R.drawable.aw_boton_mapas);
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		m = menu.addSubMenu(33, 33,
				Menu.NONE, "").getItem();
		m.setIcon(R.drawable.aw_boton_maestro);
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	private void showMainMenu()
	{
		popupMenu = new QuickActionBar(anchorText);

		final View.OnClickListener menuEvent = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissPopup();
				Intent i;
				// The clicked view's tag is cast to ActionItem, and its own tag is the Integer
				// given to each item below.
				switch ((Integer) ((ActionItem) v.getTag()).getTag())
				{
				case 2: // mi cuenta
					i = new Intent(activity, ActivityMiPerfil.class);
					startActivity(i);
					break;
				case 3: // settings
					i = new Intent(activity, ActivityPreferencesXML.class);
					// Request code 10 makes onActivityResult reload the preferences when the
					// settings screen returns.
					startActivityForResult(i,10);
					break;
				case 4: // ayuda
					i = new Intent(activity, ActivityHelp.class);
					startActivity(i);
					break;
				case 5: // acercade
					i = new Intent(activity, DialogActivityAcercade.class);
					startActivity(i);
					break;
				}
			}
		};
		ActionItem actionitem;

		actionitem = new ActionItem();
		actionitem.setTitle(getString(R.string.aw_micuenta));
		actionitem.setIcon(getResources().getDrawable(
				R.drawable.aw_boton_micuenta));
		actionitem.setOnClickListener(menuEvent);
		actionitem.setTag((Integer) 2);
		popupMenu.addActionItem(actionitem);

		actionitem = new ActionItem();
		actionitem.setTitle(getString(R.string.configurar));
		actionitem.setIcon(getResources().getDrawable(
				R.drawable.aw_boton_configuracion));
		actionitem.setOnClickListener(menuEvent);
		actionitem.setTag((Integer) 3);
		popupMenu.addActionItem(actionitem);

		// ayuda
		actionitem = new ActionItem();
		actionitem.setTitle(getString(R.string.aw_ayuda));
		actionitem.setIcon(getResources().getDrawable(
				R.drawable.aw_boton_ayuda));
		actionitem.setOnClickListener(menuEvent);
		actionitem.setTag((Integer) 4);
		popupMenu.addActionItem(actionitem);

		// acerca de
		actionitem = new ActionItem();
		actionitem.setTitle(getString(R.string.aw_acercade));
		actionitem.setIcon(getResources().getDrawable(
				R.drawable.aw_boton_acercade));
		actionitem.setOnClickListener(menuEvent);
		actionitem.setTag((Integer) 5);
		popupMenu.addActionItem(actionitem);

		popupMenu.setAnimStyle(3);
		popupMenu.show();
	}
	
	private void showMapMenu()
	{
		QuickActionBar mapPopup = new QuickActionBar(anchorText);

		final View.OnClickListener menuEvent = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissPopup();
				Intent i;
				switch ((Integer) ((ActionItem) v.getTag()).getTag())
				{
				// Online and offline both use request code 2; only the online case adds the
				// "online" extra.
				case 0: // online
					i = new Intent(activity, ActivityMapSelector.class);
					i.putExtra("online", true);
					startActivityForResult(i,2);
					break;
				case 1: // offline
					i = new Intent(activity, ActivityMapSelector.class);
					startActivityForResult(i,2);
					break;
				case 3: // inverted
					// The toggled value is stored under "map_invert" and saveLayer is then called
					// on the presenter.
					app.settings.invertColors = !app.settings.invertColors;
					Prefs.getEditor().putBoolean("map_invert", app.settings.invertColors).commit();
					mapController.saveLayer();
				}
			}
		};
		ActionItem actionitem;
		// online maps
		actionitem = new ActionItem();
		actionitem.setTitle(getString(R.string.online));
		actionitem.setOnClickListener(menuEvent);
		actionitem.setTag((Integer) 0);
		actionitem.setIcon(getResources().getDrawable(
				R.drawable.aw_boton_mapasonline));
		mapPopup.addActionItem(actionitem);

		// offline maps
		actionitem = new ActionItem();
		actionitem.setTitle(getString(R.string.offline));
		actionitem.setIcon(getResources().getDrawable(
				R.drawable.aw_boton_mapasoffline));
		actionitem.setOnClickListener(menuEvent);
		actionitem.setTag((Integer) 1);
		mapPopup.addActionItem(actionitem);

		// map invert
		actionitem = new ActionItem();
		actionitem.setTitle(getString(R.string.aw_invertir_mapa));
		actionitem.setIcon(getResources().getDrawable(
				R.drawable.aw_boton_mapascolor));
		actionitem.setOnClickListener(menuEvent);
		actionitem.setTag((Integer) 3);
		mapPopup.addActionItem(actionitem);

		mapPopup.setAnimStyle(3);
		mapPopup.show();
		// Stored after show so dismissPopup can close it, like the main menu.
		this.popupMenu = mapPopup;
	}

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// For request code 2 only result 99 with data counts: a map name is loaded at the current
		// location, otherwise a map id; a failed load falls back to the default map. With no name
		// and no "mapaId" extra, mapId is -1 and the map is left as it is.
		switch (requestCode)
		{
		case 2:
			if (data != null && resultCode == 99)
			{
				String mapName = data.getStringExtra("mapaName");
				if (mapName != null)
				{
					if (!mapController.loadMapByName(mapName, -1, mapController.getLocation()))
						mapController.loadDefaultMap();
				}
				else
				{
					long mapId = data.getLongExtra("mapaId", -1);
					if (mapId > -1 && !mapController.loadMapById(mapId))
						mapController.loadDefaultMap();
				}
			}
			break;
		case 10:
			app.refreshWakeLock();
			mapController.loadPreferences();
			// Feeds the overlay's own zoom scale back in as its zoom level once the preferences
			// have been reloaded.
			zoomState.setNivelZoom(zoomState.getZoomScale());
			break;
		}

		// Runs for every request code and result, including cancelled ones, so the map is always
		// redrawn.
		mapController.invalidateMap();
    }

    protected void dismissPopup()
    {
    	if (popupMenu != null) {
			try {
		    	popupMenu.dismiss();
			} catch (Exception e) {
				Log.e("oruxmaps-->","error dismiss Qa");
			}
			finally {
				// Cleared even when dismiss throws, so later calls do nothing.
				popupMenu = null;
			}
    	}
    }

    /**
     * Called from both start triggers and from refresh; with no route from the activity it only
     * shows a toast.
     */
    private void startRoute()
    {
    	Track track = activity.getRoute();
    	if (track != null) {
	    	zoomState.setRoute(track);
	    	showRouteInfo();
    	}
    	else {
    		app.showToast(R.string.msg_ruta_ko, 0);
    	}
    }
    
    
	private void showRouteInfo() {
		Track track;
		Waypoint t;

		track = zoomState.getRoute();
		if (track == null) {
			app.showToast(R.string.msg_ruta_ko, 0);
			return;
		}
		t = track.firstWaypoint();
		if (t == null)
			return;
		
		// Show route info
		MapConfig mapa = mapController.getCurrentMap();
		// Picks the second-to-last zoom level: 5 levels give index 3, while 1 level gives -1,
		// which is clamped to 0.
		int level = mapa.levels.length - 2;
		if (level < 0)
			level = 0;
		Location center = new Location("");
		center.setLatitude(t.latitude);
		center.setLongitude(t.longitude);
		mapController.loadMap(mapa, level, false, center);
		mapController.moveTo(t.latitude, t.longitude);

		siteText.setText(t.label);
		
		// With no address the city view keeps whatever text it had.
		if (t.address != null)
			cityText.setText(t.address);
		
		// The title colour depends on the waypoint category: RUTA_AW and AVISO share one colour,
		// as do RUTA_CLUBS and RUTA_CLUBS_AW, and any other category gets the fourth.
		if (t.type.category == Waypoint.Category.RUTA_AW || t.type.category == Waypoint.Category.AVISO)
			siteText.setTextColor(getResources().getColor(R.color.aw_color_rutasaw));
		else if (t.type.category == Waypoint.Category.RUTA_AM)
			siteText.setTextColor(getResources().getColor(R.color.aw_color_rutasamigos));
		else if (t.type.category == Waypoint.Category.RUTA_CLUBS || t.type.category == Waypoint.Category.RUTA_CLUBS_AW)
			siteText.setTextColor(getResources().getColor(R.color.aw_color_noticias_titulo));
		else
			siteText.setTextColor(getResources().getColor(R.color.aw_color_misrutas));

		// Altitude is truncated, so 1234.7 shows as "1234" followed by the unit, on the line below
		// the label.
		altText.setText(getString(R.string.alt) + ":" + System.getProperty("line.separator") + String.valueOf((int) t.altitude)
					+ Aplicacion.instance.settings.altitudeUnit);
		latText.setText(getString(R.string.lat) + ":" + System.getProperty("line.separator")
				+ GeoFormatter.formatLatitudePrecise(t.latitude, Aplicacion.instance.settings.coordinateFormat));
		lonText.setText(getString(R.string.lon) + ":" + System.getProperty("line.separator")
				+ GeoFormatter.formatLongitudePrecise(t.longitude, Aplicacion.instance.settings.coordinateFormat));

		Bitmap bn = t.bitmap;
		// A missing bitmap is built with a bottom-centre anchor; if that also gives null, no icon
		// is set.
		if (bn == null)
			bn = t.prepareBitmap(Waypoint.Anchor.CENTRO_ABAJO);
		if (bn != null) {
			siteText.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),bn), null, null, null);
		}

		// small type icons
		if (t.typeIcons != null) {
	    	ViewGroup iconcontainer = (ViewGroup) rootView.findViewById(R.id.horizontalScrollView1);
	    	// delete old views
	    	iconcontainer.removeAllViews();
	    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			for (Waypoint.TypeRegistry.WptType type:t.typeIcons) {
				ImageView imageView = new ImageView(activity);
				imageView.setLayoutParams(lp);
				imageView.setImageBitmap(type.getIcon());
				iconcontainer.addView(imageView);
			}
		}

		// Screen points are recomputed because loadMap above may have changed the map and level.
		zoomState.updateScreenPoints(mapController.getCurrentMap(), mapController.getLevelIndex());
		mapController.invalidateMap();
	}

	/**
	 * Always returns true; handleTouch ignores the value.
	 */
	private boolean pan(float distX, float distY)
	{
		mapController.panBy(distX, distY);
    	return true;
    }

    private void handleLongPress(MotionEvent e)
    {

    }

    private boolean handleTap(MotionEvent e)
    {
    	boolean retval = false;
 
    	// Raw screen coordinates are used both for the map lookup and for placing the popup.
    	int y = (int) e.getRawY();
    	int x = (int) e.getRawX();
    	
    	int[] uvp = mapController.screenToMap(x,y);
    	
    	float zoomscale = mapController.getZoom();
    	// fetch new points
    	ArrayList<Waypoint> fetchElements = new ArrayList<>();
    	// Fills the list with waypoints near the tapped map point at the current zoom; only the
    	// first one found gets a popup.
    	mapController.collectPoints(fetchElements, uvp[0], uvp[1], zoomscale);
    	if (fetchElements.size() > 0) {
    		Waypoint wpt = fetchElements.get(0);
    		showPopup(x,y, wpt);
    		return true;
    	}	
    	return retval;
    }



    
	/**
	 * Builds a focusable popup showing the waypoint's bitmap, label, website links and type icons,
	 * placed next to the tap point.
	 */
	private void showPopup(final int x, final int y, final Waypoint wpt) {
		// inflate layout of popup
	    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    View popView = inflater.inflate(R.layout.popup2, null);
	    PopupWindow popuWindow;
	    popuWindow = new PopupWindow(activity);
	    popuWindow.setContentView(popView);
	    popuWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
	    popuWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	    popuWindow.setFocusable(true);
	    
	    // populate view
	    ImageView bn = (ImageView) popView.findViewById(R.id.imageView1);
	    TextView tv1 = (TextView) popView.findViewById(R.id.textView1);
	    TextView tv2 = (TextView) popView.findViewById(R.id.textView2);
	    
	    bn.setImageBitmap(wpt.bitmap);
	    tv1.setText(wpt.label);
	    if (wpt.website != null) {
	    	// The website text is parsed as HTML and passed through LinkFixer, and
	    	// LinkMovementMethod makes its links clickable.
	    	tv2.setText(LinkFixer.fixLinks(Html.fromHtml(wpt.website)));
	    	tv2.setMovementMethod(LinkMovementMethod.getInstance());
	    }
    	// small type icons
		if (wpt.typeIcons != null) {
	    	ViewGroup iconcontainer = (ViewGroup) popView.findViewById(R.id.horizontalScrollView1);
	    	// delete old views
	    	iconcontainer.removeAllViews();
	    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			for (Waypoint.TypeRegistry.WptType type:wpt.typeIcons) {
				ImageView imageView = new ImageView(activity);
				imageView.setLayoutParams(lp);
				imageView.setImageBitmap(type.getIcon());
				iconcontainer.addView(imageView);
			}
		}
	    // show popup
	    popuWindow.setBackgroundDrawable(new BitmapDrawable());
	    // With NO_GRAVITY the offsets are absolute, so the popup sits 10 px left of and 25 px
	    // below the tap.
	    popuWindow.showAtLocation(popView, Gravity.NO_GRAVITY, x - 10, y + 25);
	}

    private void handleDoubleTap(MotionEvent e) {

    }

    private boolean handleTouch(MotionEvent event) {
    	boolean retValue = true;

	    tapDetector.onTouchEvent(event);
	    doubleTapDetector.onTouchEvent(event);

		int action = event.getAction();

		// Example: one finger down sets mode 1, and moving it 30 px right pans by -30 so the map
		// follows the finger. A second finger 100 px away sets mode 2, and spreading to 150 px
		// zooms by 1.5. Lifting a finger then passes 100 and 150 to onPinch.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchMode = 1;
			mapController.startMapView();
			break;
		case MotionEvent.ACTION_UP:
		// Lifting either finger ends the whole gesture, so the finger still down does not pan
		// until a new touch starts.
		case MotionEvent.ACTION_POINTER_UP:
			if (touchMode==2)
				mapController.onPinch(pinchStartDist, pinchDist);
			touchMode = 0;
			mapController.stopMapView();
			mapController.invalidateMap();
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) {
				// single touch
				pan((float) -(event.getX() - lastTouchX), (float) -(event.getY() - lastTouchY));
			} else if (touchMode == 2) {
				// If only one pointer is left while still in pinch mode, the zoom factor is reset
				// to 1.0 and the gesture ends without onPinch.
				if (event.getPointerCount() > 1) {
					// pinchDist is stored even when it is 10 or less, and that value is what a
					// later pointer-up passes to onPinch.
					pinchDist = spacing(event);
					// If the pinch distance is not more than 10, don't zoom.
					if (pinchDist > 10f)
						mapController.pinchZoom(pinchDist / pinchStartDist);
				} else {
					touchMode = 0;
					mapController.pinchZoom(1.0f);
					mapController.stopMapView();
					mapController.invalidateMap();
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			pinchStartDist = spacing(event);
			pinchDist = pinchStartDist;
			// If the pinch distance is not more than 10, don't start a pinch.
			if (pinchStartDist > 10f)
				touchMode = 2;
			break;
		}

		// Stored after every event, including the down, so the first move pans from the touch-down
		// point.
		lastTouchX = event.getX();
		lastTouchY = event.getY();

		return retValue;
		
	}
	
	/** Measure the distance between two points */
	private float spacing(MotionEvent event) {
		// Needs pointers 0 and 1; both callers make sure a second pointer is down. For example,
		// (0,0) and (30,40) give 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}	
	
	@Override
	public void onPause()
	{
		super.onPause();
		// After pausing the presenter, any tracked dialogs are dismissed and the open popup is
		// closed before paused is set.
		if (mapController != null)
			mapController.onPause();
		// dismiss any open dialogs
		for (Integer dialogId:dialogIds) {
			try {
				activity.dismissDialog(dialogId);
			} catch (Exception e) {
				// empty
			}
		}
	    // Resetting this lets the next layout or map event start the route again after resume.
	    routeStarted = false;
		dialogIds.clear();
		dismissPopup();
		paused = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Cleared before updateViewSize so that size changes posted from now on are handled.
		paused = false;
		updateViewSize();
		mapController.onResume();
		Location curLoc = mapController.getLocation();
		// The presenter's location must not be null here; the map is re-centred on it on every
		// resume.
		mapController.moveTo(curLoc.getLatitude(), curLoc.getLongitude());
	}

	@Override
	public void onDestroy()
	{
		if (mapController != null)
			mapController.destroy();
		// The route is cleared and the views are released before the listeners are unsubscribed.
		zoomState.clearRoute();
		ViewCleaner.clean(rootView);
		app.getTrackStore().unsubscribe(RefreshEvent.TYPE, mapReadyListener);
		app.getTrackStore().unsubscribe(MapEvent.TYPE, routeListener);
		super.onDestroy();
	}

	@Override
	public void refresh() {
		// Reloads the route from the activity without checking routeStarted, so it also works
		// after the first start.
		startRoute();	
	}
	
	/**
	 * Volume down and volume up go to the presenter's zoom-out and zoom modes with the previous
	 * state; any other key returns false so the caller can handle it.
	 */
	public boolean handleVolumeKey(int key, int previousState) {
		boolean result = true;
		if (key == KeyEvent.KEYCODE_VOLUME_DOWN) {
			mapController.handleZoomOutMode(previousState);
		}  else if (key == KeyEvent.KEYCODE_VOLUME_UP) {
			mapController.handleZoomMode(previousState);
		} else {
			result = false;
		}
		return result;
	}	
	
	
	/**
	 * Holds the fragment only through a WeakReference, so the handler itself does not keep the
	 * fragment reachable; the fragment uses it only to post runnables.
	 */
	static class WeakHandler extends Handler {
        private final WeakReference<MapFragment> activityRef;

        public WeakHandler(MapFragment activity) {
            this.activityRef = new WeakReference<MapFragment>(activity);
        }

        @SuppressLint("NewApi")
		@Override
        public void handleMessage(Message msg) {
        }

    }	
}
