/*
 * Shows one track or route: it loads it off the UI thread, then lays it out as action-bar tabs,
 * each backed by a fragment, and offers actions on it such as edit, delete, share, export, follow
 * and Strava upload. The loaded Track comes either from the database by id or from a file path in
 * the launch intent. A cancelable progress dialog stays up until the load posts its result back to
 * the UI thread, which builds the tabs. RutaTabListener attaches and detaches one fragment per tab
 * and records the visible tab tag in currentTab, which search, refresh and volume-key handling use
 * to reach the current fragment. Results return through onActivityResult for child screens and
 * through SelectorHandler for messages sent during the upload.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.servicios.RutaTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.mattlogan.stravaflow.ui.activity.AuthActivity;

import unnamed.StoppableThread;
import unnamed.ConfirmDialog;
import unnamed.FileExporter;
import unnamed.GraphStatsFragment;
import unnamed.CustomDialogFragment;
import unnamed.LicenseDialogs;
import unnamed.ExportDialog;
import unnamed.RefreshListener;
import unnamed.QuickActionBar;
import unnamed.ActionItem;
import unnamed.Prefs;
import unnamed.TrackDatabase;
import unnamed.RouteDetailFragment;
import unnamed.RouteListFragment;
import unnamed.RouteMapFragment;
import unnamed.RouteShareInfoDialog;
import unnamed.RouteStatsFragment;
import unnamed.AlertPlayer;
import unnamed.ScreenOrientation;
import unnamed.ShareHelper;
import unnamed.SplitsFragment;
import unnamed.StravaUploader;
import unnamed.Track;
import unnamed.TrackListFragment;
import unnamed.ViewCleaner;
import unnamed.MediaAttachment;
import android.support.v4.app.FragmentTransaction;

/**
 * The route field is null until the background load in loadRoute posts its result, so the tab
 * setup and the quick-action menus work on it only after that point.
 */
public class ActivityRutaVistaSelector extends SherlockFragmentActivity {
    private Aplicacion app;
    private QuickActionBar quickActions;
    /**
     * The "rutaPath" extra; when it is non-null the track was read from a file instead of the
     * database, and the action button opens the import menu rather than the full actions menu.
     */
    private String routePath;
    /**
     * The tag of the last tab selected, written by RutaTabListener.onTabSelected, saved across
     * recreation, and used to find the visible fragment for search, refresh and volume keys.
     */
    private String currentTab;
    /**
     * Strava privacy value passed to StravaUploader: "1" when the first spinner entry is picked,
     * "0" for any other entry.
     */
    private String privacy = "1";

