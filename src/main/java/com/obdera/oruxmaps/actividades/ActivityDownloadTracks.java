/*
 * Lets the user find tracks on a track-sharing server, list the results and download one into the
 * local route store. onCreate chooses one of four entry paths (the user's own stats, a friend's
 * tracks, a route id from a URI, or a search panel) and sends a request through TrackApiClient.
 * Replies come back on TrackMessageHandler, which reads the shared mode field to decide how to
 * parse them. A tap on a result opens a chooser whose choice leads to downloadTrack, then to
 * loadTrack on a background thread, and finally to the route selector screen. The progress dialog,
 * the mode field and downloadThread are shared by these paths, and cancelling the progress dialog
 * resets all three.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.integracion.multitrack.SearchTracksMessageHandler;
import com.obdera.oruxmaps.modelo.Friend;
import com.obdera.oruxmaps.servicios.RutaTracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import unnamed.ExportDialog;
import unnamed.RefreshEvent;
import unnamed.SessionListener;
import unnamed.TrackDatabase;
import unnamed.StatsParser;
import unnamed.TrackApiClient;
import unnamed.ViewCleaner;
import unnamed.Waypoint;
import unnamed.Track;
import unnamed.MediaAttachment;
import unnamed.FileDownloader;
import unnamed.FriendManager;
import unnamed.StoppableThread;

/**
 * Activity that holds the search state, the result list and the download and load steps; the
 * result list in searchResults is what the list adapter shows.
 */
public class ActivityDownloadTracks extends SherlockListActivity {

    // mode of search
    enum SearchMode {
        /**
         * MYDATA means the next server reply is a stats reply, TRACKS means it is a track list,
         * and NONE means any reply is ignored because no branch in handleMessage matches it.
         */
        MYDATA, TRACKS, NONE;
    }

    // initial position
    private double latitude;
    /**
     * latitude and longitude together hold the search origin; 0,0 means no position is known, and
     * the search panel then hides the max-distance field.
     */
    private double longitude;

    // search params
    private SearchMode mode = SearchMode.NONE;
    /**
     * Email of the friend whose tracks are listed, from the "friend" extra; when it is set, the
     * user column is hidden and no search menu item is added.
     */
    private String friendEmail;
    /**
     * From the "midata" extra; when true, the user's own stats are requested first and the track
     * search follows once they arrive.
     */
    private boolean myDataMode;
    /**
     * Route id taken from the "route" query parameter of the launching URI, used when neither of
     * the two modes above applies.
     */
    private String routeQuery;
    // date format
    private SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    // decimal format
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");
    private DecimalFormat singleDecimalFormat = new DecimalFormat("#.#");
    // handler that receives the message service
    private Handler handler = new TrackMessageHandler(this);
    // client for the search requests
    private TrackApiClient searchService;

    /**
     * Parses track-search replies into SearchResponse objects for the TRACKS branch of the
     * handler.
     */
    private SearchTracksMessageHandler searchHandler;
    /**
     * Parses the stats reply for the MYDATA branch of the handler.
     */
    private StatsParser friendParser;

    /**
     * Single progress dialog shared by searches and downloads; showProgress replaces it and
     * dismissProgress closes it, and it stays null until the first showProgress call.
     */
    private ProgressDialog progressDialog;

    /**
     * Result the user last tapped, set by trackClickListener and read by dialog 99, downloadTrack,
     * loadTrack and onActivityResult.
     */
    private SearchTracksMessageHandler.TrackSearched selectedTrack;

