/*
 * Shows one news item next to a map that fills half the screen. The hosting activity's intent
 * extra "index_noticia" picks the item, and its texts, date, icon and photo fill the views. The
 * map loads at the item's first point. Showing waits until the map view has a width and the
 * presenter is ready; a size-change callback posted through the handler and a map event each
 * trigger it, and the centered flag limits it to once per resume. Map touches pan and pinch-zoom
 * through the presenter, and a toolbar button opens a quick action bar for map choice and color
 * inversion. Bitmaps not yet ready set pending flags, so a later refresh event redraws the item.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMapSelector;
import com.obdera.oruxmaps.misviews.MosaicView2;
import com.obdera.oruxmaps.servicios.NoticasAvisosLayerService;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class NewsFragment extends SherlockFragment implements
        RefreshListener {
    /**
     * Drives the map view. It is created in onCreateView, so the lifecycle methods that run after
     * the view exists are the ones that use it.
     */
    protected MapPresenter presenter;
    private Aplicacion app = Aplicacion.instance;
    /**
     * Set from onCreate until onResume and again in onPause. While it is set, the posted
     * size-change work is skipped.
     */
    protected boolean paused;
    /**
     * Set once the news item has been shown and the map centred on it. onPause clears it so the
     * next resume shows the item again.
     */
    private boolean centered;
    /**
     * The quick action bar on screen, or null when none is shown.
     */
    private QuickActionBar actionBar;
    private NewsFragmentHandler handler;
    /**
     * Last measured map view size. A width above zero is one of the conditions for showing the
     * news item.
     */
    protected int viewWidth, viewHeight;
    /**
     * Set when prepareBitmap left a bitmap null. The session listener clears both flags and calls
     * showNews again.
     */
    private boolean photoPending;
    private boolean iconPending;
    private MosaicView2 mapView;
    private NewsManager.NewsItem currentNews;
    /**
     * The quick action bar is anchored to this view.
     */
    private TextView anchorText;
    /**
     * Distance between the first two pointers at the moment the second one went down. Pinch scale
     * is measured against it.
     */
    private float startSpan;
    private float lastSpan;
    /**
     * Position of the previous touch event, used to turn each move into a pan delta.
     */
    private float lastX;
    private float lastY;
    /**
     * Touch state: 0 is idle, 1 is one-finger panning, 2 is pinching.
     */
    private int touchMode = 0;
    private ImageView iconView;
    private ImageView photoView;
    private TextView titleText;
    private TextView dateText;
    private TextView siteText1;
    private TextView siteText2;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Null is passed instead of the saved state, so the base fragment restores nothing from
        // it.
        super.onCreate(null);
        paused = true;
        // The handler is created on the thread running onCreate, so posted runnables run on that
        // thread's looper.
        handler = new NewsFragmentHandler(this);
        centered = false;
        // Without this call, onCreateOptionsMenu is never invoked and the map button never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_mapa_noticia, container, false);
        ImageView logo = (ImageView) rootView.findViewById(R.id.im_logo_club);
        IconHelper.setCurrentIcon(logo);
        anchorText = (TextView) rootView.findViewById(R.id.ancla);
        siteText1 = (TextView) rootView.findViewById(R.id.textoSitio1);
        siteText2 = (TextView) rootView.findViewById(R.id.textoSitio2);
        dateText = (TextView) rootView.findViewById(R.id.textoFecha);
        iconView = (ImageView) rootView.findViewById(R.id.iv_icono);
        photoView = (ImageView) rootView.findViewById(R.id.Foto);
        titleText = (TextView) rootView.findViewById(R.id.tv_titulo);
        mapView = (MosaicView2) rootView.findViewById(R.id.mapaview);
        // Returning true consumes every event, so handleTouch sees the whole gesture from down to
        // up.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleTouch(event);

                return true;
            }
        });
        // The view with id dummy exists only in the layout variant treated as landscape. There the
        // map gets half the screen width, otherwise half the height; a 1080-pixel-wide screen
        // gives a 540-pixel map.
        boolean landscape = rootView.findViewById(R.id.dummy) != null;
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mapView.getLayoutParams();
        if (landscape)
            p.width = getActivity().getResources().getDisplayMetrics().widthPixels / 2;
        else
            p.height = getActivity().getResources().getDisplayMetrics().heightPixels / 2;
        mapView.setLayoutParams(p);
        // Overlays are cleared before the news layer service is added, so the news layer is the
        // one overlay this fragment sets up.
        presenter = new MapPresenter(mapView,
                this.getClass().getName(), false);
        presenter.clearOverlays();
        presenter.addOverlay(NoticasAvisosLayerService.getInstance());
        mapView.setOnChangeSizeListener(new MosaicView2.OnChangeSizeListener() {
            @Override
            public void onChangeSize() {
                // The work is posted rather than run inline, so it runs later on the handler's
                // looper, after the size change has been applied.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!paused) {
                            updateViewSize();
                            // This is the same gate as in mapListener; whichever fires first with
                            // the map sized and ready shows the news.
                            if (!centered && viewWidth > 0
                                    && presenter.isReady()) {
                                showNews();
                                centered = true;
                                presenter.refreshView();
                            }
                        } else {
                            Log.d("oruxmaps-->", "ajjj, pausado!");
                        }
                    }
                });
            }
        });
        // These subscriptions are matched by the unsubscribe calls in onDestroy with the same
        // listener objects.
        app.getTrackStore().subscribe(RefreshEvent.TYPE, sessionListener);
        app.getTrackStore().subscribe(MapEvent.TYPE, mapListener);

        loadOnlineMap();

        return rootView;
    }

    private void updateViewSize() {
        viewWidth = mapView.getWidth();
        viewHeight = mapView.getHeight();
    }

    private void loadOnlineMap() {
        // The cast picks the loadOnlineMap overload that takes a Location, passing no position.
        presenter.loadOnlineMap((Location) null);
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
                                    com.actionbarsherlock.view.MenuInflater inflater) {
        // Group and id 11 are what onOptionsItemSelected matches to open the quick action bar. The
        // title is empty, so only the icon shows.
        SubMenu m = menu.addSubMenu(11, 11, 0, "");
        MenuItem item = m.getItem();
        item.setIcon(R.drawable.aw_boton_mapas);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void buildMenu() {
        // A new bar is built on each call. It is kept in actionBar so dismissMenu can close it.
        final QuickActionBar qa = new QuickActionBar(anchorText);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar is closed before any command runs, so it is never left open behind a
                // launched activity.
                dismissMenu();
                ActionItem item = (ActionItem) v.getTag();
                // Each action item's tag holds its command number, set below to 0, 1 or 3.
                int cmd = (Integer) item.getTag();

                switch (cmd) {
                    case 0:
                        Intent intent1 = new Intent(getActivity(),
                                ActivityMapSelector.class);
                        // Command 0 opens the map selector with the "online" extra; command 1
                        // opens it without that extra. Both use request code 2, which
                        // onActivityResult handles.
                        intent1.putExtra("online", true);
                        NewsFragment.this.startActivityForResult(
                                intent1, 2);
                        break;
                    case 3:
                        app.settings.invertColors = !app.settings.invertColors;
                        // The toggled flag is written under "map_invert" with commit, so it is
                        // stored before saveLayer runs.
                        Editor ed = Prefs.getEditor();
                        ed.putBoolean("map_invert",
                                app.settings.invertColors).commit();
                        presenter.saveLayer();
                        break;
                    case 1:
                        Intent intent = new Intent(getActivity(),
                                ActivityMapSelector.class);
                        NewsFragment.this.startActivityForResult(
                                intent, 2);
                        break;
                }
            }
        };

        // online
        ActionItem ai = new ActionItem();
        ai.setTitle(getString(R.string.online));
        ai.setOnClickListener(listener);
        ai.setTag(0);
        ai.setIcon(getResources().getDrawable(
                R.drawable.aw_boton_mapasonline));
        qa.addActionItem(ai);

        // offline
        ai = new ActionItem();
        ai.setTitle(getString(R.string.offline));
        ai.setIcon(getResources().getDrawable(
                R.drawable.aw_boton_mapasoffline));
        ai.setOnClickListener(listener);
        ai.setTag(1);
        qa.addActionItem(ai);

        // INVERT
        ai = new ActionItem();
        ai.setTitle(getString(R.string.aw_invertir_mapa));
        ai.setIcon(getResources().getDrawable(
                R.drawable.aw_boton_mapascolor));
        ai.setOnClickListener(listener);
        ai.setTag(3);
        qa.addActionItem(ai);

        qa.setAnimStyle(3);

        qa.show();
        actionBar = qa;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                // Only result code 99 with data loads a map. A name takes priority over an id, and
                // an id of -1 means none was sent. A failed load falls back to the default map.
                if (data != null && resultCode == 99) {
                    String mapaName = data.getStringExtra("mapaName");
                    if (mapaName != null) {
                        if (!presenter.loadMapByName(mapaName, -1, presenter.getLocation())) {
                            presenter.loadDefaultMap();
                        }
                    } else {
                        long mapaId = data.getLongExtra("mapaId", -1);
                        if (mapaId > -1) {
                            if (!presenter.loadMapById(mapaId))
                                presenter.loadDefaultMap();
                        }
                    }
                }
                break;
        }
        // This runs for every result, including cancelled ones and other request codes.
        presenter.invalidateMap();
    }

    protected void dismissMenu() {
        if (actionBar == null)
            return;
        // Any exception from dismiss is logged and dropped. The finally block clears the
        // reference, so repeated calls do nothing.
        try {
            actionBar.dismiss();
        } catch (Exception e) {
            Log.e("oruxmaps-->", "error dismiss Qa");
        } finally {
            actionBar = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // Until the presenter exists and is ready, a loading toast appears and the item is
        // reported as handled, so no menu opens.
        if (presenter == null || !presenter.isReady()) {
            Aplicacion.instance.showToast(R.string.loading,
                    Toast.LENGTH_SHORT);
            return true;
        }
        int itemId = item.getItemId();
        if (app.settings.vibrateOnTouch) {
            AlertPlayer.vibrateShort();
        }
        switch (itemId) {
            case 11:
                buildMenu();
                break;
        }
        // The super result is returned even after item 11 opened the bar.
        ret = super.onOptionsItemSelected(item);
        return ret;
    }

    private void showNews() {
        // Day-month-year with 24-hour time, formatted the same way whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm",
                Locale.US);
        // The default of -1 means a missing extra shows nothing.
        int indexNoticias = getActivity().getIntent().getIntExtra("index_noticia", -1);
        NewsManager.NewsItem[] noticias = NoticasAvisosLayerService.getInstance().getNews();
        // The bounds check skips invalid indexes: index 2 with only two news items shows nothing.
        if (indexNoticias >= 0 && noticias != null && noticias.length > indexNoticias) {
            currentNews = noticias[indexNoticias];
            siteText1.setText(noticias[indexNoticias].getDescription());
            titleText.setText(noticias[indexNoticias].getTitle());
            // The movement method is set so that links in the HTML subtitle respond to taps.
            siteText2.setMovementMethod(LinkMovementMethod.getInstance());
            siteText2.setText(Html.fromHtml(noticias[indexNoticias].getSubtitle()));
            dateText.setText(sdf.format(noticias[indexNoticias].getDate()));

            BitmapPoint wpt = currentNews.getFirstTrack();
            if (wpt != null) {
                MapConfig config = presenter.getCurrentMap();

                // Second-to-last zoom level: five levels give index 3, and a single level gives
                // -1, which is clamped to 0.
                int zoom = config.levels.length - 2;
                if (zoom < 0) zoom = 0;

                // The empty provider string is kept as is; only latitude and longitude are read
                // from this location.
                Location loc = new Location("");
                loc.setLatitude(wpt.latitude);
                loc.setLongitude(wpt.longitude);

                // prepareBitmap may still leave the bitmap null. The pending flag lets the next
                // session event retry.
                if (wpt.bitmap == null) {
                    wpt.prepareBitmap(Waypoint.Anchor.CENTRO_ABAJO);
                    iconPending = true;
                }
                // This is checked again because prepareBitmap may have filled the bitmap
                // synchronously.
                if (wpt.bitmap != null) {
                    iconView.setImageBitmap(wpt.bitmap);
                }
                // The current map is reloaded at the chosen zoom around the point, then moved
                // there and redrawn.
                presenter.loadMap(config, zoom, false, loc);
                presenter.moveTo(wpt.latitude, wpt.longitude);
                presenter.invalidateMap();
            }
            BitmapPoint photoWpt = currentNews.getSecondTrack();
            if (photoWpt != null) {
                if (photoWpt.bitmap == null) {
                    photoWpt.prepareBitmap(Waypoint.Anchor.CENTRO_ABAJO);
                    photoPending = true;
                }
                if (photoWpt.bitmap != null) {
                    // a very narrow bitmap is not treated as a real photo
                    if (photoWpt.bitmap.getWidth() < 6) {
                        photoView.setVisibility(View.GONE);
                    } else {
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setImageBitmap(photoWpt.bitmap);
                        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) photoView
                                .getLayoutParams();
                        // Height is capped at 200 density-independent units. With density 2.0 the
                        // cap is 400 px, so a 600-px-tall photo shows at 400 and a 300-px one
                        // keeps 300.
                        if (photoWpt.bitmap.getHeight() > Aplicacion.instance.settings.density * 200) {
                            p.height = (int) (Aplicacion.instance.settings.density * 200);
                        } else {
                            p.height = photoWpt.bitmap.getHeight();
                        }
                        photoView.setLayoutParams(p);
                    }
                } else {
                    // The photo view is hidden while the bitmap is not ready; photoPending stays
                    // set so the retry can show it.
                    photoView.setVisibility(View.GONE);
                }
            } else {
                photoView.setVisibility(View.GONE);
            }
        }
    }

    private boolean panMap(float dX, float dY) {
        // The pan is always reported as handled.
        presenter.panBy(dX, dY);

        return true;
    }

    private void handleLongPress(MotionEvent event) {
    }

    private boolean handleSingleTap(MotionEvent event) {
        return false;
    }

    private void handleDoubleTap(MotionEvent event) {
    }

    /**
     * Both detectors are fed each map touch by handleTouch, and their callbacks forward to the
     * handler methods above.
     */
    private GestureDetector longPressDetector = new GestureDetector(
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    handleLongPress(e);
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return handleSingleTap(e);
                }
            });

    private GestureDetector doubleTapDetector = new GestureDetector(
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    handleDoubleTap(e);
                    return false;
                }
            });

    private boolean handleTouch(MotionEvent event) {
        // The detectors see each event before the manual pan and pinch tracking below.
        longPressDetector.onTouchEvent(event);
        doubleTapDetector.onTouchEvent(event);
        // Masking strips the pointer index, so pointer-down and pointer-up match for any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 1;
                presenter.startMapView();
                break;
            // Lifting any finger ends the gesture. A pinch commits its zoom from start and last
            // span, and the mode drops to idle, so the remaining finger does not pan.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (touchMode == 2) {
                    presenter.onPinch(startSpan, lastSpan);
                }
                touchMode = 0;
                presenter.stopMapView();
                presenter.invalidateMap();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only a span above 10 px starts pinch mode, which keeps startSpan from being a
                // tiny divisor.
                startSpan = pointerSpan(event);
                lastSpan = startSpan;
                if (startSpan > 10) {
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    // The delta is negated: a finger moving 30 px right gives a pan of -30 in x.
                    panMap(-(event.getX() - lastX),
                            -(event.getY() - lastY));
                } else if (touchMode == 2) {
                    if (event.getPointerCount() > 1) {
                        lastSpan = pointerSpan(event);
                        if (lastSpan > 10) {
                            // The scale is relative to the start span: a start of 200 and a
                            // current span of 300 give 1.5.
                            presenter.pinchZoom(lastSpan / startSpan);
                        }
                    } else {
                        // If pinch mode is left with one pointer, the scale resets to 1 and the
                        // map view stops.
                        touchMode = 0;
                        presenter.pinchZoom(1);
                        presenter.stopMapView();
                        presenter.invalidateMap();
                    }
                }
                break;
        }
        // This is updated after every event, including down, so the first move's delta is measured
        // from the touch-down point.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    private float pointerSpan(MotionEvent event) {
        // Euclidean distance between pointers 0 and 1; (0,0) and (30,40) give 50. Callers use it
        // only when at least two pointers are down.
        float dX = event.getX(0) - event.getX(1);
        float dY = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dX * dX + dY * dY);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) presenter.onPause();
        // Clearing centered makes the next resume show and centre the news again.
        centered = false;
        dismissMenu();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared first, so size-change runnables posted from now on do their work.
        paused = false;
        updateViewSize();
        presenter.onResume();
        final Location loc = presenter.getLocation();
        // The map is moved to the presenter's current location on every resume.
        presenter.moveTo(loc.getLatitude(), loc.getLongitude());
    }

    @Override
    public void onDestroy() {
        // The presenter is torn down and the views released before the event listeners are
        // unsubscribed.
        if (presenter != null) presenter.destroy();
        ViewCleaner.clean(rootView);
        app.getTrackStore().unsubscribe(RefreshEvent.TYPE,
                sessionListener);
        app.getTrackStore().unsubscribe(MapEvent.TYPE, mapListener);
        super.onDestroy();
    }

    private SessionListener sessionListener = new SessionListener() {
        @Override
        public void onSessionEvent(RefreshEvent event) {
            Activity ctx = getActivity();
            // Events that arrive after the fragment is detached or while its activity is finishing
            // are ignored.
            if (ctx == null || ctx.isFinishing()) return;
            if (presenter != null) presenter.invalidateMap();
            // Both flags are cleared before the retry. showNews sets them again if a bitmap is
            // still not ready, so each event retries once.
            if (iconPending || photoPending) {
                iconPending = false;
                photoPending = false;
                showNews();
            }
        }
    };

    private MapEventListener mapListener = new MapEventListener() {
        @Override
        public void onMapEvent(MapEvent event) {
            // This is the same gate as the size-change callback, so the news is shown at most once
            // until onPause clears centered.
            if (!centered && viewWidth > 0 && presenter.isReady()) {
                showNews();
                centered = true;
                presenter.refreshView();
            }
        }
    };

    @Override
    public void refresh() {
        showNews();
    }

    /**
     * The weak reference means the handler does not keep the fragment from being collected.
     * handleMessage does nothing, and the fragment uses the handler through post.
     */
    static class NewsFragmentHandler extends Handler {
        private final WeakReference<NewsFragment> fragmentRef;

        public NewsFragmentHandler(NewsFragment fragment) {
            this.fragmentRef = new WeakReference<NewsFragment>(fragment);
        }

        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
        }
    }
}
