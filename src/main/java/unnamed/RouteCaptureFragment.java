/*
 * Shows one recorded route on a square map with its statistics, and on the photo action captures
 * the capture view as a screenshot before closing the host activity. onCreateView builds a
 * MapPresenter over the mosaic view with a route overlay and subscribes two listeners to the app's
 * track store. The route is drawn only after the view has a width and the presenter is ready. A
 * size change, a map event or refresh() each trigger it, and routeShown stops it from happening
 * twice. showRoute takes the track from the host activity, fills every statistic field, picks a
 * zoom level that fits the route and centres the map on it. The listeners are unsubscribed in
 * onDestroy, and paused (set in onPause, cleared in onResume) blocks size-change work while the
 * fragment is in the background.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMapSelector;
import com.obdera.oruxmaps.actividades.ActivityRutaCapturaVista;
import com.obdera.oruxmaps.misviews.MosaicView2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class RouteCaptureFragment extends SherlockFragment implements RefreshListener, Cancellable {
    /**
     * Built in onCreateView, so it is null before then; refresh, onPause, onDestroy and
     * onOptionsItemSelected check for that.
     */
    protected MapPresenter mapPresenter;
    /**
     * True from onCreate until onResume and again after onPause; posted size-change work does
     * nothing while it is set.
     */
    protected boolean paused;
    /**
     * Copied from the mosaic view by updateMapSize and stays 0 until the view is laid out; both
     * the show-route checks and the zoom fitting need it above 0.
     */
    protected int mapWidth;
    protected int mapHeight;
    private View rootView;
    /**
     * Set only inside showRoute when a track exists and never reset, so every trigger that checks
     * it draws the route at most once per instance.
     */
    private boolean routeShown;
    private WeakHandler handler;
    private QuickActionBar quickActions;
    private ActivityRutaCapturaVista activity;
    private MosaicView2 mosaicView;
    private TextView anchorView;
    /**
     * Dialog ids that onPause dismisses through the activity and then clears.
     */
    private ArrayList<Integer> openDialogs = new ArrayList<>();
    private Aplicacion app = Aplicacion.instance;
    private RouteOverlay routeOverlay = new RouteOverlay(false);
    /**
     * Redraws the map on each RefreshEvent; subscribed in onCreateView and removed in onDestroy.
     */
    private SessionListener sessionListener = new SessionListener() {
        @Override
        public void onSessionEvent(RefreshEvent refreshEvent) {
            if (RouteCaptureFragment.this.mapPresenter != null) {
                RouteCaptureFragment.this.mapPresenter.invalidateMap();
            }
        }
    };
    /**
     * Runs the same three checks as refresh(), but without the null check, because mapPresenter is
     * assigned in onCreateView before this listener is subscribed.
     */
    private MapEventListener mapEventListener = new MapEventListener() {
        @Override
        public void onMapEvent(MapEvent mapEvent) {
            if (!RouteCaptureFragment.this.routeShown && RouteCaptureFragment.this.mapWidth > 0 && RouteCaptureFragment.this.mapPresenter.isReady()) {
                RouteCaptureFragment.this.showRoute();
                RouteCaptureFragment.this.mapPresenter.refreshView();
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(null);
        this.paused = true;
        // The host must be ActivityRutaCapturaVista or this cast throws; showRoute reads the track
        // from it.
        this.activity = (ActivityRutaCapturaVista) getActivity();
        // Created here so the size listener set in onCreateView can post through it.
        this.handler = new WeakHandler(this);
        this.routeShown = false;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.main_mapaview_captura, viewGroup, false);
        IconHelper.setCurrentIcon((ImageView) this.rootView.findViewById(R.id.im_logo_club));
        this.anchorView = (TextView) this.rootView.findViewById(R.id.ancla);
        this.mosaicView = (MosaicView2) this.rootView.findViewById(R.id.mapaview);
        // square map, as wide as the screen
        int i = getResources().getDisplayMetrics().widthPixels;
        this.mosaicView.setLayoutParams(new LinearLayout.LayoutParams(i, i));
        // The presenter draws into the mosaic view; the class name is passed as its second
        // argument.
        this.mapPresenter = new MapPresenter(this.mosaicView, getClass().getName(), false);
        // Clearing first leaves the route overlay as the only overlay, and it is marked ready so
        // it draws right away.
        this.mapPresenter.clearOverlays();
        this.mapPresenter.addOverlay(this.routeOverlay);
        this.routeOverlay.setReady(true);
        // The work is posted rather than run inline, so it runs on a later pass of the handler's
        // queue; it must check paused again because onPause may have run in between.
        this.mosaicView.setOnChangeSizeListener(new MosaicView2.OnChangeSizeListener() {
            @Override
            public void onChangeSize() {
                RouteCaptureFragment.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!RouteCaptureFragment.this.paused) {
                            RouteCaptureFragment.this.updateMapSize();
                            // The same checks as refresh(), run only after updateMapSize has
                            // stored the new width.
                            if (!RouteCaptureFragment.this.routeShown && RouteCaptureFragment.this.mapWidth > 0 && RouteCaptureFragment.this.mapPresenter.isReady()) {
                                RouteCaptureFragment.this.showRoute();
                                RouteCaptureFragment.this.mapPresenter.refreshView();
                                return;
                            }
                            return;
                        }
                        Log.d("oruxmaps-->", "ajjj, pausado!");
                    }
                });
            }
        });
        ImageView imageView = (ImageView) this.rootView.findViewById(R.id.im_foto);
        ((TextView) this.rootView.findViewById(R.id.tv_user)).setText(Aplicacion.instance.multitrackSettings.nick);
        // The profile photo is shown as an 82 dp thumbnail (82 times the density) only when the
        // path is set and the file exists; otherwise the view is hidden (8 is View.GONE).
        if (Aplicacion.instance.multitrackSettings.url != null) {
            if (new File(Aplicacion.instance.multitrackSettings.url).exists()) {
                imageView.setImageBitmap(MediaAttachment.loadThumbnail(Aplicacion.instance.multitrackSettings.url, Aplicacion.instance.settings.density * 82.0f, Aplicacion.instance.settings.density * 82.0f));
            } else {
                imageView.setVisibility(8);
            }
        } else {
            imageView.setVisibility(8);
        }
        // Each subscribe here has a matching unsubscribe in onDestroy.
        this.app.getTrackStore().subscribe(RefreshEvent.TYPE, this.sessionListener);
        this.app.getTrackStore().subscribe(MapEvent.TYPE, this.mapEventListener);
        // Runs before the view is returned, so a map is loaded even if the route is never shown.
        loadInitialMap();
        return this.rootView;
    }

    private void updateMapSize() {
        this.mapWidth = this.mosaicView.getWidth();
        this.mapHeight = this.mosaicView.getHeight();
    }

    private void loadInitialMap() {
        // Tries an online map with no location and falls back to the default map when that returns
        // false.
        if (!this.mapPresenter.loadOnlineMap((Location) null)) {
            this.mapPresenter.loadDefaultMap();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Item ids 1 and 3 are the cases handled in onOptionsItemSelected; 2 is always-show in the
        // action bar.
        MenuItem item = menu.addSubMenu(1, 1, 0, "").getItem();
        item.setIcon(R.drawable.aw_boton_mapas);
        item.setShowAsAction(2);
        MenuItem item2 = menu.addSubMenu(3, 3, 0, "").getItem();
        item2.setIcon(R.drawable.aw_boton_foto_peq);
        item2.setShowAsAction(2);
    }

    /**
     * Builds a quick-action bar anchored on the anchor text view with three items tagged 0, 1 and
     * 3; no item carries tag 2, so that case does nothing.
     */
    private void showMapMenu() {
        QuickActionBar quickActionBar = new QuickActionBar(this.anchorView);
        View.OnClickListener addListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RouteCaptureFragment.this.dismissQuickActions();
                // The clicked view's tag is the ActionItem, and that item's own tag is the Integer
                // set below.
                switch (((Integer) ((ActionItem) view.getTag()).getTag()).intValue()) {
                    case 0:
                        Intent intent = new Intent(RouteCaptureFragment.this.activity, ActivityMapSelector.class);
                        intent.putExtra("online", true);
                        // Request code 2 is the one handled in onActivityResult; case 1 below
                        // opens the same selector without the online extra.
                        RouteCaptureFragment.this.startActivityForResult(intent, 2);
                        return;
                    case 1:
                        Intent intent2 = new Intent(RouteCaptureFragment.this.activity, ActivityMapSelector.class);
                        RouteCaptureFragment.this.startActivityForResult(intent2, 2);
                        return;
                    case 2:
                    default:
                        return;
                    case 3:
                        // Flips the colour inversion, saves it with commit(), which writes before
                        // returning, and then calls saveLayer.
                        RouteCaptureFragment.this.app.settings.invertColors = !RouteCaptureFragment.this.app.settings.invertColors;
                        Prefs.getEditor().putBoolean("map_invert", RouteCaptureFragment.this.app.settings.invertColors).commit();
                        RouteCaptureFragment.this.mapPresenter.saveLayer();
                        return;
                }
            }
        };
        ActionItem actionItem = new ActionItem();
        actionItem.setTitle(getString(R.string.online));
        actionItem.setOnClickListener(addListener);
        actionItem.setTag((Object) 0);
        actionItem.setIcon(getResources().getDrawable(R.drawable.aw_boton_mapasonline));
        quickActionBar.addActionItem(actionItem);
        ActionItem actionItem2 = new ActionItem();
        actionItem2.setTitle(getString(R.string.offline));
        actionItem2.setIcon(getResources().getDrawable(R.drawable.aw_boton_mapasoffline));
        actionItem2.setOnClickListener(addListener);
        actionItem2.setTag((Object) 1);
        quickActionBar.addActionItem(actionItem2);
        ActionItem actionItem3 = new ActionItem();
        actionItem3.setTitle(getString(R.string.aw_invertir_mapa));
        actionItem3.setIcon(getResources().getDrawable(R.drawable.aw_boton_mapascolor));
        actionItem3.setOnClickListener(addListener);
        actionItem3.setTag((Object) 3);
        quickActionBar.addActionItem(actionItem3);
        quickActionBar.setAnimStyle(3);
        quickActionBar.show();
        // Kept so dismissQuickActions can close the bar on the next click or in onPause.
        this.quickActions = quickActionBar;
    }

    /**
     * Request 2 is the map selector: a result of 99 loads by mapaName if given, else by mapaId,
     * where -1 means none. For example, no name and id 5 loads map 5, or the default map if that
     * fails. Both request codes then refresh the wake lock, reload preferences and reset the
     * overlay zoom, and every case ends with a redraw.
     */
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        switch (i) {
            case 2:
                if (intent != null && i2 == 99) {
                    String stringExtra = intent.getStringExtra("mapaName");
                    if (stringExtra != null) {
                        if (!this.mapPresenter.loadMapByName(stringExtra, -1, this.mapPresenter.getLocation())) {
                            this.mapPresenter.loadDefaultMap();
                        }
                        this.app.refreshWakeLock();
                        this.mapPresenter.loadPreferences();
                        this.routeOverlay.setNivelZoom(this.routeOverlay.getZoomScale());
                        break;
                    }
                    // Reached only when no name came back; the named branch breaks above, so the
                    // shared steps below run once either way.
                    long longExtra = intent.getLongExtra("mapaId", -1L);
                    if (longExtra > -1 && !this.mapPresenter.loadMapById(longExtra)) {
                        this.mapPresenter.loadDefaultMap();
                    }
                }
                this.app.refreshWakeLock();
                this.mapPresenter.loadPreferences();
                this.routeOverlay.setNivelZoom(this.routeOverlay.getZoomScale());
                break;
            case 10:
                this.app.refreshWakeLock();
                this.mapPresenter.loadPreferences();
                this.routeOverlay.setNivelZoom(this.routeOverlay.getZoomScale());
                break;
            default:
                break;
        }
        this.mapPresenter.invalidateMap();
    }

    /**
     * The reference is cleared in finally, so a failed dismiss is logged and not tried again.
     */
    protected void dismissQuickActions() {
        if (this.quickActions != null) {
            try {
                this.quickActions.dismiss();
            } catch (Exception e) {
                Log.e("oruxmaps-->", "error dismiss Qa");
            } finally {
                this.quickActions = null;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Until the presenter is ready, every item only shows a loading toast and the event counts
        // as handled.
        if (this.mapPresenter == null || !this.mapPresenter.isReady()) {
            Aplicacion.instance.showToast(R.string.loading, 0);
            return true;
        }
        int itemId = menuItem.getItemId();
        if (this.app.settings.vibrateOnTouch) {
            AlertPlayer.vibrateShort();
        }
        switch (itemId) {
            case 1:
                showMapMenu();
                break;
            case 3:
                // Item 3 saves the screenshot and closes the activity.
                cancel();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * routeShown is set only when the activity returns a track, so a null track leaves the checks
     * open for a later event.
     */
    private void showRoute() {
        Track track = this.activity.getRuta();
        if (track != null) {
            this.routeShown = true;
            this.routeOverlay.setRoute(track);
            showRouteDetails();
        }
    }

    /**
     * Writes each statistic only when its value passes its test, so any field that fails keeps its
     * layout text; with no route it only shows an error toast.
     */
    private void showRouteDetails() {
        Track track = this.routeOverlay.getRoute();
        if (track != null) {
            // weight is stored in kg or lb depending on the preference
            float weightFactor = "kg".equals(Prefs.getPreferences().getString("peso_units", "kg")) ? 1.0f : 0.45359236f;
            float weightKg = Aplicacion.instance.multitrackSettings.weight * weightFactor;
            // "#.##" prints at most two decimals and drops trailing zeros; "00" pads the time
            // parts to two digits.
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            DecimalFormat twoDigits = new DecimalFormat("00");
            TextView dateView = (TextView) this.rootView.findViewById(R.id.tv_tipo_fecha);
            TextView distTimeView = (TextView) this.rootView.findViewById(R.id.tv_dist_time);
            TextView routeView = (TextView) this.rootView.findViewById(R.id.tv_ruta);
            TextView distView = (TextView) this.rootView.findViewById(R.id.Tv_dist);
            TextView avgSpeedView = (TextView) this.rootView.findViewById(R.id.Tv_avgspeed);
            TextView maxSpeedView = (TextView) this.rootView.findViewById(R.id.Tv_maxspeed);
            TextView upAltView = (TextView) this.rootView.findViewById(R.id.Tv_upalt);
            TextView durationView = (TextView) this.rootView.findViewById(R.id.Tv_duracion);
            TextView speedView = (TextView) this.rootView.findViewById(R.id.Tv_vel);
            TextView maxPaceView = (TextView) this.rootView.findViewById(R.id.Tv_ritmomax);
            TextView avgPaceView = (TextView) this.rootView.findViewById(R.id.Tv_ritmomed);
            TextView caloriesView = (TextView) this.rootView.findViewById(R.id.Tv_calorias);
            TextView avgSpeedMovView = (TextView) this.rootView.findViewById(R.id.Tv_avgspeedMov);
            TextView timeMovView = (TextView) this.rootView.findViewById(R.id.Tv_timeMov);
            TextView distUnitView = (TextView) this.rootView.findViewById(R.id.Tv_dist_u);
            TextView speedUnitView = (TextView) this.rootView.findViewById(R.id.Tv_vel_u);
            distUnitView.setText(this.app.settings.distanceUnit);
            speedUnitView.setText(this.app.settings.speedUnit);
            TrackPoint firstPoint = track.firstTrackPoint();
            // The date line is filled only when the first point has a positive timestamp.
            if (firstPoint != null && firstPoint.time > 0L) {
                dateView.setText(new SimpleDateFormat("MMMM dd, yyyy; HH:mm", Locale.getDefault()).format(Long.valueOf(firstPoint.time)));
            }
            routeView.setText(track.date);
            distView.setText(decimalFormat.format(track.distance * this.app.settings.distanceFactor));
            // This value excludes paused time and goes to timeMovView. The full duration goes to
            // durationView below.
            long elapsed = track.duration - track.pausedTime;
            if (elapsed >= 0L) {
                // Example: 3,725,000 ms gives 1 hour, then 125,000 ms left gives 2 minutes, then
                // 5,000 ms gives 5 seconds, so "01:02:05"; more than 99 hours prints more digits.
                long hours = elapsed / 3600000L;
                long minutes = (elapsed - 3600000L * hours) / 60000L;
                long seconds = (elapsed - 3600000L * hours - 60000L * minutes) / 1000L;
                timeMovView.setText(twoDigits.format(hours) + ":" + twoDigits.format(minutes) + ":" + twoDigits.format(seconds));
            }
            long duration = track.duration;
            if (duration >= 0L) {
                long hours = duration / 3600000L;
                long minutes = (duration - 3600000L * hours) / 60000L;
                long seconds = (duration - 3600000L * hours - 60000L * minutes) / 1000L;
                durationView.setText(twoDigits.format(hours) + ":" + twoDigits.format(minutes) + ":" + twoDigits.format(seconds));
            }
            // This reads back the texts set above, so it must run after them. If the duration was
            // negative, it uses whatever durationView already held.
            distTimeView.setText(getString(R.string.aw_dist_tiempo,
                    distView.getText().toString() + this.app.settings.distanceUnit,
                    durationView.getText().toString()));
            // Only activity codes 8, 10 and 12 produce calories; any other code leaves 0 and the
            // field unchanged. Example: 30 moving minutes at 70 kg with code 10 gives 30 × 70 ×
            // 0.049 × 2.2 ≈ 226 Kcal.
            if (track.duration - track.pausedTime > 0L) {
                // calories per minute and kg, depending on the activity level
                int calories = 0;
                switch (Aplicacion.instance.multitrackSettings.activity) {
                    case 8:
                        calories = (int) ((track.duration - track.pausedTime) / 60000.0d * weightKg * 0.032d * 2.2d);
                        break;
                    case 10:
                        calories = (int) ((track.duration - track.pausedTime) / 60000.0d * weightKg * 0.049d * 2.2d);
                        break;
                    case 12:
                        calories = (int) ((track.duration - track.pausedTime) / 60000.0d * weightKg * 0.065d * 2.2d);
                        break;
                    default:
                        break;
                }
                if (calories > 0) {
                    caloriesView.setText(calories + " Kcal");
                }
            }
            if (track.averageSpeed > 0.0d) {
                avgSpeedView.setText(decimalFormat.format(this.app.settings.speedConverter.convert(track.averageSpeed)) + this.app.settings.speedUnit);
            }
            // Max pace is set inside this block, so it stays blank when the moving speed is 0 even
            // if maxSpeed is positive.
            if (track.averageMovingSpeed > 0.0d) {
                speedView.setText(decimalFormat.format(this.app.settings.speedConverter.convert(track.averageMovingSpeed)));
                avgSpeedMovView.setText(decimalFormat.format(this.app.settings.speedConverter.convert(track.averageMovingSpeed)) + this.app.settings.speedUnit);
                avgPaceView.setText(decimalFormat.format(this.app.settings.paceConverter.convert(track.averageMovingSpeed)) + this.app.settings.paceUnit);
                maxPaceView.setText(decimalFormat.format(this.app.settings.paceConverter.convert(track.maxSpeed)) + this.app.settings.paceUnit);
            }
            if (track.maxSpeed > 0.0d) {
                maxSpeedView.setText(decimalFormat.format(this.app.settings.speedConverter.convert(track.maxSpeed)) + this.app.settings.speedUnit);
            }
            // Climb here is the spread from lowest to highest altitude, scaled by altitudeFactor
            // and cut to an int.
            if (track.maxAltitude - track.minAltitude >= 0.0d) {
                upAltView.setText((int) ((track.maxAltitude - track.minAltitude) * this.app.settings.altitudeFactor) + this.app.settings.altitudeUnit);
            }
            // This is skipped while maxLongitude (the east bound) still holds -Double.MAX_VALUE, or before the view
            // has a width. With mapWidth 0 every level would fail the size test.
            if (track.maxLongitude > -Double.MAX_VALUE && this.mapWidth > 0) {
                // pick the deepest level at which the route still fits in 85% of the view
                float scale = this.mapPresenter.getZoomForScale();
                // Turns the view size into map pixels for the current scale. Example: width 1080
                // at scale 1.5 gives 0.85 × 1080 / 1.5 = 612 px.
                int maxWidth = (int) (0.85f * this.mapWidth / scale);
                int maxHeight = (int) (0.85f * this.mapHeight / scale);
                double centerLat = (track.maxLatitude + track.minLatitude) / 2.0d;
                double centerLon = (track.maxLongitude + track.minLongitude) / 2.0d;
                MapConfig map = this.mapPresenter.getCurrentMap();
                int[] corner = {0, 0};
                int[] cornerOtherLon = {0, 0};
                int[] cornerOtherLat = {0, 0};
                int level = 0;
                // For each level it projects the north-west, north-east and south-west corners and
                // compares their x and y spans with the limits. The loop stops at the first level
                // that fails, so level keeps the last index that fitted, or 0 if even level 0 does
                // not fit.
                for (int index = 0; index < map.levels.length; index++) {
                    MapProjection projection = map.levels[index].getProjection();
                    projection.latLonToPixelsInt(track.maxLatitude, track.minLongitude, corner);
                    projection.latLonToPixelsInt(track.maxLatitude, track.maxLongitude, cornerOtherLon);
                    projection.latLonToPixelsInt(track.minLatitude, track.minLongitude, cornerOtherLat);
                    if (Math.abs(corner[0] - cornerOtherLon[0]) >= maxWidth || Math.abs(corner[1] - cornerOtherLat[1]) >= maxHeight) {
                        break;
                    }
                    level = index;
                }
                // Loads the chosen level around the route centre and then moves the view there.
                Location location = new Location("");
                location.setLatitude(centerLat);
                location.setLongitude(centerLon);
                this.mapPresenter.loadMap(map, level, false, location);
                this.mapPresenter.moveTo(centerLat, centerLon);
            }
            // Runs whether or not the zoom was fitted, so the overlay's screen points match the
            // presenter's current map and level.
            this.routeOverlay.updateScreenPoints(this.mapPresenter.getCurrentMap(), this.mapPresenter.getLevelIndex());
            this.mapPresenter.invalidateMap();
        } else {
            this.app.showToast(R.string.msg_ruta_ko, 0);
        }
    }

    /**
     * Pauses the sync manager and the presenter, dismisses any listed dialogs (ignoring failures),
     * closes the quick actions, and sets paused last.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.app.getSyncManager().pauseAll();
        if (this.mapPresenter != null) {
            this.mapPresenter.onPause();
        }
        for (Integer dialogId : this.openDialogs) {
            try {
                this.activity.dismissDialog(dialogId);
            } catch (Exception e) {
            }
        }
        this.openDialogs.clear();
        dismissQuickActions();
        this.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before updateMapSize, so size changes posted from now on are handled.
        this.paused = false;
        updateMapSize();
        // Resumes the modules paused in onPause.
        this.app.getSyncManager().resumeAll();
        // mapPresenter is used here without a null check, and the map is then centred on the
        // presenter's current location.
        this.mapPresenter.onResume();
        Location location = this.mapPresenter.getLocation();
        this.mapPresenter.moveTo(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onDestroy() {
        // Unsubscribing both listeners before super.onDestroy stops the track store from calling
        // into a destroyed fragment.
        if (this.mapPresenter != null) {
            this.mapPresenter.destroy();
        }
        this.routeOverlay.clearRoute();
        ViewCleaner.clean(this.rootView);
        this.app.getTrackStore().unsubscribe(RefreshEvent.TYPE, this.sessionListener);
        this.app.getTrackStore().unsubscribe(MapEvent.TYPE, this.mapEventListener);
        super.onDestroy();
    }

    @Override
    public void refresh() {
        // The same checks as the size and map-event triggers, plus a null check on the presenter.
        if (this.mapPresenter != null && !this.routeShown && this.mapWidth > 0 && this.mapPresenter.isReady()) {
            showRoute();
            this.mapPresenter.refreshView();
        }
    }

    // 25 is volume down (zoom out), 24 is volume up (zoom in)
    public boolean onZoomKey(int i, int i2) {
        // Returns true when the key is one of the two zoom keys, with i2 passed on to the
        // presenter, and false for any other key so the caller can handle it.
        if (i == 25) {
            this.mapPresenter.handleZoomOutMode(i2);
        } else if (i == 24) {
            this.mapPresenter.handleZoomMode(i2);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void cancel() {
        // With a route, the capture view is saved as a screenshot under the track's database id;
        // the activity is closed either way.
        Track track = this.routeOverlay.getRoute();
        if (track != null) {
            Screenshot.capture(this.rootView.findViewById(R.id.captura), false, track.databaseId);
        }
        getActivity().finish();
    }

    // holds the fragment weakly so a pending post does not leak it
    static class WeakHandler extends Handler {
        /**
         * handleMessage is empty, so only runnables posted to this handler do any work.
         */
        private final WeakReference<RouteCaptureFragment> owner;

        public WeakHandler(RouteCaptureFragment zapatillas) {
            this.owner = new WeakReference<>(zapatillas);
        }

        @Override
        @SuppressLint({"NewApi"})
        public void handleMessage(Message message) {
        }
    }
}
