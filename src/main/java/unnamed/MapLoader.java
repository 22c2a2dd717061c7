/*
 * Turns a map file into a MapConfig with one MapTile per zoom level. open dispatches on MapFormat.
 * OTRK calibration XML is parsed with the DOM and routed by its versionCode to a single-level
 * reader, a per-directory-layer reader or a nested-layer reader. Each of these fills levels
 * through parseCalibration, and the levels are then sorted by zoom. Mapsforge map files and
 * MBTiles databases instead get a registry-made spherical Mercator source, and each of its levels
 * holds only the file's bounds. Level bounds are stored as minLat, maxLat, minLon, maxLon in every
 * path.
 */
package unnamed;

import android.graphics.Rect;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.reader.MapDatabase;

public class MapLoader {

    /**
     * Returns null for NO_MAP or a null format. OTRK parse and version problems surface as
     * exceptions, not as null.
     */
    public static MapConfig open(File file, MapFormat format) throws Exception {
        if (format == MapFormat.OTRK) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory
                    .newInstance();
            // Namespace awareness makes getLocalName below return the root's local name rather
            // than null.
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(file);
            Element doc = dom.getDocumentElement();
            if (doc == null)
                throw new Exception();

            MapConfig config = new MapConfig();
            String s = doc.getLocalName();
            if (s.equals("OruxTracker") == false) {
                throw new Exception();
            }
            // The versionCode attribute is kept in mapFileName and picks the parser below. An
            // absent attribute gives an empty string, which falls through to the final throw.
            config.mapFileName = doc.getAttribute("versionCode");

            parseMapName(file, doc, config);

            // Version 2.0 holds one level, calibrated from this same document. Its zoom is not
            // read but derived by ZoneFinder from the pixel height and the coordinates of
            // corners[0] and corners[3]. corners[0] is the TL point, and corners[3] is whichever
            // point is not TL, BR or TR.
            if (config.mapFileName.equals("2.0")) {
                config.levels = new MapTile[1];
                config.levels[0] = new MapTile(config);
                parseCalibration(file.getParentFile(), dom.getDocumentElement(),
                        config, 0);

                int zoom = ZoneFinder.findBestZone(config.levels[0].mapHeight,
                        config.levels[0].corners[0].latitude,
                        config.levels[0].corners[0].longitude,
                        config.levels[0].corners[3].latitude,
                        config.levels[0].corners[3].longitude);
                config.levels[0].zoom = zoom;
            } else if (config.mapFileName.equals("2.1")) {
                parseLayers(file.getParentFile(), dom.getDocumentElement(),
                        config, db);
            } else if (config.mapFileName.equals("3.0")
                    || config.mapFileName.equals("3.0c")) {
                parseLayeredMap(file.getParentFile(), dom, config, db);
            } else {
                throw new Exception();
            }


            // Orders levels by ascending zoom, so levels[0] is the coarsest and the
            // directory-order levels of version 2.1 get a fixed order. For example, zooms 14, 12,
            // 16 end as 12, 14, 16.
            Arrays.sort(config.levels, new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareLevels((MapTile) obj1, (MapTile) obj2);
                }

                public int compareLevels(MapTile lhs, MapTile rhs) {
                    return lhs.zoom - rhs.zoom;
                }
            });

            // Re-sets the directory prefix that parseMapName already wrote, ending with the
            // separator so image names can be appended.
            config.mapUrl = file.getParent() + File.separator;
            return config;
        } else if (format == MapFormat.MAP) {
            return loadRasterMap(file);
        } else if (format == MapFormat.MBTILES) {
            return loadMbTiles(file);
        }
        return null;
    }

    /**
     * An MBTiles file becomes a "5.0" map over spherical Mercator tiles, one level per zoom of the
     * file, each known by its bounds only.
     */
    private static MapConfig loadMbTiles(File file) {
        // The database is closed in the finally block even when metadata parsing throws.
        MbTilesDb db = new MbTilesDb(file.getAbsolutePath());
        db.open();
        try {
            java.util.Map<String, String> meta = db.getMetadata();
            int[] zooms = db.getZoomRange();
            // Metadata zooms may be written as decimals, so they are parsed as double and
            // truncated: "4.0" gives 4. Without the key, the database's own zoom range is used.
            int minZoom = meta.get("minzoom") != null ? (int) Double.parseDouble(meta.get("minzoom").trim()) : zooms[0];
            int maxZoom = meta.get("maxzoom") != null ? (int) Double.parseDouble(meta.get("maxzoom").trim()) : zooms[1];
            String name = meta.get("name");
            if (name == null || name.trim().length() == 0) {
                // Without a usable name, the file name minus its last eight characters, the length
                // of ".mbtiles", becomes the source name.
                name = file.getName().substring(0, file.getName().length() - ".mbtiles".length());
            }
            // bounds is "minLon,minLat,maxLon,maxLat"
            double[] b = {-180, -85.05112877980659, 180, 85.05112877980659};
            // The defaults cover the whole spherical Mercator world, whose latitude limit is about
            // 85.05 degrees.
            if (meta.get("bounds") != null) {
                String[] parts = meta.get("bounds").split(",");
                // Bounds with any other number of parts are ignored and the defaults kept. A part
                // that is not a number throws.
                if (parts.length == 4) {
                    for (int i = 0; i < 4; i++) b[i] = Double.parseDouble(parts[i].trim());
                }
            }
            MapConfig config = MapSourceRegistry.getInstance()
                    .createSource(name, 0, null, null, minZoom, maxZoom, MapSourceRegistry.Projection.MERCATORESFERICA);
            config.mapFileName = "5.0";
            config.calibrated = false;
            config.mapUrl = file.getAbsolutePath();
            // Reorders the values into the level layout minLat, maxLat, minLon, maxLon. For
            // example, bounds "-10,35,5,44" become 35, 44, -10, 5.
            for (MapTile tile : config.levels) {
                tile.boundsOnly = true;
                tile.bounds[0] = b[1];
                tile.bounds[1] = b[3];
                tile.bounds[2] = b[0];
                tile.bounds[3] = b[2];
            }
            return config;
        } finally {
            db.close();
        }
    }

    /**
     * Reads version 3.x, where all levels are nested MapCalibration elements in one document, and
     * file is the map's directory. Each level's zoom is its own layerLevel plus the outer
     * element's: outer 10 and inner 2 give zoom 12.
     */
    private static void parseLayeredMap(File file, Document dom,
                                        MapConfig config, DocumentBuilder db) throws Exception {
        String s;
        Element mapName = (Element) dom.getElementsByTagName("MapName").item(0);
        s = ((Text) mapName.getFirstChild()).getNodeValue();
        config.mapId = s;

        Element mapCal = (Element) dom.getElementsByTagName("MapCalibration")
                .item(0);

        config.rotated = true;
        int defZoom = Integer.parseInt(mapCal.getAttribute("layerLevel"));
        int offset = 0;
        NodeList layers = mapCal.getElementsByTagName("MapCalibration");
        // the list may contain the outer calibration element itself; skip it
        if (layers.getLength() > 0 && layers.item(0) == mapCal) {
            offset = 1;
        }
        // The array size and the loop start both use offset, so slot i - offset stays within the
        // array.
        config.levels = new MapTile[layers.getLength() - offset];
        for (int i = offset; i < layers.getLength(); i++) {
            config.levels[i - offset] = new MapTile(config);
            mapCal = (Element) layers.item(i);
            parseCalibration(file, mapCal, config, i - offset);
            config.levels[i - offset].zoom = Integer.parseInt((mapCal
                    .getAttribute("layerLevel"))) + defZoom;
        }
    }

    /**
     * Reads version 2.1. With layers="true", each subdirectory of the map directory is one level,
     * described by the first file otrk2Filter finds there; an empty subdirectory makes the [0]
     * index throw. Otherwise the document itself is the only level, and its layerLevel is the zoom
     * with nothing added.
     */
    private static void parseLayers(File file, Element doc, MapConfig config,
                                    DocumentBuilder db) throws Exception {
        Element mapCal = (Element) doc.getElementsByTagName("MapCalibration")
                .item(0);
        String layered = mapCal.getAttribute("layers");
        if (layered.equals("true")) {
            config.rotated = true;
            int defZoom = Integer.parseInt(mapCal.getAttribute("layerLevel"));
            File[] ls = file.listFiles(FileHelper.directoryFilter);
            config.levels = new MapTile[ls.length];
            for (int i = 0; i < ls.length; i++) {
                File[] otrk2s = ls[i].listFiles(FileHelper.otrk2Filter);
                File otrk2 = otrk2s[0];
                config.levels[i] = parseLayerFile(otrk2, db, config, i, defZoom);
            }
        } else {
            config.levels = new MapTile[1];
            config.levels[0] = new MapTile(config);
            parseCalibration(file, doc, config, 0);
            config.levels[0].zoom = Integer.parseInt(mapCal
                    .getAttribute("layerLevel"));
        }
    }

    /**
     * Parses one layer document with the shared builder and checks its root the same way open
     * does. The tile goes into config.levels[id] before parseCalibration, because that method
     * writes through config.levels by index. The caller stores the returned tile in the same slot.
     * For id 0, the layer's own directory also supplies the datum, projection and image extension.
     */
    private static MapTile parseLayerFile(File file, DocumentBuilder db,
                                          MapConfig config, int id, int defZoom) throws Exception {
        Document dom = db.parse(file);
        Element doc = dom.getDocumentElement();
        if (doc == null)
            throw new Exception();
        MapTile mt = new MapTile(config);
        String s = doc.getLocalName();
        if (s.equals("OruxTracker") == false) {
            throw new Exception();
        }
        config.levels[id] = mt;
        parseCalibration(file.getParentFile(), doc, config, id);
        Element mapCal = (Element) dom.getElementsByTagName("MapCalibration")
                .item(0);
        Element mapCal2 = (Element) dom.getElementsByTagName("MapCalibration")
                .item(0);
        mt.zoom = Integer.parseInt(mapCal2.getAttribute("layerLevel"))
                + defZoom;
        return mt;
    }

    /**
     * Sets mapUrl to the file's directory with a trailing separator, and mapId to the text of the
     * first MapName element.
     */
    private static void parseMapName(File file, Element doc, MapConfig config) {
        String s;
        config.mapUrl = file.getParent().toString() + File.separator;
        Element mapName = (Element) doc.getElementsByTagName("MapName").item(0);
        s = ((Text) mapName.getFirstChild()).getNodeValue();
        config.mapId = s;
    }

    /**
     * Fills config.levels[mapLevel], which must already exist, from the descendants of dom; file
     * is the directory searched for images. Only level 0 also sets the map-wide datum, projection,
     * path and image extension.
     */
    private static void parseCalibration(File file, Element dom,
                                         MapConfig config, int mapLevel) {
        String key;
        String y;
        int nx = 0;

        Element mapSize = (Element) dom.getElementsByTagName("MapDimensions")
                .item(0);
        config.levels[mapLevel].mapHeight = Integer.parseInt(mapSize
                .getAttribute("height"));
        config.levels[mapLevel].mapWidth = Integer.parseInt(mapSize
                .getAttribute("width"));

        Element mcdom = null;
        mcdom = (Element) dom.getElementsByTagName("MapBounds").item(0);
        config.levels[mapLevel].bounds[0] = Double.parseDouble(mcdom.getAttribute("minLat"));
        config.levels[mapLevel].bounds[1] = Double.parseDouble(mcdom.getAttribute("maxLat"));
        config.levels[mapLevel].bounds[2] = Double.parseDouble(mcdom.getAttribute("minLon"));
        config.levels[mapLevel].bounds[3] = Double.parseDouble(mcdom.getAttribute("maxLon"));
        if (mcdom.hasAttribute("xmargin")) {
            config.levels[mapLevel].marginX = Integer.parseInt(mcdom.getAttribute("xmargin"));
        }
        if (mcdom.hasAttribute("ymargin")) {
            config.levels[mapLevel].marginY = Integer.parseInt(mcdom.getAttribute("ymargin"));
        }
        // Margins are applied only when at least one of them is nonzero. An absent attribute
        // leaves the existing value.
        config.levels[mapLevel].useMargins = config.levels[mapLevel].marginX != 0 || config.levels[mapLevel].marginY != 0;

        // parses each CalibrationPoint tag
        NodeList tnl = dom.getElementsByTagName("CalibrationPoint");
        // Only the first four points are read; with fewer, item returns null and the following
        // call fails. Each corner fills a fixed slot and pixel. For a 1000 by 800 map, TL is
        // (0,0), TR is (1000,0) and BR is (1000,800), and any other key is taken as (0,800). A
        // repeated key overwrites its slot and leaves another slot unset.
        for (nx = 0; nx < 4; nx++) {
            key = ((Element) tnl.item(nx)).getAttribute("corner");
            GeoPoint gp = new GeoPoint();
            y = ((Element) tnl.item(nx)).getAttribute("lat");
            gp.latitude = Double.parseDouble(y);
            y = ((Element) tnl.item(nx)).getAttribute("lon");
            gp.longitude = Double.parseDouble(y);
            if (key.equals("TL")) {
                gp.pixelX = 0;
                gp.pixelY = 0;
                config.levels[mapLevel].corners[0] = gp;
            } else if (key.equals("BR")) {
                gp.pixelX = config.levels[mapLevel].mapWidth;
                gp.pixelY = config.levels[mapLevel].mapHeight;
                config.levels[mapLevel].corners[1] = gp;
            } else if (key.equals("TR")) {
                gp.pixelX = config.levels[mapLevel].mapWidth;
                gp.pixelY = 0;
                config.levels[mapLevel].corners[2] = gp;
            } else {
                gp.pixelX = 0;
                gp.pixelY = config.levels[mapLevel].mapHeight;
                config.levels[mapLevel].corners[3] = gp;
            }
        }
        mcdom = (Element) dom.getElementsByTagName("MapChunks").item(0);
        // The MapChunks attributes xMax, yMax, img_width and img_height are copied, in that order,
        // into padding, stride, offsetX and offsetY.
        config.levels[mapLevel].padding = Integer.parseInt(mcdom
                .getAttribute("xMax"));
        config.levels[mapLevel].stride = Integer.parseInt(mcdom
                .getAttribute("yMax"));
        config.levels[mapLevel].offsetX = Integer.parseInt(mcdom
                .getAttribute("img_width"));
        config.levels[mapLevel].offsetY = Integer.parseInt(mcdom
                .getAttribute("img_height"));

        if (mapLevel == 0) {
            key = mcdom.getAttribute("datum");
            // Only the text before the first '@' names the datum; without an '@', the whole value
            // is used.
            Datum datum = Datums.getDatum(key.split("@")[0]);
            // An unknown datum is reported to the scan, which offers DatumDialog for it.
            if (datum == null)
                throw new RuntimeException("datum:" + key.split("@")[0]);
            config.datum = datum;

            config.mapName = mcdom.getAttribute("projection");

            key = "";
            config.mapPath = key;

            Element mapName = (Element) dom.getElementsByTagName("MapName").item(
                    0);
            key = ((Text) mapName.getFirstChild()).getNodeValue();
            // Tiles are detected by the map's first chunk, named after MapName, either in the
            // directory or in its set subdirectory. Finding neither means .jpg tiles.
            File omc2file = new File(file, key + "_0_0.omc2");
            File omc2file2 = new File(file, "set/" + key + "_0_0.omc2");
            if (omc2file.exists() || omc2file2.exists()) {
                config.imageExtension = ".omc2";
            } else
                config.imageExtension = ".jpg";
        }
    }

    /**
     * Opens a mapsforge map file and returns null when it cannot be opened; closeFile runs in both
     * cases. The result is a spherical Mercator source for zoom levels 0 to 20, rendered on canvas
     * and marked "3.9b".
     */
    private static MapConfig loadRasterMap(File file) {
        MapDatabase reader = new MapDatabase();
        MapConfig config = null;
        if (reader.openFile(file).isSuccess()) {
            BoundingBox region = reader.getMapFileInfo().boundingBox;
            // The box passes through microdegree integers, so coordinates are truncated toward
            // zero past six decimals. For example, 43.1234567 becomes 43123456 and then 43.123456.
            Rect bounds = new Rect((int) (region.minLongitude * 1E6), (int) (region.maxLatitude * 1E6), (int) (region.maxLongitude * 1E6), (int) (region.minLatitude * 1E6));
            // The last four characters, the length of ".map", are dropped to form the source name.
            String fileName = file.getName().substring(0, file.getName().length() - ".map".length());
            MapConfig mapConfig = MapSourceRegistry.getInstance()
                    .createSource(fileName, 0, null, null, 0, 20, MapSourceRegistry.Projection.MERCATORESFERICA);
            config = mapConfig;
            config.mapFileName = "3.9b";
            config.calibrated = false;
            config.mapUrl = file.getAbsolutePath();
            config.mapDirectory = MapSourceRegistry.TileSourceType.CANVAS_RENDERER.toString();
            // Rect's top holds maxLat and its bottom minLat, so the level layout minLat, maxLat,
            // minLon, maxLon is kept.
            for (MapTile tile : config.levels) {
                tile.boundsOnly = true;
                tile.bounds[1] = bounds.top / 1E6d;
                tile.bounds[3] = bounds.right / 1E6d;
                tile.bounds[0] = bounds.bottom / 1E6d;
                tile.bounds[2] = bounds.left / 1E6d;
            }
        }
        reader.closeFile();
        return config;
    }

    /**
     * NO_MAP has no branch in open, so open returns null for it.
     */
    public static enum MapFormat {
        NO_MAP, OTRK, MAP, MBTILES
    }

}