    /**
     * Sets the theme before super.onCreate so the layout is inflated with it, finds a search
     * origin, builds the request client and parsers, then starts exactly one entry path. The paths
     * are checked in order: own data, then friend, then URI route, then the panel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // selects the theme
        setTheme(Aplicacion.themeResId);
        super.onCreate(savedInstanceState);

        // setups language settings
        Aplicacion.instance.applyLocale();

        // gets initial position
        latitude = getIntent().getDoubleExtra("lat", 0);
        longitude = getIntent().getDoubleExtra("lon", 0);
        // An origin passed as extras wins; the device's last known fix is read only when both
        // extras are missing or zero.
        if (latitude == 0 && longitude == 0) {
            // if position not specified tries the last one
            LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            // GPS is tried before the network provider; any exception, such as a SecurityException
            // when location permission is missing, is swallowed and leaves the origin at 0,0.
            try {
                location = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null)
                    location = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {

            }
            // When neither provider has a fix, latitude and longitude stay 0,0, which the search
            // panel reads as no position.
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        }

        // setups the action bar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The client posts its replies to handler, so every reply is delivered through
        // TrackMessageHandler.handleMessage.
        searchService = new TrackApiClient(handler);
        searchHandler = new SearchTracksMessageHandler();
        friendParser = new StatsParser();

        // The layout has to be set before showStoredFriend, which looks up the banner views inside
        // it.
        setContentView(R.layout.friend_tracks_picker);

        // setups the list of tracks
        setListAdapter(new TrackListAdapter(this));

        // extract search data from intent
        friendEmail = getIntent().getStringExtra("friend");
        // Own-data mode takes precedence over a friend email if both extras are present.
        myDataMode = getIntent().getBooleanExtra("midata", false);
        // Only a launch from a URI carries data; in that case routeQuery holds the "route"
        // parameter, or null if the URI has none.
        Uri data = getIntent().getData();
        if (data != null) {
            // this is an intent from an url
            routeQuery = data.getQueryParameter("route");
        }

        // In MYDATA mode only the stats are requested here; handleMessage starts the track search
        // once the stats reply is parsed.
        if (myDataMode) {
            // search my tracks
            showProgress();
            mode = SearchMode.MYDATA;
            searchService.requestStats(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password,
                    Locale.getDefault().getLanguage());
        } else if (friendEmail != null) {
            // search tracks of a friend
            showStoredFriend();
            // The banner is filled from the locally stored friend before the request, so it shows
            // even if the search fails.
            showProgress();
            mode = SearchMode.TRACKS;
            // The friend email goes in the users argument and the limit is "100000", so all of
            // that friend's tracks are asked for.
            searchService.searchTrack(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password, "", "",
                    friendEmail, "", "", "", "", "", "", "", "", "100000", Locale.getDefault().getLanguage());
        } else if (routeQuery != null) {
            // search routes from an url
            showProgress();
            mode = SearchMode.TRACKS;
            // The route id goes in the first search argument with a limit of "1", asking the
            // server for that single route.
            searchService.searchTrack(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password,
                    routeQuery, "", "", "", "", "", "", "", "", "", "", "1", Locale.getDefault().getLanguage());
        } else {
            // search by panel
            showDialog(2244);
        }
    }

    @Override
    public void onDestroy() {
        // Hands the root content view to ViewCleaner before the framework tears the activity down.
        ViewCleaner.clean(findViewById(android.R.id.content));
        super.onDestroy();
    }

    // show search banner for my data
    public void showFriend(StatsParser.StatsResult es) {
        // Fills the banner for the signed-in user: name and email come from the multitrack
        // settings, and the figures come from the parsed stats. The button group is hidden and the
        // text group shown, the same layout that showStoredFriend uses.
        View amigoBanner = findViewById(R.id.amigo);
        amigoBanner.setVisibility(View.VISIBLE);
        TextView et_nombre = (TextView) amigoBanner.findViewById(R.id.tv_nombre);
        TextView et_email = (TextView) amigoBanner.findViewById(R.id.tv_email);
        TextView et_rutas = (TextView) amigoBanner.findViewById(R.id.tv_rutas);
        TextView et_sitios = (TextView) amigoBanner.findViewById(R.id.tv_sitios);
        TextView et_dist = (TextView) amigoBanner.findViewById(R.id.tv_dist);
        TextView et_dur = (TextView) amigoBanner.findViewById(R.id.tv_dur);
        ImageView iv_icon = (ImageView) amigoBanner.findViewById(R.id.Foto);
        et_nombre.setText(Aplicacion.instance.multitrackSettings.nick);
        et_email.setText(Aplicacion.instance.multitrackSettings.user);
        ViewGroup vgr = (ViewGroup) amigoBanner.findViewById(R.id.botones);
        ViewGroup vgt = (ViewGroup) amigoBanner.findViewById(R.id.textos);
        vgt.setVisibility(View.VISIBLE);
        vgr.setVisibility(View.GONE);
        // score and rank from the stats are shown in the fields labelled for routes and places.
        et_rutas.setText(String.valueOf(es.friend.score));
        et_sitios.setText(String.valueOf(es.friend.rank));
        // The stored distance is multiplied by distanceFactor to convert it to the display unit,
        // then formatted with up to two decimals and followed by the unit text.
        double sd = es.friend.distance * Aplicacion.instance.settings.distanceFactor;
        et_dist.setText(decimalFormat.format(sd) + Aplicacion.instance.settings.distanceUnit);
        // lastSeen is in seconds; for example 7384 gives h = 2 and m = (7384 - 7200) / 60 = 3,
        // shown as "02:03 h:m".
        long h = es.friend.lastSeen / 3600;
        long m = (es.friend.lastSeen - h * 3600) / 60;
        et_dur.setText(String.format("%02d:%02d h:m", h, m));
        // The photo is a local file path in settings; it is shown as an 82 by 82 thumbnail scaled
        // by screen density if the file exists, and the default picture is used otherwise.
        if (Aplicacion.instance.multitrackSettings.url != null) {
            if (new File(Aplicacion.instance.multitrackSettings.url).exists()) {
                iv_icon.setImageBitmap(MediaAttachment.loadThumbnail(Aplicacion.instance.multitrackSettings.url,
                        82 * Aplicacion.instance.settings.density, 82 * Aplicacion.instance.settings.density));
            } else
                iv_icon.setImageResource(R.drawable.aw_foto_defecto);
        } else {
            iv_icon.setImageResource(R.drawable.aw_foto_defecto);
        }
    }

    // show search banner for a friend
    private void showStoredFriend() {
        // Fills the banner from the friend cached in FriendManager under friendEmail, using the
        // same formatting as showFriend.
        View amigoBanner = findViewById(R.id.amigo);
        amigoBanner.setVisibility(View.VISIBLE);
        TextView t = (TextView) amigoBanner.findViewById(R.id.tv_nombre);
        TextView t2 = (TextView) amigoBanner.findViewById(R.id.tv_email);
        TextView et_rutas = (TextView) amigoBanner.findViewById(R.id.tv_rutas);
        TextView et_sitios = (TextView) amigoBanner.findViewById(R.id.tv_sitios);
        TextView et_dist = (TextView) amigoBanner.findViewById(R.id.tv_dist);
        TextView et_dur = (TextView) amigoBanner.findViewById(R.id.tv_dur);
        ImageView iv_icon = (ImageView) amigoBanner.findViewById(R.id.Foto);
        Friend f = FriendManager.friendsById.get(friendEmail);
        // If the friend is not in the cache, the banner is still made visible but keeps the
        // layout's default contents.
        if (f != null) {
            t.setText(f.name);
            t2.setText(f.email);
            ViewGroup vgr = (ViewGroup) amigoBanner.findViewById(R.id.botones);
            ViewGroup vgt = (ViewGroup) amigoBanner.findViewById(R.id.textos);
            vgt.setVisibility(View.VISIBLE);
            vgr.setVisibility(View.GONE);
            et_rutas.setText(String.valueOf(f.score));
            et_sitios.setText(String.valueOf(f.rank));
            double sd = f.distance * Aplicacion.instance.settings.distanceFactor;
            et_dist.setText(decimalFormat.format(sd) + Aplicacion.instance.settings.distanceUnit);
            long h = f.lastSeen / 3600;
            long m = (f.lastSeen - h * 3600) / 60;
            et_dur.setText(String.format("%02d:%02d h:m", h, m));
            // Foto
            Bitmap b = f.getPhoto();
            // getPhoto may return null, and the default picture is used in that case.
            if (b != null)
                iv_icon.setImageBitmap(b);
            else
                iv_icon.setImageResource(R.drawable.aw_foto_defecto);
        }
    }

    // shows the progress dialog
    private void showProgress() {
        // Shows an indeterminate progress dialog that the user can cancel; each call replaces the
        // reference held in progressDialog.
        progressDialog = ProgressDialog.show(this, null, getText(R.string.conectando_), true, true);
        // Cancelling aborts the pending request and sets mode to NONE so a late reply falls
        // through handleMessage without effect. It also stops any load thread and clears
        // downloadThread, so the thread's check against this field fails and it neither saves nor
        // opens anything.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Aplicacion.instance.showToast(R.string.noconectando_, Toast.LENGTH_LONG);
                searchService.cancel();
                mode = SearchMode.NONE;
                // Clearing the field matters as much as requestStop, because loadTrack's thread
                // only acts while downloadThread still points to it.
                if (downloadThread != null) {
                    downloadThread.requestStop();
                    downloadThread = null;
                }
            }
        });
    }

    // dismisses the progress dialog
    private void dismissProgress() {
        // Exceptions are swallowed, which covers a null dialog (showProgress never called) and a
        // dialog whose window is already gone.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    // create dialog for search panel or selecting download options
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the managed dialogs: 2244 is the full-screen search panel and 99 is the chooser
        // for a tapped result. For 99 the chooser is shown directly and null is returned, so the
        // framework keeps nothing and every showDialog(99) builds it again for the current
        // selectedTrack.
        Dialog dialog = null;
        switch (id) {
            case 2244: // search panel
                LayoutInflater inflater = getLayoutInflater();
                final View AWbusqueda = inflater.inflate(R.layout.aw_trail_search, null);

                // max tracks
                final TextView tv_numtracks = (TextView) AWbusqueda.findViewById(R.id.tv_numtracks);

                // max distance
                EditText edmax = (EditText) AWbusqueda.findViewById(R.id.entry_text_max_dist);
                // Without a search origin a distance radius would have no centre, so the field is
                // hidden.
                if (latitude == 0 && longitude == 0)
                    edmax.setVisibility(View.GONE);
                TextView tv_units = (TextView) AWbusqueda.findViewById(R.id.tv_dist_units);
                tv_units.setText(getString(R.string.aw_dist_units, Aplicacion.instance.settings.distanceUnit));

                // avanced params toggle buttons
                final SimpleDateFormat daf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                final SimpleDateFormat daf2 = new SimpleDateFormat("ddMMyyyy", Locale.US);
                // One listener serves every advanced-section header: each header's tag holds the
                // view it toggles, and each click flips that view between GONE and VISIBLE.
                final View.OnClickListener bl = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View vaux = (View) v.getTag();
                        if (vaux.getVisibility() == View.GONE) {
                            vaux.setVisibility(View.VISIBLE);
                        } else {
                            vaux.setVisibility(View.GONE);
                        }

                    }
                };
                // Each header is paired with its section through setTag; the shared listener
                // depends on the tag being set before the first click.
                View t = AWbusqueda.findViewById(R.id.tv_usuarios);
                t.setTag(AWbusqueda.findViewById(R.id.et_usuarios));
                t.setOnClickListener(bl);
                t = AWbusqueda.findViewById(R.id.tv_text);
                t.setTag(AWbusqueda.findViewById(R.id.et_text));
                t.setOnClickListener(bl);
                t = AWbusqueda.findViewById(R.id.tv_ciudades);
                t.setTag(AWbusqueda.findViewById(R.id.et_ciudades));
                t.setOnClickListener(bl);
                t = AWbusqueda.findViewById(R.id.tv_distancias);
                t.setTag(AWbusqueda.findViewById(R.id.ll_distancias));
                t.setOnClickListener(bl);
                t = AWbusqueda.findViewById(R.id.tv_rate);
                t.setTag(AWbusqueda.findViewById(R.id.ll_rate));
                t.setOnClickListener(bl);
                t = AWbusqueda.findViewById(R.id.tv_created);
                t.setTag(AWbusqueda.findViewById(R.id.ll_created));
                t.setOnClickListener(bl);
                t = AWbusqueda.findViewById(R.id.tv_difficulty);
                t.setTag(AWbusqueda.findViewById(R.id.ll_difficulty));
                t.setOnClickListener(bl);
                t = AWbusqueda.findViewById(R.id.tv_duracion);
                t.setTag(AWbusqueda.findViewById(R.id.ll_duracion));
                t.setOnClickListener(bl);

                // max tracks picker
                tv_numtracks.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chooser's click index is used directly as an index into num, so the
                        // listed order is the order of the values; the picked value replaces the
                        // label text, which is read back as the track limit.
                        final String[] num = new String[]{"1", "5", "10", "20", "50"};
                        new ExportDialog().createDialog(ActivityDownloadTracks.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String n = num[which];
                                if (n != null)
                                    tv_numtracks.setText(n);
                            }
                        }, num).show();
                    }
                });

                // search button
                View bbusqueda = AWbusqueda.findViewById(R.id.bt_buscar);
                // The panel uses a full-screen theme with no title; because it is a managed
                // dialog, later showDialog(2244) calls reuse this same instance and keep what the
                // user typed.
                dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
                dialog.setContentView(AWbusqueda);
                final Dialog pdialog = dialog;
                // Backing out of the panel closes the whole activity, since the activity shows
                // nothing without search results.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        finish();
                    }
                });

                // close button
                AWbusqueda.findViewById(R.id.bt_cerrar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            pdialog.dismiss();
                        } catch (Exception e) {
                        }
                        finish();
                    }
                });

                // launch search
                bbusqueda.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // buscar becomes true only when at least one criterion parses to a usable
                        // value; without one, no request is sent and a toast asks for a criterion.
                        boolean buscar = false;
                        // obtain search params from GUI

                        // keywords
                        EditText et_users = (EditText) AWbusqueda.findViewById(R.id.et_usuarios);
                        EditText et_cities = (EditText) AWbusqueda.findViewById(R.id.et_ciudades);
                        EditText et_text = (EditText) AWbusqueda.findViewById(R.id.et_text);

                        // max donwload tracks
                        int max_trks = 10;
                        // The limit label is parsed, and 10 is kept if its text is not an integer.
                        try {
                            max_trks = Integer.parseInt(tv_numtracks.getText().toString());
                        } catch (NumberFormatException e) {
                        }

                        double dist = 0;
                        // distance from you
                        String cLatLongDist = "";
                        String smax = ((EditText) AWbusqueda.findViewById(R.id.entry_text_max_dist))
                                .getText().toString();
                        try {
                            // The radius is divided by distanceFactor to convert it from display
                            // units; for example, with a factor of 1 an entry of "5" gives
                            // "lat,lon,5.00". An empty or invalid entry throws, so no location
                            // filter is sent.
                            dist = Double.parseDouble(smax) / Aplicacion.instance.settings.distanceFactor;
                            cLatLongDist = latitude + "," + longitude + "," + String.format(Locale.US, "%.2f", dist);
                            buscar = true;
                        } catch (NumberFormatException e) {
                        }

                        // date range
                        long dmax = 0;
                        long dmin = 0;
                        // The first created field feeds dmin and the second feeds dmax; each is
                        // read into seconds since the epoch.
                        smax = ((EditText) AWbusqueda.findViewById(R.id.entry_text_min_created)).getText().toString();
                        String smin = ((EditText) AWbusqueda.findViewById(R.id.entry_text_max_created)).getText()
                                .toString();
                        String craetRange = "";
                        // dd.MM.yyyy is tried first and ddMMyyyy second; if both fail, the bound
                        // stays 0.
                        try {
                            dmin = daf.parse(smax).getTime() / 1000;
                        } catch (ParseException e1) {
                            try {
                                dmin = daf2.parse(smax).getTime() / 1000;
                            } catch (ParseException e2) {
                            }
                        }
                        try {
                            dmax = daf.parse(smin).getTime() / 1000;
                        } catch (ParseException e1) {
                            try {
                                dmax = daf2.parse(smin).getTime() / 1000;
                            } catch (ParseException e2) {
                            }
                        }
                        // A range is sent if either bound was given; a missing upper bound becomes
                        // Long.MAX_VALUE, while a missing lower bound stays 0.
                        if ((dmin + dmax) > 0) {
                            if (dmax <= 0)
                                dmax = Long.MAX_VALUE;
                            craetRange = dmin + "," + dmax;
                            buscar = true;
                        }

                        // rate range
                        float vmin = 0, vmax = 0;
                        smax = ((EditText) AWbusqueda.findViewById(R.id.entry_text_min_rate)).getText()
                                .toString();
                        smin = ((EditText) AWbusqueda.findViewById(R.id.entry_text_max_rate)).getText().toString();
                        String rateRange = "";
                        try {
                            vmin = Float.parseFloat(smax);
                        } catch (NumberFormatException e) {
                        }
                        try {
                            vmax = Float.parseFloat(smin);
                        } catch (NumberFormatException e) {
                        }
                        // For example, a minimum of 3 with an empty maximum gives vmax = 5 and the
                        // string "3.0,5.0".
                        if ((vmin + vmax) > 0) {
                            if (vmax <= 0)
                                vmax = 5;
                            rateRange = vmin + "," + vmax;
                            buscar = true;
                        }

                        // difficulty
                        smax = ((EditText) AWbusqueda.findViewById(R.id.entry_text_min_diff)).getText()
                                .toString();
                        smin = ((EditText) AWbusqueda.findViewById(R.id.entry_text_max_diff)).getText()
                                .toString();
                        int diffMin = 0, diffMax = 0;
                        try {
                            diffMin = Integer.parseInt(smax);
                        } catch (NumberFormatException e) {
                        }
                        try {
                            diffMax = Integer.parseInt(smin);
                        } catch (NumberFormatException e) {
                        }
                        String rateDiff = "";
                        // Difficulty works like rate: a minimum of 2 alone gives "2,5".
                        if ((diffMin + diffMax) > 0) {
                            if (diffMax <= 0)
                                diffMax = 5;
                            rateDiff = diffMin + "," + diffMax;
                            buscar = true;
                        }

                        // duration
                        long tmin = 0, tmax = 0;
                        smax = ((EditText) AWbusqueda.findViewById(R.id.entry_text_min_time)).getText()
                                .toString();
                        smin = ((EditText) AWbusqueda.findViewById(R.id.entry_text_max_time)).getText()
                                .toString();
                        String durRange = "";
                        try {
                            // Durations are typed in minutes and sent in seconds; for example, 30
                            // becomes 1800, and with no maximum the range is "1800,2147483647".
                            tmin = Long.parseLong(smax) * 60;
                        } catch (NumberFormatException e) {
                        }
                        try {
                            tmax = Long.parseLong(smin) * 60;
                        } catch (NumberFormatException e) {
                        }
                        // Like the other ranges, a missing upper bound is replaced, here with
                        // Integer.MAX_VALUE.
                        if ((tmin + tmax) > 0) {
                            if (tmax <= 0)
                                tmax = Integer.MAX_VALUE;
                            durRange = tmin + "," + tmax;
                            buscar = true;
                        }

                        // distance range
                        float ddmin = 0, ddmax = 0;
                        smax = ((EditText) AWbusqueda.findViewById(R.id.entry_text_min_dist_trk)).getText()
                                .toString();
                        smin = ((EditText) AWbusqueda.findViewById(R.id.entry_text_max_dist_trk)).getText()
                                .toString();
                        String distRange = "";
                        try {
                            ddmin = (float) (Float.parseFloat(smax) / Aplicacion.instance.settings.distanceFactor);
                        } catch (NumberFormatException e) {
                        }
                        try {
                            ddmax = (float) (Float.parseFloat(smin) / Aplicacion.instance.settings.distanceFactor);
                        } catch (NumberFormatException e) {
                        }
                        // Track length bounds are converted from display units like the radius; a
                        // missing maximum becomes 40000000.
                        if ((ddmin + ddmax) > 0) {
                            if (ddmax <= 0)
                                ddmax = 40000000;
                            distRange = ddmin + "," + ddmax;
                            buscar = true;
                        }

                        String cUsers = et_users.getText().toString();
                        // User names may be separated by spaces or semicolons; for example " a
                        // b;c " becomes "a,b,c" after the trim and both replacements.
                        cUsers = cUsers.trim().replaceAll("\\s+", ",").replaceAll(";", ",");
                        String cText = et_text.getText().toString();
                        String cWhere = et_cities.getText().toString();

                        // Any non-empty user, text or place field counts as a criterion even when
                        // no range was entered.
                        if (cUsers.length() > 0 || cText.length() > 0 || cWhere.length() > 0) {
                            buscar = true;
                        }

                        // The soft keyboard is hidden before the panel is dismissed or the toast
                        // is shown.
                        pdialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                        // launch search
                        if (buscar) {
                            // mode is set to TRACKS before the request goes out, so the reply is
                            // parsed as a track list.
                            showProgress();
                            mode = SearchMode.TRACKS;
                            searchService.searchTrack(Aplicacion.instance.multitrackSettings.user,
                                    Aplicacion.instance.multitrackSettings.password, "", "", cUsers, cText, cWhere,
                                    craetRange, rateRange, distRange, rateDiff, durRange, cLatLongDist,
                                    String.valueOf(max_trks), Locale.getDefault().getLanguage());
                            pdialog.dismiss();
                        } else
                            Aplicacion.instance.showToast(R.string.aw_err_1_criterio, Toast.LENGTH_LONG);
                    }
                });
                // The keyboard stays hidden when the panel opens until the user taps a field.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                break;
            case 99: // selecting download or center in dialog box

                // The list entries depend on whether the result has already been saved locally
                // (offlineId other than -1), so option 0 has a different meaning in the two cases.
                new ExportDialog().createDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // processes the option selectd
                        if (selectedTrack != null) {
                            if (which == 0) { // download and open it
                                // A result not saved yet is downloaded without photos and opened
                                // in the normal selector; a saved one is opened straight from the
                                // database by its id.
                                if (selectedTrack.offlineId == -1) {
                                    // from server
                                    downloadTrack("0", false);
                                } else {
                                    // from local
                                    Intent i = new Intent(ActivityDownloadTracks.this, ActivityRutaVistaSelector.class);
                                    // The same local id is passed as both "rutaId" and "route".
                                    i.putExtra("rutaId", selectedTrack.offlineId);
                                    i.putExtra("route", selectedTrack.offlineId);
                                    i.putExtra("aw", TrackDatabase.DbLocation.MISRUTAS.toString());
                                    i.putExtra("sitios", true);
                                    startActivityForResult(i, 0);
                                }
                            } else { // download and open it in focused view
                                // Any option other than 0 downloads again with photos and goes
                                // through loadTrack into the focused view.
                                downloadTrack("1", true);
                            }
                        }
                    }
                }, selectedTrack.offlineId == -1 ? R.array.entries_list_search_tracks
                        : R.array.entries_list_search_tracks2).show();

                break;
        }
        return dialog;
    }

    /**
     * Downloads a track from the server with the options requested and performs the action required
     *
     * @param getphotos "1" to download the photos of the track too, "0" otherwise
     * @param view      true if goes to the tracks in focused view, false to go in normal view
     */
    private void downloadTrack(final String getphotos, final boolean view) {
        // Posts the track request with the selected result's id, waypoints enabled and the photo
        // flag, and writes the reply to ".temp.kmz" in the temp directory. The progress dialog
        // stays up until the callback either dismisses it or hands over to loadTrack.
        showProgress();

        // "photo" receives getphotos as given, and "wp" is always "1", so waypoints are always
        // requested.
        HashMap<String, String> parametros = new HashMap<>();
        parametros.put("do", "download_track");
        parametros.put("key", "YOUR_API_KEY");
        parametros.put("email", Aplicacion.instance.multitrackSettings.user);
        parametros.put("password", Aplicacion.instance.multitrackSettings.password);
        parametros.put("id", String.valueOf(selectedTrack.id));
        parametros.put("wp", "1");
        parametros.put("photo", getphotos);
        parametros.put("lang", Locale.getDefault().getLanguage());

        // Every download writes to the same temp path, so a later download replaces the file of an
        // earlier one.
        FileDownloader.downloadFileAsync("https://multitrack.example/multitracking4/app/", Aplicacion.instance.settings.tempDir
                + ".temp.kmz", parametros, new FileDownloader.FileCallback() {
            @Override
            public void onComplete(File file) {
                // A null or missing file means the download failed and leads to the failure toast
                // below.
                if (file != null && file.exists()) {
                    // In the focused-view path the progress dialog is not dismissed here;
                    // loadTrack dismisses it when it finishes.
                    if (view) { // goes to the focused view
                        // load track in background
                        loadTrack(file.getAbsolutePath());
                    } else { // goes to the selector normal view
                        dismissProgress();
                        Intent intent = new Intent(ActivityDownloadTracks.this, ActivityRutaVistaSelector.class);
                        intent.putExtra("rutaPath", file.getAbsolutePath());
                        intent.putExtra("aw", TrackDatabase.DbLocation.MISRUTAS.toString());
                        intent.putExtra("sitios", true);

                        // The server id and owner are passed along with the file path so the
                        // selector can link the local file to the server track.
                        intent.putExtra("idServer", selectedTrack.id);
                        intent.putExtra("userServer", selectedTrack.user);

                        startActivityForResult(intent, 0);
                    }
                } else {
                    // The progress dialog is closed on failure as well.
                    dismissProgress();
                    Aplicacion.instance.showToast(R.string.msg_trck_ko, Toast.LENGTH_LONG);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The search icon is added only in panel mode, since the friend and own-data lists have a
        // fixed query.
        if (friendEmail == null && !myDataMode) {
            MenuItem item = menu.addSubMenu(0, 499, 0, "").getItem();
            item.setIcon(R.drawable.aw_descarga_publ);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /**
     * The current load thread; volatile because the load thread reads it to check whether it has
     * been cancelled or replaced, while the UI thread sets or clears it.
     */
    private volatile StoppableThread downloadThread;

    private void loadTrack(final String path) {
        // A new load asks any earlier load to stop and then replaces it in the field, so the
        // earlier thread fails its identity check and does not save.
        if (downloadThread != null)
            downloadThread.requestStop();
        // The selection is copied into a final local so that a later tap changing selectedTrack
        // does not change the track being loaded.
        final SearchTracksMessageHandler.TrackSearched paux = selectedTrack;
        // load track in background
        downloadThread = new StoppableThread() {
            @Override
            public void run() {
                Track track;
                // The extension is the last three characters, lowercased; for the ".temp.kmz" path
                // from downloadTrack this is "kmz", and that tells loadRoute how to read the file.
                String fext = path.substring(path.length() - 3, path.length())
                        .toLowerCase(Locale.getDefault()); // file extension
                track = RutaTracker.loadRoute(path, null, fext, false);
                boolean isMyFriend = false;
                // If loadRoute returns null, the loop is skipped and the failure toast below is
                // shown.
                if (track != null) {
                    // extract author to check if is a friend
                    isMyFriend = FriendManager.friendNames.contains(paux.userEmail);

                    // populate the navigation data if loaded
                    track.storage = TrackDatabase.DbLocation.MISRUTAS;
                    // Fields from the search result are copied onto the track before it is saved.
                    track.location = paux.city;
                    track.name = paux.userEmail;
                    track.creationTime = paux.id;
                    track.colorIndex = paux.difficulty;
                    track.lineStyle = paux.shared;
                    track.author = paux.country;
                    track.pointTotal = paux.type;

                    // set different styles for friends
                    for (Waypoint wpt : track.waypoints) {
                        // Every waypoint is tagged with the route store and gets the city, email
                        // and country of the search result.
                        wpt.source = TrackDatabase.DbLocation.MISRUTAS;
                        wpt.address = paux.city;
                        wpt.phone = paux.userEmail;
                        wpt.email = paux.country;
                        if (isMyFriend) {
                            // For tracks whose author email is in the friend list, each waypoint
                            // type and each icon type is replaced by the type whose code is 10000
                            // higher.
                            wpt.type = Waypoint.TYPES.getTypeByCode(wpt.type.code + 10000);
                            // icons
                            if (wpt.typeIcons != null) {
                                for (int i = 0, nt = wpt.typeIcons.length; i < nt; i++) {
                                    wpt.typeIcons[i] = Waypoint.TYPES.getTypeByCode(wpt.typeIcons[i].code + 10000);
                                }
                            }
                        }
                    }

                }
                // Saving the track, opening the selector and closing the progress happen only
                // while this load has not been cancelled or replaced.
                if (downloadThread == this) {
                    // save() returning -1 or less counts as failure; on success, setResult(1)
                    // tells the caller that the local store changed.
                    if (track != null && track.save() > -1) {
                        Aplicacion.instance.showToast(R.string.msg_trck_ok, Toast.LENGTH_LONG);
                        setResult(1);
                        // opens a new selector view for the downloaded track if still open
                        if (!isFinishing()) {
                            // Recording the new database id on the result makes the list show its
                            // saved icon and makes the chooser offer the local option next time.
                            paux.offlineId = track.databaseId;
                            Intent i = new Intent(ActivityDownloadTracks.this, ActivityRutaVistaSelector.class);
                            i.putExtra("rutaId", track.databaseId);
                            i.putExtra("route", track.databaseId);
                            i.putExtra("aw", TrackDatabase.DbLocation.MISRUTAS.toString());
                            i.putExtra("sitios", true);
                            startActivityForResult(i, 0);
                        }
                    } else {
                        Aplicacion.instance.showToast(R.string.msg_trck_ko, Toast.LENGTH_LONG);
                    }
                    // stops the progress
                    dismissProgress();
                }
            }
        };
        downloadThread.start();
    }

    /**
     * Called to recreate the state of a previous instance (except dialogs)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Dropping the saved dialog state stops the framework from rebuilding the panel or chooser
        // after recreation; onCreate has already run its own entry path by then.
        if (savedInstanceState.getBundle("android:savedDialogs") != null) {
            savedInstanceState.remove("android:savedDialogs");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unsubscribing here mirrors the subscribe in onResume, so the listener only refreshes the
        // list while the activity is in the foreground.
        Aplicacion.instance.getTrackStore().unsubscribe(RefreshEvent.TYPE, dataListener);
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((TrackListAdapter) getListAdapter()).notifyDataSetChanged();
        // The list is refreshed first to pick up changes made while paused, then refresh events
        // are received until onPause.
        Aplicacion.instance.getTrackStore().subscribe(RefreshEvent.TYPE, dataListener);
        FlurryAgent.setReportLocation(false);
        FlurryAgent.setContinueSessionMillis(180000L);
        FlurryAgent.setCaptureUncaughtExceptions(false);
        // The analytics session is started here and ended in onPause, so each visible period is
        // one session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    // data listener
    private SessionListener dataListener = new SessionListener() {
        // A refresh event from the track store only redraws the list, so saved icons and similar
        // fields are shown again from the current objects.
        @Override
        public void onSessionEvent(RefreshEvent event) {
            ((TrackListAdapter) getListAdapter()).notifyDataSetChanged();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            // Reopens the same managed search panel, with the values entered before.
            case 499: // busqueda
                showDialog(2244);
                returnValue = true;
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return returnValue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child screen that returns extras hands off to the map screen: the extras and result
        // code are forwarded with mode 32, and this activity finishes.
        if (data != null && data.getExtras() != null && !data.getExtras().isEmpty()) {
            Intent naux = new Intent(this, ActivityMap2.class);
            naux.putExtras(data.getExtras());
            naux.putExtra("modo", 32);
            naux.putExtra("resultCode", resultCode);
            finish();
            startActivity(naux);
        } else { // results from focused view
            // A return without extras and with result code 666 repeats the focused-view download
            // for the same selection.
            if (resultCode == 666 && selectedTrack != null) {
                downloadTrack("1", true);
            }
        }
    }

    /**
     * Builds each row from searchResults; getItem and getItemId return the position, and the row's
     * tag carries the result itself for the click listeners.
     */
    class TrackListAdapter extends BaseAdapter {
        public TrackListAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return searchResults.size();
        }

        @Override
        public Object getItem(int position) {
            // Callers needing the result read it from the row's tag, not from getItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every view below is set on each call, including those
            // that may have been hidden for an earlier result.
            View v = convertView;
            if (v == null) {
                LayoutInflater li = getLayoutInflater();
                v = li.inflate(R.layout.aw_down_tracklist, null);
            }

            TextView tv_user = (TextView) v.findViewById(R.id.tv_user);
            TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
            TextView tv_dur = (TextView) v.findViewById(R.id.tv_dur);
            TextView tv_dificultad = (TextView) v.findViewById(R.id.tv_dificultad);
            TextView tv_rate = (TextView) v.findViewById(R.id.tv_rate);
            TextView tv_tipo = (TextView) v.findViewById(R.id.tv_tipo);
            TextView tv_desnivel = (TextView) v.findViewById(R.id.tv_desnivel);
            TextView tv_creada = (TextView) v.findViewById(R.id.tv_creada);
            TextView tv_dist = (TextView) v.findViewById(R.id.tv_dist);
            TextView tv_ciudad = (TextView) v.findViewById(R.id.tv_ciudad);
            TextView tv_sitios = (TextView) v.findViewById(R.id.tv_sitios);

            ImageView im_mapa = (ImageView) v.findViewById(R.id.im_mapa);

            SearchTracksMessageHandler.TrackSearched trd = searchResults.get(position);
            // Friend lists hide the user column because every row has the same owner.
            if (friendEmail == null)
                tv_user.setText(trd.user);
            else
                tv_user.setVisibility(View.GONE);
            tv_name.setText(trd.name);
            Resources res = getResources();
            // trabaja con tiempo, horas
            long h = trd.timeTotal / 3600;
            // timeTotal is in seconds and is split like the banner time, for example 3660 gives
            // "01:01 h:m".
            long m = (trd.timeTotal - h * 3600) / 60;
            tv_dur.setText(String.format("%02d:%02d h:m", h, m));
            // difficulty and type are used as direct indexes into the string arrays, so they must
            // be within the arrays' bounds.
            tv_dificultad.setText(res.getStringArray(R.array.entries_list_difficult)[trd.difficulty]);
            tv_rate.setText(decimalFormat.format(trd.rate) + " (" + trd.rateCount + " "
                    + getString(R.string.aw_comentarios) + " )");
            tv_tipo.setText(res.getStringArray(R.array.entries_list_ruta_tipo)[trd.type]);
            // The server time is in seconds, so it is multiplied by 1000 for Date.
            tv_creada.setText(dataFormat.format(new Date(trd.time * 1000L)));

            double sd = trd.disTotal * Aplicacion.instance.settings.distanceFactor;
            tv_dist.setText(decimalFormat.format(sd) + Aplicacion.instance.settings.distanceUnit);
            double da = trd.altGain * Aplicacion.instance.settings.altitudeFactor;
            tv_desnivel.setText(decimalFormat.format(da) + Aplicacion.instance.settings.altitudeUnit);
            tv_ciudad.setText(trd.city);
            tv_sitios.setText(String.valueOf(trd.wp));

            // show/hide download icon
            ImageView im_social = (ImageView) v.findViewById(R.id.im_social);
            // offlineId is -1 until the track has been saved locally, so the icon marks results
            // that already have a local copy.
            if (trd.offlineId > -1)
                im_social.setVisibility(View.VISIBLE);
            else
                im_social.setVisibility(View.GONE);

            // map image
            if (trd.mapTrack != null) {
                // The bitmap is checked again after loadBitmap; if it is still null, the map image
                // is hidden.
                if (trd.mapTrack.bitmap == null)
                    trd.mapTrack.prepareBitmap(Waypoint.Anchor.CENTRO_ABAJO);
                if (trd.mapTrack.bitmap != null) {
                    im_mapa.setVisibility(View.VISIBLE);
                    im_mapa.setImageBitmap(trd.mapTrack.bitmap);
                } else
                    im_mapa.setVisibility(View.GONE);
            } else
                im_mapa.setVisibility(View.GONE);

            // set the current selected track
            v.setOnClickListener(trackClickListener);
            v.setOnLongClickListener(trackDetailListener);
            // The tag set here is what trackClickListener and trackDetailListener read back.
            v.setTag(trd);
            return v;
        }
    }

    /**
     * A tap records the row's result as selectedTrack and opens the chooser (dialog 99), which
     * reads that selection.
     */
    private View.OnClickListener trackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedTrack = (SearchTracksMessageHandler.TrackSearched) v.getTag();
            // process the object
            showDialog(99);
        }
    };

    // A long press opens the server track's detail screen (data, map, comments and rating).
    private View.OnLongClickListener trackDetailListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The result object itself is passed as an extra, so TrackSearched must be storable in
            // an Intent.
            Intent i = new Intent(ActivityDownloadTracks.this, ActivityRutaDetall.class);
            i.putExtra("ruta", (SearchTracksMessageHandler.TrackSearched) v.getTag());
            startActivityForResult(i, 0);
            return true;
        }
    };

    // list of search results
    private ArrayList<SearchTracksMessageHandler.TrackSearched> searchResults = new ArrayList<>();

    // handler that receives performed actions in the background (request finished, process data...) without leaking memory
    static class TrackMessageHandler extends Handler {

        /**
         * The handler keeps only a weak reference, so a pending request does not keep a destroyed
         * activity in memory.
         */
        private final WeakReference<ActivityDownloadTracks> activityRef;

        public TrackMessageHandler(ActivityDownloadTracks activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityDownloadTracks auxThis = activityRef.get();
            // Replies arriving after the activity is gone or finishing are dropped.
            if (auxThis == null || auxThis.isFinishing()) {
                return;
            }

            // The two status codes only show a toast and close the progress; any other message is
            // treated as a reply body.
            if (msg.what == 268431362) { // ko
                Toast.makeText(auxThis, R.string.msg_trck_ko, Toast.LENGTH_LONG).show();
                try {
                    auxThis.progressDialog.dismiss();
                } catch (Exception e) {
                }
                return;
            } else if (msg.what == 268431361) { // ok
                Toast.makeText(auxThis, R.string.msg_trck_ok, Toast.LENGTH_LONG).show();
                try {
                    auxThis.progressDialog.dismiss();
                } catch (Exception e) {
                }
                return;
            } else { // contiene respuesta
                // The reply text is stored in the message bundle under "RESPONSE".
                String respuesta = msg.getData().getString("RESPONSE");
                // In MYDATA mode the stats reply is the first of two steps; on any parse failure
                // the progress is closed and mode returns to NONE.
                if (auxThis.mode == SearchMode.MYDATA) { // gets my data and launches the query with it
                    StatsParser.StatsResult es;
                    try {
                        es = auxThis.friendParser.parse(respuesta);
                    } catch (Exception e) {
                        Toast.makeText(auxThis, R.string.error_irrecuperable, Toast.LENGTH_LONG)
                                .show();
                        auxThis.dismissProgress();
                        auxThis.mode = SearchMode.NONE;
                        return;
                    }
                    // A parsed result without friend data is treated the same as a parse failure.
                    if (es != null && es.friend != null) {
                        auxThis.showFriend(es);
                        auxThis.mode = SearchMode.TRACKS;
                        // mode switches to TRACKS before the second request so its reply goes to
                        // the track branch; the stats level is sent as the second search argument,
                        // and the progress dialog stays up.
                        auxThis.searchService.searchTrack(Aplicacion.instance.multitrackSettings.user,
                                Aplicacion.instance.multitrackSettings.password, "", String.valueOf(es.friend.level), "", "",
                                "", "", "", "", "", "", "", "100000", Locale.getDefault().getLanguage());
                    } else {
                        Toast.makeText(auxThis, R.string.error_irrecuperable, Toast.LENGTH_LONG)
                                .show();
                        auxThis.dismissProgress();
                        auxThis.mode = SearchMode.NONE;
                    }
                    return;
                } else if (auxThis.mode == SearchMode.TRACKS) {
                    // The progress dialog is closed before parsing, so a parse failure only needs
                    // a toast.
                    auxThis.dismissProgress();
                    // track search request
                    SearchTracksMessageHandler.SearchResponse rf;
                    try {
                        rf = auxThis.searchHandler.parseResponse(respuesta);
                    } catch (Exception e) {
                        Toast.makeText(auxThis, R.string.error_irrecuperable, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (rf == null) {
                        Toast.makeText(auxThis, R.string.error_irrecuperable, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Old results are cleared only after a reply parses, so a failed search
                        // keeps the previous list.
                        auxThis.searchResults.clear();
                        // The comparator returns d2.time - d1.time, so the later track comes
                        // first: times 200 and 100 give 200 - 100 = 100 > 0 when comparing the 100
                        // entry to the 200 entry.
                        Collections.sort(rf.tracks, new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareByDate((SearchTracksMessageHandler.TrackSearched) lhs,
                                        (SearchTracksMessageHandler.TrackSearched) rhs);
                            }

                            public int compareByDate(SearchTracksMessageHandler.TrackSearched d1,
                                                     SearchTracksMessageHandler.TrackSearched d2) {
                                return (int) (d2.time - d1.time);
                            }
                        });
                        auxThis.searchResults.addAll(rf.tracks);
                        // Reversing the date-sorted copy leaves the list ordered oldest first.
                        Collections.reverse(auxThis.searchResults);
                        ((TrackListAdapter) auxThis.getListAdapter()).notifyDataSetChanged();
                        // In panel mode an empty result reopens the search panel; friend and
                        // own-data lists only show the toast.
                        if (auxThis.searchResults.size() == 0) {
                            Aplicacion.instance.showToast(R.string.aw_no_data_found, Toast.LENGTH_LONG);
                            if (auxThis.friendEmail == null && !auxThis.myDataMode)
                                auxThis.showDialog(2244);
                        }
                        // mode returns to NONE only after a successful parse.
                        auxThis.mode = SearchMode.NONE;
                    }
                }
            }
        }
    }
}
