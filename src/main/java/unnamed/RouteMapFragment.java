/*
 * Shows one route and its waypoints on a tiled map inside the route-viewing activity. The user can
 * pan and pinch-zoom, tap a waypoint to open a popup with view and navigate actions, filter
 * waypoint types, switch maps, and press the follow button to return the route to the caller. The
 * route comes from the hosting activity. It is loaded and the map fitted to its bounds once, by
 * whichever comes first with a non-zero map width and a ready controller: the map's size-change
 * callback or a map event. Refresh and map events are subscribed from onCreateView to onDestroy,
 * and location events from onResume to onPause.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityHelp;
import com.obdera.oruxmaps.actividades.ActivityMapSelector;
import com.obdera.oruxmaps.actividades.ActivityMiPerfil;
import com.obdera.oruxmaps.actividades.ActivityNoticiasSelector;
import com.obdera.oruxmaps.actividades.ActivityPreferencesXML;
import com.obdera.oruxmaps.actividades.ActivityRutaVistaSelector;
import com.obdera.oruxmaps.actividades.ActivityVisorSitioSelector;
import com.obdera.oruxmaps.actividades.DialogActivityAcercade;
import com.obdera.oruxmaps.misviews.MiCircularView;
import com.obdera.oruxmaps.misviews.MosaicView2;
import com.obdera.oruxmaps.misviews.VistaCursorGps;
import com.obdera.oruxmaps.servicios.NoticasAvisosLayerService;
import com.obdera.oruxmaps.servicios.TrackLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment that shows a route and its waypoints on a map
 */
