/*
 * Shows a list of sites (waypoints) taken from one route or from the local track databases, and
 * lets the user filter, sort, search, import, edit, delete, share and export them through popup
 * action bars. A background StoppableThread waits for the application to finish starting and
 * gathers waypoints according to the intent's mode flags. It then posts to the UI thread, which
 * fills allTracks, copies it into visibleTracks and installs a TrackAdapter. allTracks holds every
 * loaded site, and visibleTracks holds the filtered or sorted subset the adapter draws. The filter
 * and sort methods replace or reorder visibleTracks and then notify the adapter, so they need the
 * adapter that the load installs. onCreate must read the intent before onResume starts the load.
 */
package unnamed;

import static unnamed.Waypoint.Category.AVISO;
import static unnamed.Waypoint.Category.MIS_RUTAS;
import static unnamed.Waypoint.Category.RUTA_AM;
import static unnamed.Waypoint.Category.RUTA_AW;
import static unnamed.Waypoint.Category.RUTA_CLUBS;
import static unnamed.Waypoint.Category.RUTA_CLUBS_AW;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.Aplicacion.AppState;
import com.obdera.oruxmaps.actividades.ActivityHelp;
import com.obdera.oruxmaps.actividades.ActivityMiPerfil;
import com.obdera.oruxmaps.actividades.ActivityPreferencesXML;
import com.obdera.oruxmaps.actividades.ActivityRutaVistaSelector;
import com.obdera.oruxmaps.actividades.ActivityVisorSitioSelector;
import com.obdera.oruxmaps.actividades.ActivityWptCreation;
import com.obdera.oruxmaps.actividades.DialogActivityAcercade;
import com.obdera.oruxmaps.servicios.RutaTracker;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import unnamed.ClubDirectory.Club;
import unnamed.ConfirmDialog.ConfirmListener;
import unnamed.MediaAttachment.MediaType;
import unnamed.TrackDatabase.DbLocation;
import unnamed.Waypoint.Anchor;
import unnamed.Waypoint.Category;
import unnamed.Waypoint.TypeRegistry.WptType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RouteListFragment extends SherlockListFragment {
    /**
     * Created without an explicit looper, so it uses the looper of the thread that constructs the
     * fragment, and posted runnables run there. ListHandler keeps only a weak reference, so queued
     * messages do not keep the fragment alive.
     */
    private Handler uiHandler = new ListHandler(this);

    /**
     * Becomes true only when the load runnable has published its results. Until then options-menu
     * actions are ignored, edit results and imported sites are not merged, and onResume keeps
     * treating the fragment as unloaded.
     */
    private boolean loaded;
    /**
     * Starts true and is cleared at the end of onResume. importTracksFromFile reads it to decide
     * whether to post the imported sites to the list at all.
     */
    private boolean paused = true;
    /**
     * Position in visibleTracks of the last tapped row, or -1 for none. Popup actions and the
     * delete confirmation read it again when they run, so they act on whatever row holds that
     * position at that moment.
     */
    private int selectedIndex = -1;

    /**
     * The rows the adapter draws. It stays null until the first load publishes. Filters replace it
     * with a new list, while delete and edit results change it in place.
     */
    private ArrayList<Waypoint> visibleTracks;
    /**
     * Every site from the last load plus imported ones. In network mode the load's city filter
     * replaces it with just the sites of that city.
     */
    private ArrayList<Waypoint> allTracks = new ArrayList<Waypoint>();
    /**
     * -1 when the intent carries no route. Together with routeSource it selects the single-route
     * load path.
     */
    private Long routeId;
    private StoppableThread loadTask;
    /**
     * Null when the intent has no "aw" extra, which rules out the single-route path unless the
     * host activity supplies a route.
     */
    private DbLocation routeSource;

    /**
     * Mode flags read from the intent. Each caller tests them in its own fixed order, so only the
     * first set flag takes effect even if several are set.
     */
    private boolean friendsOnly;
    private boolean networkOnly;
    private boolean myRoutesOnly;
    /**
     * In network mode only sites whose address equals this exactly are kept. When it is non-empty,
     * the adapter hides the city column.
     */
    private String cityFilter;
    private ListView listView;
    private Aplicacion app;
    private View progressView;
    private SherlockFragmentActivity hostActivity;
    private View rootView;
    /**
     * View that every QuickActionBar popup in this fragment is attached to.
     */
    private View anchorView;
    /**
     * The popup currently shown. Each show method overwrites it, and dismissActions dismisses it
     * and clears it.
     */
    private QuickActionBar actionPopup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view is not looked up here. onResume fetches it with getListView on the first
        // resume, before the load can publish into it.
        rootView = inflater.inflate(R.layout.music_picker33, container, false);
        IconHelper.setCurrentIcon((ImageView) rootView.findViewById(R.id.im_logo_club));
        progressView = rootView.findViewById(R.id.progressContainer);
        anchorView = rootView.findViewById(R.id.ancla);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.requestStop();
        }
        loadTask = null;
        if (allTracks != null) {
            allTracks.clear();
        }
        if (visibleTracks != null) {
            visibleTracks.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = Aplicacion.instance;
        app.applyLocale();

        hostActivity = (SherlockFragmentActivity) super.getActivity();
        Intent intent = hostActivity.getIntent();
        // getLongExtra gives -1 when the extra is absent. loadTracks, the single-route sort choice
        // and onCreateOptionsMenu all treat that value as no route.
        routeId = intent.getLongExtra("route", -1);
        networkOnly = intent.getBooleanExtra("rutas_red", false);
        cityFilter = intent.getStringExtra("ciudad");
        friendsOnly = intent.getBooleanExtra("rutas_amigos", false);
        myRoutesOnly = intent.getBooleanExtra("mis_rutas", false);
        final String dbLocString = intent.getStringExtra("aw");
        if (dbLocString != null) {
            // Enum valueOf throws IllegalArgumentException when the string matches no DbLocation
            // constant name, so the extra must hold an exact constant name.
            routeSource = DbLocation.valueOf(dbLocString);
        }

        // Without this call onCreateOptionsMenu is never invoked for the fragment, and the sort,
        // import, search and app-menu buttons would not appear.
        setHasOptionsMenu(true);
    }

    /**
     * Starts a new loader thread each time it is called. loaded is reset first so menu actions
     * stay ignored until the new results are published on the UI thread.
     */
    public void loadTracks() {
        loaded = false;

        loadTask = new StoppableThread() {
            @Override
            public void run() {
                final ArrayList<Waypoint> results = new ArrayList<Waypoint>();

                // Polls every 100 ms while the application reports its starting state, so no
                // database is read before startup ends. A stop request ends the wait early and
                // skips the load.
                while (!stopped && app.getState() == AppState.INICIANDO) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }

                if (!stopped) {
                    // Loads one route's waypoints when a route id and source were given. Otherwise
                    // the mode flags are tried in the order myRoutesOnly, friendsOnly,
                    // networkOnly; with none set the list stays empty.
                    // Inside the route viewer the sites are those of the route it has loaded,
                    // also for a route opened from a file.
                    Track hostRoute = hostActivity instanceof ActivityRutaVistaSelector ? ((ActivityRutaVistaSelector) hostActivity).getRoute() : null;
                    // A route held by the route-viewer host takes precedence over routeId and
                    // routeSource. That lets the list work for a route with no database id.
                    if (hostRoute != null || (routeId > -1 && routeSource != null)) {
                        Track route = hostRoute != null ? hostRoute : Track.loadTrack(routeId, false, false, true, false, routeSource);
                        if (route != null) {
                            results.addAll(route.waypoints);
                            // Orders the route's sites by ascending sortOrder. For example,
                            // sortOrder 3 comes before 7 because 3 - 7 is negative.
                            Collections.sort(results, new Comparator<Waypoint>() {
                                @Override
                                public int compare(Waypoint object1, Waypoint object2) {
                                    return compareBySortOrder(object1, object2);
                                }

                                public int compareBySortOrder(final Waypoint a, final Waypoint b) {

                                    return a.sortOrder - b.sortOrder;
                                }
                            });
                        }
                    } else if (myRoutesOnly) {
                        // Each database is read only when its file exists, so a missing file
                        // simply adds no sites to the results.
                        TrackDatabase trackDb = TrackDatabase.getInstance(DbLocation.MISRUTAS);
                        if (trackDb.dbFileExists()) {
                            results.addAll(trackDb.getUserPois(false));
                        }
                    } else if (friendsOnly) {
                        TrackDatabase trackDb = TrackDatabase.getInstance(DbLocation.MISRUTAS);
                        if (trackDb.dbFileExists()) {
                            results.addAll(trackDb.getClubUserPois(false));
                        }
                    } else if (networkOnly) {
                        // Network mode merges, in this order: the non-club and club user sites
                        // from MISRUTAS, then every site of RUTASAW, RUTAS_CLUB and
                        // RUTAS_CLUBS_AW. The later filterByType call on the UI thread decides
                        // which categories of this merged list are shown.
                        TrackDatabase trackDb = TrackDatabase.getInstance(DbLocation.MISRUTAS);
                        if (trackDb.dbFileExists()) {
                            results.addAll(trackDb.getNonClubUserPois(false));
                        }
                        if (trackDb.dbFileExists()) {
                            results.addAll(trackDb.getClubUserPois(false));
                        }
                        trackDb = TrackDatabase.getInstance(DbLocation.RUTASAW);
                        if (trackDb.dbFileExists()) {
                            results.addAll(trackDb.getAllPois(false));
                        }
                        trackDb = TrackDatabase.getInstance(DbLocation.RUTAS_CLUB);
                        if (trackDb.dbFileExists()) {
                            results.addAll(trackDb.getAllPois(false));
                        }
                        trackDb = TrackDatabase.getInstance(DbLocation.RUTAS_CLUBS_AW);
                        if (trackDb.dbFileExists()) {
                            results.addAll(trackDb.getAllPois(false));
                        }
                    }
                    // Skips posting when a stop arrived during the database reads, so a destroyed
                    // fragment gets no runnable queued.
                    if (!stopped) {
                        // go to ui thread
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Checked again on the UI thread, because onDestroy may have
                                // requested a stop between posting and running.
                                if (!stopped) {
                                    allTracks.clear();
                                    allTracks.addAll(results);
                                    // A shallow copy, so later filters can replace or reorder
                                    // visibleTracks without changing the contents or order of
                                    // allTracks.
                                    visibleTracks = (ArrayList<Waypoint>) allTracks.clone();

                                    // A selection index past the end of the new list is cleared,
                                    // so stale popup actions cannot index beyond visibleTracks.
                                    if (selectedIndex >= visibleTracks.size()) {
                                        selectedIndex = -1;
                                    }

                                    loaded = true;
                                    // Installs the adapter that every filter, sort and result
                                    // handler later casts with getListAdapter. None of them can
                                    // run before this point.
                                    setListAdapter(new TrackAdapter());
                                    progressView.startAnimation(AnimationUtils.loadAnimation(
                                            hostActivity, android.R.anim.fade_out));
                                    progressView.setVisibility(View.GONE);
                                    listView.startAnimation(AnimationUtils.loadAnimation(
                                            hostActivity, android.R.anim.fade_in));
                                    listView.setVisibility(View.VISIBLE);
                                    // filterByCity with reset true narrows allTracks itself to the
                                    // city. filterByType then rebuilds visibleTracks from that
                                    // narrowed list. So the empty message below appears when the
                                    // city has no sites, or when nothing was loaded.
                                    if (networkOnly) {
                                        filterByCity(cityFilter, true);
                                        filterByType(new Category[] { MIS_RUTAS, RUTA_AM, RUTA_AW, RUTA_CLUBS, RUTA_CLUBS_AW });
                                        TextView tvNada = (TextView) rootView.findViewById(R.id.nada);
                                        if (allTracks.size() == 0) {
                                            HtmlTextLoader htmlTextLoader = new HtmlTextLoader();
                                            htmlTextLoader.setHtml(tvNada, getString(R.string.aw_norutas), getActivity());
                                            tvNada.setVisibility(View.VISIBLE);
                                        } else {
                                            tvNada.setVisibility(View.GONE);
                                        }
                                    } else {
                                        // The null entry keeps sites whose type has no category,
                                        // since filterByType compares categories with ==.
                                        filterByType(new Category[] { MIS_RUTAS, RUTA_AM, RUTA_AW, RUTA_CLUBS, RUTA_CLUBS_AW, null });
                                    }
                                    // Lists for a single route keep their sortOrder order. All
                                    // other lists start sorted by label.
                                    if (routeId < 0 && hostRoute == null) {
                                        sortTracks(1);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        };
        loadTask.start();
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);

        selectedIndex = position;

        if (selectedIndex != -1 && selectedIndex < visibleTracks.size()) {

            final Waypoint wpt = visibleTracks.get(selectedIndex);
            actionPopup = new QuickActionBar(anchorView);

            OnClickListener paClick = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The index is checked again because the list may have been filtered or
                    // shortened between opening the popup and tapping an action.
                    if (selectedIndex != -1 && selectedIndex < visibleTracks.size()) {
                        // Action ids are set on each ActionItem below: 0 edit, 1 delete, 2 view, 3
                        // share, 4 export.
                        switch ((Integer) ((ActionItem) v.getTag()).getActionId()) {
                            case 0:
                                Intent wptEditor = new Intent(hostActivity,
                                        ActivityWptCreation.class);
                                // Request code 9 is handled in onActivityResult, which rereads the
                                // edited site by the id the editor returns.
                                wptEditor.putExtra("poi_id", visibleTracks.get(selectedIndex).dbId);
                                startActivityForResult(wptEditor, 9);
                                break;
                            case 1:
                                // Code 199 in onItemAction shows a confirmation dialog before
                                // anything is deleted.
                                onItemAction(199);
                                break;
                            case 2:
                                Intent viewSiteIntent = new Intent(hostActivity,
                                        ActivityVisorSitioSelector.class);
                                Waypoint w = visibleTracks.get(selectedIndex);
                                // The viewer is given the source name and the database id, so it
                                // can open the site from the right database.
                                viewSiteIntent.putExtra("aw", w.source.toString());
                                viewSiteIntent.putExtra("poiId", w.dbId);
                                startActivityForResult(viewSiteIntent, 10);
                                break;
                            case 3:
                                // When the license check passes, the share-format dialog is shown.
                                // While the info_ruta_exp preference is false, the sharing-info
                                // dialog is shown as well. Otherwise an expiry dialog with the
                                // sharing limit message appears instead.
                                if (LicenseDialogs.isValid(4)) {
                                    onItemAction(11);
                                    boolean infoValidated = Prefs.getPreferences().getBoolean(
                                            "info_ruta_exp", false);
                                    if (!infoValidated) {
                                        onItemAction(13);
                                    }

                                } else {
                                    LicenseDialogs.showExpiredDialog(hostActivity,
                                            R.string.aw_limite_compartir_rutas_sitios);
                                }
                                break;
                            case 4:
                                // Export is offered only when this license check passes. Otherwise
                                // an expiry dialog with the export limit message appears instead.
                                if (LicenseDialogs.isValid(10)) {
                                    onItemAction(9);
                                } else {
                                    LicenseDialogs.showExpiredDialog(hostActivity,
                                            R.string.aw_limite_exportar_rutas_sitios);
                                }
                                break;
                        }
                        // The popup is closed after any handled action, including ones that open
                        // another dialog or activity.
                        dismissActions();
                    }
                }
            };

            ActionItem na = new ActionItem();
            na.setTitle(getString(R.string.aw_ver_sitio));
            na.setIcon(getResources().getDrawable(R.drawable.aw_boton_ver));
            na.setOnClickListener(paClick);
            na.setActionId(2);
            actionPopup.addActionItem(na);
            // Editing is offered only for sites stored in MISRUTAS, which is also the database
            // that the edit result is reread from.
            if (wpt.source==DbLocation.MISRUTAS){
            na = new ActionItem();
            na.setTitle(getString(R.string.aw_editar_sitio_b));
            na.setOnClickListener(paClick);
            na.setIcon(getResources().getDrawable(R.drawable.aw_boton_editar));
            na.setActionId(0);
            actionPopup.addActionItem(na);
            }

            na = new ActionItem();
            na.setTitle(getString(R.string.aw_eliminar_sitio));
            na.setIcon(getResources().getDrawable(R.drawable.aw_boton_eliminar));
            na.setOnClickListener(paClick);
            na.setActionId(1);
            actionPopup.addActionItem(na);
            if (wpt.source==DbLocation.MISRUTAS){
            na = new ActionItem();
            na.setTitle(getString(R.string.aw_compartir_sitio));
            na.setIcon(getResources().getDrawable(R.drawable.aw_boton_compartir));
            na.setOnClickListener(paClick);
            na.setActionId(3);
            actionPopup.addActionItem(na);
            }

            if (wpt.source==DbLocation.MISRUTAS){
            na = new ActionItem();
            na.setTitle(getString(R.string.aw_exportar_sitio));
            na.setIcon(getResources().getDrawable(R.drawable.aw_boton_exportar));
            na.setOnClickListener(paClick);
            na.setActionId(4);
            actionPopup.addActionItem(na);
            }

            actionPopup.setAnimStyle(3);
            actionPopup.show();
        }

    }

    /**
     * Dispatches internal action codes: 199 deletes after confirmation, 9 exports, 13 shows the
     * sharing-info dialog, 11 shares, and 201 opens the type-filter dialog. Any other code does
     * nothing.
     */
    protected void onItemAction(int itemAction) {

        if (itemAction == 199) {
            ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
            dialog.setConfirmListener(new ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Deletes the site from storage, then removes it from allTracks by object
                    // equality and from visibleTracks by position, so both lists drop the same
                    // site.
                    if (selectedIndex >= 0 && selectedIndex < visibleTracks.size()) {
                        visibleTracks.get(selectedIndex).delete();
                        allTracks.remove(visibleTracks.get(selectedIndex));
                        visibleTracks.remove(selectedIndex);
                        ((TrackAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                }
            });
            dialog.showDialog(hostActivity.getSupportFragmentManager().beginTransaction(), "", true);

        } else if (itemAction == 9) {
            // Wraps only the selected site in a fresh Track and hands it to FileExporter with the
            // export path and the option index the user picked in the dialog.
            new ExportDialog().createDialog(hostActivity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Track t = new Track().activate();
                    t.waypoints.add(visibleTracks.get(selectedIndex));
                    FileExporter.exportAsync(t, which, app.settings.exportPath, false, false,
                            true, false, true);

                }
            }, R.array.entries_list_export_tracks).show();

        } else if (itemAction == 13) {
            RouteShareInfoDialog dialog = RouteShareInfoDialog.newInstance();
            dialog.display(hostActivity.getSupportFragmentManager().beginTransaction(), "", true);
        } else if (itemAction == 11) {

            // Same single-site Track as for export, but passed to ShareHelper together with the
            // host activity and the chosen option index.
            new ExportDialog().createDialog(hostActivity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Track t = new Track().activate();
                    t.waypoints.add(visibleTracks.get(selectedIndex));
                    ShareHelper exporter = new ShareHelper();
                    exporter.exportTrack(t, app.settings.exportPath, hostActivity, which, false,
                            true);

                }
            }, R.array.entries_list_export_tracks).show();

        } else if (itemAction == 201) {
            // The dialog's options depend on the mode. My routes shows the routes and sites
            // options, friends shows user and club name, and network shows types, date, label and
            // city. With no mode flag set, every option stays false.
            final TypeSelectorDialog filter = new TypeSelectorDialog();
            boolean selTypes = false;
            boolean myRoutes = false;
            boolean date = false;
            boolean label = false;
            boolean city = false;
            boolean sites = false;
            boolean user = false;
            boolean clubName = false;

            if (myRoutesOnly) {
                sites = true;
                myRoutes = true;
            } else if (friendsOnly) {
                selTypes = false;
                clubName = true;
                user = true;
            } else if (networkOnly) {
                selTypes = true;
                date = true;
                label = true;
                city = true;
            }
            Dialog dialog = filter.createDialog(getActivity(), myRoutes, sites, date, label, city,
                    selTypes, user, clubName, false);
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Only a confirmed dialog changes the list. A dismiss without confirming
                    // leaves visibleTracks untouched.
                    if (filter.isConfirmed()) {
                        final ArrayList<WptType> enabledTypes = filter.getSelectedTypes();
                        filterByCategories(enabledTypes);

                    }

                }
            });

            dialog.show();
        }
    }

    /**
     * Rebuilds visibleTracks from allTracks, discarding any earlier filter. A site is kept when
     * its main type code, or any code in its typeIcons, equals an enabled type's code. An empty
     * enabledTypes list empties the view.
     */
    private void filterByCategories(ArrayList<WptType> enabledTypes) {
        if (allTracks != null) {

            ArrayList<Waypoint> filtered = new ArrayList<Waypoint>();

            // Example: a site of type code 5 with typeIcons {8}, and enabled types {8}. 5 differs
            // from 8, then the icon loop finds 8, adds the site, and the outer break stops further
            // checks, so the site is added once.
            for (Waypoint wpt : allTracks) {
                for (WptType type : enabledTypes) {
                    if (wpt.type.code==type.code) {
                        filtered.add(wpt);
                        break;
                    }else if (wpt.typeIcons!=null){
                        boolean fallo = true;
                        for (WptType icon:wpt.typeIcons){
                            if(type.code==icon.code){
                                filtered.add(wpt);
                                fallo=false;
                                break;
                            }
                        }
                        if(!fallo)break;
                    }
                }
            }
            visibleTracks = filtered;
            ((TrackAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Narrows the current visibleTracks rather than allTracks, so successive searches combine. A
     * null text or an unloaded list leaves everything as it is.
     */
    public void filterByText(String text) {
        if (text != null && visibleTracks != null) {
            ArrayList<Waypoint> filtered = new ArrayList<Waypoint>();
            // Matching lowercases both sides, so it is case-insensitive. A site matches on its
            // label or its note. An empty text matches every site whose label or note is non-null.
            String lowerText = text.toLowerCase();
            for (Waypoint wpt : visibleTracks) {
                if (wpt.label != null && wpt.label.toLowerCase().contains(lowerText)
                        || wpt.note != null && wpt.note.toLowerCase().contains(lowerText)) {
                    filtered.add(wpt);
                }
            }
            visibleTracks = filtered;
            // Search results are then ordered by type code, replacing any earlier sort.
            sortTracks(4);
            ((TrackAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Restores the mode's base view. In network mode the city filter runs with reset false on
     * visibleTracks only, because allTracks already holds the city subset from the load. The
     * my-routes and friends modes keep only RUTA_AM, MIS_RUTAS and AVISO sites.
     */
    private void resetFilters() {
        visibleTracks = (ArrayList<Waypoint>) allTracks.clone();
        if (networkOnly) {
            filterByType(new Category[] { MIS_RUTAS, RUTA_AM, RUTA_AW, RUTA_CLUBS, RUTA_CLUBS_AW });
            filterByCity(cityFilter, false);
        } else if (myRoutesOnly || friendsOnly) {
            filterByType(new Category[] { RUTA_AM, MIS_RUTAS, AVISO });
        } else {
            filterByType(new Category[] { MIS_RUTAS, RUTA_AM, RUTA_AW, RUTA_CLUBS, RUTA_CLUBS_AW, null });
        }
        ((TrackAdapter) getListAdapter()).notifyDataSetChanged();
    }
    /**
     * Rebuilds visibleTracks from allTracks, not from the current view, so text and type-dialog
     * filters are discarded. Categories are compared with ==, so a null entry matches sites whose
     * type has no category.
     */
    private void filterByType(Category[] types) {
        if (allTracks != null) {
            ArrayList<Waypoint> filtered = new ArrayList<Waypoint>();
            for (Waypoint wpt : allTracks) {
                for (Category type : types) {
                    if (wpt.type.category==type) {
                        filtered.add(wpt);
                        break;
                    }
                }
            }
            visibleTracks = filtered;
            ((TrackAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * With reset true, allTracks itself is narrowed and visibleTracks becomes a fresh copy of it.
     * With reset false, only visibleTracks is narrowed. A null city leaves both lists unchanged.
     */
    private void filterByCity(String cityName, boolean reset) {
        ArrayList<Waypoint> corpus = reset ? allTracks : visibleTracks;
        if (corpus != null && cityName != null) {
            ArrayList<Waypoint> filtered = new ArrayList<Waypoint>();
            for (Waypoint wpt : corpus) {
                // Exact, case-sensitive comparison against the site's address. Sites with a null
                // address never match.
                if (cityName.equals(wpt.address)) {
                    filtered.add(wpt);
                }
            }
            if (reset) {
                allTracks = filtered;
                visibleTracks = (ArrayList<Waypoint>) allTracks.clone();
            } else {
                visibleTracks = filtered;
            }
            ((TrackAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Sorts visibleTracks in place. Mode 1 sorts by label and mode 2 by address, both
     * case-insensitive with null as empty. Mode 3 sorts by date, newest first. Mode 4 sorts by
     * type code ascending. Any other value only refreshes the adapter. Collections.sort is stable,
     * so ties keep their previous order.
     */
    private void sortTracks(int sort) {
        Comparator comparator = null;
        switch (sort) {
            case 1:
                comparator = new Comparator<Waypoint>() {
                    @Override
                    public int compare(Waypoint object1, Waypoint object2) {
                        return compareByLabel(object1, object2);
                    }

                    public int compareByLabel(final Waypoint a, final Waypoint b) {
                        String label1 = a.label == null ? "" : a.label;
                        String label2 = b.label == null ? "" : b.label;
                        return label1.compareToIgnoreCase(label2);
                    }
                };
                break;
            case 2:
                comparator = new Comparator<Waypoint>() {
                    @Override
                    public int compare(Waypoint object1, Waypoint object2) {
                        return compareByAddress(object1, object2);
                    }

                    public int compareByAddress(final Waypoint a, final Waypoint b) {
                        String at1 = a.address == null ? "" : a.address;
                        String at2 = b.address == null ? "" : b.address;
                        return at1.compareToIgnoreCase(at2);
                    }
                };
                break;
            case 3:
                comparator = new Comparator<Waypoint>() {
                    @Override
                    public int compare(Waypoint object1, Waypoint object2) {
                        return compareByDate(object1, object2);
                    }

                    public int compareByDate(final Waypoint a, final Waypoint b) {
                        long da = a.date == null ? 0 : a.date.getTime();
                        long db = b.date == null ? 0 : b.date.getTime();
                        // Example: dates of 2000 and 1000 ms give -1, so the 2000 ms site comes
                        // first. A null date counts as 0 and so sorts last.
                        return da > db ? -1 : da == db ? 0 : 1;
                    }
                };

                break;
            case 4:
                comparator = new Comparator<Waypoint>() {
                    @Override
                    public int compare(Waypoint object1, Waypoint object2) {
                        return compareByType(object1, object2);
                    }

                    public int compareByType(final Waypoint a, final Waypoint b) {
                        // Ascending by numeric type code, so sites of the same type end up next to
                        // each other.
                        return a.type.code - b.type.code;
                    }
                };

                break;
        }
        // The raw Comparator type lets one variable hold each of the anonymous comparators above.
        if (comparator != null) {
            Collections.sort(visibleTracks, comparator);
        }

        ((TrackAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Runs off the UI thread. Loads the file with RutaTracker, marks every site as MISRUTAS, saves
     * them there, and then posts them to the front of the list.
     */
    private void importTracksFromFile(final String fileName) {

        new Thread() {
            @Override
            public void run() {
                // The extension is the last three characters, lowercased. For example,
                // "/sd/trip.GPX" gives "gpx". This fits the three-letter kml, gpx and kmz names
                // the file chooser allows.
                String extension = fileName.substring(fileName.length() - 3, fileName.length())
                        .toLowerCase(Locale.getDefault());
                Track t = RutaTracker.loadRoute(fileName, null, extension, false);
                final ArrayList<Waypoint> tmpTracks = new ArrayList<Waypoint>();
                // A null track means the load failed. The user sees the failure toast and the list
                // is not touched.
                if (t == null) {
                    Aplicacion.instance.showToast(R.string.msg_wpts_ko, Toast.LENGTH_LONG);
                } else {
                    // Each site is marked as MISRUTAS before saving, so the list later treats it
                    // as the user's own site, with edit, share and export allowed.
                    if (t.waypoints.size() > 0) {// si ok lo mete en la bd
                        for (Waypoint wpt : t.waypoints) {
                            wpt.source = DbLocation.MISRUTAS;
                            tmpTracks.add(wpt);
                        }
                        TrackDatabase trackDb = TrackDatabase.getInstance(DbLocation.MISRUTAS);
                        trackDb.savePois(t.waypoints, false);
                    }
                    // When the fragment is paused as the import ends, the sites are still saved,
                    // but they are not added to the list on screen.
                    if (!paused) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Re-checked on the UI thread, since the fragment may have
                                // finished loading, paused or been closed while the import ran.
                                if (loaded && allTracks != null && !hostActivity.isFinishing()
                                        && isResumed()) {
                                    // Imported sites go first. visibleTracks is rebuilt from
                                    // allTracks, so any active filter or sort is dropped.
                                    allTracks.addAll(0, tmpTracks);
                                    Aplicacion.instance.showToast(R.string.msg_wpts_ok, Toast.LENGTH_SHORT);
                                    visibleTracks = (ArrayList<Waypoint>) allTracks.clone();
                                    ((TrackAdapter) getListAdapter()).notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles the results of the file chooser (5678), the preferences screen (999) and the
        // site editor (9).
        switch (requestCode) {
            case 5678:// abrir mis rutas
                if (resultCode == Activity.RESULT_OK) {
                    @SuppressWarnings("unchecked")
                    final List<File> files = (List<File>) data
                            .getSerializableExtra("results");
                    String fileName = null;
                    // Only the first chosen file is imported. An empty result list leaves fileName
                    // null, and nothing happens.
                    for (File f : files) {
                        fileName = f.getAbsolutePath();
                        break;
                    }
                    // fichero elegido
                    if (fileName != null) {
                        Aplicacion.instance.showToast(R.string.proceso_largo, Toast.LENGTH_SHORT);
                        importTracksFromFile(fileName);
                    }
                }
                break;
            case 999:
                // preferencias
                app.refreshWakeLock();
                break;
            case 9:
                // Ignored until the first load has published, and when the editor returns no data.
                if (loaded && allTracks != null && visibleTracks != null && data != null) {
                    long wptId = data.getLongExtra("wpt_id", -1);
                    // A missing wpt_id gives -1 and skips the update. The fresh copy is read from
                    // MISRUTAS, the only source offered for editing.
                    if (wptId > -1) {
                        TrackDatabase db = TrackDatabase.getInstance(DbLocation.MISRUTAS);
                        Waypoint wpt = db.getPoi(wptId, false);
                        if (wpt != null) {

                            int i = 0;
                            int index = -1;
                            // Finds the edited site by dbId and swaps in the fresh copy at the
                            // same index, so the row keeps its place in both lists.
                            for (Waypoint wp : allTracks) {
                                if (wp.dbId == wpt.dbId) {
                                    index = i;
                                    break;
                                }
                                i++;
                            }
                            if (index > -1) {
                                allTracks.remove(index);
                                allTracks.add(index, wpt);
                            }

                            i = 0;
                            index = -1;
                            for (Waypoint wp : visibleTracks) {
                                if (wp.dbId == wpt.dbId) {
                                    index = i;
                                    break;
                                }
                                i++;
                            }
                            // The adapter is notified only when the site is visible. A change that
                            // affects only allTracks needs no redraw.
                            if (index > -1) {

                                visibleTracks.remove(index);
                                visibleTracks.add(index, wpt);
                                ((TrackAdapter) getListAdapter()).notifyDataSetChanged();
                            }
                        }

                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        if (!loaded) {
            listView = getListView();
            listView.setFastScrollEnabled(true);
            listView.setItemsCanFocus(false);
            listView.setTextFilterEnabled(false);
            listView.setSaveEnabled(false);
            // Because loaded stays false until results publish, this check stops a second resume
            // from starting a second loader while the first is still running.
            if (loadTask == null) {
                loadTracks();
            }
        } else {
            progressView.setVisibility(View.GONE);
            if (networkOnly) {
                TextView tvNada = (TextView) rootView.findViewById(R.id.nada);
                if (allTracks.size() == 0) {
                    HtmlTextLoader htmlTextLoader = new HtmlTextLoader();
                    htmlTextLoader.setHtml(tvNada, getString(R.string.aw_norutas), getActivity());
                    tvNada.setVisibility(View.VISIBLE);
                } else {
                    tvNada.setVisibility(View.GONE);
                }
            }
        }
        super.onResume();
        // Cleared only after the superclass resume, and read by importTracksFromFile to allow
        // posting sites to the list.
        paused = false;
    }

    @Override
    public void onDestroyView() {
        // Releases the inflated view tree before the superclass drops the view.
        ViewCleaner.clean(rootView);
        super.onDestroyView();
    }

    /**
     * Item ids for the four buttons in the action bar, matched in onOptionsItemSelected.
     */
    private static final int FILTER_ID = 1;
    private static final int IMPORT_ID = 2;
    private static final int QUITAR_FILTROS_ID = 3;
    private static final int APP_MENU_ID = 4;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, FILTER_ID, 0, "").setIcon(
                R.drawable.aw_boton_ordenar).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (routeId == -1 && myRoutesOnly) {
            menu.add(0, IMPORT_ID, 0, "").setIcon(
                    R.drawable.aw_boton_carga_misrutas).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // Despite its constant name, this button opens the host activity's search, which
        // onOptionsItemSelected triggers.
        menu.add(0, QUITAR_FILTROS_ID, 0, "").setIcon(
                R.drawable.aw_boton_buscar).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, APP_MENU_ID, 0, "")
                .setIcon(R.drawable.aw_boton_maestro).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    /**
     * Popup with sort, type-filter and clear-filter actions. In network mode it also has three
     * quick category filters. Those call filterByType, so they start again from allTracks.
     */
    private void showFilterMenu() {
        actionPopup = new QuickActionBar(anchorView);

        OnClickListener paClick = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissed before dispatching, because the sort popup and the filter dialog
                // create a new popup or dialog. Dismissing afterwards would close the new popup
                // instead.
                dismissActions();
                switch ((Integer) ((ActionItem) v.getTag()).getActionId()) {
                    case 0:
                        showSortOptions();
                        break;
                    case 1:
                        onItemAction(201);
                        break;
                    case 2:
                        resetFilters();
                        break;
                    case 3:
                        // Action 3 shows the user's own sites and notices, 4 shows only RUTA_AW
                        // sites, and 5 shows both club categories.
                        filterByType(new Category[] { MIS_RUTAS,AVISO});
                        break;
                    case 4:
                        filterByType(new Category[] { RUTA_AW });
                        break;
                    case 5:
                        filterByType(new Category[] { RUTA_CLUBS,RUTA_CLUBS_AW });
                        break;

                }
            }

        };

        ActionItem na = new ActionItem();
        na.setTitle(getString(R.string.qa_ordenar));
        na.setIcon(getResources().getDrawable(R.drawable.aw_boton_ordenar2));
        na.setOnClickListener(paClick);
        na.setActionId(0);
        actionPopup.addActionItem(na);

        if (networkOnly) {

            na = new ActionItem();
            na.setTitle(getString(R.string.aw_importar_aw3));
            na.setIcon(getResources().getDrawable(R.drawable.aw_filtros_ruta_publi));
            na.setOnClickListener(paClick);
            na.setActionId(3);
            actionPopup.addActionItem(na);

            na = new ActionItem();
            na.setTitle(getString(R.string.aw_importar_aw1));
            na.setIcon(getResources().getDrawable(R.drawable.aw_filtros_ruta_aw));
            na.setOnClickListener(paClick);
            na.setActionId(4);
            actionPopup.addActionItem(na);

            na = new ActionItem();
            na.setTitle(getString(R.string.aw_importar_aw2));
            na.setIcon(getResources().getDrawable(R.drawable.aw_filtros_ruta_col));
            na.setOnClickListener(paClick);
            na.setActionId(5);
            actionPopup.addActionItem(na);
        }

        na = new ActionItem();
        na.setTitle(getString(R.string.qa_filtrar_tipo));
        na.setIcon(getResources().getDrawable(R.drawable.aw_boton_filtro_tipo));
        na.setOnClickListener(paClick);
        na.setActionId(1);
        actionPopup.addActionItem(na);

        na = new ActionItem();
        na.setTitle(getString(R.string.qa_desfiltrar));
        na.setIcon(getResources().getDrawable(R.drawable.aw_boton_ordenar));
        na.setOnClickListener(paClick);
        na.setActionId(2);
        actionPopup.addActionItem(na);

        actionPopup.setAnimStyle(3);
        actionPopup.show();
    }
    /**
     * Sort popup: action ids 3, 4 and 5 map to sortTracks modes 1 (name), 2 (city) and 3 (date).
     * The popup closes after the choice.
     */
    private void showSortOptions() {
        actionPopup = new QuickActionBar(anchorView);

        OnClickListener paClick = new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch ((Integer) ((ActionItem) v.getTag()).getActionId()) {
                    case 3:
                        sortTracks(1);
                        break;
                    case 4:
                        sortTracks(2);
                        break;
                    case 5:
                        sortTracks(3);
                        break;
                }
                dismissActions();
            }

        };

        ActionItem na = new ActionItem();
        na.setTitle(getString(R.string.qa_pornombre));
        na.setIcon(getResources().getDrawable(R.drawable.aw_ordenar_nombre));
        na.setOnClickListener(paClick);
        na.setActionId(3);
        actionPopup.addActionItem(na);

        na = new ActionItem();
        na.setTitle(getString(R.string.qa_porciudad));
        na.setIcon(getResources().getDrawable(R.drawable.aw_ordenar_ciudad));
        na.setOnClickListener(paClick);
        na.setActionId(4);
        actionPopup.addActionItem(na);

        na = new ActionItem();
        na.setTitle(getString(R.string.qa_porfecha));
        na.setIcon(getResources().getDrawable(R.drawable.aw_ordenar_fecha));
        na.setOnClickListener(paClick);
        na.setActionId(5);
        actionPopup.addActionItem(na);

        actionPopup.setAnimStyle(3);
        actionPopup.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        if (loaded) {
            switch (item.getItemId()) {
                case IMPORT_ID:
                    // The file chooser opens only when this license check passes. Otherwise an
                    // expiry dialog with the import limit message appears instead.
                    if (LicenseDialogs.isValid(9)) {
                        Intent i = new Intent(hostActivity, FileChooserActivity.class);
                        i.putExtra("rootpath", (Parcelable) new LocalFile(
                                app.settings.exportPath));
                        // The (?si) flags make the match case-insensitive and let dot match line
                        // breaks. Only names ending in .kml, .gpx or .kmz are shown.
                        i.putExtra("regex_filename_filter",
                                "(?si).*\\.(kml|GPX|kmz)$");
                        // Request code 5678 is read in onActivityResult, which imports the first
                        // chosen file.
                        startActivityForResult(i, 5678);
                    } else {
                        LicenseDialogs.showExpiredDialog(getActivity(),
                                R.string.aw_limite_importar_rutas_sitios);
                    }
                    return res;
                case FILTER_ID:
                    showFilterMenu();
                    break;
                case QUITAR_FILTROS_ID:
                    hostActivity.onSearchRequested();
                    return res;
                case APP_MENU_ID:
                    showAppMenu();
                    return res;
                case android.R.id.home:
                    hostActivity.finish();
                    break;
                default:
                    break;
            }
            res = false;
        }

        return res;
    }

    /**
     * Any exception from dismiss is logged and swallowed. actionPopup is cleared in all cases, so
     * a second call does nothing.
     */
    protected void dismissActions() {
        if (actionPopup != null) {
            try {
                actionPopup.dismiss();
            } catch (Exception e) {
                Log.e("oruxmaps-->", "error dismiss Qa");
            } finally {
                actionPopup = null;
            }

        }
    }

    /**
     * App-wide popup: profile, preferences, help and about. Only the preferences screen is opened
     * for a result, so that its return can refresh the wake lock.
     */
    private void showAppMenu() {
        actionPopup = new QuickActionBar(anchorView);

        OnClickListener paClick = new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissActions();
                Intent i = null;
                switch ((Integer) ((ActionItem) v.getTag()).getActionId()) {
                    case 2:
                        i = new Intent(hostActivity, ActivityMiPerfil.class);
                        startActivity(i);
                        break;
                    case 3:
                        i = new Intent(hostActivity, ActivityPreferencesXML.class);
                        startActivityForResult(i, 999);
                        break;
                    case 4:
                        i = new Intent(hostActivity, ActivityHelp.class);
                        startActivity(i);
                        break;
                    case 5:
                        i = new Intent(hostActivity, DialogActivityAcercade.class);
                        startActivity(i);
                        break;
                }

            }

        };

        ActionItem na = new ActionItem();
        na.setTitle(getString(R.string.aw_micuenta));
        na.setIcon(getResources().getDrawable(R.drawable.aw_boton_micuenta));
        na.setOnClickListener(paClick);
        na.setActionId(2);
        actionPopup.addActionItem(na);

        na = new ActionItem();
        na.setTitle(getString(R.string.configurar));
        na.setIcon(getResources().getDrawable(R.drawable.aw_boton_configuracion));
        na.setOnClickListener(paClick);
        na.setActionId(3);
        actionPopup.addActionItem(na);

        na = new ActionItem();
        na.setTitle(getString(R.string.aw_ayuda));
        na.setIcon(getResources().getDrawable(R.drawable.aw_boton_ayuda));
        na.setOnClickListener(paClick);
        na.setActionId(4);
        actionPopup.addActionItem(na);

        na = new ActionItem();
        na.setTitle(getString(R.string.aw_acercade));
        na.setIcon(getResources().getDrawable(R.drawable.aw_boton_acercade));
        na.setOnClickListener(paClick);
        na.setActionId(5);
        actionPopup.addActionItem(na);

        actionPopup.setAnimStyle(3);
        actionPopup.show();
    }

    @Override
    public void onPause() {
        // Set before dismissing the popup, so an import finishing during the pause does not post
        // sites to the list.
        paused = true;
        dismissActions();
        super.onPause();

    }

    /**
     * Reads visibleTracks directly on each call. Every replacement or change of that list must
     * therefore be followed by notifyDataSetChanged on the UI thread.
     */
    class TrackAdapter extends BaseAdapter {

        public TrackAdapter() {

        }

        public int getCount() {
            return visibleTracks.size();
        }

        /**
         * Returns the position itself. The Waypoint for a row is available as that row view's tag,
         * set at the end of getView.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;

            // Reuses a recycled row when one is given. Every field below is therefore set on each
            // call, so nothing from a previous site stays in the row.
            if (convertView == null)
                rowView = hostActivity.getLayoutInflater().inflate(R.layout.aw_wptlist, null);
            else
                rowView = convertView;

            TextView name = (TextView) rowView.findViewById(R.id.NombreWpt);
            TextView descr = (TextView) rowView.findViewById(R.id.Tv_descr);
            TextView city = (TextView) rowView.findViewById(R.id.Ciudad);
            ImageView icon = (ImageView) rowView.findViewById(R.id.iv_icono);

            Waypoint wpt = visibleTracks.get(position);
            name.setText(wpt.label);

            // The description is the note when it is non-empty, otherwise the website, otherwise
            // blank. HTML is parsed and links are made clickable through LinkMovementMethod.
            if (wpt.note != null && wpt.note.length() > 0) {
            	 descr.setText(LinkFixer.fixLinks(Html.fromHtml(wpt.note)));
                 descr.setMovementMethod(LinkMovementMethod.getInstance());
			}else if (wpt.website != null && wpt.website.length() > 0) {
		          descr.setText(LinkFixer.fixLinks(Html.fromHtml(wpt.website)));
		          descr.setMovementMethod(LinkMovementMethod.getInstance());
		    } else{
                 descr.setText("");
			}

            // The city column shows the address only when no city filter is active. With a filter,
            // every listed site shares the same address.
            if (cityFilter == null || cityFilter.length() == 0) {
                city.setText(wpt.address);
            } else {
                city.setVisibility(View.GONE);
            }
            // The marker bitmap is built on first display and cached on the waypoint, so later
            // redraws reuse it.
            if (wpt.bitmap == null) {
                wpt.prepareBitmap(Anchor.CENTRO_ABAJO);
            }
            icon.setImageBitmap(wpt.bitmap);
            // The name colour shows the category: one colour each for RUTA_AW, RUTA_AM, the club
            // categories together, and all others.
            if (wpt.type.category == RUTA_AW) {
                name.setTextColor(hostActivity.getResources().getColor(R.color.aw_color_rutasaw));
            } else if (wpt.type.category == RUTA_AM) {
                name.setTextColor(hostActivity.getResources().getColor(R.color.aw_color_rutasamigos));
            } else if (wpt.type.category == RUTA_CLUBS || wpt.type.category == RUTA_CLUBS_AW) {
                name.setTextColor(getResources().getColor(R.color.aw_color_noticias_titulo));

            } else {
                name.setTextColor(hostActivity.getResources().getColor(R.color.aw_color_misrutas));

            }
            // The thumbnail is the first image attachment. Without one, a club icon is looked up
            // by the site's comment. The default photo is used when there is no comment or no club
            // matches it.
            MediaAttachment foto = null;
            for (MediaAttachment att : wpt.attachments) {
                if (att.type == MediaType.IMAGEN) {
                    foto = att;
                    break;
                }
            }
            ImageView iv = (ImageView) rowView.findViewById(R.id.Foto);
            if (foto != null) {
                // The size is 82 scaled by density, for example 164 by 164 at a density of 2. The
                // first bitmap returned is used.
                Bitmap[] bm = foto.loadBitmaps(82 * app.settings.density, 82 * app.settings.density,
                        wpt.source, true, false);
                iv.setImageBitmap(bm[0]);
            } else if (wpt.comment!=null && wpt.comment.length() > 0) {
                Club info = ClubDirectory.clubs.get(wpt.comment);
                if (info != null) {
                    iv.setImageResource(info.iconId);
                } else {
                    iv.setImageResource(R.drawable.aw_foto_defecto);
                }
            } else {
                iv.setImageResource(R.drawable.aw_foto_defecto);
            }
            ViewGroup vg = (ViewGroup) rowView.findViewById(R.id.horizontalScrollView1);
            // Recycled rows still hold the previous site's type icons, so they are removed before
            // this site's icons are added.
            vg.removeAllViews();
            if (wpt.typeIcons != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                for (WptType type : wpt.typeIcons) {
                    ImageView imageView = new ImageView(hostActivity);
                    imageView.setLayoutParams(params);
                    imageView.setImageBitmap(type.getIcon());
                    vg.addView(imageView);
                }
            }
            rowView.setTag(wpt);
            return rowView;

        }

    }

    /**
     * Handles what = 2 by removing row arg1 from visibleTracks when it is below the list size,
     * then refreshing the adapter. Other message codes are ignored, and so is every message once
     * the fragment has been collected.
     */
    static class ListHandler extends Handler {
        private final WeakReference<RouteListFragment> activityRef;

        public ListHandler(RouteListFragment activity) {
            super();
            activityRef = new WeakReference<RouteListFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            final RouteListFragment flp = activityRef.get();
            if (flp != null) {
                switch (msg.what) {

                    case 2:
                        if (msg.arg1 < flp.visibleTracks.size()) {
                            flp.visibleTracks.remove(msg.arg1);
                            ((TrackAdapter) flp.getListAdapter()).notifyDataSetChanged();
                        }
                        break;
                }
            }
        }

    }
}
