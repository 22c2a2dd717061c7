/*
 * Drives a map view by turning zoom gestures, pans and position fixes into a pixel offset on the
 * current map level, and pushes that offset to the view, the registered overlays and the dashboard
 * values. Loading a map takes three steps. loadMap sets busy and posts work to a private
 * HandlerThread. That work picks the level, the cursor pixel and the tile layer, then posts a
 * runnable to the app handler that commits the fields and clears busy. Zoom is an index into
 * ZOOM_LEVELS whose neutral value is preZoom + 8; pushing past it can switch map level instead of
 * scaling. The last map, level and position are read from preferences keyed by prefixKey and
 * written back when a new layer replaces the old one, on pause and on destroy.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MosaicView2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class MapPresenter {

    /**
     * View scale factors; index 8 is 1.0 (no scaling), lower indexes shrink and higher ones
     * enlarge the tiles.
     */
    public static float[] ZOOM_LEVELS = {0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1f,
            1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.7f, 1.8f, 2f, 2.4f, 3f, 4f};
    /**
     * Equals 20 for the 21-entry table; zoomIn clamps to it.
     */
    public static int MAX_ZOOM_INDEX = ZOOM_LEVELS.length - 1;

    /**
     * ****************
     * MapPresenter
     * MOSTRAR y GESTIONAR EL TRABAJO CON EL MAPVIEW
     * ********************
     */


    /**
     * Prefijo que permite definir varios mapPresenter impidiendo compartir las propiedades de Aplicacion
     */
    private String prefixKey = "";

    /**
     * Variables de la vista del mapa
     */
    private MosaicView2 mapView;
    private Aplicacion app = Aplicacion.instance;

    /**
     * DashboardStore para mandar la info de este mapPresenter
     */
    private DashboardStore infoPresenter = DashboardStore.getInstance();

    /**
     * El presenter dispone de un eventBus para enviar eventos propios a sus vistas
     */
    private EventBus eventBus = Aplicacion.instance.getTrackStore();


    /**
     * Propiedades mapview
     */
    private MapConfig currentMap;
    /**
     * Tile layer feeding mapView; it is only reassigned inside loadMap's main-handler runnable.
     */
    private Protocol currentLayer;
    /**
     * Index into currentMap.levels, committed together with currentMap in loadMap.
     */
    private int currentLevelIndex;
    /**
     * When true, rotatePoint turns pan and touch deltas by angleOffset before they are applied to
     * map pixels.
     */
    private boolean rotated;
    /**
     * Negated, integer-truncated angle between corner 3 and corner 0 of the loaded level, set in
     * loadMap; setRotationAngle adds the device heading to it.
     */
    private float baseAngle;
    private float angleOffset;
    /**
     * -9999 marks "no elevation"; updateAltitude falls back to it whenever no map or elevation
     * reader is available.
     */
    private float altitude = -9999;
    /**
     * True from the moment loadMap queues work until the main-thread commit or the failure branch
     * clears it; zoom, pan and load entry points return early while it is set.
     */
    private boolean busy;
    /**
     * Makes the fallback load after a failed first map run at most once per presenter.
     */
    private boolean fallbackTried;
    private boolean destroyed;
    /**
     * [cache size, tile pixel size] as produced by computeTileSize; index 1 is never 0 once a map
     * is loaded, because loadMap rejects that case.
     */
    private int[] tileSize = {0, 0};
    /**
     * Starts at 8, scale 1.0, until loadPreferences and the first load move it to preZoom + 8.
     */
    private int zoomIndex = 8;
    /**
     * Shift of the neutral zoom index read from app_prezoom; preZoom 2 makes the neutral index 10,
     * scale 1.2.
     */
    private int preZoom;
    /**
     * From app_zoom_pinch. Mode 2 keeps pinches on scaling only; the value is also passed on as
     * the mode for handleZoomMode and handleZoomOutMode.
     */
    private int pinchZoomMode;
    private boolean autoLoadOffline;
    private boolean autoLoadNearby;
    /**
     * Lets the zoom-mode handlers look for other maps with a higher or lower zoom when an
     * uncalibrated map runs out of levels.
     */
    private boolean zoomAutoLoad;
    /**
     * Only true when the dash_dem preference is on and the elevation reader reports files.
     */
    private boolean demEnabled;
    private boolean paused;
    private HgtElevationReader elevationCache;

    /**
     * Thread y handlers para los mensajes de esta clase y del TileManager
     */
    private HandlerThread handlerThread;
    /**
     * Runs on handlerThread; loadMap posts its level and tile-layer work here so it stays off the
     * main thread.
     */
    private MapHandler handler;
    /**
     * Bound to the app's main looper and given to the tile layer as its listener, so layer
     * messages end in mapView.postInvalidate.
     */
    private MapHandler secondaryHandler;

    /**
     * Propiedades gestion ultimo mapa cargado
     */
    private double lastLat;
    /**
     * Last saved position, used as the requested location whenever a load is called with a null
     * location.
     */
    private double lastLon;
    /**
     * Saved level index (not a zoom value) of the last calibrated map; saveState writes
     * currentLevelIndex here.
     */
    private int onlineZoom;
    /**
     * Taken from mapUrl when saved and looked up with findMapByName when restored.
     */
    private String offlineMapName;
    private int offlineZoom;
    /**
     * Calibrated flag of the last saved map; decides which kind loadDefaultMap tries first.
     */
    private boolean lastWasOnline;
    /**
     * Source name passed to loadMapByName by loadOnlineMap; saveState replaces it with the
     * calibrated map's mapId.
     */
    private String defaultOnlineMapName;

    /**
     * Propiedades gestion cursor
     */
    private Location location = new Location("");
    /**
     * Cursor position in pixels of the current level; panBy moves it and moveTo and loadMap
     * overwrite it.
     */
    private int[] mapOffset = {0, 0};
    /**
     * Shared output of rotatePoint, overwritten on every call, so callers must read it before
     * calling again.
     */
    private float[] rotatedBuffer = {0, 0};
    /**
     * Reused result array of screenToMap; a later call overwrites the array an earlier caller
     * holds.
     */
    private int[] screenOffset = {0, 0};
    /**
     * Scratch outputs for the projection calls in moveTo, panBy and loadMap.
     */
    private int[] tmpOffset = {0, 0};
    private double[] tmpLatLon = {0, 0};


    /**
     * Variables gestion eventos
     */
    private TreeSet<OverlayItem> overlays = new TreeSet<OverlayItem>();
    /**
     * Subscribed in the constructor to ServiceStateEvent.TYPE and unsubscribed in destroy; it
     * mirrors overlay state changes into the overlay set.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(BusEvent event) {
            // Only events carrying an OverlayItem are handled; an item in CREATED state is removed
            // and one in any other state is added.
            if (event.debugMessage instanceof OverlayItem) {
                // manage lifecycle events
                if (event.debugMessage.getState() == LifecycleListener.LifecycleState.CREATED)
                    removeOverlay((OverlayItem) event.debugMessage);
                else
                    addOverlay((OverlayItem) event.debugMessage);
            }
        }
    };

    /**
     * Variables gestion mensajeria a DashboardStore
     */
    private final String emptyText = "---";
    /**
     * Dashboard entries created once and reused; the update methods rewrite their labels before
     * each publish.
     */
    private DashboardStore.DashboardValue coordInfo = new DashboardStore.DashboardValue(DashboardStore.DashboardField.COORDENADAS);
    private DashboardStore.DashboardValue latInfo = new DashboardStore.DashboardValue(DashboardStore.DashboardField.COORDENADAS_LAT);
    private DashboardStore.DashboardValue lonInfo = new DashboardStore.DashboardValue(DashboardStore.DashboardField.COORDENADAS_LON);
    private DashboardStore.DashboardValue altitudeInfo = new DashboardStore.DashboardValue(DashboardStore.DashboardField.ALTURADEM);
    private DashboardStore.DashboardValue zoomInfo = new DashboardStore.DashboardValue(DashboardStore.DashboardField.ZOOM);
    private DashboardStore.DashboardValue nameInfo = new DashboardStore.DashboardValue(DashboardStore.DashboardField.MAPA);


    /**
     * The steps run in a fixed order. The thread starts before its looper is used, the preferences
     * are loaded before zoom or position is read, and overlays come last so addOverlay sees the
     * loaded zoom index. At that point currentMap is still null.
     */
    public MapPresenter(MosaicView2 mapView, String prefixKey, boolean addOverlays) {

        this.mapView = mapView;
        this.prefixKey = prefixKey;

        /**
         * Create Thread del displayer
         */
        handlerThread = new HandlerThread("handlerMapPresenter");
        // HandlerThread.getLooper returns null until the thread has started, so this call must
        // come before the handler is built below.
        handlerThread.start();

        /**
         * Register this BusListener to Aplicacion.instance eventBus to get notification eventos de algún overlay
         */
        eventBus.subscribe(ServiceStateEvent.TYPE, eventListener);

        /**
         * Cargamos preferencias y opciones iniciales MAPA
         */
        loadPreferences();

        // Work posted to handler runs on the background thread; secondaryHandler posts to the main
        // looper.
        handler = new MapPresenter.MapHandler(handlerThread.getLooper(), this);
        secondaryHandler = new MapPresenter.MapHandler(app.mainLooper, this);

        /**
         * CARGAMOS LOS OVERLAYS AHORA POR DEFECTO
         */
        if (addOverlays)
            loadOverlays();

    }

    /**
     * An empty prefix makes this presenter share preference keys with every other presenter built
     * the same way.
     */
    public MapPresenter(MosaicView2 mapView, boolean addOverlays) {
        this(mapView, "", addOverlays);
    }


    /**
     * Rebuilds the session fields from preferences. The saved map position defaults to the passive
     * provider's last fix, or to a fixed coordinate if there is none. It can be called again
     * later, and each current overlay is then told via onRelease.
     */
    public void loadPreferences() {

        SharedPreferences prefs = Prefs.getPreferences();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // getLastKnownLocation may return null when no fix is cached, hence the fallback below.
        Location posicion = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (posicion == null) {
            posicion = new Location("");
            posicion.setLatitude(42.284920);
            posicion.setLongitude(-8.147220);

        }
        defaultOnlineMapName = prefs.getString(prefixKey + "ultimoMapaOnlineNombre", "Mapnik->mapsforge");
        // Coordinates are stored as floats, so restored positions keep only about seven
        // significant digits.
        lastLat = prefs.getFloat(prefixKey + "ultimoMapa_lat", (float) posicion.getLatitude());
        lastLon = prefs.getFloat(prefixKey + "ultimoMapa_lon", (float) posicion.getLongitude());
        onlineZoom = prefs.getInt(prefixKey + "ultimoMapaOnline_zoom", 8);
        offlineMapName = prefs.getString(prefixKey + "ultimoMapaOfflineNombre", "world");
        offlineZoom = prefs.getInt(prefixKey + "ultimoMapaOffline_zoom", 8);
        lastWasOnline = prefs.getBoolean(prefixKey + "ultimoMapaEsOnline", true);
        prefs = Prefs.getPreferences();
        // Integer.parseInt throws NumberFormatException on a non-numeric stored value. Value 1
        // turns on nearby loading, 2 turns on offline switching, and 0 or anything else turns both
        // off.
        int auto = Integer.parseInt(prefs.getString("app_autoloadmap", "1"));
        zoomAutoLoad = prefs.getBoolean("app_zoomautoload", true);
        switch (auto) {
            case 1:
                autoLoadOffline = false;
                autoLoadNearby = true;
                break;
            case 2:
                autoLoadOffline = true;
                autoLoadNearby = false;
                break;
            case 0:
            default:
                autoLoadOffline = false;
                autoLoadNearby = false;
        }
        // resetZoom indexes ZOOM_LEVELS at preZoom + 8, so this value must lie between -8 and 12
        // for the table's 21 entries.
        preZoom = Integer.parseInt(prefs.getString("app_prezoom", "0"));
        pinchZoomMode = Integer.parseInt(prefs.getString("app_zoom_pinch", "1"));
        // With the preference on but no elevation files found, demEnabled and elevationCache are
        // left as they were.
        if (prefs.getBoolean("dash_dem", false)) {
            HgtElevationReader cache = HgtElevationReader.getInstance();
            if (cache.hasElevationFiles()) {
                demEnabled = true;
                elevationCache = cache;
            }
        } else {
            demEnabled = false;
            elevationCache = null;
        }
        for (OverlayItem o : overlays) {
            o.onRelease();
        }
    }


    /**
     * **************
     * Manejo de zoom
     * **************
     */
    void zoomIn(int incr) {
        // Refused while a load is in progress. The index is clamped at 20, e.g. index 18 plus 5
        // becomes 20. zoomIn(0) reapplies and republishes the current scale.
        if (!busy && zoomIndex <= MAX_ZOOM_INDEX) {
            int newZoomIndex = zoomIndex + incr;
            zoomIndex = newZoomIndex > MAX_ZOOM_INDEX ? MAX_ZOOM_INDEX : newZoomIndex;
            applyZoom(ZOOM_LEVELS[zoomIndex], true);
        }
    }


    void zoomOut(int incr) {
        // Clamped at 0, e.g. index 2 minus 5 becomes 0; zoomOut(0) just reapplies the current
        // step.
        if (!busy && zoomIndex >= 0) {
            int newZoomIndex = zoomIndex - incr;
            zoomIndex = newZoomIndex < 0 ? 0 : newZoomIndex;
            applyZoom(ZOOM_LEVELS[zoomIndex], true);
        }
    }

    /**
     * Sets the scale on the view and each overlay. When b is true it also refreshes the zoom
     * dashboard entry and posts a MapEvent, which always reports the settled step
     * ZOOM_LEVELS[zoomIndex], not newZoom.
     */
    private void applyZoom(float newZoom, boolean b) {
        mapView.setImageZoom(newZoom);
        for (OverlayItem o : overlays)
            o.setNivelZoom(newZoom);
        mapView.invalidate();
        if (b) {
            updateZoomInfo();
            infoPresenter.publish(zoomInfo, DashboardStore.DashboardGroup.MAPA_METADATOS);
            eventBus.post(new MapEvent(currentMap, currentLevelIndex, ZOOM_LEVELS[zoomIndex]));
        }
    }


    /**
     * Live pinch feedback: the scale is applied without touching zoomIndex or publishing, so
     * onPinch must settle the step when the gesture ends.
     */
    public void pinchZoom(float zoom) {

        if (!busy)

            applyZoom(ZOOM_LEVELS[zoomIndex] + (zoom - 1) * ZOOM_LEVELS[zoomIndex], false);

    }

    /**
     * Moves up by increment levels, clamped to the last one: with 5 levels, at level 3 with
     * increment 4, level 4 is loaded. Nothing happens at the top level.
     */
    public void nextLevel(int increment) {
        if (!busy && !busy && (currentLevelIndex < currentMap.levels.length - 1))
            loadMap(currentMap, currentLevelIndex + increment < currentMap.levels.length ? currentLevelIndex + increment : currentMap.levels.length - 1, true, location);
    }

    /**
     * Decides what a zoom-in does once the scale limit is reached, with d = zoomIndex - preZoom (8
     * is neutral). Mode 2 always scales. At neutral, or above it in mode 1, the next level is
     * loaded if there is one. Mode 0 keeps scaling off neutral, and mode 1 resets zoom below
     * neutral. Otherwise an uncalibrated map with auto-load looks for maps of higher zoom, and the
     * last resort scales or reapplies.
     */
    public void handleZoomMode(int zoomMode) {
        if (!busy) {
            if (zoomMode == 2)
                zoomIn(1);
            else if (((zoomIndex - preZoom) == 8 || ((zoomIndex - preZoom) > 8 && zoomMode == 1)) && currentLevelIndex < (currentMap.levels.length - 1))
                loadMap(currentMap, currentLevelIndex + 1, true, location);
            else if ((zoomIndex - preZoom) != 8 && zoomMode == 0)
                zoomIn(1);
            else if (zoomMode == 1 && (zoomIndex - preZoom) < 8)
                resetZoom();
            else if (!currentMap.calibrated && zoomAutoLoad) {
                // The registry takes longitude before latitude.
                ArrayList<MapConfig> vecinos = app.mapRegistry.findHigherZoomMaps(location.getLongitude(), location.getLatitude(), currentMap);
                if (vecinos.size() > 0)
                    loadNeighborMap(vecinos, currentMap.levels[currentLevelIndex].zoom + 1);
                else if (zoomMode == 0)
                    zoomIn(1);
                else
                    zoomIn(0);
            } else if (zoomMode == 0)
                zoomIn(1);
            else
                zoomOut(0);
        }
    }

    /**
     * Moves down by increment levels, clamped at level 0; at level 2 with increment 5, level 0 is
     * loaded.
     */
    public void previousLevel(int increment) {
        if (!busy && !busy && currentLevelIndex > 0)
            loadMap(currentMap, (currentLevelIndex - increment >= 0) ? currentLevelIndex - increment : 0, true, location);
    }

    /**
     * Converts a finished pinch into whole steps as floor(log2(ratio)) + 1: ratio 1.5 gives 1
     * step, ratio 4 gives 3. Steps beyond neutral become level changes unless pinch mode is 2.
     * Once the top level is reached at neutral, handleZoomMode decides what happens.
     */
    public void onPinch(float zoomOld, float zoomNew) {
        if (!busy) {
            if (zoomNew > zoomOld) {
                int incr = (int) ((Math.log(zoomNew / zoomOld) / Math.log(2))) + 1;
                // Only the steps left over after reaching neutral jump levels: with d = 6 and 3
                // steps, 3 - (8 - 6) = 1 level up.
                if (pinchZoomMode != 2 && ((zoomIndex - preZoom) + incr) > 8 && currentLevelIndex < currentMap.levels.length - 1) //salto nivel
                    nextLevel(incr - (8 - (zoomIndex - preZoom)));
                else if ((zoomIndex - preZoom) == 8 && (currentLevelIndex == currentMap.levels.length - 1))
                    handleZoomMode(pinchZoomMode);  //ya en tope escala/zoom
                else if (zoomIndex < MAX_ZOOM_INDEX)
                    zoomIn(incr);
                else          //limite escala
                    zoomIn(0);
            } else if (zoomNew < zoomOld) {  // zoomout
                // Same step formula as zooming in: shrinking to a quarter gives 3 steps.
                int decr = (int) ((Math.log(zoomOld / zoomNew) / Math.log(2))) + 1;
                // With d = 9 and 3 steps, 9 - 3 = 6 is below neutral, so previousLevel(3 - (9 -
                // 8)) drops 2 levels.
                if (pinchZoomMode != 2 && (zoomIndex - preZoom) - decr < 8 && currentLevelIndex > 0) //salto nivel
                    previousLevel(decr - ((zoomIndex - preZoom) - 8));
                else if ((zoomIndex - preZoom) == 8 && (currentLevelIndex == 0))
                    handleZoomOutMode(pinchZoomMode);  //ya en tope escala/zoom
                else if (zoomIndex > 0)
                    zoomOut(decr);
                else          //limite escala
                    zoomOut(0);
            }
        }
    }

    /**
     * Mirror of handleZoomMode for shrinking. Mode 2 always scales down. At neutral, or below it
     * in mode 1, the previous level is loaded. Mode 0 scales off neutral, and mode 1 resets above
     * neutral. Uncalibrated maps with auto-load then look for lower-zoom maps, and otherwise the
     * current step is reduced or reapplied.
     */
    public void handleZoomOutMode(int zoomMode) {
        if (!busy) {
            if (zoomMode == 2)
                zoomOut(1);
            else if (((zoomIndex - preZoom) == 8 || ((zoomIndex - preZoom) < 8 && zoomMode == 1)) && currentLevelIndex > 0)
                loadMap(currentMap, currentLevelIndex - 1, true, location);
            else if ((zoomIndex - preZoom) != 8 && zoomMode == 0)
                zoomOut(1);
            else if (zoomMode == 1 && (zoomIndex - preZoom) > 8)
                resetZoom();
            else if (!currentMap.calibrated && zoomAutoLoad) {
                // Longitude before latitude, as in findHigherZoomMaps.
                ArrayList<MapConfig> vecinos = app.mapRegistry.findLowerZoomMaps(location.getLongitude(), location.getLatitude(), currentMap);
                if (vecinos.size() > 0)
                    loadNeighborMap(vecinos, currentMap.levels[currentLevelIndex].zoom - 1);
                else if (zoomMode == 0)
                    zoomOut(1);
                else
                    zoomOut(0);
            } else if (zoomMode == 0)
                zoomOut(1);
            else
                zoomOut(0);
        }
    }


    /**
     * Returns to the neutral index, e.g. preZoom 0 gives index 8 and scale 1.0.
     */
    public void resetZoom() {
        if (!busy) {
            zoomIndex = preZoom + 8;
            applyZoom(ZOOM_LEVELS[zoomIndex], true);
        }
    }


    /**
     * ****************
     * Carga de mapas y manejo mapas
     * ****************
     */
    public float getZoom() {
        // The settled step only; a pinch scale in progress is not reflected here.
        return ZOOM_LEVELS[zoomIndex];
    }

    /**
     * Metodo para cargar un mapa cualquiera. Se intenta cargar el ultimo mapa (online u offline) y si no el primero disponible
     */
    public void loadDefaultMap() {
        // loadMap's result only says the work was queued; a later failure is handled by loadMap's
        // own fallback. Order: last kind of map, the other kind, the first named source, the first
        // registered offline map, then a RuntimeException.
        boolean trystop;
        if (lastWasOnline) {
            trystop = loadOnlineMap(null);
            if (!trystop)
                trystop = loadOfflineMap(null);
        } else {
            trystop = loadOfflineMap(null);
            if (!trystop)
                trystop = loadOnlineMap(null);
        }
        if (!trystop) {
            // loadMapByName turns level 0 into onlineZoom.
            String[] onlineMaps = app.mapSourceRegistry.getNames();
            if (onlineMaps != null && onlineMaps.length > 0)
                loadMapByName(onlineMaps[0], 0, null);
            else {
                // Offline maps are loaded by their fileSize field, which loadMapById matches as
                // the id.
                ArrayList<MapConfig> offlineMaps = app.mapRegistry.getMaps();
                if (offlineMaps != null && offlineMaps.size() > 0)
                    loadMapById(offlineMaps.get(0).fileSize);
                else
                    throw new RuntimeException("OruxMaps--> no mapas");
            }
        }
    }

    /**
     * Cargar mapa offline
     */
    public boolean loadOfflineMap(Location location) {
        // A null location means the last saved position.
        if (location == null) {
            location = new Location("");
            location.setLatitude(lastLat);
            location.setLongitude(lastLon);
        }
        // offlineZoom is used directly as the level (clamped in loadMap) because fromBrowse is
        // true.
        MapConfig map = app.mapRegistry.findMapByName(offlineMapName);
        return map == null ? false : loadMap(map, offlineZoom, true, location);
    }

    /**
     * Cargar mapa online
     */
    public boolean loadOnlineMap(Location location) {
        // A null location means the last saved position, as in loadOfflineMap.
        if (location == null) {
            location = new Location("");
            location.setLatitude(lastLat);
            location.setLongitude(lastLon);
        }
        // Goes through loadMapByName, where fromBrowse is false, so the level may be matched to
        // the current map's scale instead of onlineZoom.
        return loadMapByName(defaultOnlineMapName, onlineZoom, location);
    }

    /**
     * Returns true without reloading when the source is already current. A desiredLevel of 0 or
     * less falls back to onlineZoom, so level 0 cannot be asked for explicitly here.
     */
    public boolean loadMapByName(String sMapSourceName, int desiredLevel, Location locationSolicitada) {
        boolean trystop = false;
        MapConfig map = app.mapSourceRegistry.findSource(sMapSourceName);
        if (map != null) {
            if (map != currentMap) {
                if (locationSolicitada == null) {
                    locationSolicitada = new Location("");
                    locationSolicitada.setLatitude(lastLat);
                    locationSolicitada.setLongitude(lastLon);
                }
                trystop = loadMap(map, desiredLevel <= 0 ? onlineZoom : desiredLevel, false, locationSolicitada);
            } else
                trystop = true;
        } else
            Log.w("OruxMaps (MapPresenter):", "cargaMapaOnline no encuentra mapa");
        return trystop;
    }

    /**
     * Returns false when busy, when the same map and level are requested, or when the post fails;
     * true only means the work was queued. The runnable reads currentMap and currentLevelIndex
     * from the map thread, and since busy is set no other load can change them meanwhile.
     */
    public boolean loadMap(MapConfig map, int desiredLevel, boolean fromBrowse, Location locationSolicitada) {
        boolean trystop;
        //flags to detect clean collision
        if (busy || (map == currentMap && desiredLevel == currentLevelIndex))
            return false;
        // busy is set before the work is queued on the map thread and cleared again if it could
        // not be queued. It stays true until the main-thread runnable below clears it, or until the
        // failure branch does. Every zoom, pan and load call returns early while it is set, so a
        // second load during a swap is refused.
        busy = true;
        // Handler.post returns false once the looper has quit, as after destroy.
        trystop = handler.post(new Runnable() {
            public void run() {
                // Clamps the request to the last level: 7 with 5 levels becomes 4.
                int indexEncontrado = desiredLevel < map.levels.length ? desiredLevel : map.levels.length - 1;
                final int levelIndex;
                //buscar level
                if (fromBrowse || currentMap == null || currentMap == map || locationSolicitada == null) // calculate level before map swap
                    levelIndex = indexEncontrado;
                else {
                    if (currentMap.rotated)
                        levelIndex = map.findZoomIndex(currentMap.levels[currentLevelIndex].zoom, locationSolicitada.getLatitude(), locationSolicitada.getLongitude());
                    else
                        levelIndex = map.findLevelByScale(currentMap.levels[currentLevelIndex].getScale());
                }
                //posicionar cursor
                int[] maoffset = {0, 0};
                // Cursor choice: the requested point if the new level contains it, else the map's
                // own saved position if restorable and inside, else the level centre.
                if (locationSolicitada != null && map.levels[levelIndex].containsPoint(locationSolicitada.getLatitude(), locationSolicitada.getLongitude(), Aplicacion.instance.settings.boundsCheckMode, Aplicacion.instance.settings.boundsCheckMargin)) //si estamos en una posicion del mapa buscado la usamos
                    latLonToPixel(map, levelIndex, maoffset, locationSolicitada.getLatitude(), locationSolicitada.getLongitude());
                else {
                    Location lastKnownPosition = new Location("");
                    //si la pantalla actual no esta en este mapa miramos si en la ultima posicion si
                    if (map.restoreLastPosition(lastKnownPosition, prefixKey) != -1 && map.levels[levelIndex].containsPoint(lastKnownPosition.getLatitude(), lastKnownPosition.getLongitude(), Aplicacion.instance.settings.boundsCheckMode, Aplicacion.instance.settings.boundsCheckMargin))
                        latLonToPixel(map, levelIndex, maoffset, lastKnownPosition.getLatitude(), lastKnownPosition.getLongitude());
                    else { // nos ponemos en el centro
                        // getCenter is read as [lat, lon], matching latLonToPixel's argument
                        // order.
                        double center[] = map.levels[levelIndex].getCenter();
                        latLonToPixel(map, levelIndex, maoffset, center[0], center[1]);
                    }

                }
                //crear y configurar el displayer
                final Protocol displayer;
                int[] tsize = {0, 0};
                // Same map, only a new level: the running layer is reused (paused) and the tile
                // size kept.
                if (currentMap == map && currentLayer != null) {
                    displayer = currentLayer;
                    displayer.pause();
                    tsize[0] = tileSize[0];
                    tsize[1] = tileSize[1];
                } else {
                    // computeTileSize leaves tsize at {0, 0} for tile sizes it does not know,
                    // which the check below rejects.
                    computeTileSize(map, tsize);
                    displayer = ProtocolFactory.create(map);
                    // A tile size of 0 means computeTileSize did not recognise the map's tile
                    // size. That case is treated the same as a tile manager that failed to start.
                    // When no map was loaded yet, the other kind of map (then the first online
                    // source) is tried once on the app handler.
                    if (displayer == null || !displayer.start4() || tsize[1] == 0) {
                        // Cleared here, on the map thread, because no commit runnable will follow
                        // on this path.
                        busy = false;
                        // The fallback loads the other kind of saved map, offline after a
                        // calibrated failure and online otherwise; if that is refused, it loads
                        // the first named source.
                        if (currentMap == null && !fallbackTried) {
                            fallbackTried = true;
                            app.postOnHandler(new Runnable() {
                                public void run() {
                                    if (!(map.calibrated ? loadOfflineMap(null) : loadOnlineMap(null)) && app.mapSourceRegistry.getNames().length > 0)
                                        loadMapByName(app.mapSourceRegistry.getNames()[0], 0, null);
                                }
                            });
                        }
                        // The error toast is posted on every failure, with or without a fallback.
                        app.postOnHandler(new Runnable() {
                            public void run() {
                                app.showToast(app.getString(R.string.error_maps) + "-->" + map.mapId, Toast.LENGTH_LONG);
                            }
                        });
                        return;
                    }
                    // The outgoing map's state is saved and its layer stopped and detached, so its
                    // messages no longer reach secondaryHandler; the flip setting carries over to
                    // the new map.
                    if (currentMap != null) {
                        saveState(currentMap, location, currentLevelIndex);
                        if (currentLayer != null) {
                            currentLayer.clearCache();
                            currentLayer.stop();
                            currentLayer.setListenerHandler(null);
                        }
                        map.imageFlipped = currentMap.imageFlipped;
                    }
                    // The first computeTileSize value becomes the layer's cache size.
                    displayer.setCacheSize(tsize[0]);
                    displayer.setListenerHandler(secondaryHandler);
                    app.postOnHandler(new Runnable() {
                        public void run() {
                            app.showToast(app.getString(R.string.map_loaded) + " " + map.mapId, Toast.LENGTH_SHORT);
                        }
                    });
                }
                //declaramos finales las variables calculadas para servir a la vista.
                final Protocol tilesFinal = displayer;
                final int levelFinal = levelIndex;
                final int[] offset = {maoffset[0], maoffset[1]};
                final int[] size = tsize;

                // The commit runs on the app handler, so view and overlay updates happen there; on
                // success busy is only cleared at its end.
                Aplicacion.instance.postOnHandler(new Runnable() {
                    public void run() {
                        currentLayer = tilesFinal;
                        // The angle between corner 3 and corner 0, negated and truncated: 2.7
                        // gives a baseAngle of -2.
                        double angulo = EllipsoidFactory.computeAngle(map.levels[levelFinal].corners[3].latitude, map.levels[levelFinal].corners[3].longitude,
                                map.levels[levelFinal].corners[0].latitude, map.levels[levelFinal].corners[0].longitude);
                        baseAngle = -(int) angulo;
                        tileSize = size;
                        currentMap = map;
                        currentLevelIndex = levelFinal;
                        // Every load, even a level change on the same map, resets zoom to neutral.
                        zoomIndex = preZoom + 8;
                        mapView.setSource(currentLayer, currentMap.levels[currentLevelIndex].zoom, currentMap.levels[currentLevelIndex].padding - 1, currentMap.levels[currentLevelIndex].stride - 1, offset, size[0], size[1]);
                        mapView.setImageZoom(ZOOM_LEVELS[zoomIndex]);
                        mapOffset[0] = offset[0];
                        mapOffset[1] = offset[1];
                        // The location is derived back from the integer pixel, so it snaps to the
                        // pixel grid rather than keeping the requested coordinates exactly.
                        currentMap.levels[currentLevelIndex].getProjection().pixelsToLatLon(mapOffset[0], mapOffset[1], tmpLatLon);
                        location.setLatitude(tmpLatLon[0]);
                        location.setLongitude(tmpLatLon[1]);

                        // Each overlay gets the new position, scale and level before the redraw.
                        for (OverlayItem o : overlays) {
                            o.setXYMapa(location, mapOffset);
                            o.setNivelZoom(ZOOM_LEVELS[zoomIndex]);
                            o.updateScreenPoints(currentMap, currentLevelIndex);
                        }
                        mapView.postInvalidate();
                        updateNameInfo();
                        updateZoomInfo();
                        updateCoordinates();
                        if (demEnabled)
                            updateAltitude();
                        // With elevation on, the scroll group gets coordinates, latitude,
                        // longitude and altitude; otherwise only the combined coordinate value.
                        infoPresenter.publishAll(DashboardStore.DashboardGroup.MAPA_METADATOS, nameInfo, zoomInfo);
                        if (demEnabled)
                            infoPresenter.publishAll(DashboardStore.DashboardGroup.MAPASCROLL, coordInfo, latInfo, lonInfo, altitudeInfo);
                        else
                            infoPresenter.publish(coordInfo, DashboardStore.DashboardGroup.MAPASCROLL);
                        // Cleared before the MapEvent is posted, so listeners reacting to it may
                        // start zooms or loads.
                        busy = false;
                        eventBus.post(new MapEvent(map, currentLevelIndex, ZOOM_LEVELS[zoomIndex]));
                    }
                });

            }
        });
        // A failed post means no runnable will ever clear busy, so it is cleared here.
        if (!trystop)
            busy = false;
        return trystop;
    }

    /**
     * Busca un mapa vecino que contenga la posicion actual
     */
    private void recenterOnLocation() {
        // Skipped when the longitude is infinite or NaN; the latitude is not checked. Candidates
        // come from findNearestZoomMaps at the current level's zoom.
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        if (!Double.isInfinite(lon) && !Double.isNaN(lon))
            loadNeighborMap(app.mapRegistry.findNearestZoomMaps(lon, lat, currentMap, currentMap.levels[currentLevelIndex].zoom), currentMap.levels[currentLevelIndex].zoom);
    }


    /**
     * Linear scan matching fileSize as the id. Level 0 with fromBrowse false, so the level may
     * instead be matched to the current map's scale.
     */
    public boolean loadMapById(long mapId) {
        for (MapConfig map : app.mapRegistry.getMaps())
            if (map.fileSize == mapId) {
                return loadMap(map, 0, false, location);
            }
        return false;
    }

    public MapConfig getCurrentMap() {
        return currentMap;
    }

    public MapTile getCurrentLevel() {
        // Null until the first load commits.
        return currentMap != null ? currentMap.levels[currentLevelIndex] : null;
    }

    public int getLevelIndex() {
        return currentLevelIndex;
    }

    /**
     * False before the first map commits and during every load.
     */
    public boolean isReady() {
        return !busy && currentMap != null;
    }

    public MapProjection getCurrentProjection() {
        return currentMap != null ? currentMap.levels[currentLevelIndex].getProjection() : null;
    }

    /**
     * With candidates, the first is loaded and its level matched to the current map. Without any,
     * each lower level of the current map containing the cursor is tried from the nearest down.
     * The first loadMap call sets busy, so later calls are refused: with the cursor in levels 2
     * and 1 while at level 3, level 2 loads.
     */
    private void loadNeighborMap(ArrayList<MapConfig> vecinos, int desiredScale) {
        int vmapssize = vecinos.size();
        if (vmapssize == 0) {
            //chequeamos si el cursor esta en alguna escala inferior del mapa actual
            if (currentMap != null && currentLevelIndex > 0) {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                for (int niv = currentLevelIndex - 1; niv >= 0; niv--) {
                    if (currentMap.levels[niv].containsPoint(lat, lon, Aplicacion.instance.settings.boundsCheckMode, Aplicacion.instance.settings.boundsCheckMargin))
                        loadMap(currentMap, niv, true, location);
                }
            }
            return;
        } else if (vmapssize < 1)
            return;
        // cargamos el primer vecino
        loadMap(vecinos.get(0), 0, false, location);
    }


    public void startMapView() {
        mapView.pause();
    }

    public void stopMapView() {
        mapView.resume();
    }


    /**
     * Setea el angulo de orientacion del teléfono y compatibiliza con su base que depende de la posicion *
     *
     * @param angulo angulo norte del mapa
     */
    public void setRotationAngle(float angulo) {
        // The view gets the sum as an integer: base -2 and heading 90.5 give 88. rotatePoint keeps
        // the float.
        angleOffset = baseAngle + angulo;
        mapView.setAngulo((int) (baseAngle + angulo));   //necesario para dibujar brujula
        if (!paused)
            mapView.invalidate();
    }

    /**
     * Setea el boolean de la vista para aplicar o no rotacion
     */
    public void setRotation(boolean rotado) {
        // Redraws are skipped while paused; onResume repaints.
        rotated = rotado;
        mapView.setRotacion(rotated);
        if (!paused)
            mapView.invalidate();
    }

    /**
     * Actualiza toda la vista a partir de las coordenads pasadas
     *
     * @return true: repintado hecho
     */
    public boolean moveTo(double lat, double lon) {
        // Returns false without touching the view when destroyed, loading or mapless. For an
        // uncalibrated map with offline switching on, a different top map at the point is loaded
        // at its last level, and true is returned before that load finishes.
        if (destroyed || busy || currentMap == null)
            return false;
        // si no está calibrado compruebo si estoy dentro de otro mapa.
        if (!currentMap.calibrated && autoLoadOffline) {
            MapConfig mtmp = app.mapRegistry.findTopMapAt(lon, lat);
            if (mtmp != null && mtmp != currentMap) {
                Location loct = new Location("");
                loct.setLatitude(lat);
                loct.setLongitude(lon);
                loadMap(mtmp, mtmp.levels.length - 1, true, loct);
                return true;
            }

        }
        //Actualizo valores del cursor de mapView en base a coordenada
        currentMap.levels[currentLevelIndex].getProjection().latLonToPixelsInt(lat, lon, tmpOffset);
        mapOffset[0] = tmpOffset[0];
        mapOffset[1] = tmpOffset[1];
        location.setLatitude(lat);
        location.setLongitude(lon);
        //si no estoy en la imagen busco un mapa donde ponerme
        if (autoLoadNearby && !currentMap.levels[currentLevelIndex].containsPoint(lat, lon, Aplicacion.instance.settings.boundsCheckMode, Aplicacion.instance.settings.boundsCheckMargin))
            recenterOnLocation();
        for (OverlayItem o : overlays)
            o.setXYMapa(location, mapOffset);
        //Actualizamos mapview y repintamos
        mapView.setPosition(tmpOffset[0], tmpOffset[1]);
        if (!paused)
            mapView.invalidate();
        // Dashboard values follow every successful move.
        updateInfo();
        return true;
    }

    /**
     * Actualiza toda la vista a partir de coordenadas relativas
     *
     * @return true: repintado hecho
     */
    public boolean panBy(float scrollX, float scrollY) {
        // Deltas are screen pixels: they are rotated, then divided by the scale, so at scale 2.0 a
        // 100 px drag moves 50 map pixels.
        if (destroyed || busy || currentMap == null)
            return false;
        //rotamos el movimiento solicitado
        float[] moveXY = rotatePoint(scrollX, scrollY);
        //Actualizo valores del cursor de mapView en base al movimiento relativo + zoom
        mapOffset[0] += moveXY[0] / ZOOM_LEVELS[zoomIndex];
        // The compound assignment narrows back to int, truncating toward zero: offset 100 plus 0.5
        // stays 100.
        mapOffset[1] += moveXY[1] / ZOOM_LEVELS[zoomIndex];
        // pixel -> coordenadas
        currentMap.levels[currentLevelIndex].getProjection().pixelsToLatLon(mapOffset[0], mapOffset[1], tmpLatLon);
        // si no estoy en la imagen busco un mapa donde ponerme
        if (!currentMap.calibrated && autoLoadOffline) {
            //miro si estoy en otro mapa
            MapConfig mtmp = app.mapRegistry.findTopMapAt(tmpLatLon[1], tmpLatLon[0]);
            if (mtmp != null && mtmp != currentMap) {
                Location loct = new Location("");
                loct.setLatitude(tmpLatLon[0]);
                loct.setLongitude(tmpLatLon[1]);
                loadMap(mtmp, mtmp.levels.length - 1, true, loct);
                return true;
            }
        }
        // The location is only updated after the offline switch check, so on a switch it keeps its
        // old value until loadMap's commit sets it.
        location.setLatitude(tmpLatLon[0]);
        location.setLongitude(tmpLatLon[1]);
        //si no estoy en la imagen busco un mapa donde ponerme
        if (autoLoadNearby && !currentMap.levels[currentLevelIndex].containsPoint(tmpLatLon[0], tmpLatLon[1], Aplicacion.instance.settings.boundsCheckMode, Aplicacion.instance.settings.boundsCheckMargin))
            recenterOnLocation();
        for (OverlayItem o : overlays)
            o.setXYMapa(location, mapOffset);
        //Actualizamos mapview y repintamos
        mapView.setPosition(mapOffset[0], mapOffset[1]);
        if (!paused)
            mapView.invalidate();
        updateInfo();
        return true;
    }

    /**
     * Actualiza todas las vistas del mapa y los infopresenter
     */
    public void updateInfo() {
        // Altitude is looked up only with elevation on, and then published together with the
        // coordinates.
        updateCoordinates();
        if (demEnabled) {
            updateAltitude();
            infoPresenter.publishAll(DashboardStore.DashboardGroup.MAPASCROLL, coordInfo, latInfo, lonInfo, altitudeInfo);
        } else
            infoPresenter.publishAll(DashboardStore.DashboardGroup.MAPASCROLL, coordInfo, latInfo, lonInfo);
    }

    /**
     * Repinta el mapa *
     */
    public void invalidateMap() {
        // postInvalidate can be called from any thread.
        if (!paused)
            mapView.postInvalidate();
    }


    public void onPause() {
        // paused suppresses the invalidate calls in the rotation, move and pan methods until
        // onResume.
        paused = true;
        mapView.hide();
        mapView.reset();
        if (currentMap != null)    // just in case
            saveState(currentMap, location, currentLevelIndex);
    }

    public void onResume() {
        // The listener is reattached and the tiles, position and overlays refreshed only if a map
        // and layer exist.
        paused = false;
        mapView.show();
        if (currentMap != null && currentLayer != null) {
            currentLayer.setListenerHandler(secondaryHandler);
            mapView.invalidateTiles();
            mapView.setPosition(mapOffset[0], mapOffset[1]);
            mapView.invalidate();
            // tell overlays
            for (OverlayItem o : overlays)
                o.afterUpdate(currentMap, currentLevelIndex);
        }
    }


    public void destroy() {
        // After the looper quits, handler.post fails, so a later loadMap returns false and clears
        // busy again. The state is saved before the overlays are dropped, and any exception from
        // quit is ignored.
        destroyed = true;
        eventBus.unsubscribe(ServiceStateEvent.TYPE, eventListener);
        if (currentLayer != null) {
            currentLayer.stop();
            currentLayer.clearCache();
            currentLayer.setListenerHandler(null);
        }
        // saveState returns at once if no map was ever loaded.
        saveState(currentMap, location, currentLevelIndex);
        if (handlerThread != null && handlerThread.isAlive() && handlerThread.getLooper() != null) {
            try {
                handlerThread.getLooper().quit();
            } catch (Exception e) {
            }
        }
        overlays.clear();
    }

    /**
     * Only calibrated maps with a layer go through the combine step, which casts the layer to
     * PixelCombiner. The tile column and row come from offset over tile size: offset (600, 300)
     * with 256 px tiles gives (2, 1).
     */
    public void saveLayer() {
        if (currentMap.calibrated && currentLayer != null) {
            // combine tile layer
            int s = Math.max(0, mapOffset[0] / tileSize[1]);
            int e = Math.max(0, mapOffset[1] / tileSize[1]);
            ((PixelCombiner) currentLayer).combine(currentMap.imageFormat, s, e, currentMap.levels[currentLevelIndex].zoom, 4);
        }
        currentLayer.clearCache();
        refreshView();
    }

    public void refreshView() {
        // Drops cached tiles and reapplies the current offset before redrawing.
        mapView.invalidateTiles();
        mapView.setPosition(mapOffset[0], mapOffset[1]);
        mapView.invalidate();
    }

    public void addOverlay(OverlayItem ov) {
        // TreeSet decides membership with the ordering, so an overlay comparing equal to a present
        // one is ignored. Before the first load, currentMap passed below is null.
        if (overlays.contains(ov))
            return;
        ov.setNivelZoom(ZOOM_LEVELS[zoomIndex]);
        ov.updateScreenPoints(currentMap, currentLevelIndex);
        overlays.add(ov);
        mapView.addOverlay(ov);
    }

    public void removeOverlay(OverlayItem ov) {
        // Removed from both the presenter's set and the view's list.
        overlays.remove(ov);
        mapView.removeOverlay(ov);
    }

    private void loadOverlays() {
        // Only services that are OverlayItem instances are added.
        for (BaseModule o : app.getSyncManager().getServices()) {
            if (o instanceof OverlayItem)
                addOverlay((OverlayItem) o);
        }
    }


    public List<Waypoint> collectPoints(List<Waypoint> points, int minX, int maxX, float maxY) {
        // Each overlay adds its points within the given bounds to the caller's list, which is
        // returned; while loading the list comes back untouched.
        if (!busy) {
            for (OverlayItem o : overlays)
                o.filterPoints(points, minX, maxX, maxY);
        }
        return points;
    }

    public Location getLocation() {
        // Returns a copy, so callers cannot move the cursor through it.
        return new Location(location);
    }

    public double getAltitude() {
        // -9999 when no elevation is known.
        return altitude;
    }

    public int[] getMapOffset(int[] out) {
        // Fills the caller's array, or a new one when out is null, so the internal offset is never
        // handed out.
        if (out == null)
            out = new int[]{0, 0};
        out[0] = mapOffset[0];
        out[1] = mapOffset[1];
        return out;
    }


    /**
     * Maps a screen point to a level pixel. The offset from the view centre is divided by the
     * scale, rotated and added to the cursor: with scale 2.0, x 740 and width 1080, (740 - 540) /
     * 2 = 100 px right. Vertically, the centre is measured from the display height and shifted by
     * getDiffM.
     */
    public int[] screenToMap(int x, int y) {
        //datos de la vista
        int mheight = app.getResources().getDisplayMetrics().heightPixels;
        int mapW = mapView.getWidth();
        int mapH = mapView.getHeight();
        float[] moveXY = rotatePoint((x - mapW / 2) / ZOOM_LEVELS[zoomIndex], (y - (mheight - mapH / 2) - mapView.getDiffM()) / ZOOM_LEVELS[zoomIndex]);
        screenOffset[0] = mapOffset[0] + (int) moveXY[0];
        screenOffset[1] = mapOffset[1] + (int) moveXY[1];
        return screenOffset;
    }

    /**
     * Degrees become radians (π/180). The standard 2D rotation is applied: at 90° the point (1, 0)
     * becomes (0, 1).
     */
    private float[] rotatePoint(float x, float y) {
        if (rotated) {
            double auxrad = angleOffset * 0.017453293;
            double cosa = Math.cos(auxrad);
            double sina = Math.sin(auxrad);
            rotatedBuffer[0] = (float) (x * cosa - y * sina);
            rotatedBuffer[1] = (float) (x * sina + y * cosa);
        } else {
            rotatedBuffer[0] = x;
            rotatedBuffer[1] = y;
        }
        return rotatedBuffer;
    }


    /**
     * Fills ts with [cache size, tile pixel size], based on the first level's offsetX and the
     * longer screen side. For example, 256 px tiles on a 2340 px long side give 144. A null map or
     * an unknown size gives {0, 0}, which loadMap rejects.
     */
    public static void computeTileSize(MapConfig map, int[] ts) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) Aplicacion.instance.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        boolean is800 = (Math.max(dm.heightPixels, dm.widthPixels) >= 800);
        boolean is1024 = (Math.max(dm.heightPixels, dm.widthPixels) >= 1024);
        boolean is1600 = (Math.max(dm.heightPixels, dm.widthPixels) >= 1600);
        int imageSize = 144;
        int tileSize = 256;
        if (map != null && map.levels[0].offsetX == 256) {
            imageSize = 36;
            if (is800)
                imageSize = 64;
            if (is1024)
                imageSize = 100;
            if (is1600)
                imageSize = 144;
        } else if (map != null && map.levels[0].offsetX == 512) {
            imageSize = 9;
            tileSize = 512;
            if (is800)
                imageSize = 16;
            if (is1024)
                imageSize = 25;
            if (is1600)
                imageSize = 36;
        } else if (map != null && map.levels[0].offsetX == 128) {
            // Below 800 px the initial 144 stays.
            if (is1600)
                imageSize = 576;
            else if (is1024)
                imageSize = 400;
            else if (is800)
                imageSize = 256;
            tileSize = 128;
        } else if (map != null && map.levels[0].offsetX == 64) {
            // Below 800 px this becomes 144; from 800 to 1023 it stays 256.
            imageSize = 256;
            if (is1600)
                imageSize = 576;
            else if (is1024)
                imageSize = 400;
            else if (!is800)
                imageSize = 144;
            tileSize = 64;
        } else {
            imageSize = 0;
            tileSize = 0;
        }
        ts[0] = imageSize;
        ts[1] = tileSize;
    }

    /**
     * Resets the output to 0 first, so a null map yields pixel (0, 0).
     */
    private int[] latLonToPixel(MapConfig map, int levelIndex, int[] offset, double lat, double lon) {
        if (offset == null)
            offset = new int[]{0, 0};
        else {
            offset[0] = 0;
            offset[1] = 0;
        }
        if (map != null)
            map.levels[levelIndex].getProjection().latLonToPixelsInt(lat, lon, offset);
        return offset;
    }


    /**
     * The stored values come from currentMap, currentLevelIndex and the location field. The map,
     * location and levelIndex parameters are only passed to saveLastPosition. Each value is also
     * copied into the session fields, so later default loads use it without rereading.
     */
    private void saveState(MapConfig map, Location location, int levelIndex) {
        if (map == null)
            return;
        SharedPreferences.Editor editor = Prefs.getEditor();
        lastWasOnline = currentMap.calibrated;
        if (currentMap.calibrated) {
            defaultOnlineMapName = currentMap.mapId;
            editor.putString(prefixKey + "ultimoMapaOnlineNombre", defaultOnlineMapName);
            onlineZoom = currentLevelIndex;
            editor.putInt(prefixKey + "ultimoMapaOnline_zoom", onlineZoom);
        } else {
            offlineMapName = currentMap.mapUrl;
            editor.putString(prefixKey + "ultimoMapaOfflineNombre", offlineMapName);
            offlineZoom = currentLevelIndex;
            editor.putInt(prefixKey + "ultimoMapaOffline_zoom", offlineZoom);
        }
        lastLat = this.location.getLatitude();
        editor.putFloat(prefixKey + "ultimoMapa_lat", (float) lastLat);
        lastLon = this.location.getLongitude();
        editor.putFloat(prefixKey + "ultimoMapa_lon", (float) lastLon);
        editor.putBoolean(prefixKey + "ultimoMapaEsOnline", lastWasOnline);
        // commit writes synchronously and blocks the calling thread until it is done.
        editor.commit();
        map.saveLastPosition(location, levelIndex, prefixKey);
    }


    /**
     * Actualiza las coordenadas del dashboard
     */
    private void updateCoordinates() {
        if (currentMap == null) {
            coordInfo.label = emptyText;
            lonInfo.label = emptyText;
            latInfo.label = emptyText;
        } else {
            // By the assignments below, the array holds latitude, longitude and combined text at
            // indexes 0, 1 and 2.
            String[] urls = currentMap.getMapUrls(app.settings.coordinateFormat, location);
            coordInfo.label = urls[2];
            latInfo.label = urls[0];
            lonInfo.label = urls[1];
        }
    }

    /**
     * The label is the elevation times altitudeFactor, truncated, with the configured unit.
     */
    private void updateAltitude() {
        if (currentMap == null || elevationCache == null) {
            altitudeInfo.label = emptyText;
            altitude = -9999;
        } else {
            altitude = elevationCache.getElevation(location.getLatitude(), location.getLongitude());
            altitudeInfo.label = String.valueOf((int) (app.settings.altitudeFactor * altitude));
            altitudeInfo.unit = app.settings.altitudeUnit;
        }
    }

    // ZOOM & MAP

    private void updateZoomInfo() {
        // The label is the scale in percent: 1.5 gives "150". Rotated maps show the level's zoom
        // as unit; other maps show "--".
        if (currentMap == null || !currentMap.rotated) {
            zoomInfo.label = String.valueOf((int) (100 * ZOOM_LEVELS[zoomIndex]));
            zoomInfo.unit = "--";
        } else {
            zoomInfo.label = String.valueOf((int) (100 * ZOOM_LEVELS[zoomIndex]));
            zoomInfo.unit = String.valueOf(currentMap.levels[currentLevelIndex].zoom);
        }
        zoomInfo.value = "@";
    }

    private void updateNameInfo() {
        // Names under 23 characters are shown whole; longer ones are cut to 18 characters plus
        // "..", so a 30-character name shows 20. With no map the label keeps its previous text.
        if (currentMap != null && currentMap.mapId != null) {
            if (currentMap.mapId.length() < 23)
                nameInfo.label = currentMap.mapId;
            else
                nameInfo.label = currentMap.mapId.substring(0, 18) + "..";
        }
    }

    public void clearOverlays() {
        overlays.clear();
        mapView.clearOverlays();
    }

    public float getZoomForScale() {
        // The neutral step's scale, e.g. 1.2 when preZoom is 2.
        return ZOOM_LEVELS[preZoom + 8];
    }

    // Classes
    static class MapHandler extends Handler {

        /**
         * A weak reference, so pending messages do not keep the presenter alive; messages arriving
         * after it is collected are ignored.
         */
        private final WeakReference<MapPresenter> presenterRef;

        public MapHandler(Looper looper, MapPresenter vcontroller) {
            super(looper);
            presenterRef = new WeakReference<MapPresenter>(vcontroller);
        }

        @Override
        public void handleMessage(

                Message msg
        ) {
            // Every message, whatever its content, simply schedules a redraw of the view.
            MapPresenter vc = presenterRef.get();
            if (vc != null)
                vc.mapView.postInvalidate();
        }

    }

}