    /**
     * Ids of managed dialogs that have been prepared, so onPause can dismiss each one and then
     * clear the list.
     */
    private ArrayList<Integer> dialogIds = new ArrayList<Integer>();
    /**
     * The tab tag restored from the saved state; setupTabs selects the tab whose tag matches it,
     * if that tab exists.
     */
    private String savedTab;
    private Track route;
    /**
     * Holds at most one progress dialog; each show replaces the reference, and every dismissal
     * sets it back to null.
     */
    private Dialog progressDialog;
    /**
     * When true, onCreateOptionsMenu adds no actions button, so neither quick-action menu can be
     * reached.
     */
    private boolean restrictOptions;
    private boolean zoomVolumeEnabled;
    private int zoomVolumeStep;
    /**
     * Built during construction on the main thread, so its messages run on the UI thread;
     * SelectorHandler keeps only a weak reference to this activity.
     */
    private Handler handler = new SelectorHandler(this);
    /**
     * Assigned on the upload worker thread in uploadToStrava and read in onActivityResult to check
     * authentication after the Strava sign-in screen returns.
     */
    private StravaUploader stravaUploader;
    /**
     * Parsed with valueOf from the "aw" extra, so that extra must exactly match an enum constant
     * name; it decides the storage given to the loaded track and whether the splits tab appears.
     */
    private TrackDatabase.DbLocation routeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the action bar and windows pick it up.
        setTheme(Aplicacion.themeResId);
        // Passing null keeps the fragment manager from restoring old tab fragments; only the tab
        // tag is carried over, through savedTab below.
        super.onCreate(null);
        app = Aplicacion.instance;
        // While the application is still starting up, this screen closes at once and does none of
        // the setup below.
        if (app.getState() == Aplicacion.AppState.INICIANDO) {
            finish();
        } else {
            app.applyLocale();

            // Actionbar and tabs
            ActionBar actionBar = getSupportActionBar();
            // Tab navigation mode is required before setupTabs adds tabs; the title is hidden so
            // the tabs use the space.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
            // Turns the home icon into an up button, which onOptionsItemSelected handles by
            // finishing.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            final Intent intent = getIntent();
            // -1 marks "no database id"; with no path as well, loadRoute loads nothing, which ends
            // in the failure toast and finish.
            final long id = intent.getLongExtra("rutaId", -1);
            routePath = intent.getStringExtra("rutaPath");
            routeType = TrackDatabase.DbLocation.valueOf(intent
                    .getStringExtra("aw"));
            // Read once here; onCreateOptionsMenu checks it to hide all actions.
            restrictOptions = intent.getBooleanExtra("restringirOpciones", false);

            // Only the tab tag is recovered; the track itself is loaded again every time.
            if (savedInstanceState != null) {
                savedTab = savedInstanceState.getString("tab");
            } else {
                savedTab = null;
            }
            // Volume-zoom settings are read before the load begins, so key handling is ready when
            // the map tab appears.
            loadPreferences();

            // Cargar ruta actual
            loadRoute(id, routePath);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the visible tab tag so a recreated activity can reopen the same tab through
        // savedTab.
        if (savedInstanceState != null) {
            savedInstanceState.putString("tab", currentTab);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Fragments call this to get the shown track; it returns null until loadRoute has posted its
     * result.
     */
    public Track getRoute() {
        return route;
    }

    /**
     * Adds the tabs in a fixed order, and adds each optional tab only when the track has the data
     * it shows. The description tab is added unconditionally and is the default selection; each
     * later tab takes over the selection if its tag equals savedTab. Example: savedTab "ST-4" on a
     * track whose points all share one timestamp creates no ST-4 tab, so ST-1 is selected.
     */
    private void setupTabs() {
        // In portrait the tabs use a custom indicator view
        final Rect displayframe = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayframe);
        boolean vCualla = false;
        // Portrait is detected from the visible frame, e.g. 720x1280 is portrait and gets the
        // inflated indicator view with the icon on its label, while 1280x720 gets a plain tab
        // icon.
        if (displayframe.width() < displayframe.height()) {
            vCualla = true;
        }

        // Now create tabs
        ActionBar.Tab nextTabSelected = null;
        ActionBar.Tab temp;
        // tab descripcion
        temp = getSupportActionBar().newTab();
        // Each tag doubles as the fragment tag used by RutaTabListener and as the value kept in
        // currentTab and savedTab, so the tags must stay unique and stable.
        temp.setTag("ST-1");
        temp.setTabListener(new RutaTabListener<RouteDetailFragment>(this, "ST-1", RouteDetailFragment.class, null));
        if (vCualla) {
            View indicator = View.inflate(this, R.layout.aw_tab_indicator, null);
            TextView label = (TextView) indicator.findViewById(R.id.texto_cabecera);
            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aw_etiqueta_rutas_descripcion, 0, 0, 0);
            temp.setCustomView(indicator);
        } else {
            temp.setIcon(R.drawable.aw_etiqueta_rutas_descripcion);
        }
        getSupportActionBar().addTab(temp);
        // ST-1 is assigned before any comparison, so nextTabSelected is never null when selectTab
        // runs.
        nextTabSelected = temp;

        // tab mapa
        temp = getSupportActionBar().newTab();
        temp.setTag("ST-2");
        temp.setTabListener(new RutaTabListener<RouteMapFragment>(this, "ST-2", RouteMapFragment.class, null));
        if (vCualla) {
            View indicator = View.inflate(this, R.layout.aw_tab_indicator, null);
            TextView label = (TextView) indicator.findViewById(R.id.texto_cabecera);
            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aw_etiqueta_rutas_mapa, 0, 0, 0);
            temp.setCustomView(indicator);
        } else {
            temp.setIcon(R.drawable.aw_etiqueta_rutas_mapa);
        }
        getSupportActionBar().addTab(temp);
        // Compared this way round so a null savedTab simply matches nothing.
        if (temp.getTag().equals(savedTab))
            nextTabSelected = temp;

