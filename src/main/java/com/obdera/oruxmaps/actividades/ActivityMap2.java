/*
 * Runs the main map screen. It builds the map, dashboard and button bar, and turns touch,
 * trackball and key input into panning, pinch zoom and step zoom. Location and compass events
 * become map rotation and cursor direction. Recording, route following, group tracking, route
 * building and map creation are started from the button bar and the quick-action menus, while the
 * shared TrackLogger and RutaTracker services hold the track and the route. Results of launched
 * screens come back through onActivityResult by request code, and a result that arrives while
 * dialogShown is false is kept and replayed when a map event sends message 19 to MapHandler.
 * Listeners are subscribed in onResume and removed in onPause, and the continueSuppressed flag
 * keeps map updates from running while the screen is paused.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MiCircularView;
import com.obdera.oruxmaps.misviews.MosaicView2;
import com.obdera.oruxmaps.misviews.VistaCursorGps;
import com.obdera.oruxmaps.servicios.HeartLogger;
import com.obdera.oruxmaps.servicios.NoticasAvisosLayerService;
import com.obdera.oruxmaps.servicios.RutaTracker;
import com.obdera.oruxmaps.servicios.TrackLogger;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import unnamed.MapPresenter;
import unnamed.RouteBuilderInfoDialog;
import unnamed.CustomDialogFragment;
import unnamed.TypeSelectorDialog;
import unnamed.ExportDialog;
import unnamed.ConfirmDialog;
import unnamed.EventBus;
import unnamed.LocationEvent;
import unnamed.MapEvent;
import unnamed.RefreshEvent;
import unnamed.LocationEventListener;
import unnamed.MapEventListener;
import unnamed.SessionListener;
import unnamed.TrackDatabase;
import unnamed.GeoUtils;
import unnamed.MapProjection;
import unnamed.IconHelper;
import unnamed.InfoBarSettings;
import unnamed.MapOverlay;
import unnamed.PathOverlay;
import unnamed.LinkFixer;
import unnamed.ViewCleaner;
import unnamed.RouteTrack;
import unnamed.MapTile;
import unnamed.MapConfig;
import unnamed.Waypoint;
import unnamed.GeoPoint;
import unnamed.TrackPoint;
import unnamed.Track;
import unnamed.MediaAttachment;
import unnamed.BarometerManager;
import unnamed.ServiceManager;
import unnamed.CompassSensor;
import unnamed.DashboardStore;
import unnamed.LicenseDialogs;
import unnamed.HgtElevationReader;
import unnamed.ScreenOrientation;
import unnamed.BundleStore;
import unnamed.Prefs;
import unnamed.RouteCalculator;
import unnamed.Screenshot;
import unnamed.AlertPlayer;
import unnamed.StoppableThread;
import unnamed.FileExporter;
import unnamed.ActionItem;
import unnamed.ActivePopup;
import unnamed.QuickActionBar;

/**
 * Also acts as a compass listener: enableCompass registers it with the shared CompassSensor while
 * heading mode is on, and onOrientationChanged hands only the first angle to rotateMapTo.
 */
public class ActivityMap2 extends ActivityBase implements CompassSensor.OrientationListener {

    public static String statePrefix = "state_";

    /**
     * Set when the app_def_centro_mode preference is 2. When true, scheduleAutoScroll does not
     * show the centre marker after following stops, and applyWindowFlags hides the marker unless
     * centerFixed is also set.
     */
    private boolean centerCursor;
    /**
     * From app_wpt_auto. When true, addWaypointAt saves the new waypoint straight into the
     * logger's track instead of opening the waypoint creation screen.
     */
    private boolean autoWaypoint;
    /**
     * True from a long press on a single own waypoint until the next ACTION_UP or
     * ACTION_POINTER_UP. In that time, one-finger moves shift draggedWaypoint instead of panning
     * the map.
     */
    private boolean draggingWaypoint;
    /**
     * From app_trackball, default true. When false, onTrackballEvent still consumes trackball
     * events but does not pan.
     */
    private boolean trackballEnabled;
    /**
     * From app_autorotation, default true. loadPreferences passes its negation to
     * setOrientationLock, and the preferences result compares it before and after reloading.
     */
    private boolean autoRotation;
    private boolean showAccuracy;
    /**
     * Set when app_def_centro_mode is 1. The centre marker then stays visible, and stopGps,
     * autoScrollTask and the route-builder and scroll code skip hiding it.
     */
    private boolean centerFixed;
    /**
     * Idle time in milliseconds, from the "autoscroll" preference (default "10000"). After this
     * long without a pan, autoScrollTask makes the map follow the GPS again.
     */
    private int autoScrollDelay;
    private float nightFactor;
    private boolean zoomVolumeEnabled;
    private int zoomVolumeStep;
    /**
     * True while each location update recentres the map. The first pan clears it through
     * scheduleAutoScroll, and autoScrollTask sets it back after autoScrollDelay.
     */
    private boolean followGps = true;
    /**
     * Rotation mode from app_def_map_mode (default "3"). setMapMode maps 1 to heading, 2 to
     * bearing and 3 to north. Any other value is stored but enables nothing.
     */
    private int defaultMapMode;
    /**
     * Heading mode rotates the map by the compass, bearing mode by the GPS bearing, and north mode
     * keeps the angle at 0. resetModes turns off the first one it finds set, checking in that
     * order.
     */
    private boolean headingMode;
    private boolean bearingMode;
    private boolean northMode;
    /**
     * Display rotation in degrees, found by updateMapSize from the rotation index times 90 (index
     * 3 gives 270). It is handed to the compass so the heading is corrected for the screen.
     */
    private int screenRotation;
    /**
     * Last compass heading accepted by rotateMapTo, truncated to whole degrees. Changes under 1.7
     * degrees from it are ignored unless the call is forced.
     */
    private int compassHeading;
    /**
     * Last fix seen by onLocationUpdate. stopGps clears it. getAltitudeAt reuses its altitude for
     * an exact coordinate match, and the waypoint popup measures distances from it.
     */
    private Location lastLocation;
    private double metersPerPixel;
    private int northOffset;
    /**
     * True while the route builder panel is on screen. While it is set, toggleLogging does nothing
     * and startRouteBuilder will not open a second panel.
     */
    private boolean buildingRoute;
    /**
     * Time of the last pan or forced scroll pause. autoScrollTask measures the idle time from it.
     */
    private long lastTouchTime;

    /**
     * Waypoint popup opened by a single tap. popupClickListener and onDestroy dismiss it and set
     * the field to null.
     */
    private PopupWindow popupWindow;
    /**
     * Quick-action menu currently shown. Item clicks clear it, and onPause dismisses it.
     */
    private ActivePopup activePopup;

    /**
     * Overlay that collects tapped points while creatingMap is set. It exists only between
     * startMapCreator and the OK or delete button of the creator panel.
     */
    private MapOverlay drawOverlay;
    private ImageView centerView;
    /**
     * Overlay that draws the GPS cursor. Its direction follows the rotation mode, and its
     * visibility follows whether the GPS is tracking.
     */
    private VistaCursorGps cursorView;
    private MosaicView2 mapView;
    private TrackLogger trackLogger;
    private RutaTracker routeTracker;

    private MapPresenter mapPresenter;
    private MapHandler mapHandler;

    /**
     * Last measured map view size. updateMapSize refreshes it only when the size changes, and
     * showRoute treats a width of 0 as not yet measured.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Screen mode: 2, 4, 8, 16 or 32, from the "modo" intent extra or from the saved bundle.
     * showRoute sets 4, 16 is the route builder, and with 8 starting the GPS also starts group
     * tracking. The mode picks the title, the visible option-menu groups, the mode-4 items of the
     * actions menu and the waypoint popup buttons.
     */
    private int mode;
    /**
     * Index of the waypoint showRoute centres on when the route has no bounds. -1 means the
     * route's end instead, and showRoute resets it to -1 after each use.
     */
    private int selectedIndex = -1;
    /**
     * Button that starts or pauses recording through toggleLogging. Its label is set by
     * updateToggleButtons.
     */
    private MiCircularView pauseButton;
    /**
     * Button that stops recording, or switches the GPS on and off when not recording.
     */
    private MiCircularView startButton;
    private View dashboard;
    private View buttonBar;
    private TextView titleView;
    private TextView distanceView;
    private TextView durationView;
    private TextView speedView;

    private ViewGroup contentHolder;
    private View statsButton;

    private TextView speedUnitView;
    private TextView distanceUnitView;
    private TextView durationUnitView;

    /**
     * Shared dashboard store. dashboardListener is added in onResume and removed in onPause.
     */
    private DashboardStore dashboardStore = DashboardStore.getInstance();

    private CompassSensor compassSensor;
    /**
     * Set by restoreState for a fresh start and consumed by the first map event that arrives while
     * the screen is active. pendingLoadMenu is handled before pendingMoveTo.
     */
    private boolean pendingMoveTo;
    private boolean pendingLoadMenu;

    // Dialogs shown through showDialog(), dismissed in onPause()
    private ArrayList<Integer> shownDialogs = new ArrayList<Integer>();

    /**
     * Finger distance when a pinch began, and the latest distance. ACTION_UP passes both to
     * onPinch.
     */
    private float pinchStartDist;
    private float pinchDist;
    /**
     * Raw coordinates of the previous touch event. onTouchEvent computes move deltas from them and
     * updates them after every event.
     */
    private float lastTouchX;
    private float lastTouchY;

    /**
     * True while the map creator panel is shown. Single taps then add points to drawOverlay, and
     * route-builder requests are ignored.
     */
    private boolean creatingMap;
    /**
     * Set once the user taps a legend away, so updateMenuVisibility does not show it again for the
     * current route.
     */
    private boolean legend1Hidden;
    private View legend1;
    private View legend1Close;
    private boolean legend2Hidden;
    private View legend2;
    private View legend2Close;
    /**
     * Chooses which value each of the three dashboard cells shows and refreshes their texts.
     */
    private InfoBarSettings infoBarSettings = new InfoBarSettings();
    /**
     * True when the GPS was already tracking before recording began. Stopping the recording then
     * only stops logging. When false, stopping the recording also stops the GPS that the recording
     * switched on.
     */
    private boolean gpsStartedHere;
    private Animation buttonAnimation;
    /**
     * One-slot store for a result that arrived while dialogShown was false. A later early result
     * overwrites an earlier one, and message 19 replays it.
     */
    private Intent pendingResult;
    private int pendingRequestCode;
    private int pendingResultCode;
    /**
     * Holds the opposite of the last setOrientationLock argument. After loadPreferences it equals
     * autoRotation.
     */
    private boolean orientationLocked;
    private Menu optionsMenu;

    /**
     * Scratch latitude and longitude, in that order. A long press fills it, and the long-press
     * menu items read it when tapped. The end of a waypoint drag also writes to it.
     */
    private double[] tmpLatLon = new double[2];
    /**
     * 0 = no gesture, 1 = one-finger drag, 2 = pinch. ACTION_DOWN, ACTION_POINTER_DOWN and the up
     * events move between these states.
     */
    private int touchState = 0;
    /**
     * Waypoint being dragged. Its pixel position is changed during the drag and turned back into
     * coordinates on release.
     */
    private Waypoint draggedWaypoint;
    private Uri pendingUri;
    /**
     * Waypoint chosen with the popup's navigate button. Dialog 103 reads it on confirm and then
     * clears it.
     */
    private Waypoint navTarget;
    /**
     * Time of the last back press. A second press within 4000 ms closes the viewer.
     */
    private long lastBackPress;
    /**
     * Keeps the screen mode between sessions under the key "ESTADO_VisorMapa".
     */
    protected BundleStore bundleStore = new BundleStore();