public class RouteMapFragment extends SherlockFragment implements RefreshListener {
	/**
	 * True from onCreate until onResume and again after onPause. The deferred size-change work and
	 * location repaints do nothing while it is set.
	 */
	protected boolean paused;
	/**
	 * Created in onCreateView. Many methods use it without a null check, so they must run after
	 * the view exists.
	 */
	protected MapPresenter mapController;
	/**
	 * Cached pixel size of the map view, refreshed in onResume and on size changes. While the
	 * width is 0, route loading and centering are held back.
	 */
	protected int mapWidth;
	protected int mapHeight;
	/**
	 * Used only to post the size-change work onto the handler's thread.
	 */
	private WeakHandler handler;
	/**
	 * The hosting activity, cast in onCreate. It supplies the route, the fragment manager and the
	 * intent extras, and receives the follow result.
	 */
	private ActivityRutaVistaSelector activity;
	private View rootView;
	/**
	 * Makes the first load-and-centre happen once. Both the size callback and routeLoadListener
	 * check it and then set it.
	 */
	private boolean routeCentered;
	private MosaicView2 mapView;
	private TextView titleView;
	private VistaCursorGps gpsCursorView;
	/**
	 * The layout may lack the legend views, so every use is guarded by a null check on
	 * legend1View.
	 */
	private View legend1View, legend2View, legend1CView, legend2CView;
	// dialogs
	private ArrayList<Integer> openDialogIds = new ArrayList<Integer>();
	/**
	 * The Dialog objects behind those ids. They are dismissed and cleared only in onDestroy.
	 */
	private ArrayList<Dialog> openDialogs = new ArrayList<Dialog>();
	// tracking
	private boolean trackLogging;
	/**
	 * Coordinates of the previous touch event, updated after every event. ACTION_MOVE pans by the
	 * difference from them.
	 */
	private float lastTouchX;
	private float lastTouchY;
	/**
	 * 0 means idle, 1 means one-finger drag and 2 means pinch, as set and tested in handleTouch.
	 */
	private int touchMode;
	/**
	 * Finger spacing when the second pointer went down, and the latest spacing. Their ratio is the
	 * pinch zoom factor.
	 */
	private float pinchStartDistance;
	private float pinchDistance;
	private Aplicacion app = Aplicacion.instance;
	private RouteOverlay routeHolder;
	/**
	 * A single tap goes to handleTap, which opens the waypoint popup. The returned false does not
	 * affect handleTouch, which ignores the result.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		@Override
		public void onLongPress(MotionEvent event) {
			handleLongPress(event);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			handleTap(event);
			return false;
		}
	});
	/**
	 * Kept apart from gestureDetector. Both are fed every event in handleTouch.
	 */
	private GestureDetector doubleTapDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			handleDoubleTap(event);
			return false;
		}
	});
	/**
	 * Once the user hides a legend, loadRoute does not show it again.
	 */
	private boolean legend1Dismissed;
	private boolean legend2Dismissed;
	/**
	 * The waypoint popup currently shown. popupClickListener dismisses it after an action.
	 */
	private PopupWindow popupWindow;
	/**
	 * The waypoint chosen for navigation. The navigation dialog's confirm action reads it and then
	 * clears it.
	 */
	private Waypoint selectedPoint;
	/**
	 * The quick action bar currently shown, so dismissMenu can close it.
	 */
	private QuickActionBar popupMenu;
	private TextView anchorView;
	private MiCircularView followButton;
	private Animation buttonAnimation;

	/**
	 * The route overlay is created here, so it is never null in any later method. Touch handling
	 * starts idle.
	 */
	public RouteMapFragment() {
		routeHolder = new RouteOverlay(true);
		touchMode = 0;
	}

	// Initializes the fields
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(null);
		paused = true;
		// Throws a ClassCastException if the host is any other activity.
		activity = (ActivityRutaVistaSelector) getActivity();
		handler = new WeakHandler(this);
		routeCentered = false;
		buttonAnimation = AnimationUtils.loadAnimation(activity, R.anim.boton_anim);
		// Without this call, onCreateOptionsMenu would not be invoked.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.main_mapaview2b, container, false);
		ImageView logo = (ImageView) rootView.findViewById(R.id.im_logo_club);
		IconHelper.setCurrentIcon(logo);
		titleView = (TextView) rootView.findViewById(R.id.textoSitio);
		anchorView = (TextView) rootView.findViewById(R.id.ancla);
		mapView = (MosaicView2) rootView.findViewById(R.id.mapaview);
		// Returning true makes the map view's touch handling consist only of handleTouch.
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				handleTouch(event);
				return true;
			}
		});
		gpsCursorView = new VistaCursorGps(getActivity());
		followButton = (MiCircularView) rootView.findViewById(R.id.bt_seguir);
		followButton.setOnClickListener(followClickListener);
		followButton.setText(R.string.aw_seguir_ruta);
		// clearOverlays runs before adding, so the controller holds exactly the route overlay, the
		// GPS cursor and the notice layer.
		mapController = new MapPresenter(mapView, getClass().getName(), false);
		mapController.clearOverlays();
		mapController.addOverlay(routeHolder);
		mapController.addOverlay(gpsCursorView);
		mapController.addOverlay(NoticasAvisosLayerService.getInstance());
		routeHolder.setReady(true);
		mapView.setOnChangeSizeListener(new MosaicView2.OnChangeSizeListener() {
			@Override
			public void onChangeSize() {
				// The size work is posted to run later rather than inside the size callback.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!paused) {
							updateMapSize();
							// The first time a width is known, the route is loaded and centered.
							// On later size changes, the legends are hidden again for routes not
							// stored as RUTASAW.
							if (!routeCentered && mapWidth > 0 && mapController.isReady()) {
								loadRoute();
								routeCentered = true;
								mapController.refreshView();
							} else if (legend1View != null) {
								if (routeHolder.getRoute() != null && routeHolder.getRoute().storage != TrackDatabase.DbLocation.RUTASAW) {
									legend1View.setVisibility(View.INVISIBLE);
									legend2View.setVisibility(View.INVISIBLE);
								}
							}
						} else {
							Log.d("oruxmaps-->", "ajjj, pausado!");
						}
					}
				});
			}
		});

		// Paired with the unsubscribes in onDestroy.
		app.getTrackStore().subscribe(RefreshEvent.TYPE, mapChangeListener);
		app.getTrackStore().subscribe(MapEvent.TYPE, routeLoadListener);

		legend1View = rootView.findViewById(R.id.leyenda1);
		legend2View = rootView.findViewById(R.id.leyenda2);
		legend1CView = rootView.findViewById(R.id.leyenda1C);
		legend2CView = rootView.findViewById(R.id.leyenda2C);
		if (legend1View != null)
		{
			// Tapping a full legend hides it and records the dismissal. Tapping a compact legend
			// (the C views) shows the matching full legend again, but only for RUTASAW routes.
			View.OnClickListener ocl = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int id = view.getId();
					if (id == R.id.leyenda1 || id == R.id.leyenda2) {
						if (id == R.id.leyenda1) legend1Dismissed = true;
						else
							legend2Dismissed = true;
						view.setVisibility(View.INVISIBLE);
					} else {
						Track route = routeHolder.getRoute();
						if (route != null && route.storage == TrackDatabase.DbLocation.RUTASAW) {        // only for aws
							if (id == R.id.leyenda1C) {
								legend1Dismissed = true;
								legend1View.setVisibility(View.VISIBLE);
							} else {
								legend2Dismissed = true;
								legend2View.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			};
			legend1View.setOnClickListener(ocl);
			legend2View.setOnClickListener(ocl);
			legend1CView.setOnClickListener(ocl);
			legend2CView.setOnClickListener(ocl);
		}
		// Besides colouring the title, this call loads the initial map.
		updateTitleColor();
		return rootView;
	}

	private void updateMapSize() {
		mapWidth = mapView.getWidth();
		mapHeight = mapView.getHeight();
	}

	private void updateTitleColor() {
		// Tries an online map with no location first. If that load returns false, it falls back to
		// the default map.
		if (!mapController.loadOnlineMap((Location) null)) {
			mapController.loadDefaultMap();
		}
		// The title colour depends on where the route is stored. Any storage not handled below
		// gets the news title colour.
		Track r = activity.getRoute();
		if (r != null) {
			if (r.storage == TrackDatabase.DbLocation.RUTASAW) {
				titleView.setTextColor(getResources().getColor(R.color.aw_color_rutasaw));
			} else if (r.storage == TrackDatabase.DbLocation.RUTAS_AMIGOS) {
				titleView.setTextColor(getResources().getColor(R.color.aw_color_rutasamigos));
			} else if (r.storage == TrackDatabase.DbLocation.MISRUTAS) {
				// A MISRUTAS route with a server id whose uploader (track.name) is not this user gets
				// the friends' color.
				if (r.creationTime > 0 && !r.name.equals(app.multitrackSettings.user)) {
					titleView.setTextColor(getResources().getColor(R.color.aw_color_rutasamigos));
				} else {
					titleView.setTextColor(getResources().getColor(R.color.aw_color_misrutas));
				}
			} else {
				titleView.setTextColor(getResources().getColor(R.color.aw_color_noticias_titulo));
			}

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Three icon-only items with ids 1, 2 and 3, always shown in the action bar.
		// onOptionsItemSelected maps them to the map menu, the type filter dialog and the main
		// menu.
		SubMenu s = menu.addSubMenu(1, 1, 0, "");
		MenuItem m = s.getItem();
		m.setIcon(R.drawable.aw_boton_mapas);
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		s = menu.addSubMenu(2, 2, 0, "");
		m = s.getItem();
		m.setIcon(R.drawable.aw_boton_filtro);
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// main menu
		s = menu.addSubMenu(3, 3, 0, "");
		m = s.getItem();
		m.setIcon(R.drawable.aw_boton_maestro);
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	private void showMapMenu() {
		// This local variable shadows the field. It is stored into the field at the end, so
		// dismissMenu can close it.
		QuickActionBar popupMenu = new QuickActionBar(anchorView);
		View.OnClickListener doActionItem = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissMenu();
				// The clicked view's tag is the ActionItem, and that item's tag is the Integer set
				// below. For example, tag 3 toggles colour inversion.
				int itemId = (Integer) ((ActionItem) v.getTag()).getTag();
				switch (itemId) {
					case 0:
						Intent i = new Intent(activity, ActivityMapSelector.class);
						i.putExtra("online", true);
						// Request code 2 routes the selector's result to the first case of
						// onActivityResult.
						startActivityForResult(i, 2);
						break;
					case 1:
						i = new Intent(activity, ActivityMapSelector.class);
						startActivityForResult(i, 2);
						break;
					case 3:
						app.settings.invertColors = !app.settings.invertColors;
						// The toggle is written to preferences, so it survives a restart.
						Prefs.getEditor().putBoolean("map_invert", app.settings.invertColors).commit();
						mapController.saveLayer();
						break;
				}
			}
		};
		ActionItem partialAi = new ActionItem();
		partialAi.setTitle(getString(R.string.online));
		partialAi.setOnClickListener(doActionItem);
		partialAi.setTag(0);
		partialAi.setIcon(getResources().getDrawable(R.drawable.aw_boton_mapasonline));
		popupMenu.addActionItem(partialAi);

		partialAi = new ActionItem();
		partialAi.setTitle(getString(R.string.offline));
		partialAi.setIcon(getResources().getDrawable(R.drawable.aw_boton_mapasoffline));
		partialAi.setOnClickListener(doActionItem);
		partialAi.setTag(1);
		popupMenu.addActionItem(partialAi);

		partialAi = new ActionItem();
		partialAi.setTitle(getString(R.string.aw_invertir_mapa));
		partialAi.setIcon(getResources().getDrawable(R.drawable.aw_boton_mapascolor));
		partialAi.setOnClickListener(doActionItem);
		partialAi.setTag(3);
		popupMenu.addActionItem(partialAi);

		popupMenu.setAnimStyle(3);
		popupMenu.show();
		this.popupMenu = popupMenu;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 2 comes from the map selector. Result 99 carries either a map name or a map id.
		// Code 10 comes from preferences. Any other code, such as 212 from the site viewer, only
		// repaints the map.
		switch (requestCode) {
			case 2:
				if (data != null && resultCode == 99) {
					String mapName = data.getStringExtra("mapaName");
					if (mapName != null) {
						// A named map is loaded at the controller's current location. If that load
						// returns false, the default map is used instead.
						if (!mapController.loadMapByName(mapName, -1, mapController.getLocation())) {
							mapController.loadDefaultMap();
						}
						app.refreshWakeLock();
						mapController.loadPreferences();
						routeHolder.setNivelZoom(routeHolder.getZoomScale());
						// Leaves the switch early, because the three calls below it were just
						// made.
						break;
					} else {
						long id = data.getLongExtra("mapaId", -1);
						// An id of -1 means no id was returned, so the current map is kept.
						if (id > -1 && !mapController.loadMapById(id)) {
							mapController.loadDefaultMap();
						}
					}
				}
				app.refreshWakeLock();
				mapController.loadPreferences();
				routeHolder.setNivelZoom(routeHolder.getZoomScale());
				break;
			case 10:
				app.refreshWakeLock();
				mapController.loadPreferences();
				routeHolder.setNivelZoom(routeHolder.getZoomScale());
				break;
		}
		mapController.invalidateMap();
	}

	/**
	 * The field is nulled in finally, so a dismiss that throws still never leaves a stale menu
	 * behind.
	 */
	protected void dismissMenu() {
		if (popupMenu != null) {
			try {
				popupMenu.dismiss();
			} catch (Exception e) {
				Log.e("oruxmaps-->", "error dismiss Qa");
			} finally {
				popupMenu = null;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Until the controller is ready, every item is swallowed with a loading toast and reported
		// as handled.
		if (mapController != null && mapController.isReady()) {
			int selectedId = item.getItemId();
			if (app.settings.vibrateOnTouch) AlertPlayer.vibrateShort();
			switch (selectedId) {
				case 1:
					showMapMenu();
					break;
				case 2:
					createDialog(3);
					break;
				case 3:
					showMainMenu();
					break;
			}
			handled = super.onOptionsItemSelected(item);
		} else {
			Aplicacion.instance.showToast(R.string.loading, Toast.LENGTH_SHORT);
			handled = true;
		}
		return handled;
	}

	private void showMainMenu() {
		// Unlike showMapMenu, this stores the bar straight into the field.
		popupMenu = new QuickActionBar(anchorView);
		View.OnClickListener doActionItem = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissMenu();
				int itemId = (Integer) ((ActionItem) v.getTag()).getTag();
				Intent i;
				switch (itemId) {
					case 2:
						i = new Intent(activity, ActivityMiPerfil.class);
						startActivity(i);
						break;
					case 3:
						i = new Intent(activity, ActivityPreferencesXML.class);
						// Request code 10 makes onActivityResult reload preferences and zoom when
						// the user returns.
						startActivityForResult(i, 10);
						break;
					case 4:
						i = new Intent(activity, ActivityHelp.class);
						startActivity(i);
						break;
					case 5:
						i = new Intent(activity, DialogActivityAcercade.class);
						startActivity(i);
						break;
					default:
						break;
				}
			}
		};

		ActionItem partialAi = new ActionItem();
		partialAi.setTitle(getString(R.string.aw_micuenta));
		partialAi.setIcon(getResources().getDrawable(R.drawable.aw_boton_micuenta));
		partialAi.setOnClickListener(doActionItem);
		partialAi.setTag(2);
		popupMenu.addActionItem(partialAi);

		partialAi = new ActionItem();
		partialAi.setTitle(getString(R.string.configurar));
		partialAi.setIcon(getResources().getDrawable(R.drawable.aw_boton_configuracion));
		partialAi.setOnClickListener(doActionItem);
		partialAi.setTag(3);
		popupMenu.addActionItem(partialAi);

		partialAi = new ActionItem();
		partialAi.setTitle(getString(R.string.aw_ayuda));
		partialAi.setIcon(getResources().getDrawable(R.drawable.aw_boton_ayuda));
		partialAi.setOnClickListener(doActionItem);
		partialAi.setTag(4);
		popupMenu.addActionItem(partialAi);

		partialAi = new ActionItem();
		partialAi.setTitle(getString(R.string.aw_acercade));
		partialAi.setIcon(getResources().getDrawable(R.drawable.aw_boton_acercade));
		partialAi.setOnClickListener(doActionItem);
		partialAi.setTag(5);
		popupMenu.addActionItem(partialAi);
		popupMenu.setAnimStyle(3);
		popupMenu.show();
	}

	/**
	 * Builds and shows a dialog by id. Ids 6, 7 and 3 produce AlertDialog-style dialogs, which are
	 * shown and recorded in both tracking lists. Id 19 is added as a dialog fragment, is not
	 * recorded, and returns null. Unknown ids return null.
	 */
	protected Dialog createDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 19: // dialog navegacion

				final CustomDialogFragment navDialog = CustomDialogFragment.newInstance(R.layout.dialog_nav, true, true, true);
				navDialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
					@Override
					public void onPrimaryClick() {
						if (selectedPoint != null) {
							boolean google = ((RadioButton) navDialog.findView(R.id.Rb_google_nav)).isChecked();
							boolean coche = ((RadioButton) navDialog.findView(R.id.Rb_en_coche)).isChecked();
							String uri;
							if (google) {
								// Builds a navigation URI from the selected waypoint's
								// coordinates. Walking mode adds a mode parameter.
								uri = "google.navigation:ll=" + selectedPoint.latitude + "," + selectedPoint.longitude;
								if (!coche) {
									uri += "&mode=w";
								}
							} else {
								uri = "http://com.sygic.aura/type=" + (coche ? "drive" : "walk") + "?lon=" + selectedPoint.longitude + "?lat=" + selectedPoint.latitude;
							}
							// If no installed activity handles the URI, startActivity throws and a
							// toast is shown instead.
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
							} catch (Exception e) {
								app.showToast(R.string.no_navigator, Toast.LENGTH_LONG);
							}
							selectedPoint = null;
						}
					}
				});

				FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
				transaction.add(navDialog, null);
				transaction.commit();
				break;

			case 6:
				// Confirming this dialog opens dialog 7, which asks a second question about
				// waypoints.
				dialog = new AlertDialog.Builder(activity).setMessage(R.string.confirma_borrado).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						createDialog(7);
					}
				}).setNegativeButton(getString(R.string.no), null).create();
				break;
			case 7:
				dialog = new AlertDialog.Builder(activity).setMessage(R.string.confirma_borrado_wpts).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Yes passes true and No passes false as updateAsync's second argument.
						deleteWaypoints(routeHolder.getRoute(), true);
					}
				}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteWaypoints(routeHolder.getRoute(), false);
					}
				}).create();
				break;
			case 3:
				final TypeSelectorDialog wptDialog = new TypeSelectorDialog();
				dialog = wptDialog.createDialog(activity, false, false, true, false, true, false, false, false, false);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// The filter is applied only when the dialog was dismissed through
						// confirmation.
						if (wptDialog.isConfirmed()) {
							ArrayList<Waypoint.TypeRegistry.WptType> types = wptDialog.getSelectedTypes();
							applyFilter(types);
						}
					}
				});
				break;
		}
		if (dialog != null) {
			dialog.show();
			openDialogIds.add(id);
			openDialogs.add(dialog);
		}
		return dialog;
	}

	/**
	 * apply selected filters to the overlay
	 */
	protected void applyFilter(ArrayList<Waypoint.TypeRegistry.WptType> filter) {
		// Repaints even when there is no overlay to filter.
		if (routeHolder != null) {
			routeHolder.applyFilter(filter);
		}
		mapController.invalidateMap();
	}

	/**
	 * delete the route, with or without its waypoints
	 */
	private void deleteWaypoints(Track route, boolean database) {
		// No handler is passed, so nothing here is notified when the asynchronous update ends.
		route.updateAsync((Handler) null, database);
	}

	private void loadRoute() {
		// The route comes from the activity each time, so refresh() picks up whatever route the
		// activity holds now.
		Track route = activity.getRoute();
		if (route != null) {
			routeHolder.setRoute(route);
			if (legend1View != null) {
				// For RUTASAW routes, legends are shown unless the user hid them. For other
				// routes, both legends are hidden.
				if (route.storage == TrackDatabase.DbLocation.RUTASAW) {
					if (!legend1Dismissed) {
						legend1View.setVisibility(View.VISIBLE);
					}
					if (!legend2Dismissed) {
						legend2View.setVisibility(View.VISIBLE);
					}
				} else {
					legend1View.setVisibility(View.INVISIBLE);
					legend2View.setVisibility(View.INVISIBLE);
				}
			}
			centerOnRoute();
		} else {
			app.showToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
		}
		if (route != null) {
			titleView.setText(route.date);
		}
	}

	/*
	 * Given the route, look for a map containing all waypoint and center it in the route
	 */
	private void centerOnRoute() {
		// Fits the route's bounding box on screen. It keeps the current map but picks a zoom level
		// for it, then centres on the box midpoint. For example, latitudes 40 to 42 give a centre
		// latitude of 41.
		Track route = routeHolder.getRoute();
		if (route != null) {
			// This is skipped while maxLongitude still equals -Double.MAX_VALUE or before the map
			// has a width. In that case screen points are still refreshed at the current map and
			// level.
			if (route.maxLongitude > -Double.MAX_VALUE && mapWidth > 0) {
				float curScale = mapController.getZoomForScale();
				// The number of map pixels visible at the current zoom. For example, a 1080-pixel
				// width at scale 2 gives 540.
				int screenX = (int) (mapWidth / curScale);
				int screenY = (int) (mapHeight / curScale);
				double latitude = (route.maxLatitude + route.minLatitude) / 2;
				double longitude = (route.maxLongitude + route.minLongitude) / 2;
				MapConfig selectedMap = mapController.getCurrentMap();
				int i;
				int cx[] = { 0, 0 };     // pixel coordinates of the route's corners
				int nw[] = { 0, 0 };
				int sw[] = { 0, 0 };
				int levelIndex = 0;
				// Levels are scanned in order. The last level of the unbroken run whose projected
				// box fits within screenX by screenY is kept. For example, with box widths of 200,
				// 400 and 800 px on levels 0 to 2 and screenX 540, the loop keeps level 1 and
				// breaks at level 2. If level 0 does not fit, it stays 0.
				for (i = 0; i < selectedMap.levels.length; i++) {
					MapProjection mapProjection = selectedMap.levels[i].getProjection();
					mapProjection.latLonToPixelsInt(route.maxLatitude, route.minLongitude, nw);
					mapProjection.latLonToPixelsInt(route.maxLatitude, route.maxLongitude, cx);
					mapProjection.latLonToPixelsInt(route.minLatitude, route.minLongitude, sw);
					// Width is measured from the north-west to the north-east corner, and height
					// from the north-west to the south-west corner.
					if (Math.abs(nw[0] - cx[0]) < screenX && Math.abs(nw[1] - sw[1]) < screenY) {
						levelIndex = i;
					}
					else {
						break;
					}
				}
				Location loc = new Location("");
				loc.setLatitude(latitude);
				loc.setLongitude(longitude);
				mapController.loadMap(selectedMap, levelIndex, false, loc);
				mapController.moveTo(latitude, longitude);
			}
			// Overlay points are recomputed for whatever map and level are now current, whether or
			// not the map was moved.
			routeHolder.updateScreenPoints(mapController.getCurrentMap(), mapController.getLevelIndex());
			mapController.invalidateMap();
		} else {
			app.showToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Always returns true, because the pan cannot fail here.
	 */
	private boolean scrollMap(float distanceX, float distanceY) {
		mapController.panBy(distanceX, distanceY);
		return true;
	}

	private void handleLongPress(MotionEvent it) {
	}

	private View.OnClickListener popupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View p1) {
			// The tag is the waypoint set on the button in showPopup.
			Waypoint wpt = (Waypoint) p1.getTag();
			if (wpt != null) {
				switch (p1.getId()) {
					case R.id.ver:
						// News waypoints open the news viewer. Others with a database id open the
						// site viewer with their source and id. Waypoints without an id only show
						// a toast.
						if (wpt.type.category == Waypoint.Category.NOTICIA) {
							Intent i = new Intent(getActivity(), ActivityNoticiasSelector.class);
							i.putExtra("index_noticia", wpt.dbId);
							startActivity(i);
						} else if (wpt.dbId > -1) {
							Intent i = new Intent(activity, ActivityVisorSitioSelector.class);
							i.putExtra("aw", wpt.source.toString());
							i.putExtra("poiId", wpt.dbId);
							startActivityForResult(i, 212);
						} else {
							app.showToast(R.string.aw_no_data, Toast.LENGTH_LONG);
						}
						break;
					case R.id.navegar:
						// Remembered for dialog 19, whose confirm action reads and clears it.
						selectedPoint = wpt;
						createDialog(19);
						break;
				}
				// The popup is closed after either action. Any error from dismiss is ignored, and
				// the field is nulled in every case.
				if (popupWindow != null) {
					try {
						popupWindow.dismiss();
					} catch (Exception e) {
					}
					popupWindow = null;
				}
			}
		}
	};

	/**
	 * Show a context menu on top of a poi
	 * @param x
	 * @param y
	 * @param wpt
	 */
	private void showPopup(int x, int y, Waypoint wpt) {
		// Builds the waypoint popup and shows it at the given raw screen position, shifted 10 px
		// left and 25 px down. Only the view and navigate buttons can appear. View is hidden for
		// waypoints without a database id and for route-start waypoints.
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup3, null);
		popupWindow = new PopupWindow(activity);
		popupWindow.setContentView(popupView);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		ImageView icon = (ImageView) popupView.findViewById(R.id.imageView1);
		TextView labelView = (TextView) popupView.findViewById(R.id.textView1);
		TextView infoView = (TextView) popupView.findViewById(R.id.textView2);
		ImageView verBt = (ImageView) popupView.findViewById(R.id.editar);
		ImageView borBt = (ImageView) popupView.findViewById(R.id.eliminar);
		ImageView navBt = (ImageView) popupView.findViewById(R.id.navegar);
		ImageView ver2Bt = (ImageView) popupView.findViewById(R.id.ver);
		ImageView addBt = (ImageView) popupView.findViewById(R.id.anyadir);
		ver2Bt.setOnClickListener(popupClickListener);
		ver2Bt.setTag(wpt);
		navBt.setOnClickListener(popupClickListener);
		navBt.setTag(wpt);
		addBt.setVisibility(View.GONE);
		verBt.setVisibility(View.GONE);
		borBt.setVisibility(View.GONE);
		if (wpt.dbId < 0) {
			ver2Bt.setVisibility(View.GONE);
		}
		if (wpt.type.category == Waypoint.Category.INICIO_RUTA) {
			ver2Bt.setVisibility(View.GONE);
		}

		icon.setImageBitmap(wpt.bitmap);
		labelView.setText(wpt.label);
		// The website text is parsed as HTML. Its links are made tappable through
		// LinkMovementMethod.
		if (wpt.website != null) {
			infoView.setText(LinkFixer.fixLinks(Html.fromHtml(wpt.website)));
			infoView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		// Each type icon of the waypoint is added as its own image inside the scroll container.
		if (wpt.typeIcons != null) {
			ViewGroup sv = (ViewGroup) popupView.findViewById(R.id.horizontalScrollView1);
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			for (Waypoint.TypeRegistry.WptType iconType : wpt.typeIcons) {
				ImageView nv = new ImageView(activity);
				nv.setLayoutParams(ll);
				nv.setImageBitmap(iconType.getIcon());
				sv.addView(nv);
			}
		}
		// PopupWindow needs a background set to close on an outside touch. An empty BitmapDrawable
		// provides one.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(popupView, Gravity.NO_GRAVITY, x - 10, y + 25);

	}

	private void handleDoubleTap(MotionEvent me) {
	}

	/**
	 * @return true if some item is selected
	 */
	private boolean handleTap(MotionEvent me) {
		// Converts the raw screen position to map coordinates and collects waypoints within a
		// tolerance equal to the current zoom. The popup opens for the first one collected.
		boolean handled = false;
		int py = (int) me.getRawY();
		int px = (int) me.getRawX();
		int mapCoords[] = mapController.screenToMap(px, py);
		ArrayList<Waypoint> mos = new ArrayList<Waypoint>();
		float precision = mapController.getZoom();
		mapController.collectPoints(mos, mapCoords[0], mapCoords[1], precision);
		if (mos.size() > 0) {
			showPopup(px, py, mos.get(0));
			handled = true;
		}
		return handled;

	}

	/**
	 * Drives pan and pinch-zoom from raw touch events after both gesture detectors have seen them.
	 * Masking with 0xFF removes the pointer index from multi-touch actions.
	 */
	private boolean handleTouch(MotionEvent event) {
		// handle gesture
		gestureDetector.onTouchEvent(event);
		doubleTapDetector.onTouchEvent(event);
		switch (event.getAction() & 0xFF) {
			case MotionEvent.ACTION_DOWN:
				// Marks the start of an interactive drag, which stopMapView on finger-up ends.
				touchMode = 1;
				mapController.startMapView();
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// If a pinch was in progress, its final start/current ratio is handed to onPinch
				// before the mode resets.
				if (touchMode == 2) {
					mapController.onPinch(pinchStartDistance, pinchDistance);
				}
				touchMode = 0;
				mapController.stopMapView();
				mapController.invalidateMap();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				pinchStartDistance = pointerDistance(event);
				pinchDistance = pinchStartDistance;
				// A second finger starts a pinch only when the two pointers are more than 10 px
				// apart. Otherwise the mode stays as it was.
				if (pinchStartDistance > 10f) {
					touchMode = 2;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchMode == 1) {
					// The pan is the negative of the finger's travel. A finger moving 30 px right
					// calls panBy(-30, 0).
					scrollMap(-(event.getX() - lastTouchX), -(event.getY() - lastTouchY));
				} else if (touchMode == 2) {
					if (event.getPointerCount() > 1) {
						pinchDistance = pointerDistance(event);
						if (pinchDistance > 10) {
							// The scale is the current spacing over the starting spacing. For
							// example, 300 over 200 gives a zoom factor of 1.5.
							mapController.pinchZoom(pinchDistance / pinchStartDistance);
						}
					} else {
						// go back to scroll mode after pinch
						touchMode = 0;
						mapController.pinchZoom(1f);
						mapController.stopMapView();
						mapController.invalidateMap();
					}
				}
				break;
		}
		// This also runs for ACTION_DOWN, so the first move's delta is measured from the
		// touch-down point.
		lastTouchX = event.getX();
		lastTouchY = event.getY();
		return true;
	}

	/**
	 * Euclidean distance between pointers 0 and 1. For example, dx 3 and dy 4 give 5. Callers use
	 * it only when at least two pointers are present.
	 */
	private float pointerDistance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses synchronisation and the map, dismisses tracked dialogs, stops cursor painting and
		// unsubscribes location repaints. Errors from dismissing dialogs are ignored.
		app.getSyncManager().pauseAll();
		if (mapController != null) {
			mapController.onPause();
		}
		for (int id : openDialogIds) {
			try {
				activity.dismissDialog(id);
			} catch (Exception e) {
			}
		}
		if (gpsCursorView != null) gpsCursorView.setPintate(false);
		// Stops only the logging this fragment started in onResume. Logging the user turned on is
		// left running.
		if (!trackLogging) {
			((TrackLogger) TrackLogger.getServicio()).stopLogging(0, null);
		}
		app.getTrackStore().unsubscribe(LocationEvent.TYPE, mapUpdateListener);
		openDialogIds.clear();
		dismissMenu();
		// Set last, after everything has been torn down.
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared first, so size-change work posted from now on is carried out.
		paused = false;
		updateMapSize();
		app.getSyncManager().resumeAll();
		mapController.onResume();
		gpsCursorView.setPintate(true);
		Location loc = mapController.getLocation();
		// Recentres on the controller's current location each time the fragment resumes.
		mapController.moveTo(loc.getLatitude(), loc.getLongitude());
		app.getTrackStore().subscribe(LocationEvent.TYPE, mapUpdateListener);
		// track logging
		trackLogging = app.settings.logging;
		// Logging is started only when the user's logging setting is off. The snapshot in
		// trackLogging lets onPause undo exactly this.
		if (!app.settings.logging) {
			((TrackLogger) TrackLogger.getServicio()).startLogging(Aplicacion.instance.settings.externalGps, 3);
		}
	}

	@Override
	public void onDestroy() {
		// clean up
		if (mapController != null) {
			// Tears down the map, the route, the view tree, both event subscriptions and the
			// recorded dialogs before the superclass call.
			mapController.destroy();
		}
		routeHolder.clearRoute();
		ViewCleaner.clean(rootView);
		app.getTrackStore().unsubscribe(RefreshEvent.TYPE, mapChangeListener);
		app.getTrackStore().unsubscribe(MapEvent.TYPE, routeLoadListener);
		for (Dialog d : openDialogs) {
			d.dismiss();
		}
		openDialogs.clear();
		super.onDestroy();
	}

	@Override
	public void refresh() {
		// Unlike the first-load path, this does not check routeCentered, so every refresh reloads
		// and recentres the route.
		loadRoute();
	}

	/**
	 * Repaints on refresh events, even while paused.
	 */
	private final SessionListener mapChangeListener = new SessionListener() {
		@Override
		public void onSessionEvent(RefreshEvent e) {
			if (mapController != null) {
				mapController.invalidateMap();
			}
		}
	};

	/**
	 * Repaints on location updates only while resumed.
	 */
	private final LocationEventListener mapUpdateListener = new LocationEventListener() {
		@Override
		public void onLocationEvent(LocationEvent e) {
			if (!paused && mapController != null) {
				mapController.invalidateMap();
			}
		}
	};

	private final MapEventListener routeLoadListener = new MapEventListener() {
		@Override
		public void onMapEvent(MapEvent e) {
			// Same one-shot condition as the size callback. Whichever of the two sees a non-zero
			// width and a ready controller first loads the route.
			if (!routeCentered && mapWidth > 0 && mapController.isReady()) {
				loadRoute();
				routeCentered = true;
				mapController.refreshView();
			}
		}
	};

	private View.OnClickListener followClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Acts only when the map is ready and a route is loaded. Otherwise it shows a loading
			// toast.
			if (mapController.isReady() && routeHolder.getRoute() != null) {
				view.startAnimation(buttonAnimation);
				if (app.settings.vibrateOnTouch) AlertPlayer.vibrateShort();
				switch (view.getId()) {
					case R.id.bt_seguir:
						// When the intent extra restringirOpciones is true, no result is set and
						// the activity simply closes.
						if (!activity.getIntent().getBooleanExtra("restringirOpciones", false)) {
							Track route = routeHolder.getRoute();
							// RUTASAW routes log the event with the route's date string as a
							// parameter. Other routes log a plain event.
							if (route.storage == TrackDatabase.DbLocation.RUTASAW) {
								Map<String, String> eventoAW = new HashMap<String, String>();
								eventoAW.put("param_ruta_aw", route.date);
								FlurryAgent.logEvent("ev_seguir_ruta_aw", eventoAW);
							} else {
								FlurryAgent.logEvent("ev_seguir_ruta");
							}
							Intent i = new Intent();
							i.putExtra("route", route.databaseId);
							i.putExtra("aw", route.storage.toString());
							// Result code 364 carries the route's database id and its storage name
							// back to the caller.
							activity.setResult(364, i);
						}
						activity.finish();
						break;
				}
			} else {
				app.showToast(R.string.loading, Toast.LENGTH_SHORT);
			}
		}
	};

	/**
	 * Volume down zooms out and volume up zooms in, each passed the key's repeat count. It returns
	 * false for any other key.
	 */
	public boolean onVolumeKey(int keyCode, int repeat) {
		boolean processed = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			mapController.handleZoomOutMode(repeat);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			mapController.handleZoomMode(repeat);
		} else {
			processed = false;
		}
		return processed;
	}

	/**
	 * Holds the fragment only through a weak reference. Its handleMessage does nothing, so it is
	 * used only for post().
	 */
	static class WeakHandler extends Handler {
		private final WeakReference<RouteMapFragment> fragmentRef;

		public WeakHandler(RouteMapFragment act) {
			fragmentRef = new WeakReference<RouteMapFragment>(act);
		}

		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
		}
	}
}