        // wpts
        if (route != null && route.waypoints.size() > 0) {
            temp = getSupportActionBar().newTab();
            temp.setTag("ST-3");
            temp.setTabListener(new RutaTabListener<RouteListFragment>(this, "ST-3", RouteListFragment.class, null));
            if (vCualla) {
                View indicator = View.inflate(this, R.layout.aw_tab_indicator, null);
                TextView label = (TextView) indicator.findViewById(R.id.texto_cabecera);
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aw_etiqueta_rutas_sitios, 0, 0, 0);
                temp.setCustomView(indicator);
            } else {
                temp.setIcon(R.drawable.aw_etiqueta_rutas_sitios);
            }
            getSupportActionBar().addTab(temp);
            if (temp.getTag().equals(savedTab))
                nextTabSelected = temp;
        }

        // statsresumen
        if (route != null && route.firstTrackPoint() != null && route.lastTrackPoint() != null
                && route.lastTrackPoint().time > route.firstTrackPoint().time) {
            temp = getSupportActionBar().newTab();
            temp.setTag("ST-4");
            temp.setTabListener(new RutaTabListener<RouteStatsFragment>(this, "ST-4", RouteStatsFragment.class, null));
            if (vCualla) {
                View indicator = View.inflate(this, R.layout.aw_tab_indicator, null);
                TextView label = (TextView) indicator.findViewById(R.id.texto_cabecera);
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aw_etiqueta_rutas_estadisticas, 0, 0, 0);
                temp.setCustomView(indicator);
            } else {
                temp.setIcon(R.drawable.aw_etiqueta_rutas_estadisticas);
            }
            getSupportActionBar().addTab(temp);
            if (temp.getTag().equals(savedTab))
                nextTabSelected = temp;

            // datos km

            if (routeType == TrackDatabase.DbLocation.MISRUTAS) {
                temp = getSupportActionBar().newTab();
                temp.setTag("ST-5");
                temp.setTabListener(new RutaTabListener<SplitsFragment>(this, "ST-5", SplitsFragment.class, null));
                if (vCualla) {
                    View indicator = View.inflate(this, R.layout.aw_tab_indicator, null);
                    TextView label = (TextView) indicator.findViewById(R.id.texto_cabecera);
                    label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aw_etiqueta_rutas_datoskm, 0, 0, 0);
                    temp.setCustomView(indicator);
                } else {
                    temp.setIcon(R.drawable.aw_etiqueta_rutas_datoskm);
                }
                getSupportActionBar().addTab(temp);
                if (temp.getTag().equals(savedTab))
                    nextTabSelected = temp;
            }
        }

        // graficos
        if (route != null && route.firstTrackPoint() != null && route.lastTrackPoint() != null
                && route.lastTrackPoint() != route.firstTrackPoint()) {
            temp = getSupportActionBar().newTab();
            temp.setTag("ST-6");
            temp.setTabListener(new RutaTabListener<GraphStatsFragment>(this, "ST-6", GraphStatsFragment.class, null));
            if (vCualla) {
                final View indicator = View.inflate(this, R.layout.aw_tab_indicator, null);
                TextView label = (TextView) indicator.findViewById(R.id.texto_cabecera);
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aw_etiqueta_rutas_graficas, 0, 0, 0);
                temp.setCustomView(indicator);
            } else {
                temp.setIcon(R.drawable.aw_etiqueta_rutas_graficas);
            }
            getSupportActionBar().addTab(temp);

            if (temp.getTag().equals(savedTab))
                nextTabSelected = temp;
        }

        // Selecting the tab calls RutaTabListener.onTabSelected, which creates or attaches that
        // tab's fragment and sets currentTab.
        getSupportActionBar().selectTab(nextTabSelected);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A search query goes only to the visible fragment, and only when it is one of the two
        // list types; other tabs ignore it.
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            final String query = intent.getStringExtra(SearchManager.QUERY);
            Fragment frag = getSupportFragmentManager().findFragmentByTag(currentTab);
            if (frag instanceof TrackListFragment) {
                ((TrackListFragment) frag).filterByText(query);
            } else if (frag instanceof RouteListFragment) {
                ((RouteListFragment) frag).filterByText(query);
            }
        }
    }

    /**
     * Runs the load on a StoppableThread while a cancelable progress dialog is shown; cancelling
     * requests a stop and finishes. The orientation set by applyScreenOrientation is reset to
     * unspecified once the result reaches the UI thread.
     */
    private void loadRoute(final long id, final String path) {
        ScreenOrientation.applyScreenOrientation(this);
        final StoppableThread t = new StoppableThread() {
            @Override
            public void run() {
                Track route = null;
                // With no path the track comes from the database by id; a path is loaded as a
                // file, using its last three characters as the format, e.g. "/sd/walk.gpx" gives
                // "gpx".
                if (path == null) {
                    // Cargar ruta actual
                    if (id != -1)
                        route = Track.loadTrack(id, false, true, true, false,
                                routeType);
                } else {
                    route = RutaTracker.loadRoute(path, null,
                            path.substring(path.length() - 3, path.length()), false);
                    if (route != null) {
                        // Server id and user name come from the launch intent; a missing
                        // "idServer" leaves creationTime at -1, which later makes the menu offer
                        // upload instead of the stats link.
                        route.creationTime = getIntent().getLongExtra("idServer", -1);
                        route.name = getIntent().getStringExtra("userServer");
                    }
                }

                // A cancelled or closing screen drops the result without touching the UI.
                if (isFinishing() || stopped)
                    return;
                // A final copy is needed so the Runnable can capture the loaded track.
                final Track copy = route;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        dismissDialog3(progressDialog);
                        progressDialog = null;
                        // A failed load, or a screen that started finishing after the worker's
                        // check, shows the failure toast and closes.
                        if (copy == null || isFinishing()) {
                            Aplicacion.instance.showToast(R.string.msg_ruta_ko,
                                    Toast.LENGTH_SHORT);
                            finish();
                        } else {
                            // The storage is stamped from the intent's "aw" value, which the
                            // follow and screenshot actions later pass on.
                            copy.storage = routeType;
                            ActivityRutaVistaSelector.this.route = copy;
                            // Any failure while building tabs closes the screen rather than
                            // leaving it half built.
                            try {
                                setupTabs();
                            } catch (Exception e) {
                                finish();
                            }
                        }
                    }
                });
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                t.requestStop();
                finish();
            }
        };

        // The dialog is shown before the thread starts, so a cancel can always reach the thread
        // through the listener.
        showProgressDialog(
                getString(R.string.proceso_largo), null, cancelListener);
        t.start();
    }

    /**
     * Posts the dismissal to the UI thread, so callers on any thread may use it and clear their
     * field right away; errors such as a window already gone are logged and swallowed.
     */
    protected void dismissDialog3(final Dialog d) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (d != null && d.isShowing())
                        d.dismiss();
                } catch (final Exception err) {
                    Log.e("oruxmaps->", "error dismissing dialog");
                }
            }

        });
    }

    /**
     * Builds an indeterminate dialog that is cancelable only when a listener is given; returning
     * false from onSearchRequested stops the search key from opening search over it. The new
     * dialog replaces progressDialog without dismissing an earlier one.
     */
    protected void showProgressDialog (final String message, final String title, final DialogInterface.OnCancelListener cancel) {
        ProgressDialog pd = new ProgressDialog(this) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        pd.setMessage(message);
        pd.setTitle(title);
        pd.setIndeterminate(true);
        if (cancel == null) {
            pd.setCancelable(false);
        } else {
            pd.setCancelable(true);
        }
        pd.setOnCancelListener(cancel);
        progressDialog = pd;
        progressDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The single item, id 0, shows only an icon; onOptionsItemSelected routes it to one of the
        // two quick-action menus.
        if (!restrictOptions) {
            final com.actionbarsherlock.view.SubMenu itemSubMenu = menu
                    .addSubMenu(0, 0, 0, "");
            final MenuItem subMenuItem = itemSubMenu.getItem();
            subMenuItem.setIcon(R.drawable.aw_boton_acciones);
            subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /**
     * Shows a popup of route actions anchored to the R.id.ancla view; if the layout has no such
     * view nothing happens. Which items appear depends on route.isRoute() and on whether the track
     * has a server id (creationTime > 0); each click runs its action and then closes the popup.
     */
    private void showActionsMenu() {
        TextView anchor = (TextView) findViewById(R.id.ancla);
        if (anchor == null)
            return;
        quickActions = new QuickActionBar(anchor);

        // Create item action
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int actionId = (Integer) ((ActionItem) v.getTag()).getActionId();
                switch (actionId) {
                    // Edit opens the creation screen for this database id; request code 99 brings
                    // the edited fields back through onActivityResult.
                    case 0: {
                        Intent intent = new Intent(ActivityRutaVistaSelector.this, ActivityRutaCreation.class);
                        intent.putExtra("track_id", route.databaseId);
                        startActivityForResult(intent, 99);
                        break;
                    }
                    // Delete starts the two-step confirmation chain in onCreateDialog (6, then 7).
                    case 1:
                        showDialog(6);
                        break;
                    // Sharing is gated by a license check; onCreateDialog(13) is called directly,
                    // which shows the info fragment at once, and only while the "info_ruta_exp"
                    // preference is false.
                    case 3:
                        if (!LicenseDialogs.isValid(4)) {
                            LicenseDialogs.showExpiredDialog(
                                    ActivityRutaVistaSelector.this,
                                    R.string.aw_limite_compartir_rutas_sitios);
                            break;
                        }
                        showDialog(11);
                        if (!Prefs.getPreferences().getBoolean("info_ruta_exp", false)) {
                            onCreateDialog(13);
                        }
                        break;
                    case 4:
                        if (!LicenseDialogs.isValid(10)) {
                            LicenseDialogs.showExpiredDialog(
                                    ActivityRutaVistaSelector.this,
                                    R.string.aw_limite_exportar_rutas_sitios);
                            break;
                        }
                        showDialog(9);
                        break;
                    // Following hands the database id and storage back to the caller with result
                    // code 364 and closes; the analytics event carries route.date only for RUTASAW
                    // tracks.
                    case 5:
                        if (route.storage == TrackDatabase.DbLocation.RUTASAW) {
                            final Map<String, String> param = new HashMap<>();
                            param.put("param_ruta_aw", route.date);
                            FlurryAgent.logEvent("ev_seguir_ruta_aw", param);
                        } else {
                            FlurryAgent.logEvent("ev_seguir_ruta");
                        }
                        Intent intent = new Intent();
                        intent.putExtra("route", route.databaseId);
                        intent.putExtra("aw", route.storage.toString());
                        setResult(364, intent);
                        finish();
                        break;
                    // Upload reuses the creation screen with "upload" set and the same request
                    // code 99, so the returned server id updates creationTime in onActivityResult.
                    case 14:
                        if (!LicenseDialogs.isValid(4)) {
                            LicenseDialogs.showExpiredDialog(ActivityRutaVistaSelector.this, R.string.aw_limite_compartir_rutas_sitios);
                            break;
                        }
                        intent = new Intent(ActivityRutaVistaSelector.this, ActivityRutaCreation.class);
                        intent.putExtra("track_id", route.databaseId);
                        intent.putExtra("upload", true);
                        startActivityForResult(intent, 99);
                        break;
                    // Shares a stats text keyed by the server id, which is why this item is
                    // offered only when creationTime > 0.
                    case 18:
                        ShareHelper.shareStatsText(ActivityRutaVistaSelector.this, route.creationTime);
                        break;
                    // The screenshot screen gets the id, storage and the original "rutaPath"
                    // extra, so it can reload the same track by either path or id.
                    case 22:
                        intent = new Intent(ActivityRutaVistaSelector.this, ActivityRutaCapturaVista.class);
                        intent.putExtra("rutaId", route.databaseId);
                        intent.putExtra("aw", route.storage.toString());
                        intent.putExtra("rutaPath", getIntent().getStringExtra("rutaPath"));
                        startActivity(intent);
                        break;
                    // Opens the Strava dialog; its primary button shows a non-cancelable progress
                    // dialog and starts the upload, while the spinner picks the privacy value sent
                    // with it.
                    case 44:
                        CustomDialogFragment subir = CustomDialogFragment.newInstance(R.layout.dialog_strava, true, false, false);
                        subir.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
                            @Override
                            public void onPrimaryClick() {
                                showProgressDialog(getString(R.string.proceso_largo),
                                        null, null);
                                uploadToStrava();
                            }
                        });
                        subir.setViewListener(new CustomDialogFragment.ViewListener() {
                            @Override
                            public void onContentReady(View view) {
                                Spinner s = (Spinner) view.findViewById(R.id.sp_pripub);
                                s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                        if (pos == 0) {
                                            privacy = "1";
                                        } else {
                                            privacy = "0";
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                            }
                        });
                        subir.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
                        break;
                    default:
                        break;
                }
                // Runs after every branch, including those that stop on a failed license check.
                dismissQuickActions();
            }
        };

        // Editing is offered only for routes.
        if (route.isRoute()) {
            ActionItem ITEM = new ActionItem();
            ITEM.setTitle(getString(R.string.aw_editar_ruta_b));
            ITEM.setOnClickListener(l);
            ITEM.setIcon(this.getResources().getDrawable(
                    R.drawable.aw_boton_editar));
            ITEM.setActionId(0);
            quickActions.addActionItem(ITEM);
        }

        ActionItem ITEM = new ActionItem();
        ITEM.setTitle(getString(R.string.aw_eliminar_ruta));
        ITEM.setIcon(this.getResources().getDrawable(
                R.drawable.aw_boton_eliminar));
        ITEM.setOnClickListener(l);
        ITEM.setActionId(1);
        quickActions.addActionItem(ITEM);

        // Share, screenshot and export, and then either the stats link or the upload item, are
        // offered only for routes.
        if (route.isRoute()) {
            ITEM = new ActionItem();
            ITEM.setTitle(getString(R.string.aw_compartir_ruta));
            ITEM.setIcon(this.getResources().getDrawable(
                    R.drawable.aw_boton_compartir));
            ITEM.setOnClickListener(l);
            ITEM.setActionId(3);
            quickActions.addActionItem(ITEM);

            ITEM = new ActionItem();
            ITEM.setTitle(getString(R.string.qa_share_screenshot));
            ITEM.setIcon(this.getResources().getDrawable(
                    R.drawable.aw_boton_foto));
            ITEM.setOnClickListener(l);
            ITEM.setActionId(22);
            quickActions.addActionItem(ITEM);

            ITEM = new ActionItem();
            ITEM.setTitle(getString(R.string.aw_exportar_ruta));
            ITEM.setIcon(this.getResources().getDrawable(
                    R.drawable.aw_boton_exportar));
            ITEM.setOnClickListener(l);
            ITEM.setActionId(4);
            quickActions.addActionItem(ITEM);
            // A positive server id means the track is already online, so the link is shared
            // instead of uploading again.
            if (route.creationTime > 0) {
                ITEM = new ActionItem();
                ITEM.setTitle(getString(R.string.aw_share_path));
                ITEM.setIcon(this.getResources().getDrawable(
                        R.drawable.aw_boton_exportar));
                ITEM.setOnClickListener(l);
                ITEM.setActionId(18);
                quickActions.addActionItem(ITEM);
            } else {
                ITEM = new ActionItem();
                ITEM.setTitle(getString(R.string.aw_upload_ruta));
                ITEM.setIcon(this.getResources().getDrawable(
                        R.drawable.aw_boton_subiraw));
                ITEM.setOnClickListener(l);
                ITEM.setActionId(14);
                quickActions.addActionItem(ITEM);
            }
        }
        // Strava upload and follow are offered for every track.
        ITEM = new ActionItem();
        ITEM.setTitle(getString(R.string.aw_up_strava));
        ITEM.setIcon(this.getResources().getDrawable(
                R.drawable.aw_boton_subiraw));
        ITEM.setOnClickListener(l);
        ITEM.setActionId(44);
        quickActions.addActionItem(ITEM);

        ITEM = new ActionItem();
        ITEM.setTitle(getString(R.string.aw_seguir_ruta_b));
        ITEM.setIcon(this.getResources().getDrawable(
                R.drawable.aw_boton_seguir));
        ITEM.setOnClickListener(l);
        ITEM.setActionId(5);
        quickActions.addActionItem(ITEM);

        // Style 3 is passed unchanged to QuickActionBar.
        quickActions.setAnimStyle(3);
        quickActions.show();
    }

    /**
     * Reloads the track from the database on a worker thread, using the same flags as the database
     * load in loadRoute, and starts the uploader with the activity's handler; its messages reach
     * SelectorHandler on the UI thread.
     */
    private void uploadToStrava() {
        new Thread() {
            @Override
            public void run() {
                Track r = Track.loadTrack(route.databaseId, false, true, true, false, route.storage);
                stravaUploader = new StravaUploader();
                stravaUploader.start(ActivityRutaVistaSelector.this, handler,
                        r, privacy);
            }
        }.start();
    }

    /**
     * The menu for file-loaded tracks has one item, which returns result code 666 to the caller
     * and closes.
     */
    private void showImportMenu() {
        TextView anchor = (TextView) findViewById(R.id.ancla);
        if (anchor == null)
            return;

        quickActions = new QuickActionBar(anchor);

        // Create item action
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int actionId = (Integer) ((ActionItem) v.getTag())
                        .getActionId();
                switch (actionId) {
                    case 0: // importar
                        setResult(666);
                        finish();
                        break;
                    default:
                        break;
                }
                dismissQuickActions();
            }
        };

        // importar
        ActionItem ITEM = new ActionItem();
        ITEM.setTitle(getString(R.string.aw_importar_aw));
        ITEM.setOnClickListener(l);
        ITEM.setIcon(this.getResources().getDrawable(
                R.drawable.aw_boton_editar));
        ITEM.setActionId(0);
        quickActions.addActionItem(ITEM);

        quickActions.setAnimStyle(3);
        quickActions.show();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int idItem = item.getItemId();
        // The vibration setting is applied before any menu item is handled, including home.
        if (app.settings.vibrateOnTouch) {
            AlertPlayer.vibrateShort();
        }
        switch (idItem) {
            case android.R.id.home:
                finish();
                return true;
            case 0: // Menu de accion
                // A null path means a database track, so the full action set applies; a file track
                // gets only the import choice.
                if (routePath == null)
                    showActionsMenu();
                else
                    showImportMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the field in finally, so a failed dismiss still leaves no stale popup and repeated
     * calls do nothing.
     */
    protected void dismissQuickActions() {
        if (quickActions != null) {
            try {
                quickActions.dismiss();
            } catch (Exception e) {
                Log.e("oruxmaps-->", "error dismiss Qa");
            } finally {
                quickActions = null;
            }
        }
    }

    /**
     * Handles two request codes: 99 from the creation screen and 3623 from the Strava sign-in
     * screen; the result code is not checked for either. For 99, a null intent, such as after
     * backing out, changes nothing.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        if (requestCode == 99 && data != null) {
            // The returned name, description and city are stored in date, category and location,
            // the fields the rest of this class reads them from.
            route.date = data.getStringExtra("nombre");
            route.category = data.getStringExtra("descripcion");
            route.location = data.getStringExtra("ciudad");
            // After an upload the server id, uploader and privacy come back too, so the menu
            // offers the stats link and the comments show.
            route.creationTime = data.getLongExtra("idServer", route.creationTime);
            if (data.hasExtra("user"))
                route.name = data.getStringExtra("user");
            // If a key is missing, its existing value is kept because the current value is the
            // default.
            route.lineStyle = data.getIntExtra("privacidad", route.lineStyle);
            // Only the visible fragment is told to refresh; other tabs read the updated route when
            // they are next shown.
            Fragment frag = getSupportFragmentManager().findFragmentByTag(currentTab);
            if (frag instanceof RefreshListener) {
                ((RefreshListener) frag).refresh();
            }
        } else if (requestCode == 3623) {
            // After sign-in returns, an uploader that is still not authenticated shows the failure
            // toast and the waiting dialog is removed; if it is authenticated, nothing happens
            // here.
            if (stravaUploader != null && !stravaUploader.isAuthenticated()) {
                // The shared upload-failure text has its service name replaced with "Strava".
                Toast.makeText(this, getString(R.string.aw_uploaded_track_ko).replace("AsWings", "Strava"), Toast.LENGTH_LONG).show();
                if (progressDialog != null) {
                    dismissDialog3(progressDialog);
                    progressDialog = null;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Tab listener
     */
    public static class RutaTabListener<T extends Fragment> implements
            ActionBar.TabListener {
        /**
         * Each listener owns one tab's fragment and reports the selected tab back through the
         * activity's currentTab.
         */
        private final ActivityRutaVistaSelector activity;
        private final String tag;
        private final Class<T> fragmentClass;
        private final Bundle args;
        /**
         * Created lazily on first selection and reused afterwards through attach and detach.
         */
        private Fragment fragment;

        /**
         * Any fragment still attached under this tag is detached first, since every tab starts
         * hidden until the action bar selects it.
         */
        public RutaTabListener(final ActivityRutaVistaSelector activity, final String tag,
                               final Class<T> fragmentClass, final Bundle args) {
            this.activity = activity;
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.args = args;
            // Check to see if we already have a fragment for this tab, probably
            // from a previously saved state. If so, deactivate it, because our
            // initial state is that a tab isn't shown.
            fragment = activity.getSupportFragmentManager().findFragmentByTag(this.tag);
            if (fragment != null && !fragment.isDetached()) {
                final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.detach(fragment);
                // Allows state loss so the detach cannot fail when the activity's state has
                // already been saved.
                ft.commitAllowingStateLoss();
            }
        }

        @Override
        public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
            // In portrait the custom view's R.id.indicator mark is shown for the selected tab and
            // hidden again on unselect.
            final View v = tab.getCustomView();
            if (v != null) {
                final View ind = v.findViewById(R.id.indicator);
                if (ind != null) {
                    ind.setVisibility(View.VISIBLE);
                }
            }
            // The first selection builds the fragment from its class with args and adds it under
            // the tab tag; later selections reattach the same instance.
            if (fragment == null) {
                fragment = Fragment.instantiate(activity, fragmentClass.getName(),
                        args);
                ft.add(android.R.id.content, fragment, tag);
            } else {
                ft.attach(fragment);
            }
            // Updated on every selection, so currentTab always names the tab being shown.
            activity.currentTab = tag;
        }

        @Override
        public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
            final View v = tab.getCustomView();
            if (v != null) {
                final View ind = v.findViewById(R.id.indicator);
                if (ind != null) {
                    ind.setVisibility(View.GONE);
                }
            }
            // Detaching rather than removing keeps the fragment instance and its state for the
            // next selection.
            if (fragment != null) {
                ft.detach(fragment);
            }
        }

        /**
         * Reselecting the visible tab does nothing.
         */
        @Override
        public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {

        }
    }

    /**
     * Dialog creation
     */
    @Override
    @Deprecated
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Only dialogs built by onCreateDialog reach this point, so in practice the list holds ids
        // 9 and 11, never duplicated.
        super.onPrepareDialog(id, dialog);
        if (!dialogIds.contains(id))
            dialogIds.add(id);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Ids 6, 7 and 13 are shown as fragments and return null, so the framework does not manage
        // them; 9 and 11 return real dialogs.
        if (id == 6) {
            ConfirmDialog cd = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
            cd.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // The second confirmation runs through showDialog and comes back here with id
                    // 7.
                    showDialog(7);
                }
            });
            cd.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
        } else if (id == 7) {
            ConfirmDialog cd = ConfirmDialog.newInstance(getString(R.string.confirma_borrado_wpts), true);
            cd.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Both answers finish the screen; they differ only in the boolean passed to
                    // updateAsync, with no handler to hear back.
                    route.updateAsync((Handler) null, true);
                    finish();
                }
            });
            cd.setCancelCallback(new ConfirmDialog.ConfirmCancelCallback() {
                @Override
                public void onCancel() {
                    route.updateAsync((Handler) null, false);
                    finish();
                }
            });
            cd.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
        } else if (id == 13) {
            RouteShareInfoDialog.newInstance().display(getSupportFragmentManager().beginTransaction(), "", true);
        } else if (id == 9) {
            return new ExportDialog().createDialog(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int item) {
                            // The clicked list index picks the export format from
                            // R.array.entries_list_export_tracks, written under the configured
                            // export path.
                            FileExporter.exportAsync(route, item,
                                    app.settings.exportPath, false, false, true, false, true);
                        }
                    }, R.array.entries_list_export_tracks);

        } else if (id == 11) {
            return new ExportDialog().createDialog(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Same format list as export, but the file is handed to ShareHelper so
                            // it can be sent from this activity.
                            ShareHelper se = new ShareHelper();
                            se.exportTrack(route, app.settings.exportPath,
                                    ActivityRutaVistaSelector.this, which, false, true);
                        }
                    }, R.array.entries_list_export_tracks);
        }
        // Any other id, including 6, 7 and 13, returns null.
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Retirar dialogos
        for (int id : dialogIds) {
            try {
                dismissDialog(id);
            } catch (Exception e) {
            }
        }
        // The list is emptied so the next pause dismisses only dialogs prepared since then.
        dialogIds.clear();
        dismissQuickActions();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Session options are set before onStartSession so they apply to the new session: no
        // location, a three-minute continuation window, no crash capture.
        FlurryAgent.setReportLocation(false);
        FlurryAgent.setContinueSessionMillis(3 * 60 * 1000);
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onDestroy() {
        // An open progress dialog is dismissed so it does not outlive its window.
        if (progressDialog != null) {
            dismissDialog3(progressDialog);
            progressDialog = null;
        }
        MediaAttachment.clearTempImages();
        // Cleans up the view tree under the content root before the activity is torn down.
        ViewCleaner.clean(findViewById(android.R.id.content));
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With volume zoom enabled, volume key releases are always consumed, even on tabs where
        // the press was passed to the system.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            if (zoomVolumeEnabled)
                return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A volume press zooms only when the map tab is visible; it is passed to the map with the
        // configured step, and on other tabs the press goes to the system.
        if (zoomVolumeEnabled && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            Fragment frag = getSupportFragmentManager().findFragmentByTag(currentTab);
            if (frag instanceof RouteMapFragment) {
                ((RouteMapFragment) frag).onVolumeKey(keyCode, zoomVolumeStep);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Preferencias
     */
    private void loadPreferences() {
        final SharedPreferences prefs = Prefs.getPreferences();
        // The step is stored as a string preference and parsed, with "2" as the default; volume
        // zoom is on unless turned off.
        zoomVolumeStep = Integer.parseInt(prefs.getString("app_zoom_vol", "2"));
        zoomVolumeEnabled = prefs.getBoolean("app_zoom_vol_en", true);
    }

    /**
     * Holds the activity weakly, so messages still queued after it is gone are dropped instead of
     * keeping it alive.
     */
    static class SelectorHandler extends Handler {
        private final WeakReference<ActivityRutaVistaSelector> activityRef;

        public SelectorHandler(ActivityRutaVistaSelector context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            final ActivityRutaVistaSelector activity = activityRef.get();
            if (activity != null) {
                // 6783 shows the failure toast and 6782 the success toast, each removing the
                // progress dialog; 6781 opens the Strava sign-in screen with request code 3623,
                // whose result is checked in onActivityResult.
                if (msg.what == 6783) {
                    Toast.makeText(activity, activity.getString(R.string.aw_uploaded_track_ko).replace("AsWings", "Strava"), Toast.LENGTH_LONG).show();
                    if (activity.progressDialog != null) {
                        activity.dismissDialog3(activity.progressDialog);
                        activity.progressDialog = null;
                    }
                } else if (msg.what == 6782) {
                    Toast.makeText(activity, activity.getString(R.string.aw_uploaded_track_ok).replace("AsWings", "Strava"), Toast.LENGTH_LONG).show();
                    if (activity.progressDialog != null) {
                        activity.dismissDialog3(activity.progressDialog);
                        activity.progressDialog = null;
                    }
                } else if (msg.what == 6781) {
                    final Intent intent = new Intent(activity, AuthActivity.class);
                    activity.startActivityForResult(intent, 3623);
                }
            }
        }
    }
}