    /**
     * Long presses are dropped while the screen is paused or finishing. A single tap always
     * reports that it was handled, whether or not onSingleTap found anything.
     */
    private GestureDetector longPressDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent event) {
            if (!continueSuppressed && !isFinishing()) {
                onLongPressAt(event);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            onSingleTap(event);
            return true;
        }
    });

    /**
     * A double tap pans to the tapped point and zooms in one step.
     */
    private GestureDetector doubleTapDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            onDoubleTapZoom(event);
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate so the window is built with it.
        setTheme(Aplicacion.themeResId);

        super.onCreate(savedInstanceState);
        app.applyLocale();

        // Stays true until onResume clears it. Map events, location updates, size changes and long
        // presses are ignored meanwhile.
        continueSuppressed = true;

        getWindow().setBackgroundDrawable(null);

        // Created first because listeners and posted runnables set up below use it.
        mapHandler = new MapHandler(this);
        // Makes the hardware volume keys change the music stream while this screen is visible,
        // unless onKeyDown uses them for zoom.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.main_mapaview);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        buttonAnimation = AnimationUtils.loadAnimation(this, R.anim.boton_anim);

        mapView = (MosaicView2) findViewById(R.id.mapaview);
        centerView = (ImageView) findViewById(R.id.centroview);
        // Created here but added to the map as an overlay in processExtras, after the presenter
        // exists.
        cursorView = new VistaCursorGps(this);

        titleView = (TextView) findViewById(R.id.Tv_visor);
        titleView.setText(R.string.aw_surfear);
        pauseButton = (MiCircularView) findViewById(R.id.bt_pausa);
        startButton = (MiCircularView) findViewById(R.id.bt_inicia);
        pauseButton.setOnClickListener(mainButtonListener);
        startButton.setOnClickListener(mainButtonListener);
        statsButton = findViewById(R.id.f_der);
        statsButton.setOnClickListener(mainButtonListener);
        dashboard = findViewById(R.id.dashboard);
        buttonBar = findViewById(R.id.botonera);
        contentHolder = (ViewGroup) findViewById(R.id.placeholder);

        distanceView = (TextView) dashboard.findViewById(R.id.Tv_dist);

        durationView = (TextView) dashboard.findViewById(R.id.Tv_duracion);
        speedView = (TextView) dashboard.findViewById(R.id.Tv_vel);

        durationUnitView = (TextView) dashboard.findViewById(R.id.Tv_duracion_u);
        distanceUnitView = (TextView) dashboard.findViewById(R.id.Tv_dist_u);
        speedUnitView = (TextView) dashboard.findViewById(R.id.Tv_vel_u);

        // A long press on any of the three dashboard cells opens the value picker for that slot:
        // left for duration, centre for speed, right for distance. All six text views are passed
        // so the picker can rewrite them.
        View.OnLongClickListener longClick = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                switch (v.getId()) {
                    case R.id.Ll_duracion:
                        infoBarSettings.showPicker(InfoBarSettings.Slot.IZQUIERDA, ActivityMap2.this, durationUnitView, durationView, speedUnitView, speedView, distanceUnitView, distanceView)
                                .show();
                        break;
                    case R.id.Ll_vel:
                        infoBarSettings.showPicker(InfoBarSettings.Slot.CENTRO, ActivityMap2.this, durationUnitView, durationView, speedUnitView, speedView, distanceUnitView, distanceView)
                                .show();
                        break;
                    case R.id.Ll_dist:
                        infoBarSettings.showPicker(InfoBarSettings.Slot.DERECHA, ActivityMap2.this, durationUnitView, durationView, speedUnitView, speedView, distanceUnitView, distanceView)
                                .show();
                        break;
                }
                return true;
            }
        };

        findViewById(R.id.Ll_dist).setOnLongClickListener(longClick);
        findViewById(R.id.Ll_duracion).setOnLongClickListener(longClick);
        findViewById(R.id.Ll_vel).setOnLongClickListener(longClick);

        legend1 = findViewById(R.id.leyenda1);
        legend2 = findViewById(R.id.leyenda2);
        legend1Close = findViewById(R.id.leyenda1C);
        legend2Close = findViewById(R.id.leyenda2C);
        // The legends exist only in some layouts. When legend1 is present, legend2 and both close
        // views are assumed present too.
        if (legend1 != null) {
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    switch (id) {
                        case R.id.leyenda1:
                        case R.id.leyenda2:
                            if (id == R.id.leyenda1)
                                legend1Hidden = true;
                            else
                                legend2Hidden = true;
                            // Tapping a legend hides it and records that, so updateMenuVisibility
                            // leaves it hidden.
                            v.setVisibility(View.INVISIBLE);
                            break;
                        case R.id.leyenda1C:
                        case R.id.leyenda2C:
                            Track track = routeTracker.getRoute();
                            if (track != null && track.storage == TrackDatabase.DbLocation.RUTASAW) {
                                if (id == R.id.leyenda1C) {
                                    legend1Hidden = true;
                                    legend1.setVisibility(View.VISIBLE);
                                } else {
                                    legend2Hidden = true;
                                    legend2.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                    }
                }
            };
            legend1.setOnClickListener(listener);
            legend2.setOnClickListener(listener);
            legend1Close.setOnClickListener(listener);
            legend2Close.setOnClickListener(listener);

        }

        // These two subscriptions last until onDestroy, so map and refresh events still arrive
        // while paused. Both listeners check continueSuppressed themselves.
        app.getTrackStore().subscribe(MapEvent.TYPE, mapEventListener);
        app.getTrackStore().subscribe(RefreshEvent.TYPE, sessionListener);

        // mapPresenter is still null here, so loadPreferences only stores defaultMapMode and skips
        // the resetModes and setMapMode branch.
        loadPreferences();

        launchWithDelay(0L, savedInstanceState);

    }

    /**
     * Shows one of three button states: recording; GPS tracking without recording; and GPS off. In
     * the last two states the pause button offers to continue, and the dashboard is shown, only
     * when the logger already holds track data.
     */
    private void updateToggleButtons() {
        if (app.settings.logging) {
            dashboard.setVisibility(View.VISIBLE);
            startButton.setText(R.string.aw_parar);
            pauseButton.setText(R.string.aw_pausar);
        } else if (app.settings.tracking) {
            startButton.setText(R.string.aw_para_gps);
            if (trackLogger.hasTrackData()) {
                pauseButton.setText(R.string.aw_continuar);
                dashboard.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setText(R.string.aw_iniciar);
                dashboard.setVisibility(View.GONE);

            }
        } else {
            startButton.setText(R.string.aw_activa_gps);
            if (trackLogger.hasTrackData()) {
                dashboard.setVisibility(View.VISIBLE);
                pauseButton.setText(R.string.aw_continuar);
            } else {
                pauseButton.setText(R.string.aw_iniciar);
                dashboard.setVisibility(View.GONE);
            }
        }
        // Button state and menu state change together, so the options menu is refreshed here too.
        updateMenuVisibility();
    }

    @Override
    public void processExtras(Bundle savedInstanceState) {

        trackLogger = (TrackLogger) TrackLogger.getServicio();
        routeTracker = (RutaTracker) RutaTracker.getServicio();

        mapPresenter = new MapPresenter(mapView, true);

        // The size change is posted to the handler so it runs later on that thread. While paused
        // it is only logged, and onContinue measures the size again on resume.
        mapView.setOnChangeSizeListener(new MosaicView2.OnChangeSizeListener() {
            @Override
            public void onChangeSize() {
                mapHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!continueSuppressed) {
                            updateMapSize();
                            mapPresenter.refreshView();
                        } else Log.d("mapviewer-->", "ajjj, pausado!");
                    }
                });

            }
        });

        mapPresenter.addOverlay(cursorView);
        // The cursor is drawn only when the logger is already tracking.
        cursorView.setPintate(trackLogger.isTracking());
        applyWindowFlags();

        restoreState(savedInstanceState);
        setMapMode(defaultMapMode);

    }

    private DashboardStore.DashboardListener dashboardListener = new DashboardStore.DashboardListener() {

        @Override
        public void onGroupChanged(DashboardStore.DashboardGroup group) {
            onDashboardChanged(group);
        }
    };

    /**
     * Refreshes the dashboard texts only for the GPS group, and only when the dashboard is visible
     * and the logger exists. onContinue calls this directly to refresh on resume.
     */
    private void onDashboardChanged(DashboardStore.DashboardGroup group) {
        if (trackLogger != null && group == DashboardStore.DashboardGroup.GPS && dashboard != null && dashboard.getVisibility() == View.VISIBLE) {
            infoBarSettings.updateFields(group, durationUnitView, durationView, speedUnitView, speedView, distanceUnitView, distanceView);
        }
    }

    private MapEventListener mapEventListener = new MapEventListener() {

        @Override
        public void onMapEvent(MapEvent event) {
            // Every map event sends message 19, which replays a pending early result or refreshes
            // the options menu.
            mapHandler.sendEmptyMessage(19);

            if (!isFinishing() && !continueSuppressed) {
                // Only one pending action runs per event. If both flags were set, the load menu
                // opens now and the move waits for the next map event.
                if (pendingLoadMenu) {
                    pendingLoadMenu = false;
                    showLoadMenu();
                } else if (pendingMoveTo) {
                    pendingMoveTo = false;
                    // Coordinates missing from the intent default to 0.0.
                    double lat = getIntent().getDoubleExtra("to_lat", 0.0);
                    double lon = getIntent().getDoubleExtra("to_lon", 0.0);
                    mapPresenter.moveTo(lat, lon);
                }
            }
        }
    };

    private SessionListener sessionListener = new SessionListener() {

        @Override
        public void onSessionEvent(RefreshEvent event) {
            // Refresh events only redraw the map while the screen is active.
            if (!continueSuppressed && mapPresenter != null) {
                mapPresenter.invalidateMap();
            }
        }
    };

    private final LocationEventListener locationListener = new LocationEventListener() {

        @Override
        public void onLocationEvent(LocationEvent e) {
            // Subscribed in onResume and removed in onPause, so fixes arrive only while the screen
            // is visible.
            onLocationUpdate(e.location);
        }
    };


    private View.OnClickListener mainButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Taps before the presenter is ready only show a loading toast.
            if (!mapPresenter.isReady()) {
                app.showToast(R.string.loading, Toast.LENGTH_SHORT);
                return;
            }
            v.startAnimation(buttonAnimation);
            if (app.settings.vibrateOnTouch) AlertPlayer.vibrateShort();
            switch (v.getId()) {
                case R.id.bt_pausa:
                    // With shortClick false, starting while the logger already holds data asks
                    // through dialog 1 whether to continue the track, start a segment or start a
                    // new track. Passing false for openCreation means a stop here opens no
                    // follow-up screen.
                    toggleLogging(false, false);
                    updateToggleButtons();
                    break;
                case R.id.f_der:
                    Intent i = new Intent(ActivityMap2.this, ActivityStatsSelector.class);
                    i.putExtra("mainTrack", true);
                    i.putExtra("displayButtons", true);
                    i.putExtra("aw", TrackDatabase.DbLocation.MISRUTAS.toString());
                    startActivity(i);
                    break;
                case R.id.bt_inicia:
                    // While recording this stops it and opens the creation or route view for the
                    // finished track. Otherwise it switches the GPS on or off.
                    if (app.settings.logging) {
                        toggleLogging(false, true);
                    } else {
                        ensureGpsTracking();
                    }
                    updateToggleButtons();
                    break;
                default:
                    break;
            }
        }

    };


    private View.OnClickListener popupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each popup button carries the waypoint as its tag. A button without a tag does
            // nothing and leaves the popup open.
            Waypoint wpt = (Waypoint) v.getTag();
            if (wpt != null) {
                switch (v.getId()) {
                    case R.id.editar:
                        Intent intent = new Intent(ActivityMap2.this, ActivityWptCreation.class);
                        intent.putExtra("poi_id", wpt.dbId);
                        startActivityForResult(intent, 9);
                        break;
                    case R.id.eliminar:
                        // A waypoint of a followed route leaves its own track, not the logger's.
                        Track track = wpt.parentTrack != null ? wpt.parentTrack : trackLogger.getTrack();
                        try {
                            // The track's waypoint list is guarded by pointLock. Removal takes the
                            // write lock, and the unlock is in finally so the lock is released
                            // even if the removal throws.
                            track.pointLock.writeLock().lock();
                            track.waypoints.remove(wpt);
                        } finally {
                            track.pointLock.writeLock().unlock();
                        }
                        wpt.delete();
                        mapPresenter.invalidateMap();
                        break;
                    case R.id.ver:
                        if (wpt.type.category == Waypoint.Category.NOTICIA) {
                            Intent intent2 = new Intent(ActivityMap2.this, ActivityNoticiasSelector.class);
                            intent2.putExtra("index_noticia", wpt.dbId);
                            startActivity(intent2);
                        } else if (wpt.dbId > -1L) {
                            Intent intent3 = new Intent(ActivityMap2.this, ActivityVisorSitioSelector.class);
                            intent3.putExtra("aw", wpt.source.toString());
                            intent3.putExtra("poiId", wpt.dbId);
                            startActivityForResult(intent3, 9);
                        } else
                            app.showToast(R.string.aw_no_data, Toast.LENGTH_LONG);
                        break;
                    case R.id.navegar:
                        // Dialog 103 reads navTarget when its primary button is pressed.
                        navTarget = wpt;
                        showDialog(103);
                        break;
                    case R.id.anyadir:
                        // route builder mode
                        if (mode == 16) {
                            Track t = routeTracker.getRoute();
                            if (t != null) {
                                // TrackPoint takes the longitude before the latitude. The waypoint
                                // becomes both a route point and a waypoint, and the screen points
                                // are recomputed for the current map and level before the redraw.
                                TrackPoint p = new TrackPoint(wpt.longitude, wpt.latitude, wpt.altitude, System.currentTimeMillis());
                                t.currentSegment.points.add(p);
                                t.waypoints.add(wpt);
                                routeTracker.updateScreenPoints(mapPresenter.getCurrentMap(), mapPresenter.getLevelIndex());
                                mapPresenter.invalidateMap();
                            }
                        }
                        break;
                    default:
                        break;
                }
                // The popup is closed after every tagged action, including a click that changed
                // nothing.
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
     * Offers three route sources. Tag 0 picks a file (request 3). Tags 1 and 2 open the city and
     * own-route pickers (request 10), whose result codes onActivityResult handles in its case 8/10
     * branch. The pickers get the presenter's location as lat/lon when one exists.
     */
    private void showLoadMenu() {

        // The menu is anchored to the title view, so nothing opens without it.
        if (titleView == null) return;

        final QuickActionBar menu = new QuickActionBar(titleView);
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                menu.dismiss();
                activePopup = null;
                final ActionItem actionItem = (ActionItem) view.getTag();
                int id = (Integer) actionItem.getTag();
                switch (id) {
                    case 0:
                        chooseImportFile();
                        break;
                    case 1: {
                        // AW routes are picked by city (the picker offers their download first)
                        Intent intent = new Intent(ActivityMap2.this, ActivityCiudadesSelector.class);
                        Location location = mapPresenter.getLocation();
                        if (location != null) {
                            intent.putExtra("lat", location.getLatitude());
                            intent.putExtra("lon", location.getLongitude());
                        }
                        intent.putExtra("rutas_red", true);
                        intent.putExtra("rutas", true);
                        startActivityForResult(intent, 10);
                        break;
                    }
                    case 2: {
                        Intent intent = new Intent(ActivityMap2.this, ActivityRutasSitiosSelector.class);
                        Location location = mapPresenter.getLocation();
                        if (location != null) {
                            intent.putExtra("lat", location.getLatitude());
                            intent.putExtra("lon", location.getLongitude());
                        }
                        intent.putExtra("mis_rutas", true);
                        intent.putExtra("aw", TrackDatabase.DbLocation.MISRUTAS.toString());
                        intent.putExtra("rutas", true);
                        startActivityForResult(intent, 10);
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        ActionItem item = new ActionItem();
        item.setTitle(getString(R.string.aw_desde_fichero));
        item.setOnClickListener(listener);
        item.setIcon(getResources().getDrawable(R.drawable.aw_boton_carga_ficherorutas));
        item.setTag(Integer.valueOf(0));
        menu.addActionItem(item);

        ActionItem item2 = new ActionItem();
        item2.setTitle(getString(R.string.aw_desde_rutasaw));
        item2.setIcon(getResources().getDrawable(R.drawable.aw_boton_carga_rutasaw));
        item2.setOnClickListener(listener);
        item2.setTag(Integer.valueOf(1));
        menu.addActionItem(item2);

        ActionItem item3 = new ActionItem();
        item3.setTitle(getString(R.string.aw_desde_misrutas));
        item3.setIcon(getResources().getDrawable(R.drawable.aw_boton_carga_misrutas));
        item3.setOnClickListener(listener);
        item3.setTag(Integer.valueOf(2));
        menu.addActionItem(item3);

        menu.setAnimStyle(3);
        // A failure while showing is only logged. activePopup is still set, so onPause tries to
        // dismiss it.
        try {
            menu.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        activePopup = menu;


    }

    /**
     * Items are added in the order 7, 0, 1, 8, 2, 4, 5, 6, and the listener dispatches on those
     * tags. The preferences screen returns with request 0, and onActivityResult then reloads every
     * setting.
     */
    private void showMainMenu() {
        final QuickActionBar menu = new QuickActionBar(titleView);
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                menu.dismiss();
                activePopup = null;
                final ActionItem actionItem = (ActionItem) view.getTag();
                int id = (Integer) actionItem.getTag();
                Intent wi;
                Location location;
                switch (id) {
                    case 0:
                        wi = new Intent(ActivityMap2.this, ActivityRutasSitiosSelector.class);
                        location = mapPresenter.getLocation();
                        if (location != null) {
                            wi.putExtra("lat", location.getLatitude());
                            wi.putExtra("lon", location.getLongitude());
                        }
                        wi.putExtra("mis_rutas", true);
                        wi.putExtra("aw", TrackDatabase.DbLocation.MISRUTAS.toString());
                        startActivityForResult(wi, 10);
                        break;
                    case 1:
                        wi = new Intent(ActivityMap2.this, ActivityRutasSitiosAW_ClubsSelector.class);
                        location = mapPresenter.getLocation();
                        if (location != null) {
                            wi.putExtra("lat", location.getLatitude());
                            wi.putExtra("lon", location.getLongitude());
                        }
                        wi.putExtra("rutas_red", true);
                        startActivityForResult(wi, 10);
                        break;
                    case 2:
                        wi = new Intent(ActivityMap2.this, ActivityMiPerfil.class);
                        startActivity(wi);
                        break;
                    case 4:
                        wi = new Intent(ActivityMap2.this, ActivityPreferencesXML.class);
                        startActivityForResult(wi, 0);
                        break;
                    case 5:
                        wi = new Intent(ActivityMap2.this, ActivityHelp.class);
                        startActivity(wi);
                        break;
                    case 6:
                        wi = new Intent(ActivityMap2.this, DialogActivityAcercade.class);
                        startActivity(wi);
                        break;
                    case 7:
                        wi = new Intent(ActivityMap2.this, ActivityNoticiasSelector.class);
                        startActivity(wi);
                        break;
                    case 8:
                        // Without credentials the friends item shows a toast and opens the profile
                        // screen instead.
                        if (app.hasCredentials()) {
                            wi = new Intent(ActivityMap2.this, ActivityFriendsSelector.class);
                            startActivity(wi);
                        } else {
                            Aplicacion.instance.showToast(R.string.aw_nocuenta, Toast.LENGTH_LONG);
                            wi = new Intent(ActivityMap2.this, ActivityMiPerfil.class);
                            startActivity(wi);
                        }

                        break;
                    default:
                        break;
                }
            }
        };

        ActionItem item0 = new ActionItem();
        item0.setTitle(getString(R.string.aw_avisos_noticias_l));
        item0.setOnClickListener(listener);
        // The news item's icon shows a different image while the news service reports news.
        if (NoticasAvisosLayerService.getInstance().hasNews())
            item0.setIcon(getResources().getDrawable(R.drawable.aw_boton_maestro_aviso));
        else
            item0.setIcon(getResources().getDrawable(R.drawable.aw_boton_maestro));
        item0.setTag(Integer.valueOf(7));
        menu.addActionItem(item0);

        ActionItem item = new ActionItem();
        item.setTitle(getString(R.string.aw_mis_rutas_y_sitios));
        item.setOnClickListener(listener);
        item.setIcon(getResources().getDrawable(R.drawable.aw_boton_rutas_sitios));
        item.setTag(Integer.valueOf(0));
        menu.addActionItem(item);

        ActionItem item2 = new ActionItem();
        item2.setTitle(getString(R.string.aw_rutas_y_sitios));
        item2.setIcon(getResources().getDrawable(R.drawable.aw_boton_redrutas));
        item2.setOnClickListener(listener);
        item2.setTag(Integer.valueOf(1));
        menu.addActionItem(item2);

        ActionItem itemFriends = new ActionItem();
        itemFriends.setTitle(getString(R.string.aw_friends_l));
        itemFriends.setIcon(getResources().getDrawable(R.drawable.aw_boton_amigos));
        itemFriends.setOnClickListener(listener);
        itemFriends.setTag(Integer.valueOf(8));
        menu.addActionItem(itemFriends);

        ActionItem item3 = new ActionItem();
        item3.setTitle(getString(R.string.aw_micuenta));
        item3.setIcon(getResources().getDrawable(R.drawable.aw_boton_micuenta));
        item3.setOnClickListener(listener);
        item3.setTag(Integer.valueOf(2));
        menu.addActionItem(item3);

        ActionItem item4 = new ActionItem();
        item4.setTitle(getString(R.string.configurar));
        item4.setIcon(getResources().getDrawable(R.drawable.aw_boton_configuracion));
        item4.setOnClickListener(listener);
        item4.setTag(Integer.valueOf(4));
        menu.addActionItem(item4);

        ActionItem item5 = new ActionItem();
        item5.setTitle(getString(R.string.aw_ayuda));
        item5.setIcon(getResources().getDrawable(R.drawable.aw_boton_ayuda));
        item5.setOnClickListener(listener);
        item5.setTag(Integer.valueOf(5));
        menu.addActionItem(item5);

        ActionItem item6 = new ActionItem();
        item6.setTitle(getString(R.string.aw_acercade));
        item6.setIcon(getResources().getDrawable(R.drawable.aw_boton_acercade));
        item6.setOnClickListener(listener);
        item6.setTag(Integer.valueOf(6));
        menu.addActionItem(item6);

        menu.setAnimStyle(3);
        menu.show();
        activePopup = menu;
    }

    /**
     * Builds the actions menu. The add-waypoint, screenshot, load-route and group items are always
     * added. In mode 4 the export, alarm and reverse items are added too, and the export and
     * reverse items also depend on the route's contents.
     */
    private void showActionsMenu() {
        final QuickActionBar menu = new QuickActionBar(titleView);
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                menu.dismiss();
                activePopup = null;
                final ActionItem actionItem = (ActionItem) view.getTag();
                int id = (Integer) actionItem.getTag();
                switch (id) {
                    case 0:
                        addWaypointAtCurrentLocation();
                        break;
                    case 1:
                        // Group routes are gated by license check 6. When the license check fails,
                        // only the expiry dialog appears.
                        if (!LicenseDialogs.isValid(6)) {
                            LicenseDialogs.showExpiredDialog(ActivityMap2.this, R.string.aw_limite_ruta_grupo);
                            break;
                        }
                        // Stops group tracking if it is running. Otherwise it opens the group
                        // screen (request 12) only while the button bar is visible, and that
                        // screen's OK result starts group tracking.
                        if (app.settings.multitrackActive) {
                            toggleMultitracking();
                        } else if (buttonBar.getVisibility() == View.VISIBLE) {
                            if (app.hasCredentials()) {
                                Intent intent = new Intent(ActivityMap2.this, ActivityMultitrack.class);
                                startActivityForResult(intent, 12);
                            } else {
                                Aplicacion.instance.showToast(R.string.aw_nocuenta, Toast.LENGTH_LONG);
                                Intent intent = new Intent(ActivityMap2.this, ActivityMiPerfil.class);
                                startActivity(intent);
                            }

                        }
                        break;
                    case 2:
                        showLoadMenu();
                        break;
                    case 3:
                        // Tag 3 toggles the waypoint alarm: action 58 turns it off when enabled,
                        // and 5 turns it on. Tag 4 does the same for the route alarm with 48 and
                        // 4.
                        if (app.settings.wptAlarmEnabled) {
                            runRouteAction(58);
                        } else {
                            runRouteAction(5);
                        }
                        break;
                    case 4:
                        if (app.settings.routeAlarmEnabled) {
                            runRouteAction(48);
                        } else {
                            runRouteAction(4);
                        }
                        break;
                    case 5:
                        // Reverses the loaded route's direction.
                        runRouteAction(1);
                        break;
                    case 11:
                        showDialog(4444);
                        break;
                    case 22:
                        Screenshot.share(mapView, false, new Date());
                        break;
                    default:
                        break;
                }
            }
        };

        ActionItem item7 = new ActionItem();
        item7.setTitle(getString(R.string.aw_anadir_sitio_b));
        item7.setOnClickListener(listener);
        item7.setIcon(getResources().getDrawable(R.drawable.aw_boton_sitios));
        item7.setTag(Integer.valueOf(0));
        menu.addActionItem(item7);

        ActionItem item5 = new ActionItem();
        item5.setTitle(getString(R.string.qa_share_screenshot));
        item5.setIcon(getResources().getDrawable(R.drawable.aw_boton_foto));
        item5.setOnClickListener(listener);
        item5.setTag(Integer.valueOf(22));
        menu.addActionItem(item5);


        ActionItem item2 = new ActionItem();
        item2.setTitle(getString(R.string.qa_carga_ruta));
        item2.setIcon(getResources().getDrawable(R.drawable.aw_boton_carga_ruta));
        item2.setOnClickListener(listener);
        item2.setTag(Integer.valueOf(2));
        menu.addActionItem(item2);

        ActionItem item3 = new ActionItem();
        if (app.settings.multitrackActive) {
            item3.setTitle(getString(R.string.aw_ruta_grupo_stop));
        } else {
            item3.setTitle(getString(R.string.aw_ruta_grupo_start));
        }
        item3.setIcon(getResources().getDrawable(R.drawable.aw_boton_rutaengrupo));
        item3.setOnClickListener(listener);
        item3.setTag(Integer.valueOf(1));
        menu.addActionItem(item3);


        // Export appears only when the route has at least one point or waypoint. Reverse appears
        // only when the tracker reports a route.
        if (mode == 4) {
            Track track = routeTracker.getRoute();
            if (track != null && (track.countPoints() > 0 || !track.waypoints.isEmpty())) {
                ActionItem item0 = new ActionItem();
                item0.setTitle(getString(R.string.aw_exportar_ruta));
                item0.setIcon(getResources().getDrawable(R.drawable.aw_boton_exportar));
                item0.setOnClickListener(listener);
                item0.setTag(Integer.valueOf(11));
                menu.addActionItem(item0);
            }

            ActionItem alarmWaypoint = new ActionItem();
            if (app.settings.wptAlarmEnabled) {
                alarmWaypoint.setTitle(getString(R.string.aw_alarma_sitio_off));
            } else {
                alarmWaypoint.setTitle(getString(R.string.aw_alarma_sitio_on));
            }
            alarmWaypoint.setIcon(getResources().getDrawable(R.drawable.aw_boton_alarma));
            alarmWaypoint.setOnClickListener(listener);
            alarmWaypoint.setTag(Integer.valueOf(3));
            menu.addActionItem(alarmWaypoint);

            ActionItem alarmRoute = new ActionItem();
            if (app.settings.routeAlarmEnabled) {
                alarmRoute.setTitle(getString(R.string.aw_alarma_ruta_off));
            } else {
                alarmRoute.setTitle(getString(R.string.aw_alarma_ruta_on));
            }
            alarmRoute.setIcon(getResources().getDrawable(R.drawable.aw_boton_alarma));
            alarmRoute.setOnClickListener(listener);
            alarmRoute.setTag(Integer.valueOf(4));
            menu.addActionItem(alarmRoute);

            if (routeTracker.hasRoute()) {
                ActionItem reverse = new ActionItem();
                reverse.setTitle(getString(R.string.aw_invertir_ruta));
                reverse.setIcon(getResources().getDrawable(R.drawable.aw_boton_carga_ruta));
                reverse.setOnClickListener(listener);
                reverse.setTag(Integer.valueOf(5));
                menu.addActionItem(reverse);
            }

        }


        menu.setAnimStyle(3);
        menu.show();
        activePopup = menu;
    }

    /**
     * The online and offline items open the map selector with request 2, and a map returned with
     * result code 99 is loaded. Map creation is offered only on calibrated maps.
     */
    private void showMapMenu() {

        final QuickActionBar menu = new QuickActionBar(titleView);
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                menu.dismiss();
                activePopup = null;
                final ActionItem actionItem = (ActionItem) view.getTag();
                int id = (Integer) actionItem.getTag();
                Intent intent;
                switch (id) {
                    case 0:
                        intent = new Intent(ActivityMap2.this, ActivityMapSelector.class);
                        intent.putExtra("online", true);
                        startActivityForResult(intent, 2);
                        break;
                    case 1:
                        intent = new Intent(ActivityMap2.this, ActivityMapSelector.class);
                        startActivityForResult(intent, 2);
                        break;
                    case 2:
                        startMapCreator();
                        break;
                    case 3:
                        // The inverted-colours flag is saved under map_invert, and saveLayer is
                        // called after the change.
                        app.settings.invertColors = !app.settings.invertColors;
                        Prefs.getEditor().putBoolean("map_invert", app.settings.invertColors).commit();
                        mapPresenter.saveLayer();
                        break;
                    default:
                        break;
                }
            }
        };

        ActionItem item = new ActionItem();
        item.setTitle(getString(R.string.online));
        item.setOnClickListener(listener);
        item.setTag(Integer.valueOf(0));
        item.setIcon(getResources().getDrawable(R.drawable.aw_boton_mapasonline));
        menu.addActionItem(item);

        ActionItem item2 = new ActionItem();
        item2.setTitle(getString(R.string.offline));
        item2.setIcon(getResources().getDrawable(R.drawable.aw_boton_mapasoffline));
        item2.setOnClickListener(listener);
        item2.setTag(Integer.valueOf(1));
        menu.addActionItem(item2);

        if (mapPresenter.getCurrentMap().calibrated) {
            ActionItem item3 = new ActionItem();
            item3.setTitle(getString(R.string.aw_crear_mapa));
            item3.setIcon(getResources().getDrawable(R.drawable.aw_boton_mapascrear));
            item3.setOnClickListener(listener);
            item3.setTag(Integer.valueOf(2));
            menu.addActionItem(item3);
        }

        ActionItem item4 = new ActionItem();
        item4.setTitle(getString(R.string.aw_invertir_mapa));
        item4.setIcon(getResources().getDrawable(R.drawable.aw_boton_mapascolor));
        item4.setOnClickListener(listener);
        item4.setTag(Integer.valueOf(3));
        menu.addActionItem(item4);

        menu.setAnimStyle(3);

        menu.show();
        activePopup = menu;


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        MenuItem item = menu.addSubMenu(0, 0, 0, "").getItem();
        item.setIcon(R.drawable.aw_boton_acciones);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem maps = menu.addSubMenu(1, 1, 0, "").getItem();
        maps.setIcon(R.drawable.aw_boton_mapas);
        maps.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem filter = menu.addSubMenu(2, 2, 0, "").getItem();
        filter.setIcon(R.drawable.aw_boton_filtro);
        filter.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem icon = menu.addSubMenu(6, 6, 0, "").getItem();
        icon.setIcon(R.drawable.aw_boton_maestro);
        icon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        updateMenuVisibility();

        return true;
    }

    /**
     * Mode 16 hides the actions and main-menu groups, and the other listed modes show them. Any
     * other mode leaves them as they are. Legends are shown only for a route from RUTASAW storage
     * that the user has not tapped away.
     */
    private void updateMenuVisibility() {
        if (optionsMenu != null && mapPresenter != null) {
            switch (mode) {
                case 2:
                case 4:
                case 8:
                case 32:
                    optionsMenu.setGroupVisible(0, true);
                    optionsMenu.setGroupVisible(6, true);
                    break;
                case 16:
                    optionsMenu.setGroupVisible(0, false);
                    optionsMenu.setGroupVisible(6, false);
                    break;
                default:
                    break;
            }

            if (legend1 != null) {
                Track px = routeTracker.getRoute();
                if (px != null && px.storage == TrackDatabase.DbLocation.RUTASAW) {
                    if (!legend1Hidden)
                        legend1.setVisibility(View.VISIBLE);
                    if (!legend2Hidden)
                        legend2.setVisibility(View.VISIBLE);
                } else {
                    legend1.setVisibility(View.INVISIBLE);
                    legend2.setVisibility(View.INVISIBLE);
                }
            }
            if (NoticasAvisosLayerService.getInstance().hasNews())
                optionsMenu.getItem(3).setIcon(R.drawable.aw_boton_maestro_aviso);
            else
                optionsMenu.getItem(3).setIcon(R.drawable.aw_boton_maestro);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!dialogShown) return true;
        else return super.onPrepareOptionsMenu(menu);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Also covers taps before processExtras has created the presenter.
        if (mapPresenter == null || !mapPresenter.isReady()) {
            app.showToast(R.string.loading, Toast.LENGTH_SHORT);
            return true;
        }
        int id = item.getItemId();
        if (app.settings.vibrateOnTouch) AlertPlayer.vibrateShort();

        switch (id) {

            case 0:
                showActionsMenu();
                break;
            case 1:
                showMapMenu();
                break;
            case 2:
                // The info dialog 4456 comes first until its checkbox stores info_sitios. After
                // that the filter opens the type selector 3334 directly.
                if (!Prefs.getPreferences().getBoolean("info_sitios", false))
                    showDialog(4456);
                else
                    showDialog(3334);

                break;
            case 6:
                showMainMenu();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Uses the logger's last fix only while tracking with auto-centering on. If that is null, or
     * in any other case, it uses the presenter's location.
     */
    private void addWaypointAtCurrentLocation() {

        Location p = null;
        if (app.settings.tracking && !app.settings.autoCenterDisabled) {
            p = trackLogger.getLastLocation();
        }
        if (p == null) {
            p = mapPresenter.getLocation();
        }

        addWaypointAt(p);
    }

    /**
     * An exact match with the last fix returns that fix's altitude. Otherwise the HGT reader is
     * asked when elevation files exist, and a negative result counts as no data. Example: a
     * reading of -5 returns 0, and 312 returns 312.
     */
    private float getAltitudeAt(double lat, double lon) {
        float alt;

        if (lastLocation != null &&
                lastLocation.getLatitude() == lat &&
                lon == lastLocation.getLongitude()) {
            alt = (float) lastLocation.getAltitude();
        } else {
            HgtElevationReader c = HgtElevationReader.getInstance();
            if (c.hasElevationFiles()) {
                alt = c.getElevation(lat, lon);
                if (alt >= 0)
                    return alt;
            }
            alt = 0;
        }
        return alt;
    }

    private void onRouteBuilderRequested() {
        // Building a route is refused while the map creator is open.
        if (!creatingMap) {
            startRouteBuilder();
        }
    }


    private void openRouteView(Track t) {
        Intent intent2 = new Intent(ActivityMap2.this, ActivityRutaVistaSelector.class);
        // The same id is sent under two keys, rutaId and route, together with the storage name and
        // the track's location text.
        intent2.putExtra("rutaId", t.databaseId);
        intent2.putExtra("route", t.databaseId);
        intent2.putExtra("aw", t.storage.toString());
        intent2.putExtra("sitios", true);
        intent2.putExtra("ciudad", t.location);
        startActivity(intent2);
    }

    private void openRouteCreation(Track t) {
        Intent intent = new Intent(ActivityMap2.this, ActivityRutaCreation.class);
        intent.putExtra("track_id", t.databaseId);
        intent.putExtra("upload", true);
        // Request 14 opens the route view for the logger's track whatever the result code.
        startActivityForResult(intent, 14);
    }

    private void toggleLogging(boolean shortClick, boolean openCreation) {
        // Recording cannot be toggled while a route is being built.
        if (buildingRoute) return;
        if (!app.settings.logging) {
            // A new track is started directly when shortClick is set or the logger holds no data.
            // Otherwise dialog 1 asks. In mode 4, route tracking is switched on with recording if
            // it is not already active.
            if (shortClick || !trackLogger.hasTrackData()) {
                startTrackRecording(0);
            } else {
                showDialog(1);
            }
            if (mode == 4 && !app.settings.routeActive)
                runRouteAction(2);
        } else {

            // In mode 4, stopping the recording also stops route tracking. stopTrackRecording gets
            // true when the recording itself switched the GPS on, so the GPS stops as well.
            if (mode == 4 && app.settings.routeActive)
                runRouteAction(2);
            stopTrackRecording(!gpsStartedHere);
            if (!app.settings.tracking) cursorView.setPintate(false);

            if (openCreation && trackLogger.hasTrackData()) {
                // with an account the track is offered for upload
                if (app.multitrackSettings != null && app.hasCredentials())
                    openRouteCreation(trackLogger.getTrack());
                else
                    openRouteView(trackLogger.getTrack());
            }

        }
    }

    /**
     * Stopping only ends the service. Starting reports success or a configuration error, and then
     * switches the GPS on if it is not tracking.
     */
    private void toggleMultitracking() {

        if (app.settings.multitrackActive) {
            app.getSyncManager().stopService(ServiceManager.ServiceType.MULTITRACKING);
            app.showToast(R.string.stopped_multitracking, Toast.LENGTH_LONG);
        } else {
            if (app.getSyncManager().startService(ServiceManager.ServiceType.MULTITRACKING, new Object[0])) {
                app.showToast(R.string.started_multitracking, Toast.LENGTH_LONG);
                FlurryAgent.logEvent("ev_seguir_ruta_grupo");
            } else
                app.showToast(R.string.error_config_multitracking, Toast.LENGTH_LONG);
            if (!app.settings.tracking) {
                ensureGpsTracking();
                updateToggleButtons();
            }
        }

    }

    /**
     * Acts as a GPS toggle. Tracking without recording stops the GPS, tracking while recording is
     * refused with a toast, and an off GPS is started, with dialog 1111 requested if starting
     * fails.
     */
    private void ensureGpsTracking() {
        if (app.settings.tracking) {
            if (!app.settings.logging) {
                app.showToast(R.string.gps_destracking, Toast.LENGTH_SHORT);
                stopGps();
            } else {
                app.showToast(R.string.error_gps_is_logging, Toast.LENGTH_SHORT);
            }
        } else {
            if (ensureGpsStarted())
                app.showToast(R.string.gps_tracking, Toast.LENGTH_SHORT);
            else
                showDialog(1111);
        }
    }


    private void chooseImportFile() {

        // Importing is gated by license check 9.
        if (!LicenseDialogs.isValid(9)) {
            LicenseDialogs.showExpiredDialog(this, R.string.aw_limite_importar_rutas_sitios);
            return;
        }
        Intent intent = new Intent(this, FileChooserActivity.class);
        intent.putExtra("rootpath", (Parcelable) new LocalFile(app.settings.exportPath));
        // (?si) makes the match case-insensitive, so "Trip.GPX" and "a.kmz" match while
        // "trip.gpx.bak" does not. The chosen file comes back with request 3.
        intent.putExtra("regex_filename_filter", "(?si).*\\.(kml|gpx|kmz)$");
        startActivityForResult(intent, 3);
    }

    private void updateMapSize() {
        int w = mapView.getWidth();
        int h = mapView.getHeight();
        // Runs only when the size changed. The display rotation index (0 to 3) times 90 gives the
        // screen angle, for example 1 gives 90, and the compass is told when it is active.
        if (w != viewWidth || h != viewHeight) {
            viewHeight = h;
            viewWidth = w;

            screenRotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
            if (compassSensor != null)
                compassSensor.setScreenRotation(screenRotation);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    private void openSearch(String query, double lat, double lon) {
        // Results come back with request 11. query is null when a search starts from the
        // long-press menu.
        Intent intent = new Intent(this, ActivitySearch.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        intent.putExtra("cadena", query);
        startActivityForResult(intent, 11);
    }

    private void restoreState(Bundle savedInstanceState) {

        // The default map loads first so later pending actions have a map to act on.
        mapPresenter.loadDefaultMap();

        Intent intent = getIntent();
        int intentMode = intent.getIntExtra("modo", 0);

        // The intent's mode applies only on a fresh start with no recording and no active route.
        // Otherwise the mode saved in onPause is restored instead.
        if (savedInstanceState == null && !app.settings.logging && !app.settings.routeActive) {

            switch (intentMode) {
                case 2:
                    pendingMoveTo = intent.getBooleanExtra("muevemapa", false);
                    break;
                case 4:
                    pendingLoadMenu = true;
                    break;
                case 8:
                    if (app.hasCredentials()) {
                        startActivityForResult(new Intent(ActivityMap2.this, ActivityMultitrack.class), 12);
                    } else {
                        Aplicacion.instance.showToast(R.string.aw_nocuenta, Toast.LENGTH_LONG);
                        startActivity(new Intent(ActivityMap2.this, ActivityMiPerfil.class));
                    }
                    break;
                case 16:
                    onRouteBuilderRequested();
                    break;
                case 32:
                    // Mode 32 replays the launching intent as a request-10 result, using its
                    // resultCode extra, so it loads a track or route the same way a picker result
                    // would.
                    onActivityResult(10, intent.getIntExtra("resultCode", 0), intent);
                    break;
                default:
                    break;
            }

            // A data URI in the launching intent is read as a geo location to create a waypoint
            // at.
            Uri u = getIntent().getData();
            if (u != null) {
                handleGeoUri(u);
            }
            setMode(this.mode, intentMode);

        } else {
            setMode(0, getSavedMode());
        }
    }

    private void handleGeoUri(Uri intentUri) {
        // "geo:lat,lon?q=..." is an opaque URI, whose query Uri cannot read: it is read as geo://lat,lon?q=...
        if (intentUri.isOpaque()) intentUri = Uri.parse("geo://" + intentUri.getEncodedSchemeSpecificPart());
        // q is expected as "lat,lon". 1000 lies outside any valid coordinate and marks a value
        // that did not parse. Example: q=40.4,-3.7 gives 40.4 and -3.7. With q=40.4 the missing
        // second part throws and is caught after lat is set, so lon stays 1000 and nothing opens.
        String c = intentUri.getQueryParameter("q");
        double lat = 1000;
        double lon = 1000;
        if (c != null) {
            String[] pt = c.split(",");
            try {
                lat = Double.parseDouble(pt[0]);
                lon = Double.parseDouble(pt[1]);
            } catch (Exception e) {
            }
        }

        String name = intentUri.getQueryParameter("name");
        if (name == null) name = "";
        String desc = intentUri.getQueryParameter("desc");
        if (desc == null) desc = "";

        if (lat != 1000 && lon != 1000) {
            Intent intent = new Intent(this, ActivityWptCreation.class);
            intent.putExtra("track_id", trackLogger.getTrack().databaseId);
            intent.putExtra("lat", lat);
            intent.putExtra("lon", lon);
            intent.putExtra("alt", 0.0);
            // Underscores in name and desc become spaces. The creation screen returns with request
            // 11.
            intent.putExtra("name", name.replace('_', ' '));
            intent.putExtra("desc", desc.replace('_', ' '));
            startActivityForResult(intent, 11);
        }
    }

    private void setMode(int oldMode, int newMode) {
        // Sets the title for the new mode. In mode 4 the button bar is hidden while no route is
        // loaded. The stats button is hidden only in route-builder mode 16.
        switch (newMode) {
            case 2:
                titleView.setText(R.string.aw_grabar);
                break;
            case 4:
                titleView.setText(R.string.aw_seguir_ruta);
                if (routeTracker.getRoute() == null) buttonBar.setVisibility(View.GONE);
                else buttonBar.setVisibility(View.VISIBLE);
                break;
            case 8:
                titleView.setText(R.string.aw_ruta_grupo);
                break;
            case 16:
                titleView.setText(R.string.aw_calcular_ruta);
                break;
            case 32:
                titleView.setText(R.string.aw_seguir_ruta);
                break;
            default:
                break;
        }
        if (newMode == 16)
            statsButton.setVisibility(View.INVISIBLE);
        else
            statsButton.setVisibility(View.VISIBLE);

        this.mode = newMode;

        updateMenuVisibility();
    }

    public int getSavedMode() {
        // Returns 0 when nothing has been saved yet.
        Bundle bundle = bundleStore.loadBundle("ESTADO_VisorMapa", null);

        return bundle != null ? bundle.getInt("e_v") : 0;
    }

    /**
     * Called from onPause so getSavedMode can restore the mode on the next restart with saved
     * state.
     */
    public void saveMode() {
        Bundle bundle = new Bundle();
        bundle.putInt("e_v", mode);
        bundleStore.saveBundle(bundle, "ESTADO_VisorMapa");
    }


    @Override
    protected void onNewIntent(Intent aIntent) {
        // Intents that arrive before processExtras has created the presenter are ignored.
        if (mapPresenter == null) return;
        Uri u = aIntent.getData();
        if (Intent.ACTION_SEARCH.equals(aIntent.getAction())) {
            Location loc = mapPresenter.getLocation();
            // The search is centred on the presenter's current location.
            openSearch(aIntent.getStringExtra(SearchManager.QUERY), loc.getLatitude(), loc.getLongitude());
        } else if (aIntent.getBooleanExtra("muevemapa", false)) {
            double lat = aIntent.getDoubleExtra("to_lat", 0.0);
            double lon = aIntent.getDoubleExtra("to_lon", 0.0);
            mapPresenter.moveTo(lat, lon);
        } else if (u != null && u.toString().contains("openandromaps.org")) {
            Intent intent2 = new Intent(this, ActivityMapSelector.class);
            intent2.setData(u);
            startActivityForResult(intent2, 2);

        } else if (u != null) {
            handleGeoUri(u);
        }
    }


    private void applyWindowFlags() {
        // Each branch sets one fullscreen flag and clears its opposite. requestLayout makes the
        // root view lay out again with the new window size.
        if (app.settings.fullScreen) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        findViewById(R.id.main_mapa_view).requestLayout();

        if (showAccuracy) {
            cursorView.setPintaGps(true);
        } else {
            cursorView.setPintaGps(false);
        }

        // A fixed centre shows the marker, cursor-centre mode hides it, and with neither set its
        // visibility is left unchanged.
        if (centerFixed) {
            centerView.setVisibility(View.VISIBLE);
        } else if (centerCursor) {
            centerView.setVisibility(View.INVISIBLE);
        }
    }


    private void loadPreferences() {

        SharedPreferences prefs = Prefs.getPreferences();

        autoScrollDelay = Integer.parseInt(prefs.getString("autoscroll", "10000"));
        try {
            // The percentage string becomes a fraction: "10" gives 0.1, "0" becomes 0.01, and a
            // value that fails to parse is reset to "10" and 0.1.
            nightFactor = Float.parseFloat(prefs.getString("night_mode", "10")) / 100f;
            if (nightFactor == 0) nightFactor = 0.01f;
        } catch (Exception e) {
            prefs.edit().putString("night_mode", "10").commit();
            nightFactor = 0.1f;
        }

        zoomVolumeStep = Integer.parseInt(prefs.getString("app_zoom_vol", "2"));
        zoomVolumeEnabled = prefs.getBoolean("app_zoom_vol_en", true);
        autoRotation = prefs.getBoolean("app_autorotation", true);

        int old = defaultMapMode;
        defaultMapMode = Integer.parseInt(prefs.getString("app_def_map_mode", "3"));
        // On later reloads a changed rotation mode first turns off the old one and then applies
        // the new one. On the first call mapPresenter is still null.
        if (mapPresenter != null && old != defaultMapMode) {
            resetModes();
            setMapMode(defaultMapMode);
        }

        // 1 selects a fixed centre marker and 2 cursor-centre mode. Any other value sets neither.
        int centerMode = Integer.parseInt(prefs.getString("app_def_centro_mode", "0"));

        centerFixed = centerMode == 1;
        centerCursor = centerMode == 2;

        showAccuracy = prefs.getBoolean("dashboard_precision_circle", true);
        autoWaypoint = prefs.getBoolean("app_wpt_auto", false);
        trackballEnabled = prefs.getBoolean("app_trackball", true);

        // With autoRotation true, the orientation becomes unspecified and orientationLocked ends
        // true. With false, the orientation from ScreenOrientation is applied and it ends false.
        setOrientationLock(!autoRotation);
        orientationLocked = autoRotation;
    }

    private void showMapChooser(ArrayList<MapConfig> matchingMaps, int count, final int z) {
        // Row 0 holds the map ids shown as choices, and row 1 the matching mapUrl values used to
        // find the chosen map by name.
        final String[][] opciones = new String[2][count];
        for (int i = 0; i < count; i++) {
            opciones[0][i] = matchingMaps.get(i).mapId;
            opciones[1][i] = matchingMaps.get(i).mapUrl;
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.intro_mapa))
                .setItems(opciones[0], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        MapConfig config = app.mapRegistry.findMapByName(opciones[1][item]);
                        if (config != null) {
                            Location loc = mapPresenter.getLocation();
                            // The chosen map opens at the zoom index matching zoom z at the
                            // presenter's location.
                            mapPresenter.loadMap(config, config.findZoomIndex(z, loc.getLatitude(), loc.getLongitude()), true, loc);
                        }

                    }
                }).create().show();
    }


    private void goToGeoUri(boolean auto, String geoUri, boolean b) {
        Track t;

        // Strips the scheme and any query, so "geo:40.1,-3.2?z=12" leaves "40.1,-3.2". At least
        // two comma-separated parts are needed, or nothing happens.
        geoUri = geoUri.replaceAll("geo:", "");
        int iid = geoUri.indexOf("?");
        if (iid > -1)
            geoUri = geoUri.substring(0, iid);
        String[] dir = geoUri.split(",");
        double lat, lon;
        if (dir.length >= 2) {
            t = routeTracker.getRoute();
            if (t == null) {
                // Without a current route, a new activated track holds the target.
                t = new Track().activate();
            }
            try {
                lat = Double.parseDouble(dir[0]);
                lon = Double.parseDouble(dir[1]);
            } catch (Exception e) {
                // Coordinates that do not parse end the call before a waypoint is added.
                return;
            }
            // Waypoint takes the longitude before the latitude. The target becomes a "WPT"
            // waypoint of the route, which is then shown and zoomed to fit when b is true. The GPS
            // is switched on if it is off.
            Waypoint poi = new Waypoint(t, 0, 0, lon, lat, 0.0f, new Date(), 0, "WPT", "");
            poi.parentTrack = t;
            t.waypoints.add(poi);
            routeTracker.setRoute(t);
            showRoute(b);
            if (!app.settings.tracking) {
                ensureGpsTracking();
                updateToggleButtons();
            }
        }
    }

    private void runRouteAction(int action) {

        // Action codes: 0 clears the route, or reports an error when clearRoute refuses. 1
        // reverses it. 2 toggles route tracking and turns both alarms off when stopping. 4 and 5
        // enable the route and waypoint alarms, and 48 and 58 disable them. Other codes do
        // nothing.
        switch (action) {
            case 0:
                if (routeTracker.clearRoute()) {
                    resetRouteTracker();
                } else {
                    forwardToApp(R.string.error_active, Toast.LENGTH_LONG);
                }
                break;
            case 1:
                routeTracker.reverseRoute();
                mapPresenter.invalidateMap();
                break;
            case 2:
                if (!app.settings.routeActive) {
                    routeTracker.setTracking(1);
                } else {
                    routeTracker.disableRouteAlarm();
                    routeTracker.disableWptAlarm();
                    routeTracker.setTracking(0);
                }
                break;
            case 4:
                routeTracker.enableRouteAlarm();
                break;
            case 5:
                routeTracker.enableWptAlarm();
                break;
            case 48:
                routeTracker.disableRouteAlarm();
                break;
            case 58:
                routeTracker.disableWptAlarm();
                break;
            default:
                break;
        }

    }

    /**
     * Turns both alarms off, stops route tracking if active and clears the route. setMode(mode,
     * mode) then re-applies the current mode so the title, button bar and menus match the empty
     * route.
     */
    private void resetRouteTracker() {
        routeTracker.disableRouteAlarm();
        routeTracker.disableWptAlarm();

        if (app.settings.routeActive)
            routeTracker.setTracking(0);

        routeTracker.clearRoute();
        mapPresenter.invalidateMap();
        setMode(mode, mode);
    }

    private void loadTrackAsync(final long trackId, final TrackDatabase.DbLocation location) {
        // While auto-rotation is on, the orientation is fixed for the duration of the load and
        // released when it ends.
        final boolean wasLocked = orientationLocked;
        if (wasLocked) setOrientationLock(true);

        final StoppableThread th = new StoppableThread() {

            @Override
            public void run() {
                // loadTrack is not interrupted by a cancel. stopped is checked only after it
                // returns, and a cancelled result is then dropped.
                final Track track = Track.loadTrack(trackId, false, true, true, false, location);

                dismissDialog2(progressDialog);
                progressDialog = null;

                if (!stopped && track != null) {
                    mapHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The result is applied on the handler thread, and only if the
                            // activity still exists. The logger takes the track and the map moves
                            // to its first point, or just redraws when there is none.
                            if (!destroyed) {
                                if (wasLocked) setOrientationLock(false);
                                trackLogger.setTrack(track);
                                TrackPoint p = trackLogger.getTrack().firstTrackPoint();
                                if (p != null) {
                                    mapPresenter.moveTo(p.latitude, p.longitude);
                                } else {
                                    mapPresenter.invalidateMap();
                                }
                            }
                        }
                    });
                } else {
                    // Covers both a cancelled load and a track that failed to load.
                    if (!destroyed && wasLocked) setOrientationLock(false);
                    forwardToApp(R.string.msg_trck_ko, Toast.LENGTH_SHORT);
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                th.requestStop();
            }
        };

        showProgressDialog(getString(R.string.proceso_largo), null, cancelListener);
        th.start();

    }

    private void loadRouteAsync(final long routeId, final String path, final String data, final String extension, final TrackDatabase.DbLocation location) {
        final boolean wasLocked = orientationLocked;
        if (wasLocked) setOrientationLock(true);

        final StoppableThread th = new StoppableThread() {

            @Override
            public void run() {
                Track track = null;
                // With neither path nor data the route comes from the database by id, and an id of
                // -1 leaves track null, which ends in the error toast. With a path, the extension
                // tells loadRoute how to read the file.
                if (path == null && data == null) {
                    if (routeId != -1L) {
                        track = Track.loadTrack(routeId, false, true, true, false, location);
                        if (stopped) {
                            if (wasLocked) setOrientationLock(false);
                            return;
                        }
                    }
                } else {
                    track = RutaTracker.loadRoute(path, data, extension, false);
                }
                // waits until a map is loaded
                while (mapPresenter.getCurrentMap() == null) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                    }
                    // A destroy or cancel also ends the wait for a map.
                    if (destroyed || stopped) break;
                }

                if (!destroyed) {
                    if (stopped) {
                        if (wasLocked) setOrientationLock(false);
                    } else {
                        final Track loaded = track;
                        mapHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // The progress dialog is dismissed on the handler thread just
                                // before the route is applied.
                                if (!destroyed) {
                                    dismissDialog2(progressDialog);
                                    progressDialog = null;
                                    if (loaded != null) {
                                        routeTracker.setRoute(loaded);
                                        showRoute(true);
                                    } else {
                                        forwardToApp(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
                                    }
                                    if (wasLocked) setOrientationLock(false);
                                }
                            }
                        });
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                th.requestStop();
            }
        };

        showProgressDialog(getString(R.string.proceso_largo), null, cancelListener);
        th.start();

    }

    /**
     * actionCode 0 starts and saves a new track. Any other code keeps the logger's current track,
     * and dialog 1 passes 1 or 2 for its first two buttons. The same code then goes to
     * startLogging. Returns false when the GPS could not start or the new track could not be
     * saved.
     */
    private boolean startTrackRecording(int actionCode) {
        // When the GPS is off it is started here, and gpsStartedHere is set to false.
        if (!app.settings.tracking) {
            gpsStartedHere = false;
            if (!ensureGpsStarted()) return false;
        } else {
            gpsStartedHere = true;
        }
        Track t;
        if (actionCode == 0) {
            trackLogger.startNewTrack();
            t = trackLogger.getTrack();
            // With the heart logger running, a new track starts with a fresh session from it.
            if (app.settings.heartLoggerRunning) {
                HeartLogger hl = (HeartLogger) HeartLogger.getServicio();
                hl.resetTrackData();
                t.setSession(hl.getTrackData());
            }
            // If the new track cannot be saved, a GPS switched on by this call is stopped again.
            if (!t.persist()) {
                app.showToast(R.string.error_no_log_create, Toast.LENGTH_SHORT);
                if (!gpsStartedHere) stopGps();
                return false;
            }
            // Request 13 returns the name, description and city for the new track.
            if (app.settings.askTrackInfo) {
                Intent intent2 = new Intent(this, ActivityRutaCreation.class);
                intent2.putExtra("track_id", t.databaseId);
                intent2.putExtra("new", true);
                startActivityForResult(intent2, 13);
            }
            FlurryAgent.logEvent("ev_grabar_ruta");
        } else {
            // Continuing hands the heart logger the track's existing session, or starts a fresh
            // one if the track has none.
            if (app.settings.heartLoggerRunning) {
                t = trackLogger.getTrack();
                RouteTrack rt = t.getSession();
                HeartLogger hl = (HeartLogger) HeartLogger.getServicio();
                if (rt == null) {
                    hl.resetTrackData();
                    t.setSession(hl.getTrackData());
                } else {
                    hl.setTrackData(rt);
                }
            }
        }

        trackLogger.startLogging(app.settings.externalGps, actionCode);
        mapPresenter.invalidateMap();
        // The lock-screen flags set here are cleared again by stopTrackRecording.
        if (app.settings.showOnLockScreen)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        return true;
    }

    private void stopTrackRecording(boolean cleanLog) {

        // cleanLog stops the GPS completely through stopGps. Otherwise only logging stops, with
        // code 1, and the GPS keeps tracking.
        if (cleanLog)
            stopGps();
        else
            trackLogger.stopLogging(1, mapHandler);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    }

    private boolean ensureGpsStarted() {
        int result;
        // startLogging returns 0 on success. On success following is switched on, the cursor is
        // drawn, the wake lock is taken if configured, and in mode 8 group tracking starts.
        if ((result = trackLogger.startLogging(app.settings.externalGps, 3)) == 0) {
            followGps = true;
            cursorView.setPintate(true);
            if (showAccuracy) {
                cursorView.setPintaGps(true);
            } else {
                cursorView.setPintaGps(false);
            }
            if (app.settings.wakeLock) app.acquireWakeLock();
            if (mode == 8 && !app.settings.multitrackActive) {
                toggleMultitracking();
            }

            return true;
        } else {
            // 1 means the GPS is disabled and gets a toast. Any other failure code returns false
            // without a message.
            switch (result) {
                case 1:
                    forwardToApp(R.string.error_gps_no_enabled, Toast.LENGTH_LONG);
                    break;
                default:
                    break;
            }
        }

        return false;
    }

    private void stopGps() {
        // Group tracking is stopped before the GPS it depends on.
        if (app.settings.multitrackActive) toggleMultitracking();
        trackLogger.stopLogging(0, mapHandler);
        app.releaseWakeLock();
        lastLocation = null;

        // Bearing mode loses its angle source, so the map is turned back to 0.
        if (bearingMode)
            mapPresenter.setRotationAngle(0);

        cursorView.setDireccion(0);

        cursorView.setPintate(false);
        if (!centerFixed)
            centerView.setVisibility(View.INVISIBLE);
        mapPresenter.invalidateMap();

    }


    @Override
    public void onOrientationChanged(float paramFloat1, float paramFloat2, float paramFloat3) {
        // Only the first value is used, as the heading for rotateMapTo.
        rotateMapTo(paramFloat1, false);
    }

    private void enableCompass() {
        // Each enable takes the shared sensor instance and re-sends the current screen rotation
        // before listening.
        compassSensor = CompassSensor.getInstance();
        compassSensor.setScreenRotation(screenRotation);
        compassSensor.addListener(this);
    }

    private void disableCompass() {
        if (compassSensor != null) compassSensor.removeListener(this);
        compassSensor = null;
    }

    /**
     * Sets the angle to 0 and turns map rotation off. The cursor is reset and redrawn.
     */
    private void resetRotation() {
        mapPresenter.setRotationAngle(0);
        mapPresenter.setRotation(false);
        cursorView.setDireccion(0);
        cursorView.invalidate();
    }

    private void enableNorthMode() {
        northMode = true;
        mapPresenter.setRotation(true);
        mapPresenter.setRotationAngle(0);
        cursorView.setDireccion(0);
    }

    private void disableNorthMode() {
        northMode = false;
        resetRotation();
    }

    /**
     * The forced call turns the map to the last known heading at once, without waiting for a
     * change of 1.7 degrees.
     */
    private void enableHeadingMode() {
        headingMode = true;
        enableCompass();
        mapPresenter.setRotation(true);
        rotateMapTo(compassHeading, true);

    }

    private void disableHeadingMode() {
        headingMode = false;
        compassHeading = 0;
        disableCompass();
        resetRotation();
    }

    private void enableBearingMode() {
        // The map starts at the logger's current bearing. Later fixes update it in
        // onLocationUpdate.
        bearingMode = true;
        mapPresenter.setRotation(true);
        mapPresenter.setRotationAngle(trackLogger.bearing);
        cursorView.setDireccion(0);
    }

    private void disableBearingMode() {
        bearingMode = false;
        resetRotation();
    }


    private void onLocationUpdate(Location l) {

        // Stored even while paused, so onContinue and autoScrollTask can use the latest fix.
        lastLocation = l;

        // In bearing mode the map turns and the cursor keeps the direction set in
        // enableBearingMode. In heading mode the cursor points at heading minus bearing, for
        // example 90 - 30 = 60. Otherwise it points at minus the bearing, shifted by northOffset
        // in north mode.
        if (bearingMode) {
            mapPresenter.setRotationAngle(lastLocation.getBearing());
        } else {
            if (headingMode) {
                cursorView.setDireccion(compassHeading - lastLocation.getBearing());
            } else {
                if (northMode)
                    cursorView.setDireccion(-northOffset - lastLocation.getBearing());
                else
                    cursorView.setDireccion(-lastLocation.getBearing());
            }
        }
        if (!continueSuppressed && mapPresenter != null) {
            // While following, with auto-centering on, the map recentres on the fix. Otherwise it
            // only redraws.
            if (followGps && !app.settings.autoCenterDisabled) {
                mapPresenter.moveTo(l.getLatitude(), l.getLongitude());
            } else mapPresenter.invalidateMap();

        }
    }


    private void rotateMapTo(float paramFloat, boolean forced) {
        if (destroyed) return;
        // Example: with compassHeading 120, a reading of 121.5 is ignored, while 122.9 is accepted
        // and stored as 122.
        if (forced || !(Math.abs(paramFloat - compassHeading) < 1.7)) {
            compassHeading = (int) paramFloat;
            if (headingMode) {
                mapPresenter.setRotationAngle(paramFloat);
                // The cursor shows the heading minus the GPS bearing, or the heading alone when
                // there is no fix.
                cursorView.setDireccion(paramFloat - (lastLocation != null ? lastLocation.getBearing() : 0.0F));
            }
        }
    }


    private void moveToTrackEnd() {
        // Falls back to the route's first waypoint when the route has no track points. Without a
        // route nothing moves.
        if (routeTracker.getRoute() != null) {
            TrackPoint p = routeTracker.getRoute().lastTrackPoint();
            if (p != null)
                mapPresenter.moveTo(p.latitude, p.longitude);
            else {
                Waypoint w = routeTracker.getRoute().firstWaypoint();
                if (w != null)
                    mapPresenter.moveTo(w.latitude, w.longitude);
            }
        }

    }

    private void moveToWaypoint(int index) {
        // An index beyond the waypoint list is ignored.
        if (routeTracker.getRoute() != null && routeTracker.getRoute().waypoints.size() > index) {
            Waypoint w = routeTracker.getRoute().waypoints.get(index);
            mapPresenter.moveTo(w.latitude, w.longitude);
        }
    }

    /**
     * Shows the loaded route. When zoomToFit is set, it picks the zoom level that fits the route's
     * bounds, falling back to the route end or the selected waypoint. It also switches to mode 4,
     * starts the GPS if needed and redraws. Without a route it only shows an error toast.
     */
    private void showRoute(boolean zoomToFit) {
        if (routeTracker.getRoute() != null) {
            if (mode != 4) {
                setMode(mode, 4);
            }
            if (zoomToFit) {
                Track r = routeTracker.getRoute();
                // maxLongitude stays at -Double.MAX_VALUE while the route has no bounds, and viewWidth
                // is 0 until updateMapSize has measured the view. In either case the map only
                // moves to the route end or to the selected waypoint.
                if (r.maxLongitude > -Double.MAX_VALUE && viewWidth > 0) {
                    // picks the deepest zoom level at which the route bounds still fit on screen
                    float scale = mapPresenter.getZoom();
                    // The screen size divided by the presenter's zoom gives the visible size in
                    // base map pixels, for example 1080 px at zoom 2.0 gives 540.
                    int w = (int) (viewWidth / scale);
                    int h = (int) (viewHeight / scale);
                    double lat = (r.maxLatitude + r.minLatitude) / 2.0;
                    double lon = (r.maxLongitude + r.minLongitude) / 2.0;

                    MapConfig currentMap = mapPresenter.getCurrentMap();
                    int zoomIndex = 0;
                    int[] xy0 = new int[]{0, 0};
                    int[] xy1 = new int[]{0, 0};
                    int[] xy2 = new int[]{0, 0};

                    // Levels are tried from index 0 upward, and the first level where the route's
                    // width or height reaches the visible size ends the loop. Example: route
                    // widths of 200, 400 and 800 px against w 540 keep index 1. If even level 0
                    // does not fit, index 0 stays.
                    for (int iZ = 0; iZ < currentMap.levels.length; iZ++) {
                        MapProjection prj0 = currentMap.levels[iZ].getProjection();

                        // The north-west, north-east and south-west corners give the route's pixel
                        // width (xy0 to xy1) and height (xy0 to xy2) at this level.
                        prj0.latLonToPixelsInt(r.maxLatitude, r.minLongitude, xy0);
                        prj0.latLonToPixelsInt(r.maxLatitude, r.maxLongitude, xy1);
                        prj0.latLonToPixelsInt(r.minLatitude, r.minLongitude, xy2);
                        if (Math.abs(xy0[0] - xy1[0]) >= w || Math.abs(xy0[1] - xy2[1]) >= h) {
                            break;
                        }
                        zoomIndex = iZ;
                    }

                    Location loc = new Location("");
                    loc.setLatitude(lat);
                    loc.setLongitude(lon);

                    // The current map reloads at the chosen level centred on the middle of the
                    // bounds, and the map then moves there.
                    mapPresenter.loadMap(currentMap, zoomIndex, false, loc);
                    mapPresenter.moveTo(lat, lon);
                } else {
                    if (selectedIndex == -1) moveToTrackEnd();
                    else moveToWaypoint(selectedIndex);
                }
            }

            // Showing a route also switches the GPS on when it is off.
            if (!app.settings.tracking) {
                ensureGpsTracking();
                updateToggleButtons();
            }
            selectedIndex = -1;
            mapPresenter.invalidateMap();
            // Re-applies the current mode so the title, button bar and menus match the loaded
            // route.
            setMode(mode, mode);
        } else {
            // Reached when the route tracker has no route to show.
            forwardToApp(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
        }
    }

    private void resetModes() {
        // Only one mode is switched off: the first one found set, checked in the order heading,
        // bearing, north.
        if (headingMode)
            disableHeadingMode();
        else if (bearingMode)
            disableBearingMode();
        else if (northMode)
            disableNorthMode();
    }


    /**
     * true applies the orientation from ScreenOrientation and sets orientationLocked to false.
     * false frees the orientation and sets it to true.
     */
    private void setOrientationLock(boolean enabled) {
        if (enabled) {
            orientationLocked = false;
            ScreenOrientation.applyScreenOrientation(this);
        } else {
            orientationLocked = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * location must not be null. The altitude comes from getAltitudeAt. In auto mode the waypoint
     * is built with longitude before latitude, saved and added to the logger's track. Otherwise
     * the creation screen opens with request 11, and its result adds the waypoint and moves the
     * map.
     */
    private void addWaypointAt(Location location) {

        float alt = getAltitudeAt(location.getLatitude(), location.getLongitude());
        if (autoWaypoint) {
            Waypoint wpt = new Waypoint(trackLogger.getTrack(), 0, 0, location.getLongitude(), location.getLatitude(), alt, new Date(), 0, null, "");
            wpt.save();
            trackLogger.addPoint(wpt, false);
            mapPresenter.invalidateMap();
        } else {
            Intent intent = new Intent(this, ActivityWptCreation.class);
            intent.putExtra("track_id", trackLogger.getTrack().databaseId);
            intent.putExtra("lat", location.getLatitude());
            intent.putExtra("lon", location.getLongitude());
            intent.putExtra("alt", alt);
            startActivityForResult(intent, 11);
        }
    }

    private void setMapMode(int aMode) {
        // Only enables the new mode. It does not turn off an earlier one, so loadPreferences calls
        // resetModes first. Values other than 1 to 3 enable nothing.
        defaultMapMode = aMode;
        switch (aMode) {
            case 1:
                enableHeadingMode();
                break;
            case 2:
                enableBearingMode();
                break;
            case 3:
                enableNorthMode();
                break;
            default:
                break;
        }
    }

    private void showNearbyMaps(Location location) {
        MapConfig currentMap = mapPresenter.getCurrentMap();
        // Finds the registered maps covering the point, excluding the current map. The chooser
        // then opens them at the current level's zoom.
        ArrayList<MapConfig> matchingMaps = app.mapRegistry.findMapsAtExcluding(location.getLongitude(), location.getLatitude(), currentMap);

        int count = matchingMaps.size();
        if (count == 0) {
            app.showToast(R.string.no_mapas, Toast.LENGTH_SHORT);
        } else {
            showMapChooser(matchingMaps, count, currentMap.levels[mapPresenter.getLevelIndex()].zoom);
        }
    }

    private void scheduleAutoScroll(boolean force) {

        // An unforced call does nothing while the GPS is off.
        if (!force) {
            if (!app.settings.tracking) return;
        }
        lastTouchTime = System.currentTimeMillis();
        // Acts only when forced or while following. Following stops, and the centre marker appears
        // when tracking outside cursor-centre mode. Any pending task is removed so only one is
        // queued. The task is posted after autoScrollDelay, unless auto-centering is disabled, in
        // which case the marker is hidden unless fixed.
        if (force || followGps) {
            followGps = false;
            if (app.settings.tracking) {
                app.showToast(R.string.gps_disabling_scrolling, Toast.LENGTH_SHORT);
                if (!centerCursor)
                    centerView.setVisibility(View.VISIBLE);
            }
            mapHandler.removeCallbacks(autoScrollTask);
            if (!app.settings.autoCenterDisabled) {
                mapHandler.postDelayed(autoScrollTask, autoScrollDelay);
            } else {
                if (!centerFixed)
                    centerView.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * The first pan while following pauses it. Every pan refreshes lastTouchTime, which pushes
     * back the return to following. Always returns true.
     */
    public boolean onPan(float dx, float dy) {
        if (app.settings.tracking && followGps && !app.settings.autoCenterDisabled) {
            scheduleAutoScroll(false);
        }
        lastTouchTime = System.currentTimeMillis();
        mapPresenter.panBy(dx, dy);
        return true;
    }

    public void onLongPressAt(MotionEvent event) {

        // Nothing happens while no map level is loaded.
        MapTile tile = mapPresenter.getCurrentLevel();
        if (tile == null) return;
        final int y = (int) event.getRawY();
        final int x = (int) event.getRawX();
        // Raw screen coordinates become map pixels and then a latitude and longitude, which are
        // stored in tmpLatLon for the menu items.
        int[] xy = mapPresenter.screenToMap(x, y);
        tile.getProjection().pixelsToLatLon(xy[0], xy[1], tmpLatLon);
        ArrayList<Waypoint> wps = new ArrayList<Waypoint>();
        mapPresenter.collectPoints(wps, xy[0], xy[1], mapPresenter.getZoom());

        // Only a single waypoint from the user's own storage can be dragged. With several
        // waypoints or other sources the menu opens instead.
        if (wps.size() == 1) {
            Waypoint wp = wps.get(0);
            // own waypoints can be dragged after a long press
            if (wp.source == TrackDatabase.DbLocation.MISRUTAS) {
                // The marker jumps 35 dp up and left, scaled by density and zoom. Example: density
                // 2 at zoom 1 gives 70 map pixels.
                float s = 35.0F * app.settings.density / mapPresenter.getZoom();
                wp.pixelX = (int) (wp.pixelX - s);
                wp.pixelY = (int) (wp.pixelY - s);
                AlertPlayer.vibrate2();
                mapPresenter.invalidateMap();
                draggedWaypoint = wp;
                draggingWaypoint = true;
                return;
            }
        }

        View mainView = findViewById(R.id.main_mapa_view);
        if (mainView == null) return;

        // The menu holds one item per entry of long_press_opt, tagged with its index. 0 moves the
        // map there, 1 lists other maps, 2 searches there and 3 adds a waypoint there.
        final QuickActionBar menu = new QuickActionBar(mainView);
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                menu.dismiss();
                activePopup = null;
                final ActionItem actionItem = (ActionItem) view.getTag();
                int id = (Integer) actionItem.getTag();
                switch (id) {
                    case 0:
                        mapPresenter.moveTo(tmpLatLon[0], tmpLatLon[1]);
                        break;
                    case 1:
                        Location loc = new Location("");
                        loc.setLatitude(tmpLatLon[0]);
                        loc.setLongitude(tmpLatLon[1]);
                        showNearbyMaps(loc);
                        break;
                    case 2:
                        openSearch(null, tmpLatLon[0], tmpLatLon[1]);
                        break;
                    case 3:
                        Location loc2 = new Location("");
                        loc2.setLatitude(tmpLatLon[0]);
                        loc2.setLongitude(tmpLatLon[1]);
                        addWaypointAt(loc2);
                        break;
                    default:
                        break;
                }
            }
        };

        String[] aOptions = getResources().getStringArray(R.array.long_press_opt);
        for (int i = 0; i < aOptions.length; i++) {
            ActionItem item = new ActionItem();
            item.setTitle(aOptions[i]);
            item.setOnClickListener(listener);
            item.setTag(Integer.valueOf(i));
            menu.addActionItem(item);
            menu.setAnimStyle(3);
        }
        // Opens at the raw touch position.
        menu.showAt(x, y);
        activePopup = menu;
    }

    /**
     * In map-creation mode every tap adds a corner point with its coordinates. Otherwise the last
     * collected waypoint near the tap opens: news items in their viewer, anything else in the
     * popup. Returns whether the tap was used.
     */
    public boolean onSingleTap(MotionEvent event) {
        int[] xy;
        boolean processed = false;
        final int y = (int) event.getRawY();
        final int x = (int) event.getRawX();
        xy = mapPresenter.screenToMap(x, y);
        if (creatingMap) {
            double[] latlon = new double[2];
            mapPresenter.getCurrentLevel().getProjection().pixelsToLatLon(xy[0], xy[1], latlon);
            GeoPoint mp = new GeoPoint(xy[0], xy[1], latlon[1], latlon[0], 0.0F);
            drawOverlay.addPoint(mp);
            mapPresenter.invalidateMap();
            processed = true;
        } else {
            ArrayList<Waypoint> pois = new ArrayList<Waypoint>();
            float zoom = mapPresenter.getZoom();
            mapPresenter.collectPoints(pois, xy[0], xy[1], zoom);
            int len = pois.size();
            if (len > 0) {
                Waypoint wp = pois.get(len - 1);
                if (wp.type.category == Waypoint.Category.NOTICIA) {

                    Intent intent = new Intent(this, ActivityMapNoticiaViewer.class);
                    // dbId is passed as an int here, while the popup's view button sends it as a
                    // long.
                    intent.putExtra("index_noticia", (int) wp.dbId);
                    startActivity(intent);
                } else
                    showWaypointPopup(x, y, wp);
                processed = true;
            }
        }
        return processed;
    }

    private void onDoubleTapZoom(MotionEvent event) {
        // centers on the tapped point and zooms in one step
        // Pans by the tapped point's screen offset from the map centre (the centre screenToMap
        // uses), then zooms one step.
        int mheight = getResources().getDisplayMetrics().heightPixels;
        // Example of the horizontal part: on a 1080-px-wide map, a tap at x 800 pans by 800 - 540
        // = 260 px.
        onPan(event.getRawX() - mapView.getWidth() / 2f, event.getRawY() - (mheight - mapView.getHeight() / 2f) - mapView.getDiffM());
        mapPresenter.handleZoomMode(zoomVolumeStep);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches are ignored until dialogShown is set and the presenter is ready. Both gesture
        // detectors see every event before the drag and pinch handling.
        if (!dialogShown) return true;
        if (!mapPresenter.isReady()) return true;
        longPressDetector.onTouchEvent(event);
        doubleTapDetector.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The first finger starts a one-finger drag.
                touchState = 1;
                mapPresenter.startMapView();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Lifting any finger ends the gesture, and a pinch is finished using its start and
                // last distances.
                if (touchState == 2) mapPresenter.onPinch(pinchStartDist, pinchDist);
                touchState = 0;
                mapPresenter.stopMapView();
                mapPresenter.invalidateMap();
                // When a drag ends, the marker's pixel position becomes coordinates and an
                // altitude. It is saved only if it is already stored (dbId of 0 or more).
                if (draggingWaypoint && draggedWaypoint != null) {
                    mapPresenter.getCurrentProjection().pixelsToLatLon(draggedWaypoint.pixelX, draggedWaypoint.pixelY, tmpLatLon);
                    draggedWaypoint.latitude = tmpLatLon[0];
                    draggedWaypoint.longitude = tmpLatLon[1];
                    draggedWaypoint.altitude = getAltitudeAt(draggedWaypoint.latitude, draggedWaypoint.longitude);
                    if (draggedWaypoint.dbId >= 0L) draggedWaypoint.save();
                    draggingWaypoint = false;
                    draggedWaypoint = null;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Deltas are taken from the previous event. A drag moves the waypoint by delta
                // divided by zoom, so 20 px at zoom 2 gives 10 map pixels. Otherwise the map pans
                // by the negated delta.
                if (touchState == 1) {
                    float dx = event.getX() - lastTouchX;
                    float dy = event.getY() - lastTouchY;
                    if (draggingWaypoint && draggedWaypoint != null) {
                        float zoom = mapPresenter.getZoom();
                        draggedWaypoint.pixelX = (int) (dx / zoom + draggedWaypoint.pixelX);
                        draggedWaypoint.pixelY = (int) (dy / zoom + draggedWaypoint.pixelY);
                        mapPresenter.invalidateMap();
                    } else {
                        onPan(-dx, -dy);
                    }
                } else if (touchState == 2) {
                    // The pinch scale is current distance over start distance, for example 300 /
                    // 200 = 1.5. Distances of 10 px or less are skipped. If only one finger
                    // remains, the pinch is cancelled at scale 1.
                    if (event.getPointerCount() > 1) {
                        this.pinchDist = spanOf(event);
                        if (this.pinchDist > 10) {
                            mapPresenter.pinchZoom(this.pinchDist / this.pinchStartDist);
                        }
                    } else {
                        touchState = 0;
                        mapPresenter.pinchZoom(1f);
                        mapPresenter.stopMapView();
                        mapPresenter.invalidateMap();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch starts only when the two fingers are more than 10 px apart. Otherwise
                // the state stays a drag.
                pinchStartDist = spanOf(event);
                this.pinchDist = pinchStartDist;
                if (pinchStartDist > 10) {
                    touchState = 2;
                }
                break;
            default:
                break;
        }
        // Stored after every event, so the next move measures from here.
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        return true;
    }

    /**
     * Needs at least two pointers. Example: offsets of 30 and 40 px give 50.
     */
    private float spanOf(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }


    @Override
    public boolean onTrackballEvent(MotionEvent event) {

        if (trackballEnabled && event.getAction() == MotionEvent.ACTION_MOVE) {
            // Trackball values are small, so they are scaled by 100 before panning. The event is
            // consumed even when the trackball is off.
            onPan(event.getRawX() * 100, event.getRawY() * 100);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // When the volume keys zoom, their key-up is consumed too, so the system volume does not
        // change.
        if (zoomVolumeEnabled && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is refused while recording.
        if (keyCode == KeyEvent.KEYCODE_BACK && app.settings.logging) {
            app.showToast(R.string.disable_logging, Toast.LENGTH_LONG);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !app.settings.logging) {
            // a second back press within 4 seconds closes the viewer
            if (System.currentTimeMillis() - lastBackPress < 4000L) {
                // The viewer closes after tearing down the presenter, the GPS and route tracking,
                // clearing the route and starting a fresh logger track.
                if (mapPresenter != null) mapPresenter.destroy();
                if (app.settings.tracking) stopGps();
                mode = 0;
                if (app.settings.routeActive) runRouteAction(2);
                routeTracker.clearRoute();
                trackLogger.startNewTrack();
                finish();
            } else {
                lastBackPress = System.currentTimeMillis();
                forwardToApp(getString(R.string.pulse_again), Toast.LENGTH_SHORT);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            onPan(0, 10);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            onPan(-10, 0);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            onPan(10, 0);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            onPan(0, -10);
            return true;
        } else if (zoomVolumeEnabled && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // zoomVolumeStep is the zoom mode (0, 1, 2) of the "app_zoom_vol" preference, default 2.
            mapPresenter.handleZoomOutMode(zoomVolumeStep);
            return true;
        } else if (zoomVolumeEnabled && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mapPresenter.handleZoomMode(zoomVolumeStep);
            return true;
        } else {
            // Other keys return false without passing through super.onKeyDown.
            return false;
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // results arriving before the activity is ready are replayed later
        if (!dialogShown) {
            // The intent is copied because data may be reused once this call returns.
            if (data != null) pendingResult = new Intent(data);
            pendingRequestCode = requestCode;
            pendingResultCode = resultCode;
            return;
        }

        // Set for requests 8 and 10, so the logger's track points are reloaded after the switch.
        boolean refresh = false;
        String filePath;
        long trackId, routeId;
        TrackDatabase.DbLocation loc;

        switch (requestCode) {

            case 0:
                // The preferences screen returned. The wake lock is refreshed, the orientation
                // adjusted, and the window flags and presenter preferences reloaded.
                boolean prevAutorotation = autoRotation;
                boolean parelock = orientationLocked;
                app.refreshWakeLock();
                if (prevAutorotation == autoRotation && prevAutorotation != parelock) setOrientationLock(orientationLocked);
                loadPreferences();
                applyWindowFlags();
                mapPresenter.loadPreferences();
                break;
            case 2:
                // Result code 99 carries either a map name or a map id. An id of -1 is ignored,
                // and a map that fails to load falls back to the default map.
                if (data != null && resultCode == 99) {
                    String mapName = data.getStringExtra("mapaName");
                    if (mapName != null) {
                        if (!mapPresenter.loadMapByName(mapName, -1, mapPresenter.getLocation())) {
                            mapPresenter.loadDefaultMap();
                        }
                    } else {
                        long mapId = data.getLongExtra("mapaId", -1L);
                        if (mapId > -1L && !mapPresenter.loadMapById(mapId)) {
                            mapPresenter.loadDefaultMap();
                        }
                    }
                }
                break;
            case 3:
                if (data != null && resultCode == RESULT_OK) {
                    filePath = null;
                    // Only the first chosen file is used. Its last three characters, lowercased,
                    // give the format, for example "/sd/Trip.GPX" gives "gpx".
                    Iterator iterator = ((List) data.getSerializableExtra("results")).iterator();
                    if (iterator.hasNext()) {
                        filePath = ((File) iterator.next()).getAbsolutePath();
                    }
                    if (filePath != null)
                        loadRouteAsync(-1L, filePath, null, filePath.length() > 3 ? filePath.substring(filePath.length() - 3, filePath.length()).toLowerCase() : filePath, null);
                }
                break;
            case 6:
                // The picture comes from pendingUri, or from the returned content URI through
                // MediaStore's DATA column, whose first row is read.
                File file = null;
                if (pendingUri != null) {
                    file = new File(pendingUri.getPath());
                } else if (data != null || pendingUri != null) {
                    Uri uri = pendingUri != null ? pendingUri : data.getData();
                    if (uri != null) {
                        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            String picturePath = cursor.getString(0);
                            file = new File(picturePath);
                        }
                        if (cursor != null) cursor.close();
                    }
                }

                // attaches the picture to the last waypoint of the track
                if (file != null && file.exists() && file.length() > 0L) {
                    // A missing or empty file, or a track without waypoints, attaches nothing.
                    Track t = trackLogger.getTrack();
                    int lastWpt = t.waypoints.size();
                    if (lastWpt > 0) {
                        Waypoint wpt = t.waypoints.get(lastWpt - 1);
                        MediaAttachment a = new MediaAttachment(MediaAttachment.MediaType.IMAGEN, file.getAbsolutePath(), 2);
                        wpt.attachments.add(a);
                        wpt.save();
                    }
                }
                pendingUri = null;
                break;
            case 7:
                // a map made by the downloader is scanned in, so the offline list shows it at once
                if (data != null && data.getBooleanExtra("newMap", false)) new Thread() {
                    public void run() {
                        try { app.mapRegistry.scanMaps(); } catch (Exception e) { }
                    }
                }.start();
                break;
            case 8:
            case 10:
                refresh = true;
                if (data != null) {
                    // 363 loads a track into the logger, refused while recording. 364 loads a
                    // route by id. 33633 loads the first of several routes. 999 loads a route
                    // file, using the last three characters of the path as its format.
                    if (resultCode == 363) {
                        if (app.settings.logging) {
                            app.showToast(R.string.disable_logging_first, Toast.LENGTH_LONG);
                        } else {
                            trackId = data.getLongExtra("track", -1L);
                            loc = TrackDatabase.DbLocation.valueOf(data.getStringExtra("aw"));
                            if (trackId > -1L) loadTrackAsync(trackId, loc);
                        }
                    } else if (resultCode == 364) {
                        routeId = data.getLongExtra("route", -1L);
                        loc = TrackDatabase.DbLocation.valueOf(data.getStringExtra("aw"));
                        if (routeId > -1L) loadRouteAsync(routeId, null, null, null, loc);
                    } else if (resultCode == 33633) {
                        long[] routes = data.getLongArrayExtra("tracks");
                        loc = TrackDatabase.DbLocation.valueOf(data.getStringExtra("aw"));
                        if (routes != null && routes.length > 0) loadRouteAsync(routes[0], null, null, null, loc);
                    } else if (resultCode == 999) {
                        String path = data.getData().getPath();
                        String ext = path.substring(path.length() - 3, path.length()).toLowerCase();
                        loadRouteAsync(-1L, path, null, ext, null);
                    }
                }
                break;
            case 9:
                if (data != null) {
                    // The waypoint is read again from the database after editing and passed to the
                    // logger with true. A missing waypoint is skipped.
                    long wptId = data.getLongExtra("wpt_id", -1L);
                    if (wptId > -1L) {
                        Waypoint poi = TrackDatabase.getInstance(TrackDatabase.DbLocation.MISRUTAS).getPoi(wptId, false);
                        if (poi != null && poi.dbId > -1L) {
                            trackLogger.addPoint(poi, true);
                        }
                    }
                }
                break;
            case 11:
                if (data != null) {

                    // A returned waypoint id adds that waypoint to the logger, saves it and moves
                    // the map to it. Without an id, lat and lon are used.
                    long wptId = data.getLongExtra("wpt_id", -1L);
                    if (wptId > -1L) {
                        Waypoint poi = TrackDatabase.getInstance(TrackDatabase.DbLocation.MISRUTAS).getPoi(wptId, false);
                        if (poi != null && poi.dbId > -1L) {
                            trackLogger.addPoint(poi, false);
                            poi.save();
                            mapPresenter.moveTo(poi.latitude, poi.longitude);
                        }
                    } else {
                        double lat = data.getDoubleExtra("lat", Double.NaN);
                        double lon = data.getDoubleExtra("lon", Double.NaN);
                        // The sum is NaN when either value is missing.
                        if (!Double.isNaN((lat + lon))) {
                            if (data.getBooleanExtra("directto", false)) {
                                // directto builds a geo string so goToGeoUri makes the point a
                                // route target.
                                goToGeoUri(true, "geo:" + lat + "," + lon, false);
                            } else {
                                mapPresenter.moveTo(lat, lon);
                                // onPan(0, 0) pauses following so the map stays on the moved
                                // point.
                                if (app.settings.tracking)
                                    onPan(0, 0);
                            }
                        }
                    }
                }
                break;
            case 12:
                if (resultCode == RESULT_OK) {
                    // Only an OK result starts group tracking.
                    toggleMultitracking();
                }
                break;
            case 13:
                // The logger's track takes the name, description and city entered for it.
                if (data != null) {
                    Track t = trackLogger.getTrack();
                    t.name = data.getStringExtra("nombre");
                    t.description = data.getStringExtra("descripcion");
                    t.location = data.getStringExtra("ciudad");
                }
                break;
            case 14:
                openRouteView(trackLogger.getTrack());
                break;
            default:
                break;
        }

        Track track = trackLogger.getTrack();
        // Points are reloaded only for a track that has a database id.
        if (refresh && track.databaseId != -1L) {
            track.loadPointsAsync(mapHandler);
        }
        mapPresenter.invalidateMap();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // The mode is saved first so a restart can restore it.
        saveMode();

        if (activePopup != null) {
            try {
                activePopup.dismiss();
            } catch (Exception e) {
            }
            activePopup = null;
        }

        if (mapPresenter != null) mapPresenter.onPause();

        // Every dialog recorded by onPrepareDialog is dismissed. Failures are ignored, and the
        // list is emptied.
        for (Integer id : shownDialogs) {
            try {
                dismissDialog(id);
            } catch (Exception e) {
            }
        }
        shownDialogs.clear();

        app.getSyncManager().pauseAll();

        // From here on, events and location updates only store data and no longer move the map.
        this.continueSuppressed = true;

        dashboardStore.removeListener(dashboardListener);
        app.getTrackStore().unsubscribe(LocationEvent.TYPE, locationListener);

        // The compass listener is removed while paused. onContinue registers it again in heading
        // mode.
        if (headingMode) disableCompass();

        app.releaseWakeLock();

        FlurryAgent.onEndSession(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Cleared before subscribing, so updates that arrive at once reach the map.
        continueSuppressed = false;

        app.getTrackStore().subscribe(LocationEvent.TYPE, locationListener);

        dashboardStore.addListener(dashboardListener);

        // The wake lock is taken again only while tracking with the wake-lock setting on.
        if (app.settings.tracking && app.settings.wakeLock) app.acquireWakeLock();

        // onContinue runs here only once dialogShown is set.
        if (dialogShown)
            onContinue();

        IconHelper.setCurrentIcon((ImageView) findViewById(R.id.im_logo_club));

        FlurryAgent.setReportLocation(false);
        // An analytics session continues if the app returns within 180000 ms, which is 3 minutes.
        FlurryAgent.setContinueSessionMillis(180000L);
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

    }


    @Override
    public void onContinue() {

        updateMapSize();

        app.getSyncManager().resumeAll();

        mapPresenter.onResume();

        if (bearingMode)
            mapPresenter.setRotationAngle(trackLogger.bearing);

        Location loc = mapPresenter.getLocation();
        // While tracking, the last saved fix goes through onLocationUpdate, so cursor direction
        // and following are applied too. Otherwise the map moves to the presenter's location.
        if (app.settings.tracking) {
            Location savedgps = trackLogger.getLastLocation();
            if (savedgps != null)
                onLocationUpdate(savedgps);
            else
                mapPresenter.moveTo(loc.getLatitude(), loc.getLongitude());
        } else
            mapPresenter.moveTo(loc.getLatitude(), loc.getLongitude());

        if (headingMode)
            enableCompass();

        if (app.settings.tracking)
            cursorView.setPintate(true);
        else {
            cursorView.setDireccion(0);
            cursorView.setPintate(false);
        }

        onDashboardChanged(DashboardStore.DashboardGroup.GPS);
        updateToggleButtons();

    }


    @Override
    protected void onDestroy() {

        // Removes pending scroll work and handler messages before the presenter and views go away.
        mapHandler.removeCallbacks(autoScrollTask);
        mapHandler.removeMessages(11);
        EventBus bus = app.getTrackStore();
        // Removes the two subscriptions made in onCreate.
        bus.unsubscribe(MapEvent.TYPE, mapEventListener);
        bus.unsubscribe(RefreshEvent.TYPE, sessionListener);

        if (mapPresenter != null) mapPresenter.destroy();
        ViewCleaner.clean(findViewById(R.id.main_mapa_view));
        if (popupWindow != null) {
            try {
                popupWindow.dismiss();
            } catch (Exception e) {
            }
            popupWindow = null;
        }
        super.onDestroy();
    }

    /**
     * Shows a waypoint popup near the tap. Every button gets the waypoint as its tag for
     * popupClickListener. Which buttons stay visible depends on the waypoint's type code, its
     * category, its parent track's storage and the screen mode.
     */
    private void showWaypointPopup(int x, int y, Waypoint wp) {

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup3, null);
        popupWindow = new PopupWindow(this);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);

        ImageView imageView = (ImageView) popupView.findViewById(R.id.imageView1);
        TextView textView1 = (TextView) popupView.findViewById(R.id.textView1);
        TextView textView2 = (TextView) popupView.findViewById(R.id.textView2);
        ImageView editar = (ImageView) popupView.findViewById(R.id.editar);
        ImageView eliminar = (ImageView) popupView.findViewById(R.id.eliminar);
        ImageView navegar = (ImageView) popupView.findViewById(R.id.navegar);
        ImageView verSitio = (ImageView) popupView.findViewById(R.id.ver);
        ImageView anyadir = (ImageView) popupView.findViewById(R.id.anyadir);
        editar.setOnClickListener(popupClickListener);
        eliminar.setOnClickListener(popupClickListener);
        navegar.setOnClickListener(popupClickListener);
        verSitio.setOnClickListener(popupClickListener);
        anyadir.setOnClickListener(popupClickListener);

        editar.setTag(wp);
        eliminar.setTag(wp);
        navegar.setTag(wp);
        verSitio.setTag(wp);
        anyadir.setTag(wp);
        // Type code 1200 and the multitrack and news categories hide every button. The view button
        // is shown again for news below.
        if (wp.type.code == 1200 || wp.type.category == Waypoint.Category.MULTITRACK || wp.type.category == Waypoint.Category.NOTICIA) {
            editar.setVisibility(View.GONE);
            eliminar.setVisibility(View.GONE);
            navegar.setVisibility(View.GONE);
            verSitio.setVisibility(View.GONE);
            anyadir.setVisibility(View.GONE);
        } else {
            if (wp.type.category == Waypoint.Category.RUTA_AW || wp.type.category == Waypoint.Category.RUTA_CLUBS || wp.type.category == Waypoint.Category.RUTA_CLUBS_AW) {
                editar.setVisibility(View.GONE);
                eliminar.setVisibility(View.GONE);
            } else if (wp.parentTrack != null && wp.parentTrack.storage == TrackDatabase.DbLocation.NONE || wp.type.category == Waypoint.Category.INICIO_RUTA) {
                editar.setVisibility(View.GONE);
                eliminar.setVisibility(View.GONE);
                verSitio.setVisibility(View.GONE);
            }
        }

        if (wp.type.category == Waypoint.Category.NOTICIA) {
            verSitio.setVisibility(View.VISIBLE);
        }
        // The route builder shows only the add button. Every other mode hides it.
        if (mode == 16) {
            editar.setVisibility(View.GONE);
            eliminar.setVisibility(View.GONE);
            navegar.setVisibility(View.GONE);
            verSitio.setVisibility(View.GONE);
        } else {
            anyadir.setVisibility(View.GONE);
        }


        imageView.setImageBitmap(wp.bitmap);
        if (wp.type.category == Waypoint.Category.MULTITRACK) {
            // Multitrack labels add the time in "  (HH:mm)" form. While tracking with a fix they
            // also add the distance times distanceFactor, for example 1.5 with factor 1 and unit
            // "km" gives "-> 1.50 km".
            SimpleDateFormat sd = new SimpleDateFormat("  (HH:mm)", Locale.ENGLISH);
            String dist = "";
            if (app.settings.tracking && lastLocation != null) {
                double d = GeoUtils.distance(wp.latitude, wp.longitude, lastLocation
                        .getLatitude(), lastLocation.getLongitude());
                dist = String.format("-> %.2f ", Double.valueOf(d * app.settings.distanceFactor)) + app.settings.distanceUnit;
            }
            textView1.setText(wp.label + sd.format(wp.date) + dist);
        } else textView1.setText(wp.label);

        // The website takes precedence over the note. Both are rendered as HTML with clickable
        // links.
        if (wp.website != null && wp.website.length() > 0) {
            textView2.setText(LinkFixer.fixLinks(Html.fromHtml(wp.website)));
            textView2.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (wp.note != null) {
            textView2.setText(LinkFixer.fixLinks(Html.fromHtml(wp.note)));
            textView2.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // News always shows its note and the news marker, even when a website was set.
        if (wp.type.category == Waypoint.Category.NOTICIA) {

            popupView.findViewById(R.id.tv_noticias).setVisibility(View.VISIBLE);
            textView2.setText(LinkFixer.fixLinks(Html.fromHtml(wp.note)));
            textView2.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // One icon per extra type is appended to the scroll row.
        if (wp.typeIcons != null) {
            ViewGroup hs = (ViewGroup) popupView.findViewById(R.id.horizontalScrollView1);
            LinearLayout.LayoutParams contentPanelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            for (Waypoint.TypeRegistry.WptType type : wp.typeIcons) {
                ImageView img = new ImageView(this);
                img.setLayoutParams(contentPanelParams);
                img.setImageBitmap(type.getIcon());
                hs.addView(img);
            }
        }


        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Opens 10 px left of and 25 px below the raw tap point.
        popupWindow.showAtLocation(popupView, Gravity.NO_GRAVITY, x - 10, y + 25);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // Drops the managed dialogs Activity saved, so they are not recreated during restore.
        if (savedInstanceState.getBundle("android:savedDialogs") != null)
            savedInstanceState.remove("android:savedDialogs");

    }


    /**
     * Returns null until dialogShown is set, and dialogs the base class builds take precedence.
     * Ids 103, 1, 11, 4455, 4456 and 106 show their own fragment or dialog and return null. Only
     * 4444 and 3334 return a Dialog for the caller to show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        if (!dialogShown) return null;

        Dialog dialog = super.onCreateDialog(id);
        if (dialog != null) return dialog;


        if (id == 103) {
            final CustomDialogFragment navDialog = CustomDialogFragment.newInstance(R.layout.dialog_nav, true, true, true);
            navDialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
                @Override
                public void onPrimaryClick() {
                    if (navTarget != null) {
                        boolean google = ((RadioButton) navDialog.findView(R.id.Rb_google_nav)).isChecked();
                        boolean car = ((RadioButton) navDialog.findView(R.id.Rb_en_coche)).isChecked();
                        String link;
                        // The first option builds a navigation URI with ll=lat,lon and appends
                        // mode=w when the car option is not checked. The other builds the second
                        // app's link with drive or walk.
                        if (google) {
                            link = "google.navigation:ll=" + navTarget.latitude + "," + navTarget.longitude;
                            if (!car) link += "&mode=w";
                        } else {
                            link = "http://com.sygic.aura/type=" + (car ? "drive" : "walk") + "?lon=" + navTarget.longitude + "?lat=" + navTarget.latitude;
                        }
                        // A link no installed app can open is caught and reported with a toast.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        } catch (Exception e) {
                            forwardToApp(R.string.no_navigator, Toast.LENGTH_LONG);
                        }
                        navTarget = null;
                    }
                }
            });
            navDialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
        } else if (id == 4444) {
            ExportDialog dialogExportTracks = new ExportDialog();
            dialog = dialogExportTracks.createDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The chosen list index selects the export format. The loaded route is written
                    // to the export path.
                    FileExporter.exportAsync(routeTracker.getRoute(), i, app.settings.exportPath, false, false, true, false, true);

                }
            }, R.array.entries_list_export_tracks);
            return dialog;
        } else if (id == 1) {
            final View view = View.inflate(this, R.layout.dialog_msg_3buttons, null);
            final Dialog msgDialog = new Dialog(this, R.style.MyThemeDialogCustom);
            msgDialog.setContentView(view);
            msgDialog.setCancelable(true);

            // The three buttons call startTrackRecording with 1, 2 and 0. Each one dismisses the
            // dialog first and refreshes the buttons after.
            Button bt1 = (Button) view.findViewById(R.id.image1);
            bt1.setText(R.string.continuar);
            bt1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    msgDialog.dismiss();
                    if (!startTrackRecording(1)) {
                        app.showToast(R.string.error_gps_no_enabled, Toast.LENGTH_SHORT);
                    }
                    updateToggleButtons();

                }
            });
            Button bt2 = (Button) view.findViewById(R.id.image2);
            bt2.setText(R.string.nuevo_seg);
            bt2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    msgDialog.dismiss();
                    if (!startTrackRecording(2)) {
                        app.showToast(R.string.error_gps_no_enabled, Toast.LENGTH_SHORT);
                    }
                    updateToggleButtons();
                }
            });
            Button bt3 = (Button) view.findViewById(R.id.image3);
            bt3.setText(R.string.nuevo_trk);
            bt3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    msgDialog.dismiss();
                    if (!startTrackRecording(0)) {
                        app.showToast(R.string.error_gps_no_enabled, Toast.LENGTH_SHORT);
                    }
                    updateToggleButtons();
                }
            });
            TextView tv = (TextView) view.findViewById(R.id.Tv_msg);
            tv.setText(R.string.continuar_tracklog);
            tv.setGravity(Gravity.LEFT);
            msgDialog.show();

        } else if (id == 11) {
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.clean), true);
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

                @Override
                public void onConfirm() {
                    // Confirming discards the logger's track by starting a new one.
                    trackLogger.startNewTrack();
                    mapPresenter.invalidateMap();
                    updateToggleButtons();
                }
            });
            confirmDialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);

        } else if (id == 4455) {
            RouteBuilderInfoDialog.newInstance().display(getSupportFragmentManager().beginTransaction(), "", true);
        } else if (id == 4456) {
            final CustomDialogFragment infoDialog = CustomDialogFragment.newInstance(R.layout.aw_tipos_info, true, false, false);
            infoDialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
                @Override
                public void onPrimaryClick() {
                    showDialog(3334);
                }
            });
            infoDialog.setViewListener(new CustomDialogFragment.ViewListener() {
                @Override
                public void onContentReady(View view) {
                    ((CheckBox) view.findViewById(R.id.Cb_novolver)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // The checkbox stores info_sitios, so the filter button skips this
                            // dialog from then on.
                            Prefs.getPreferences().edit().putBoolean("info_sitios", b).commit();
                        }
                    });
                }
            });
            infoDialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
        } else if (id == 3334) {
            final TypeSelectorDialog typeSelectorDialog = new TypeSelectorDialog();
            dialog = typeSelectorDialog.createDialog(this, true, true, true, true, true, true, true, true, false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Runs only after a confirmed selection. The chosen type codes are looked up
                    // in the own-route database and in each of the other three databases whose
                    // file exists. Any failure is ignored. An empty selection clears the planned
                    // waypoints.
                    if (typeSelectorDialog.isConfirmed()) {
                        ArrayList<Waypoint.TypeRegistry.WptType> selection = typeSelectorDialog.getSelectedTypes();
                        int sz = selection.size();
                        if (sz > 0) {
                            int[] codes = new int[sz];
                            for (int i = 0; i < sz; i++) {
                                codes[i] = selection.get(i).code;
                            }
                            try {
                                ArrayList<Waypoint> data = TrackDatabase.getInstance(TrackDatabase.DbLocation.MISRUTAS).getPoisByTypes(codes, true);
                                TrackDatabase aw = TrackDatabase.getInstance(TrackDatabase.DbLocation.RUTASAW);
                                if (aw.dbFileExists())
                                    data.addAll(aw.getPoisByTypes(codes, true));
                                TrackDatabase mc = TrackDatabase.getInstance(TrackDatabase.DbLocation.RUTAS_CLUB);
                                if (mc.dbFileExists())
                                    data.addAll(mc.getPoisByTypes(codes, true));
                                TrackDatabase ac = TrackDatabase.getInstance(TrackDatabase.DbLocation.RUTAS_CLUBS_AW);
                                if (ac.dbFileExists())
                                    data.addAll(ac.getPoisByTypes(codes, true));
                                routeTracker.setPlannedWaypoints(data);
                            } catch (Exception e) {
                            }
                        } else {
                            routeTracker.setPlannedWaypoints(new ArrayList<Waypoint>(0));
                        }
                    }
                }
            });
            return dialog;
        } else if (id == 106) {

            // barometer calibration
            final View view = View.inflate(this, R.layout.dialog_frame_3buttons, null);
            final View bar = View.inflate(this, R.layout.dialog_barometer, null);
            final EditText barEt = (EditText) bar.findViewById(R.id.Et_alt_bar);
            final CheckBox cb = (CheckBox) bar.findViewById(R.id.Cb_reset_alts);
            FrameLayout frame = (FrameLayout) view.findViewById(R.id.Frame);
            frame.addView(bar);
            final Dialog barDialog = new Dialog(this, R.style.MyThemeDialogCustom);
            barDialog.setContentView(view);
            barDialog.setCancelable(false);

            ((Button) view.findViewById(R.id.image1)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    barDialog.dismiss();
                }
            });
            Button bt1 = (Button) view.findViewById(R.id.image2);
            bt1.setText(R.string.auto);
            bt1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    barDialog.dismiss();
                    app.showToast(R.string.bar_cal, Toast.LENGTH_LONG);
                    trackLogger.calibrateAltitude(cb.isChecked());
                }
            });
            ((Button) view.findViewById(R.id.image3)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    barDialog.dismiss();
                    BarometerManager bm = BarometerManager.getInstance();
                    double alt;
                    try {
                        alt = Double.parseDouble(barEt.getText().toString());
                    } catch (NumberFormatException e) {
                        app.showToast(R.string.error_barometer, Toast.LENGTH_LONG);
                        return;
                    }
                    // A reading above -9999 means the barometer has data. The new sea-level
                    // pressure is kept in settings and saved. The logger's altitudes shift by the
                    // change, for example from 480 before to 500 after gives +20.
                    double prev = bm.getAltitude();
                    if (prev > -9999.0) {
                        bm.setAltitude(alt);
                        double sl = bm.getSeaLevel();
                        app.settings.seaLevelPressure = sl;
                        Prefs.saveAltitude(sl);
                        double akt = bm.getAltitude();
                        trackLogger.addAltitude(akt - prev, cb.isChecked());
                    } else {
                        app.showToast(R.string.error_barometer, Toast.LENGTH_LONG);
                    }
                }
            });
            barDialog.show();
        }

        return null;
    }

    @Override
    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Records each id once so onPause can dismiss it.
        super.onPrepareDialog(id, dialog);

        if (!shownDialogs.contains(id))
            shownDialogs.add(Integer.valueOf(id));

    }

    private void startRouteBuilder() {

        // Gated by license check 2. A panel already open is left as it is.
        if (!LicenseDialogs.isValid(2)) {
            LicenseDialogs.showExpiredDialog(this, R.string.aw_limite_calcular_rutas);
            return;
        }
        if (buildingRoute) return;

        FlurryAgent.logEvent("ev_calcular_ruta");
        final boolean parelock = orientationLocked;

        // The info dialog 4455 shows until the info_ruta5 preference is set.
        if (!Prefs.getPreferences().getBoolean("info_ruta5", false)) {
            showDialog(4455);
        }

        // locks orientation so the activity is not recreated while building the route
        if (parelock) setOrientationLock(true);

        // A new empty active track becomes the route that the add and delete buttons edit.
        final Track t = new Track().activate();
        routeTracker.setRoute(t);

        buildingRoute = true;
        centerView.setVisibility(View.VISIBLE);
        LayoutInflater inflater = getLayoutInflater();
        final View routeView = inflater.inflate(R.layout.route_builder, null);
        contentHolder.addView(routeView);
        buttonBar.setVisibility(View.INVISIBLE);
        ImageButton ok = (ImageButton) routeView.findViewById(R.id.Bt_ok);
        final CheckBox cbSitio = (CheckBox) routeView.findViewById(R.id.Cb_anyadesitio);
        final CheckBox cbPoint = (CheckBox) routeView.findViewById(R.id.Cb_anyadepunto);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Calculation needs at least two route points. An unstored first waypoint, the
                // start marker added with the first point, is removed before the track is handed
                // over.
                if (t.currentSegment.points.size() > 1) {
                    final RouteCalculator rc = new RouteCalculator();
                    showProgressDialog(getString(R.string.calculando_ruta), null, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            rc.cancel();
                            dismissDialog2(progressDialog);
                            progressDialog = null;

                        }
                    });
                    Waypoint wpt = t.firstWaypoint();
                    if (wpt != null && wpt.dbId == -1L) t.waypoints.remove(0);
                    // The locale string is cut to five characters, for example "en_US" stays and
                    // longer forms lose the rest. The calculator reports on mapHandler with
                    // message 5656742.
                    String loc = Locale.getDefault().toString();
                    if (loc.length() > 5) loc = loc.substring(0, 5);
                    rc.calculate(t, "foot", null, loc, null, mapHandler);
                } else
                    forwardToApp(R.string.error_puntos, Toast.LENGTH_LONG);

                // The panel closes at once whether or not a calculation started. The route is
                // cleared until the calculated route arrives, and the mode becomes 4.
                contentHolder.removeView(routeView);
                routeView.setVisibility(View.GONE);
                buttonBar.setVisibility(View.VISIBLE);

                if (!centerFixed)
                    centerView.setVisibility(View.INVISIBLE);
                buildingRoute = false;
                routeTracker.clearRoute();
                routeTracker.updateScreenPoints(mapPresenter.getCurrentMap(), mapPresenter.getLevelIndex());
                mapPresenter.invalidateMap();
                setMode(mode, 4);
                if (parelock) setOrientationLock(false);
            }
        });

        ImageButton del = (ImageButton) routeView.findViewById(R.id.Bt_del);
        del.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // removes whichever of the last waypoint and the last route point was added last
                int numBreaks = t.waypoints.size();
                int numRoutePoints = t.currentSegment.points.size();
                Waypoint evb = numBreaks > 0 ? t.waypoints.get(numBreaks - 1) : null;
                TrackPoint evt = numRoutePoints > 0 ? t.currentSegment.points.get(numRoutePoints - 1) : null;
                if (evt != null && evb != null) {
                    long tb = evb.date.getTime();
                    // Items added within 300 ms count as one add and both are removed. Example:
                    // waypoint at 1000 and point at 1100 removes both. Waypoint at 2000 and point
                    // at 1000 removes only the waypoint.
                    if (Math.abs(evt.time - tb) < 300L) {
                        t.waypoints.remove(numBreaks - 1);
                        t.currentSegment.points.remove(numRoutePoints - 1);
                    } else {
                        if (tb > evt.time)
                            t.waypoints.remove(numBreaks - 1);
                        else
                            t.currentSegment.points.remove(numRoutePoints - 1);
                    }
                } else if (evt != null) {
                    t.currentSegment.points.remove(numRoutePoints - 1);
                } else if (evb != null) {
                    t.waypoints.remove(numBreaks - 1);
                }
                routeTracker.updateScreenPoints(mapPresenter.getCurrentMap(), mapPresenter.getLevelIndex());
                mapPresenter.invalidateMap();
            }

        });
        ImageButton can = (ImageButton) routeView.findViewById(R.id.Bt_cancel);
        can.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling clears the route and closes the whole activity.
                contentHolder.removeView(routeView);
                routeView.setVisibility(View.GONE);
                buttonBar.setVisibility(View.VISIBLE);

                if (!centerFixed)
                    centerView.setVisibility(View.INVISIBLE);
                buildingRoute = false;
                routeTracker.clearRoute();
                routeTracker.updateScreenPoints(mapPresenter.getCurrentMap(), mapPresenter.getLevelIndex());
                finish();
            }
        });
        ImageButton add = (ImageButton) routeView.findViewById(R.id.Bt_add);
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Once five route points exist, adds with the point box checked are ignored. Adds
                // with only the site box checked still work.
                if (t.currentSegment.points.size() < 5 || !cbPoint.isChecked()) {
                    Location lp = mapPresenter.getLocation();
                    float alt = (float) mapPresenter.getAltitude();
                    // Altitudes below -1000 count as missing and become 0.
                    if (alt < -1000.0F) alt = 0f;

                    if (cbSitio.isChecked() || cbPoint.isChecked()) {
                        // the first added location also becomes the starting waypoint
                        if (t.lastTrackPoint() == null && t.firstWaypoint() == null) {
                            Waypoint wpt = new Waypoint(t, 0, 0, lp.getLongitude(), lp.getLatitude(), alt, new Date(), 0, "", "");
                            wpt.source = TrackDatabase.DbLocation.NONE;
                            t.waypoints.add(wpt);
                            wpt.sortOrder = t.waypoints.size();
                        }
                        if (cbSitio.isChecked()) {
                            Waypoint wpt = new Waypoint(t, 0, 0, lp.getLongitude(), lp.getLatitude(), alt, new Date(), 0, "", "");
                            wpt.source = TrackDatabase.DbLocation.NONE;
                            t.waypoints.add(wpt);
                            // sortOrder is the waypoint's 1-based position after it is added.
                            wpt.sortOrder = t.waypoints.size();
                        }
                        if (cbPoint.isChecked()) {
                            TrackPoint p = new TrackPoint(lp.getLongitude(), lp.getLatitude(), alt, System.currentTimeMillis());
                            t.currentSegment.points.add(p);
                        }
                    }
                    // Screen points are recomputed before the redraw, so the new items appear at
                    // the current level.
                    routeTracker.updateScreenPoints(mapPresenter.getCurrentMap(), mapPresenter.getLevelIndex());
                    mapPresenter.invalidateMap();
                }
            }

        });
    }

    private void startMapCreator() {

        // Gated by license check 1. A second panel is not opened, and uncalibrated maps are
        // refused with a toast.
        if (!LicenseDialogs.isValid(1)) {
            LicenseDialogs.showExpiredDialog(this, R.string.aw_limite_mapas);
            return;
        }

        if (creatingMap) return;

        if (!mapPresenter.getCurrentMap().calibrated) {
            Toast.makeText(getApplicationContext(), getString(R.string.only_online), Toast.LENGTH_LONG).show();
            return;
        }

        FlurryAgent.logEvent("ev_crear_mapa");

        drawOverlay = new PathOverlay();
        mapPresenter.addOverlay(drawOverlay);
        drawOverlay.setVisible(true);

        creatingMap = true;
        // The button bar is restored to its earlier visibility when the panel closes.
        final int previousVisibility = buttonBar.getVisibility();
        buttonBar.setVisibility(View.GONE);

        LayoutInflater inflater = getLayoutInflater();
        final View creatorView = inflater.inflate(R.layout.map_creator, null);
        contentHolder.addView(creatorView);
        ImageButton ok = (ImageButton) creatorView.findViewById(R.id.Bt_add);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                contentHolder.removeView(creatorView);
                creatorView.setVisibility(View.GONE);
                buttonBar.setVisibility(previousVisibility);

                Intent intent = new Intent(ActivityMap2.this, ActivityMapDownloader.class);
                intent.putExtra("mapa", mapPresenter.getCurrentMap().mapId);

                GeoPoint pt0 = drawOverlay.getStartPoint();
                GeoPoint pt1 = drawOverlay.getEndPoint();

                // Two points are needed that differ in both x and y. Corner 0 takes the latitude
                // of the point with the smaller pixelY and the longitude of the smaller pixelX,
                // and corner 1 the opposite. Example: pt0 (100, 300) and pt1 (400, 50) give lat0
                // from pt1 and lon0 from pt0.
                if (pt0 != null && pt1 != null && pt0.pixelX != pt1.pixelX && pt0.pixelY != pt1.pixelY) {

                    intent.putExtra("lat0", pt0.pixelY < pt1.pixelY ? pt0.latitude : pt1.latitude);
                    intent.putExtra("lon0", pt0.pixelX < pt1.pixelX ? pt0.longitude : pt1.longitude);

                    intent.putExtra("lat1", pt0.pixelY > pt1.pixelY ? pt0.latitude : pt1.latitude);
                    intent.putExtra("lon1", pt0.pixelX > pt1.pixelX ? pt0.longitude : pt1.longitude);

                    // Request 7 rescans the offline maps when the downloader reports a new map.
                    startActivityForResult(intent, 7);
                } else {
                    app.showToast(R.string.nada_que_bajar, Toast.LENGTH_LONG);
                }

                // Creation mode ends and the overlay is removed whether or not a download started.
                ActivityMap2.this.creatingMap = false;

                mapPresenter.removeOverlay(drawOverlay);
                mapPresenter.invalidateMap();
                drawOverlay = null;
            }
        });

        ImageButton del = (ImageButton) creatorView.findViewById(R.id.Bt_del);
        del.setOnClickListener(new View.OnClickListener() {

            // Closes the panel without downloading.
            @Override
            public void onClick(View v) {
                contentHolder.removeView(creatorView);
                buttonBar.setVisibility(previousVisibility);
                creatorView.setVisibility(View.GONE);
                ActivityMap2.this.creatingMap = false;
                mapPresenter.removeOverlay(drawOverlay);
                drawOverlay = null;
                mapPresenter.invalidateMap();
            }
        });

        ImageButton clear = (ImageButton) creatorView.findViewById(R.id.Bt_clear);
        clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the drawn points but stays in creation mode.
                drawOverlay.clear();
                mapPresenter.invalidateMap();
            }
        });
    }


    // re-enables following the GPS position once the map has not been touched for autoScrollDelay ms
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (destroyed) return;
            // If the map was touched again, the task waits out the remainder. Example: a 10000 ms
            // delay with the last touch 4000 ms ago re-posts it in 6000 ms.
            long s = System.currentTimeMillis() - lastTouchTime;
            if (s < autoScrollDelay) {
                mapHandler.postDelayed(autoScrollTask, autoScrollDelay - s);
            } else {
                // Following resumes. While the screen is active the map moves to the last fix, or
                // to the presenter's location when there is none.
                followGps = true;
                if (app.settings.tracking && !centerFixed)
                    centerView.setVisibility(View.INVISIBLE);
                if (!continueSuppressed) {
                    if (app.settings.tracking)
                        app.showToast(R.string.gps_enabling_scrolling, Toast.LENGTH_SHORT);
                    if (lastLocation != null) {
                        mapPresenter.moveTo(lastLocation.getLatitude(), lastLocation.getLongitude());
                    } else {
                        Location loc = mapPresenter.getLocation();
                        mapPresenter.moveTo(loc.getLatitude(), loc.getLongitude());
                    }
                }
            }
        }

    };

    /**
     * Holds the activity only weakly, so queued messages do not keep a closed screen alive.
     * Messages are dropped once the activity is destroyed or before its presenter exists.
     */
    static class MapHandler extends Handler {
        private final WeakReference<ActivityMap2> mapRef;

        public MapHandler(ActivityMap2 map) {
            mapRef = new WeakReference<ActivityMap2>(map);
        }


        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            ActivityMap2 mapa = mapRef.get();
            if (mapa == null || mapa.destroyed || mapa.mapPresenter == null)
                return;
            switch (msg.what) {
                case 9:
                    // Loads an online map near the last fix, or the default map when that fails.
                    if (!mapa.mapPresenter.loadOnlineMap(mapa.lastLocation)) {
                        mapa.mapPresenter.loadDefaultMap();
                    }
                    break;
                case 19:
                    // Replays a result kept while dialogShown was false, once, and then clears it.
                    // Otherwise only the options menu is rebuilt.
                    if (mapa.pendingResult == null) {
                        mapa.invalidateOptionsMenu();
                    } else {
                        mapa.onActivityResult(mapa.pendingRequestCode, mapa.pendingResultCode, mapa.pendingResult);
                        mapa.pendingResult = null;
                    }
                    break;
                case 5656742:
                    // result of the route calculation
                    mapa.dismissDialog2(mapa.progressDialog);
                    mapa.progressDialog = null;
                    // arg1 0 means success with the track in obj. Active route tracking is stopped
                    // and the new route is set and shown zoomed to fit. On failure the message
                    // text, or "Error:", is shown and the activity finishes.
                    if (msg.arg1 == 0) {
                        Track track = (Track) msg.obj;
                        if (mapa.app.settings.routeActive) mapa.runRouteAction(2);
                        mapa.routeTracker.setRoute(track);
                        mapa.showRoute(true);
                    } else {
                        mapa.forwardToApp(msg.obj != null ? msg.obj.toString() : "Error:", Toast.LENGTH_LONG);
                        mapa.finish();
                    }
                    break;
                case 268431361:
                    // Track.flushAsync sends 268431361 once the track is saved
                    mapa.app.showToast(R.string.msg_trck_ok, Toast.LENGTH_SHORT);
                    break;
                case 268431362:
                    // Reports a track that could not be saved.
                    mapa.app.showToast(R.string.error_no_log_create, Toast.LENGTH_SHORT);
                    break;
                case 268431365:
                    // Recomputes the logger track's screen points for the current map and level.
                    mapa.trackLogger.updateScreenPoints(mapa.mapPresenter.getCurrentMap(), mapa.mapPresenter.getLevelIndex());
                    break;
                default:
                    break;
            }

        }
    }

}
