/*
 * Lets the user define a WMS map source: it fetches the server's capabilities in the background,
 * lets the user pick layers, can download one test tile, and saves the result to the map database.
 * The shared wmsConfig carries the data through each step. The capabilities fetch creates it,
 * choosing layers fills in layers, style and credentials and builds a MapConfig with its
 * downloader, and the create button stores it. Background work reports back through WmsHandler
 * messages: 0 carries a test tile, 1 a successful save, 2 a failed save. Layers must be chosen
 * first, because only then are the test and create buttons enabled.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;

import java.lang.ref.WeakReference;
import java.util.Locale;

import unnamed.CapabilitiesParser;
import unnamed.MapConfig;
import unnamed.MapDatabase;
import unnamed.MapProjection;
import unnamed.MapSourceRegistry;
import unnamed.ProtocolFactory;
import unnamed.ScreenOrientation;
import unnamed.Tile;
import unnamed.Protocol;
import unnamed.UrlBuilders;
import unnamed.ViewCleaner;

public class ActivityWmsCreation extends Activity {
    private Aplicacion app;
    private EditText urlText;
    private EditText zoomText;
    private EditText latText;
    private EditText minZoomText;
    private EditText maxZoomText;
    private EditText lonText;
    private EditText nameText;
    private EditText styleText;
    private EditText userText;
    private EditText passText;
    private Button okUrlButton;
    private Button testButton;
    private Button createButton;
    private Button selectLayersButton;
    private CheckBox downloadCheckBox;
    private CheckBox cacheCheckBox;
    private CheckBox sslCheckBox;
    private TextView httpLabel;
    private ProgressDialog progressDialog;
    private ImageView testImage;
    private double latitude;
    private double longitude;
    /**
     * Parallel arrays filled by the capabilities fetch: index i is the same layer in both, titles
     * are shown in the dialog and names go into the request URL.
     */
    private String[] layerNames;
    private String[] layerTitles;
    /**
     * Chosen layer names joined by commas, for example "a,c"; empty when none are ticked.
     */
    private String selectedLayers;
    /**
     * Set in onPause and cleared in onResume, so a fetch that finishes after pausing does not open
     * the layer dialog.
     */
    private boolean paused;
    private MapSourceRegistry.WmsServiceEntry wmsConfig;
    private MapConfig map;
    /**
     * True only when an existing entry was loaded and the "modo" extra was true; saving then
     * deletes the entry for wmsId before inserting.
     */
    private boolean editMode;
    private int wmsId;
    /**
     * Stays null until createMap runs after a layer choice; each rebuild stops the previous one
     * first.
     */
    private Protocol mapDownloader;
    /**
     * Captured in onPrepareDialog so onPause can dismiss whatever dialog is showing.
     */
    private Dialog currentDialog;

    private Handler handler = new WmsHandler(this);

    /**
     * Holds the activity weakly, so a message still queued after the screen closes is dropped
     * instead of keeping the activity alive.
     */
    static class WmsHandler extends Handler {
        private final WeakReference<ActivityWmsCreation> activityRef;

        public WmsHandler(ActivityWmsCreation activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityWmsCreation activity = activityRef.get();
            if (activity != null) {
                // Message 0 comes from the downloader with the fetched Tile; its bitmap is shown
                // only if the screen is still open.
                if (msg.what == 0) {
                    Tile t = (Tile) msg.obj;
                    if ((t != null) && !(activity.isFinishing())) {
                        Bitmap bmp = t.bitmap;
                        if (bmp != null) {
                            activity.testImage.setImageBitmap(bmp);
                        }
                    }
                } else if (msg.what == 1) {
                    Aplicacion.instance.showToast(R.string.wms_ok, 1);
                    activity.finish();
                } else if (msg.what == 2) {
                    Aplicacion.instance.showToast(R.string.wms_ko, 1);
                }
                // Runs for every message: the progress dialog is closed and the downloader is
                // stopped, emptied and detached, so one tile ends a test.
                activity.hideProgress();
                if (activity.mapDownloader != null) {
                    activity.mapDownloader.stop();
                    activity.mapDownloader.clearCache();
                    activity.mapDownloader.setListenerHandler(null);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        ViewCleaner.clean(findViewById(android.R.id.content));
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(Aplicacion.themeResId);
        super.onCreate(savedInstanceState);

        app = Aplicacion.instance;
        // While the application is still in the INICIANDO state the screen closes before inflating
        // its layout; the return matters because none of the views below would exist.
        if (app.getState() == Aplicacion.AppState.INICIANDO) {
            finish();
            return;
        }
        app.applyLocale();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wms_creation);

        // The dialog-style window takes the full width but only the height its content needs.
        getWindow().setLayout(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);

        urlText = (EditText) findViewById(R.id.Et_url);
        zoomText = (EditText) findViewById(R.id.Et_z);
        latText = (EditText) findViewById(R.id.Et_lat);
        minZoomText = (EditText) findViewById(R.id.Et_minz);
        maxZoomText = (EditText) findViewById(R.id.Et_maxz);
        lonText = (EditText) findViewById(R.id.Et_lon);
        nameText = (EditText) findViewById(R.id.Et_name);
        styleText = (EditText) findViewById(R.id.Et_style);
        userText = (EditText) findViewById(R.id.Et_user);
        passText = (EditText) findViewById(R.id.Et_pass);
        httpLabel = (TextView) findViewById(R.id.Tv_http);
        downloadCheckBox = (CheckBox) findViewById(R.id.cb_down);
        cacheCheckBox = (CheckBox) findViewById(R.id.cb_cache);
        sslCheckBox = (CheckBox) findViewById(R.id.cb_ssl);
        // The label holds the scheme that is prepended to the URL field; user and password fields
        // are shown only for https.
        sslCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    httpLabel.setText("https://");
                    userText.setVisibility(View.VISIBLE);
                    passText.setVisibility(View.VISIBLE);
                } else {
                    httpLabel.setText("http://");
                    userText.setVisibility(View.GONE);
                    passText.setVisibility(View.GONE);
                }
            }
        });
        testImage = (ImageView) findViewById(R.id.Iv_test);

        okUrlButton = (Button) findViewById(R.id.Bt_ok_url);
        okUrlButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                String serverAddr = urlText.getText().toString();
                if (serverAddr.startsWith("http://")) {
                    String newAddr = serverAddr.substring(7);
                    urlText.setText(newAddr);
                    sslCheckBox.setChecked(false);
                } else if (serverAddr.startsWith("https://")) {
                    String newAddr = serverAddr.substring(8);
                    sslCheckBox.setChecked(true);
                    urlText.setText(newAddr);
                }
                AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {

                    @Override
                    protected Boolean doInBackground(String... params) {
                        try {
                            wmsConfig = CapabilitiesParser.fetchCapabilities(
                                    params[0], params[1], params[2]);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Boolean.FALSE;
                        }
                        // The two calls differ only in the flag; their results become the names
                        // and titles arrays read in onPostExecute.
                        layerNames = CapabilitiesParser.layerNames(wmsConfig, false);
                        layerTitles = CapabilitiesParser.layerNames(wmsConfig, true);
                        return Boolean.TRUE;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        hideProgress();
                        if (result) {
                            // A successful fetch with zero layers is treated like a failure: the
                            // controls are reset and a no-layers message is shown.
                            if (layerNames != null && layerNames.length > 0) {
                                selectLayersButton.setEnabled(true);
                                if (!paused) {
                                    showDialog(1);
                                }
                            } else {
                                selectLayersButton.setEnabled(false);
                                selectLayersButton.setText("");
                                testButton.setEnabled(false);
                                createButton.setEnabled(false);
                                Aplicacion.instance.showToast(R.string.err_nolayers, Toast.LENGTH_LONG);
                            }
                        } else {
                            selectLayersButton.setEnabled(false);
                            selectLayersButton.setText("");
                            testButton.setEnabled(false);
                            createButton.setEnabled(false);
                            Aplicacion.instance.showToast(R.string.err_wms, Toast.LENGTH_LONG);
                        }
                    }
                }.execute(httpLabel.getText().toString() + urlText.getText().toString(),
                        userText.getText().toString(),
                        passText.getText().toString());
                // The progress dialog can be cancelled, which cancels the task with interruption;
                // a cancelled AsyncTask skips onPostExecute.
                showProgress(getString(R.string.proceso_largo), new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        task.cancel(true);
                    }

                });

            }

        });

        testButton = (Button) findViewById(R.id.Bt_test);
        testButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                int zoom;
                String latS;
                String lonS;
                double lat;
                double lon;

                // The zoom must be an integer from 0 to 20 because it indexes map.levels; any
                // parse error or value out of range shows the same message.
                try {
                    String zoomStr = zoomText.getText().toString();
                    zoom = Integer.parseInt(zoomStr);
                    if (zoom < 0 || zoom > 20)
                        throw new Exception();
                } catch (Exception e) {
                    Aplicacion.instance.showToast(R.string.err_zoomtest, Toast.LENGTH_LONG);
                    return;
                }

                // Both coordinates must parse as plain decimals; the prefilled values use a dot,
                // so they always do.
                try {
                    latS = latText.getText().toString();
                    lonS = lonText.getText().toString();
                    lat = Double.parseDouble(latS);
                    lon = Double.parseDouble(lonS);
                } catch (Exception e) {
                    Aplicacion.instance.showToast(R.string.err_latlon, Toast.LENGTH_LONG);
                    return;
                }

                // Testing needs the downloader built by createMap, and a false return from start4
                // is reported as a map open error.
                if ((mapDownloader == null) || (!mapDownloader.start4())) {
                    Aplicacion.instance.showToast(R.string.error_open_map, Toast.LENGTH_LONG);
                    return;
                }

                // Cancelling stops and detaches the downloader the same way the handler does after
                // a tile arrives.
                showProgress(getString(R.string.proceso_largo), new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (mapDownloader != null) {
                            mapDownloader.stop();
                            mapDownloader.clearCache();
                            mapDownloader.setListenerHandler(null);
                        }
                    }

                });
                // The cache is limited to one entry and emptied, and the handler is attached
                // before the request, so the tile message reaches WmsHandler.
                mapDownloader.setCacheSize(1);
                mapDownloader.setListenerHandler(handler);
                mapDownloader.clearCache();

                // The projection of the chosen level turns the coordinates into pixel coordinates.
                MapProjection proj = map.levels[zoom].getProjection();
                int[] c = new int[2];
                // For example, pixel (1000, 513) gives tile column 3 and row 2, passed as one list
                // of columns and one list of rows.
                proj.latLonToPixelsInt(lat, lon, c);

                // pixel coordinates to tile indices (256 px tiles)
                mapDownloader.getTiles(map.levels[zoom].zoom, new int[][]{{c[0] / 256}, {c[1] / 256}}, 1);

            }

        });

        createButton = (Button) findViewById(R.id.Bt_create);
        createButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name is rejected before anything in wmsConfig is changed.
                String name = nameText.getText().toString();
                if (name.length() == 0) {
                    Aplicacion.instance.showToast(R.string.error_nombre, Toast.LENGTH_LONG);
                    return;
                }

                wmsConfig.name = name;
                String maxZoomStr;
                String minZoomStr;

                maxZoomStr = maxZoomText.getText().toString();
                minZoomStr = minZoomText.getText().toString();

                // Both values are parsed before clamping, so a non-number in either aborts the
                // save. Each is clamped to 0..20, e.g. 25 becomes 20 and -3 becomes 0; min is not
                // compared with max.
                try {
                    wmsConfig.maxZoom = Integer.parseInt(maxZoomStr);
                    wmsConfig.minZoom = Integer.parseInt(minZoomStr);
                    wmsConfig.minZoom = Math.min(20, Math.max(0, wmsConfig.minZoom));
                    wmsConfig.maxZoom = Math.min(20, Math.max(0, wmsConfig.maxZoom));
                } catch (Exception e) {
                    Aplicacion.instance.showToast(R.string.err_zoomtest, Toast.LENGTH_LONG);
                    return;
                }

                boolean cache = cacheCheckBox.isChecked();
                boolean download = downloadCheckBox.isChecked();
                String style = styleText.getText().toString();

                wmsConfig.cacheable = cache;
                wmsConfig.downloadable = download;
                // The style is turned into a query fragment: "styles=x" becomes "&styles=x", an
                // empty field becomes "&styles=", and "&foo=1" becomes "&foo=1&styles=". The check
                // for "styles" ignores case.
                wmsConfig.style = (style.length() > 0 && !style.startsWith("&")) ? "&" + style : style;
                if (!wmsConfig.style.toLowerCase().contains("styles")) {
                    wmsConfig.style += "&styles=";
                }
                // Empty user or password fields keep whatever value wmsConfig already holds.
                String user = userText.getText().toString();
                if (user.length() > 0) {
                    wmsConfig.firstMapFile = user;
                }
                String pass = passText.getText().toString();
                if (pass.length() > 0) {
                    wmsConfig.secondMapFile = pass;
                }

                // No cancel listener is passed, so the dialog cannot be cancelled; it closes when
                // the handler gets message 1 or 2.
                showProgress(getString(R.string.proceso_largo), null);

                // Database work runs on a worker thread and reports only through handler messages.
                new Thread() {
                    public void run() {
                        MapDatabase mapDatabase;
                        mapDatabase = MapDatabase.getInstance();
                        try {
                            mapDatabase.open();
                            if (editMode) mapDatabase.deleteWms(wmsId);
                            // A row id of -1 or less means the insert failed. On success the
                            // source tree is requested from the registry before message 1 closes
                            // the screen.
                            if (mapDatabase.insertWms(wmsConfig) > -1) {
                                app.mapSourceRegistry.getSourceTree(true);
                                handler.sendEmptyMessage(1);
                            } else {
                                handler.sendEmptyMessage(2);
                            }
                        } catch (Exception e) {
                            handler.sendEmptyMessage(2);
                            return;
                        } finally {
                            // The close in finally also runs after the return in the catch block.
                            mapDatabase.close();
                        }
                    }
                }.start();

            }
        });

        selectLayersButton = (Button) findViewById(R.id.Bt_selelect_layers);
        selectLayersButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Guards the dialog, which sizes its selection array from layerNames.
                if (layerNames != null && layerNames.length > 0) {
                    showDialog(1);
                }
            }

        });

        // prefill the test coordinates with the last known location
        Location lastloc = null;
        // Tries the network provider first and GPS second. Any exception, such as a missing
        // permission, is swallowed and the fields stay empty.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            lastloc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastloc == null)
                lastloc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        if (lastloc != null) {
            latitude = lastloc.getLatitude();
            longitude = lastloc.getLongitude();
            // Locale.US forces a dot as the decimal point so Double.parseDouble can read it back,
            // e.g. 40.41677 is shown as "40.4168".
            latText.setText(String.format(Locale.US, "%.4f", latitude));
            lonText.setText(String.format(Locale.US, "%.4f", longitude));
        }

        ScreenOrientation.applyScreenOrientation(this);

        Intent i = getIntent();
        // The default of -1 means a new source; any other value loads a stored entry.
        wmsId = i.getIntExtra("idWms", -1);
        if (wmsId > -1) {
            MapSourceRegistry.WmsServiceEntry wms;
            MapDatabase db = MapDatabase.getInstance();
            try {
                db.open();
                // The extra is offset by 18000 from the database key, so an idWms of 18005 reads
                // record 5.
                wms = db.readWms((long) (wmsId - 18000));
            } catch (Exception e) {
                wms = null;
            } finally {
                db.close();
            }
            if (wms != null) {
                urlText.setText(wms.url);
                minZoomText.setText(String.valueOf(wms.minZoom));
                maxZoomText.setText(String.valueOf(wms.maxZoom));
                styleText.setText(wms.style);
                userText.setText(wms.firstMapFile);
                passText.setText(wms.secondMapFile);
                cacheCheckBox.setChecked(wms.cacheable);
                downloadCheckBox.setChecked(wms.downloadable);
                editMode = i.getBooleanExtra("modo", false);
                nameText.setText(wms.name);
                // Simulates a click on the URL button, so a stored entry's capabilities are
                // fetched again and the layer dialog opens.
                okUrlButton.performClick();
            }
        }
    }

    /**
     * Always dismisses on the UI thread; a failed dismiss is only logged, and the field is cleared
     * either way.
     */
    private void hideProgress() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    Log.e("oruxmaps->", "error dismissing dialog");
                }
                progressDialog = null;

            }
        });
    }

    /**
     * The dialog can be cancelled only when a listener is given. Overriding onSearchRequested
     * keeps the search key from acting while it shows.
     */
    private void showProgress(String message, DialogInterface.OnCancelListener onCancelListener) {
        ProgressDialog dialog = new ProgressDialog(ActivityWmsCreation.this) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(onCancelListener != null);
        dialog.setOnCancelListener(onCancelListener);
        progressDialog = dialog;
        progressDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen dismisses dialogs, stops any test download, closes progress and
        // finishes the activity, so no work survives a pause.
        paused = true;
        if (currentDialog != null && currentDialog.isShowing()) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
            }
        }
        if (mapDownloader != null) {
            mapDownloader.stop();
            mapDownloader.clearCache();
            mapDownloader.setListenerHandler(null);
        }
        hideProgress();
        finish();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        currentDialog = dialog;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                // A fresh, all-unchecked array is built each time, because every button and cancel
                // path calls removeDialog and forces a rebuild.
                final boolean selected[] = new boolean[layerNames.length];
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.select_layers)
                        .setMultiChoiceItems(layerTitles, selected, new DialogInterface.OnMultiChoiceClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                selected[which] = isChecked;
                            }

                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removing the dialog makes the next showDialog(1) use the current
                                // layer arrays.
                                removeDialog(1);
                                StringBuilder layers = new StringBuilder();
                                // Joins the ticked names: ticks [true, false, true] over names a,
                                // b, c give "a,c" once the trailing comma is dropped.
                                for (int i = 0; i < selected.length; i++) {
                                    if (selected[i]) {
                                        layers.append(layerNames[i]).append(",");
                                    }
                                }
                                if (layers.length() > 0) layers.deleteCharAt(layers.length() - 1);
                                selectedLayers = layers.toString();
                                selectLayersButton.setText(selectedLayers);
                                if (selectedLayers.length() > 0) {
                                    testButton.setEnabled(true);
                                    createButton.setEnabled(true);
                                    // Builds the downloader right away so the test button has one
                                    // to use.
                                    createMap();
                                } else {
                                    testButton.setEnabled(false);
                                    createButton.setEnabled(false);
                                }
                            }

                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(1);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                removeDialog(1);
                            }
                        })
                        .create();
                dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.aw_fondo_menus2));
                break;
        }
        return dialog;
    }

    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
        FlurryAgent.setReportLocation(false);
        // Sessions continue across gaps of up to three minutes (180000 ms).
        FlurryAgent.setContinueSessionMillis(1000 * 60 * 3);
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    /**
     * Rebuilds the test map from wmsConfig and the form. The URL template keeps four %f
     * placeholders for the bounding box and asks for 256 by 256 tiles.
     */
    private void createMap() {
        if (mapDownloader != null) {
            mapDownloader.stop();
            mapDownloader.clearCache();
            mapDownloader.setListenerHandler(null);
        }
        String url;
        // A uid of -1 marks the source as not yet stored.
        wmsConfig.uid = -1;
        wmsConfig.layers = selectedLayers;
        wmsConfig.style = styleText.getText().toString();
        if (wmsConfig.style.length() > 0 && !wmsConfig.style.startsWith("&")) {
            wmsConfig.style = "&" + wmsConfig.style;
        }
        if (!wmsConfig.style.toLowerCase().contains("styles")) {
            wmsConfig.style += "&styles=";
        }
        // wmsConfig.url is joined directly to "version=", so it must already end with "?" or "&".
        url = wmsConfig.url
                + "version=1.1.1&request=GetMap&Layers="
                + wmsConfig.layers
                + wmsConfig.style
                + "&SRS="
                + wmsConfig.coordinateSystem
                + "&BBOX=%f,%f,%f,%f&width=256&height=256&format="
                + wmsConfig.format;
        String user = userText.getText().toString();
        if (user.length() > 0) {
            wmsConfig.firstMapFile = user;
        }
        String pass = passText.getText().toString();
        if (pass.length() > 0) {
            wmsConfig.secondMapFile = pass;
        }

        // Only the exact string "EPSG:4326" takes the spherical Mercator branch; any other system
        // is parsed as a UTM zone.
        if (wmsConfig.coordinateSystem.equals("EPSG:4326")) {
            map = MapSourceRegistry.getInstance().createSource(
                    "WMS:" + wmsConfig.name,
                    wmsConfig.uid,
                    url,
                    wmsConfig.website,
                    0,
                    20,
                    MapSourceRegistry.Projection.MERCATORESFERICA);
        } else {
            // The parsed array holds a zone number at index 1 and a hemisphere letter at index 0,
            // which is passed as true only for "N".
            Object[] params = MapSourceRegistry.WmsServiceEntry.parseUtmZone(wmsConfig.coordinateSystem);
            map = MapSourceRegistry.getInstance().createUtmSource(
                    "WMS:" + wmsConfig.name,
                    wmsConfig.uid,
                    url,
                    wmsConfig.website,
                    0,
                    20,
                    (Integer) params[1],
                    "N".equals(params[0]));
        }
        // Credentials are attached to the map only when both user and password are set.
        if (wmsConfig.firstMapFile != null && wmsConfig.secondMapFile != null) {
            map.mapFiles = new String[]{wmsConfig.firstMapFile, wmsConfig.secondMapFile};
        }
        map.mapFileName = "3.2b";
        map.smoothing = false;
        // The URL builder and then the downloader are created last, after every map field is set.
        map.mapFormat = UrlBuilders.forSource(map);
        mapDownloader = ProtocolFactory.create(map);
    }

}
