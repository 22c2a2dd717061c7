/*
 * Builds and caches the list of map configurations the app can offer. It gathers them from a WMS
 * catalog XML, user WMS entries in MapDatabase, an online-map catalog XML (a file in the storage
 * folder, else a bundled asset), two fixed mapsforge entries, and multi-maps built from those. The
 * public getters call loadSources on first use. loadSources sorts everything by mapId and stores
 * both a flat list and a one-level tree. createSource and createUtmSource turn a zoom range into
 * per-level MapTile geometry for spherical Mercator or a UTM zone, and bad entries are dropped
 * silently.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Registry of all available map sources (online + WMS + base).
 */
public class MapSourceRegistry {

   /**
    * Lazily creates the one registry on first call; the private constructor makes this the only
    * way to get an instance.
    */
   public static MapSourceRegistry getInstance() {
      if (instance == null) {
         instance = new MapSourceRegistry();
      }
      return instance;
   }

   private static MapSourceRegistry instance;
   /**
    * Substrings matched against online-catalog URLs by containsAny; a match forces that source's
    * autoZoom to false even when the catalog marks it downloadable.
    */
   private String[] noDownloadUrls = new String[0];
   /**
    * Substrings matched against online-catalog URLs; a matching entry is skipped entirely.
    */
   private String[] excludedUrls = new String[0];
   /**
    * Null until the first load, then replaced as a whole at the end of each loadSources run,
    * sorted by mapId.
    */
   private ArrayList<MapConfig> mapSources;
   /**
    * Root node labelled "raiz" whose children are one leaf per entry of mapSources, in the same
    * sorted order.
    */
   private TreeNode<MapConfig> sourceTree;


   private MapSourceRegistry() {
   }

   /**
    * The returned names share indexes with mapSources, so names[i] is the mapId of the i-th sorted
    * source.
    */
   public String[] getNames() {
      if (mapSources == null) {
         loadSources(Aplicacion.instance.storagePath + "/aswings/mapfiles/");
      }
      String[] names = new String[mapSources.size()];
      for (int i = 0; i < names.length; i++) {
         names[i] = mapSources.get(i).mapId;
      }
      return names;
   }


   public ArrayList<MapConfig> getSources() {
      if (mapSources == null) {
         loadSources(Aplicacion.instance.storagePath + "/aswings/mapfiles/");
      }
      // Shallow copy: callers can reorder or remove entries without changing the registry, but the
      // MapConfig objects are shared.
      return (ArrayList<MapConfig>) mapSources.clone();
   }

   /**
    * Runs the stages in a fixed order: catalog WMS, user WMS, online catalog, built-ins,
    * multi-maps, then sort and tree. The multi-map stage reads the list built so far, so it must
    * stay after the others. Each stage swallows its own failures, so a missing file or database
    * error only leaves that stage's sources out. The fields change only in the last two
    * statements, so readers keep the previous list until then.
    */
   private synchronized void loadSources(String offlinePath) {
      ArrayList<MapConfig> sources = new ArrayList<MapConfig>();
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      // external entities are not resolved from the catalogs
      try {
         // A parser that rejects these feature names throws, and the empty catch lets loading go
         // on with its default settings.
         dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (Exception ign) {
      }
      // A missing or unparsable wms_services.xml lands in the outer catch, which skips only the
      // WMS catalog stage.
      try {
         //WMS services
         Document mapCatalog = dbf.newDocumentBuilder().parse(new File(offlinePath + "wms_services.xml"));
         Element root = mapCatalog.getDocumentElement();
         if (root == null) {
            // Forces the jump to the outer catch when the document has no root element.
            throw new Exception();
         }
         NodeList wmsNodes = root.getElementsByTagName("wms");
         for (int i = 0, count = wmsNodes.getLength(); i < count; i++) {
            // Per-entry try: a non-numeric uid or zoom, or a child that is not text, drops only
            // this entry.
            try {
               WmsServiceEntry wms = new WmsServiceEntry();
               Element node = ((Element) wmsNodes.item(i));
               //name
               Element tempNode = (Element) node.getElementsByTagName("name").item(0);
               // Required children are name, uid, format, coordinatesystem, url, minzoomlevel and
               // maxzoomlevel; a missing one skips the entry through continue. Layers, style and
               // website are optional.
               if (tempNode == null || !tempNode.hasChildNodes()) {
                  continue;
               }
               // The "WMS:" prefix becomes the mapId, so after sorting these entries sit together
               // after ids that start with smaller characters.
               wms.name = "WMS:" + ((Text) tempNode.getFirstChild()).getNodeValue();

               //uid
               tempNode = (Element) node.getElementsByTagName("uid").item(0);
               if (tempNode == null || !tempNode.hasChildNodes()) {
                  continue;
               }
               wms.uid = Integer.parseInt(((Text) tempNode.getFirstChild()).getNodeValue());

               //format
               tempNode = (Element) node.getElementsByTagName("format").item(0);
               if (tempNode == null || !tempNode.hasChildNodes()) {
                  continue;
               }
               wms.format = ((Text) tempNode.getFirstChild()).getNodeValue();

               //coordinatesystem
               tempNode = (Element) node.getElementsByTagName("coordinatesystem").item(0);
               if (tempNode == null || !tempNode.hasChildNodes()) {
                  continue;
               }
               wms.coordinateSystem = ((Text) tempNode.getFirstChild()).getNodeValue();

               //layers
               tempNode = (Element) node.getElementsByTagName("layers").item(0);
               if (tempNode == null || !tempNode.hasChildNodes()) {
                  wms.layers = "";
               } else {
                  wms.layers = ((Text) tempNode.getFirstChild()).getNodeValue();
               }

               //style
               tempNode = (Element) node.getElementsByTagName("style").item(0);
               if (tempNode == null || !tempNode.hasChildNodes()) {
                  wms.style = "";
               } else {
                  wms.style = ((Text) tempNode.getFirstChild()).getNodeValue();
               }

               //url
               tempNode = (Element) node.getElementsByTagName("url").item(0);
               if (tempNode == null || !tempNode.hasChildNodes()) {
                  continue;
               }
               String url = ((Text) tempNode.getFirstChild()).getNodeValue();
               if (url.contains("?")) {
                  if (!url.endsWith("?") && !url.endsWith("&")) {
                     url += "&";
                  }
               } else {
                  url += "?";
               }
               //bbox values are filled in later through the %f placeholders
               wms.url = url + "version=1.1.1&request=GetMap&Layers=" + wms.layers + "&Styles=" + wms.style + "&SRS=" + wms.coordinateSystem + "&BBOX=%f,%f,%f,%f&width=256&height=256&format=" + wms.format;

               //website
               tempNode = (Element) node.getElementsByTagName("website").item(0);
               if (tempNode != null && tempNode.hasChildNodes()) {
                  wms.website = ((Text) tempNode.getFirstChild()).getNodeValue();
               }

               //zoom
               tempNode = (Element) node.getElementsByTagName("minzoomlevel").item(0);
               if (tempNode == null || !tempNode.hasChildNodes()) {
                  continue;
               }
               wms.minZoom = Integer.parseInt(((Text) tempNode.getFirstChild()).getNodeValue());

               tempNode = (Element) node.getElementsByTagName("maxzoomlevel").item(0);
               if (tempNode == null || !tempNode.hasChildNodes()) {
                  continue;
               }
               wms.maxZoom = Integer.parseInt(((Text) tempNode.getFirstChild()).getNodeValue());

               MapConfig source;
               // EPSG:4326 takes the spherical Mercator branch and every other code is treated as
               // UTM. parseUtmZone returns null for codes it does not know, so datum[1] then
               // throws and the per-entry catch drops the source. For example, EPSG:32630 gives
               // {"N", 30}, which means zone 30, northern hemisphere.
               if (wms.coordinateSystem.equals("EPSG:4326")) {//mercator esferico
                  source = createSource(wms.name, wms.uid, wms.url, wms.website, wms.minZoom, wms.maxZoom, Projection.MERCATORESFERICA);
               } else {
                  Object[] datum = WmsServiceEntry.parseUtmZone(wms.coordinateSystem);
                  source = createUtmSource(wms.name, wms.uid, wms.url, wms.website, wms.minZoom, wms.maxZoom, (Integer) datum[1], "N".equals(datum[0]));
               }
               // Overwrites the "3.1" set by createSource. Catalog WMS entries get "3.2", user WMS
               // entries "3.2b" and the built-ins "3.9b".
               source.mapFileName = "3.2";
               source.mapFormat = UrlBuilders.forSource(source);
               sources.add(source);
            } catch (Exception ign) {
            }
         }
      } catch (Exception ign) {
      }

      //user layers
      MapDatabase db = MapDatabase.getInstance();
      // One database session covers all user WMS entries; close runs in finally even when open or
      // loadWms throws.
      try {
         db.open();
         ArrayList<WmsServiceEntry> wmsUser = new ArrayList<WmsServiceEntry>();
         db.loadWms(wmsUser);
         for (WmsServiceEntry ws : wmsUser) try {
            // The stored url and style are joined exactly as they are, with no ? or & and no
            // Styles key added here, unlike the catalog branch.
            String url = ws.url + "version=1.1.1&request=GetMap&Layers=" + ws.layers + ws.style + "&SRS=" + ws.coordinateSystem + "&BBOX=%f,%f,%f,%f&width=256&height=256&format=" + ws.format;
            MapConfig source;
            if (ws.coordinateSystem.equals("EPSG:4326")) {//mercator esferico
               source = createSource("WMS:" + ws.name, ws.uid, url, ws.website, ws.minZoom, ws.maxZoom, Projection.MERCATORESFERICA);
            } else {
               Object[] datum = WmsServiceEntry.parseUtmZone(ws.coordinateSystem);
               source = createUtmSource("WMS:" + ws.name, ws.uid, url, ws.website, ws.minZoom, ws.maxZoom, (Integer) datum[1], "N".equals(datum[0]));
            }
            source.mapFileName = "3.2b";
            // The user flags map the same way as the online catalog ones: downloadable goes to
            // autoZoom and cacheable to smoothing.
            source.autoZoom = ws.downloadable;
            source.smoothing = ws.cacheable;
            // mapFiles is set only when both names are present; otherwise it keeps whatever
            // MapConfig starts with.
            if (ws.firstMapFile != null && ws.secondMapFile != null) {
               source.mapFiles = new String[]{ws.firstMapFile, ws.secondMapFile};
            }
            source.mapFormat = UrlBuilders.forSource(source);
            sources.add(source);
         } catch (Exception ign) {
         }
      } catch (Exception e) {
      } finally {
         db.close();
      }


      //online maps
      InputSource mapCatalog = null;
      // A catalog file in the storage folder takes precedence over the bundled asset. If both
      // fail, mapCatalog stays null and the whole online stage is skipped.
      try {
         mapCatalog = new InputSource(new FileInputStream(new File(offlinePath + "onlinemapsources.xml")));
      } catch (Exception ign) {
         try {
            mapCatalog = new InputSource(Aplicacion.instance.getAssets().open("onlinemapsources.xml"));
         } catch (Exception e) {
            mapCatalog = null;
         }
      }
      if (mapCatalog != null) {
         try {
            // Forces the byte stream to be read as UTF-8, whichever source it came from.
            mapCatalog.setEncoding("utf-8");
            Document document = dbf.newDocumentBuilder().parse(mapCatalog);
            Element root = document.getDocumentElement();
            if (root == null) {
               throw new Exception();
            }
            NodeList maps = root.getElementsByTagName("onlinemapsource");
            for (int i = 0, count = maps.getLength(); i < count; i++) {
               try {
                  Element node = ((Element) maps.item(i));
                  //name
                  Element tempNode = (Element) node.getElementsByTagName("name").item(0);
                  if (tempNode == null || !tempNode.hasChildNodes()) {
                     continue;
                  }
                  String name = ((Text) tempNode.getFirstChild()).getNodeValue();

                  //uid
                  int uid = Integer.parseInt(node.getAttribute("uid"));

                  //url
                  tempNode = (Element) node.getElementsByTagName("url").item(0);
                  if (tempNode == null || !tempNode.hasChildNodes()) {
                     continue;
                  }
                  String url = ((Text) tempNode.getFirstChild()).getNodeValue();
                  if (containsAny(excludedUrls, url)) {
                     continue;
                  }
                  //website
                  tempNode = (Element) node.getElementsByTagName("website").item(0);
                  String website = tempNode == null || !tempNode.hasChildNodes() ? null : ((Text) tempNode.getFirstChild()).getNodeValue();

                  //projection
                  tempNode = (Element) node.getElementsByTagName("projection").item(0);
                  if (tempNode == null || !tempNode.hasChildNodes()) {
                     continue;
                  }
                  // The text must exactly match a Projection constant name such as
                  // MERCATORESFERICA; any other text makes valueOf throw and drops the entry.
                  Projection proj = Projection.valueOf(((Text) tempNode.getFirstChild()).getNodeValue());

                  //servers
                  tempNode = (Element) node.getElementsByTagName("servers").item(0);
                  String servers = tempNode == null || !tempNode.hasChildNodes() ? null : ((Text) tempNode.getFirstChild()).getNodeValue();


                  //cacheable
                  tempNode = (Element) node.getElementsByTagName("cacheable").item(0);
                  // cacheable defaults to true when the element is absent or empty, and is false
                  // only for present text other than "1". downloadable below is the reverse: false
                  // unless the text is exactly "1".
                  boolean cacheable = tempNode == null || !tempNode.hasChildNodes() || "1".equals(((Text) tempNode.getFirstChild()).getNodeValue());

                  //downloadable
                  tempNode = (Element) node.getElementsByTagName("downloadable").item(0);
                  boolean allowDownload = tempNode == null || !tempNode.hasChildNodes() ? false : "1".equals(((Text) tempNode.getFirstChild()).getNodeValue());
                  if (containsAny(noDownloadUrls, url)) {
                     allowDownload = false;
                  }

                  // Fixed slots: 0 xop, 1 yop, 2 zop, 3 qop, 4 sop. Unset slots stay null, and
                  // hasParam decides between passing the array and passing null.
                  String[] params = new String[5];
                  boolean hasParam = false;

                  //params X
                  tempNode = (Element) node.getElementsByTagName("xop").item(0);
                  if (tempNode != null && tempNode.hasChildNodes()) {
                     params[0] = ((Text) tempNode.getFirstChild()).getNodeValue();
                     hasParam = true;
                  }

                  //params Y
                  tempNode = (Element) node.getElementsByTagName("yop").item(0);
                  if (tempNode != null && tempNode.hasChildNodes()) {
                     params[1] = ((Text) tempNode.getFirstChild()).getNodeValue();
                     hasParam = true;
                  }

                  //params Z
                  tempNode = (Element) node.getElementsByTagName("zop").item(0);
                  if (tempNode != null && tempNode.hasChildNodes()) {
                     params[2] = ((Text) tempNode.getFirstChild()).getNodeValue();
                     hasParam = true;
                  }

                  //params QUAD
                  tempNode = (Element) node.getElementsByTagName("qop").item(0);
                  if (tempNode != null && tempNode.hasChildNodes()) {
                     params[3] = ((Text) tempNode.getFirstChild()).getNodeValue();
                     hasParam = true;
                  }

                  //params SRS
                  tempNode = (Element) node.getElementsByTagName("sop").item(0);
                  if (tempNode != null && tempNode.hasChildNodes()) {
                     params[4] = ((Text) tempNode.getFirstChild()).getNodeValue();
                     hasParam = true;
                  }


                  //zoom
                  tempNode = (Element) node.getElementsByTagName("minzoom").item(0);
                  if (tempNode == null || !tempNode.hasChildNodes()) {
                     continue;
                  }
                  int minZoom = Integer.parseInt(((Text) tempNode.getFirstChild()).getNodeValue());

                  tempNode = (Element) node.getElementsByTagName("maxzoom").item(0);
                  if (tempNode == null || !tempNode.hasChildNodes()) {
                     continue;
                  }
                  int maxZoom = Integer.parseInt(((Text) tempNode.getFirstChild()).getNodeValue());

                  MapConfig source = createSource(name, uid, url, website, minZoom, maxZoom, proj);
                  source.mapFormat = UrlBuilders.create(source.mapUrl, !hasParam ? null : params, servers);
                  source.smoothing = cacheable;
                  source.autoZoom = allowDownload;

                  sources.add(source);
               } catch (Exception ign) {
               }
            }
         } catch (Exception e) {
         } finally {
            try {
               // Closes the catalog stream in every case, including parse failure; a close error
               // is ignored.
               mapCatalog.getByteStream().close();
            } catch (Exception ign) {
            }
         }
      }


      //cycle map
      MapConfig source = createSource("Opencyclemap->mapsforge", -99999, null, "© <a href=\"http://www.openstreetmap.org/\">OpenStreetMap</a> contributors, <a href=\"http://creativecommons.org/licenses/by-sa/2.0/\">CC-BY-SA</a>", 0, 17, Projection.MERCATORESFERICA);
      source.mapFileName = "3.9b";
      source.mapDirectory = TileSourceType.OPENCYCLEMAP_TILE_DOWNLOAD.toString();
      if (source != null) {
         sources.add(source);
      }

      //mapnik
      source = createSource("Mapnik->mapsforge", -99997, null, "© <a href=\"http://www.openstreetmap.org/\">OpenStreetMap</a> contributors, <a href=\"http://creativecommons.org/licenses/by-sa/2.0/\">CC-BY-SA</a>", 0, 18, Projection.MERCATORESFERICA);
      source.mapFileName = "3.9b";
      source.mapDirectory = TileSourceType.MAPNIK_TILE_DOWNLOAD.toString();
      if (source != null) {
         sources.add(source);
      }


      //multi-maps
      db = MapDatabase.getInstance();
      try {
         db.open();
         // Multi-maps are derived from the sources collected so far and appended to the same list,
         // so they are sorted together with them.
         sources.addAll(db.loadMulti(sources));
      } catch (Exception e) {
      } finally {
         db.close();
      }

      //build sorted list
      Collections.sort(sources, new Comparator<Object>() {
         @Override
         public int compare(Object o1, Object o2) {
            return compareLayers((MapConfig) o1, (MapConfig) o2);
         }

         public int compareLayers(MapConfig o1, MapConfig o2) {
            return o1.mapId.compareTo(o2.mapId);
         }
      });

      //build source tree
      TreeNode<MapConfig> rootTree = new TreeNode<MapConfig>(null, new ArrayList<TreeNode<MapConfig>>(), "raiz", null, "");
      // The tree is flat: each leaf's label is the mapId and its payload is the MapConfig itself.
      for (MapConfig l : sources) {
         TreeNode<MapConfig> ltree = new TreeNode<MapConfig>(rootTree, new ArrayList<TreeNode<MapConfig>>(0), l.mapId, l, "");
         rootTree.getChildren().add(ltree);
      }

      // Both fields are replaced together; lists already handed out by getSources still hold the
      // earlier objects.
      mapSources = sources;
      sourceTree = rootTree;
   }


   /**
    * Plain substring test, true as soon as one constant occurs anywhere in url; an empty array
    * always gives false.
    */
   private boolean containsAny(String[] constants, String url) {
      boolean contains = false;
      for (String cons : constants) {
         if (url.contains(cons)) {
            contains = true;
            break;
         }
      }
      return contains;
   }


   /**
    * reload=true rebuilds everything from disk and the database even when a tree already exists.
    */
   public synchronized TreeNode<MapConfig> getSourceTree(boolean reload) {
      if (reload || sourceTree == null) {
         loadSources(Aplicacion.instance.storagePath + "/aswings/mapfiles/");
      }
      return sourceTree;
   }

   /**
    * An empty list also triggers a load. The match is exact and case-sensitive on mapId; the first
    * equal entry in sorted order wins, and null means no match.
    */
   public synchronized MapConfig findSource(String id) {
      if (mapSources == null || mapSources.size() == 0) {
         loadSources(Aplicacion.instance.storagePath + "/aswings/mapfiles/");
      }
      for (MapConfig l : mapSources) {
         if (l.mapId.equals(id)) {
            return l;
         }
      }
      return null;
   }


   /**
    * classic sphere mercator projection
    */
   public MapConfig createSource(String name, int uid, String url, String mapDescription, int minZoom, int maxZoom, Projection projection) {
      MapConfig source = new MapConfig();

      if (minZoom < 0) {
         minZoom = 0;
      }
      if (maxZoom > 20) {
         maxZoom = 20;
      }
      if (minZoom > maxZoom) {
         minZoom = maxZoom;
      }

      source.mapId = name;
      source.rotated = true;
      source.mapUrl = url;

      double[] shift = new double[]{0, 0};
      MapDatabase db = MapDatabase.getInstance();
      try {
         db.open();
         shift = db.getShift(url);
      } catch (Exception e) {
      } finally {
         if (db != null) {
            db.close();
         }
      }
      source.offset = shift;

      source.mapFileName = "3.1";
      source.calibrated = true;
      source.imageFormat = uid;
      source.mapName = projection.name();
      source.mapDescription = mapDescription;

      // At zoom z each level is 2^z by 2^z tiles of 256 pixels, so z=3 gives padding=stride=8 and
      // a 2048x2048 pixel map. The corners pin the pixel rectangle to longitude ±180 and latitude
      // ±85.0511, the usual spherical Mercator limit. Index 0 is top-left, 1 bottom-right, 2
      // top-right and 3 bottom-left.
      source.levels = new MapTile[maxZoom - minZoom + 1];
      for (int i = 0; i < source.levels.length; i++) {
         source.levels[i] = new MapTile(source);
         source.levels[i].zoom = i + minZoom;
         source.levels[i].padding = 1 << (i + minZoom);
         source.levels[i].stride = source.levels[i].padding;
         source.levels[i].offsetY = 256;
         source.levels[i].offsetX = source.levels[i].offsetY;
         source.levels[i].mapHeight = source.levels[i].offsetY * source.levels[i].padding;
         source.levels[i].mapWidth = source.levels[i].mapHeight;
         source.levels[i].corners[0] = new GeoPoint(0, 0, -180, 85.05112877980659, 0);
         source.levels[i].corners[3] = new GeoPoint(0, source.levels[i].mapHeight, -180, -85.05112877980659, 0);
         source.levels[i].corners[1] = new GeoPoint(source.levels[i].mapWidth, source.levels[i].mapHeight, 180, -85.05112877980659, 0);
         source.levels[i].corners[2] = new GeoPoint(source.levels[i].mapWidth, 0, 180, 85.05112877980659, 0);
      }

      return source;
   }


   /**
    * Transverse Universal Mercator localized projection
    */
   public MapConfig createUtmSource(String name, int uid, String url, String mapDescription, int minZoom, int maxZoom, int zone, boolean north) {
      MapConfig source = new MapConfig();

      if (minZoom < 0) {
         minZoom = 0;
      }
      if (maxZoom > 20) {
         maxZoom = 20;
      }
      if (minZoom > maxZoom) {
         minZoom = maxZoom;
      }

      // The shared converter is reconfigured for this zone and hemisphere and keeps that setting
      // after return, so every other user of MapConfig.sharedProjection sees it.
      OsGridConverter crs = MapConfig.sharedProjection;
      crs.reconfigure(north, zone);

      // longitude band covering the zone and its neighbours
      double srs_minX = -180 + (zone - 1) * 6 - 6;
      double srs_maxX = srs_minX + 18;
      double srs_maxY = 0;
      double srs_minY = 0;
      // The band spans latitude 0..80 in the north or -80..0 in the south; the other bound stays
      // at the equator.
      if (north) {
         srs_maxY = 80;
      } else {
         srs_minY = -80;
      }

      double[] origin = new double[]{0, 0};
      double[] std = new double[]{0, 0};
      // xDelta is the projected distance between the band's west and east edges on the equator.
      // yDelta is the projected distance from the west-edge equator point to the band's central
      // meridian at its polar latitude.
      crs.forward(0, srs_minX, origin);
      crs.forward(0, srs_maxX, std);
      double xDelta = Math.abs(origin[0] - std[0]);
      if (north) {
         crs.forward(srs_maxY, srs_minX + 9, std);
      } else {
         crs.forward(srs_minY, srs_minX + 9, std);
      }
      double yDelta = Math.abs(origin[1] - std[1]);

      // Inverse-projects the west edge's first coordinate at height yDelta; the second component
      // of the result becomes the top-left corner's longitude.
      crs.inverse(origin[0], yDelta, std);

      double northY2 = std[1];
      // mirrored around the band centre
      double srs_topRightX2 = 9 + srs_minX + (9 + srs_minX - northY2);

      source.mapId = name;
      source.rotated = true;
      source.mapUrl = url;

      double[] shift = new double[]{0, 0};
      MapDatabase db = MapDatabase.getInstance();
      try {
         db.open();
         shift = db.getShift(url);
      } catch (Exception e) {
      } finally {
         if (db != null) {
            db.close();
         }
      }
      source.offset = shift;

      source.mapFileName = "3.1";
      source.calibrated = true;
      source.imageFormat = uid;
      source.mapName = "UTM," + zone;
      source.mapDescription = mapDescription;

      source.levels = new MapTile[maxZoom - minZoom + 1];
      for (int i = 0; i < source.levels.length; i++) {
         source.levels[i] = new MapTile(source);
         source.levels[i].zoom = i + minZoom;
         // The width is a twentieth of the world width at this zoom, and the height keeps the
         // band's yDelta/xDelta ratio. At z=10: 262144/20 = 13107.2, so mapWidth is 13107 and
         // padding is ceil(13107/256) = 52 columns. stride counts rows from mapHeight the same
         // way. At z=0 the width is only 12 pixels, in one column.
         double zoomTiles = 256 * (1 << (i + minZoom));
         double expectedW = zoomTiles / 20;
         source.levels[i].offsetY = 256;
         source.levels[i].offsetX = source.levels[i].offsetY;
         source.levels[i].mapHeight = (int) (expectedW * yDelta / xDelta);
         source.levels[i].mapWidth = (int) expectedW;

         source.levels[i].stride = source.levels[i].mapHeight / 256 + (source.levels[i].mapHeight % 256 == 0 ? 0 : 1);
         source.levels[i].padding = source.levels[i].mapWidth / 256 + (source.levels[i].mapWidth % 256 == 0 ? 0 : 1);

         // The corners form a trapezoid: the bottom edge runs between srs_minX and srs_maxX, and
         // the top edge between northY2 and its mirror srs_topRightX2.
         source.levels[i].corners[0] = new GeoPoint(0, 0, northY2, srs_maxY, 0);
         source.levels[i].corners[3] = new GeoPoint(0, source.levels[i].mapHeight, srs_minX, srs_minY, 0);
         source.levels[i].corners[1] = new GeoPoint(source.levels[i].mapWidth, source.levels[i].mapHeight, srs_maxX, srs_minY, 0);
         source.levels[i].corners[2] = new GeoPoint(source.levels[i].mapWidth, 0, srs_topRightX2, srs_maxY, 0);
      }

      return source;
   }


   /**
    * createSource stores these constant names in mapName, and the online catalog's projection text
    * is parsed back with valueOf, so renaming a constant breaks existing catalogs.
    */
   public enum Projection {
      MERCATORESFERICA,
      MERCATORELIPSOIDAL,
      LATLON
   }

   /**
    * The names of the two download constants are stored as strings in the built-in sources'
    * mapDirectory.
    */
   public enum TileSourceType {
      OPENCYCLEMAP_TILE_DOWNLOAD,
      MAPNIK_TILE_DOWNLOAD,
      CANVAS_RENDERER
   }


   /**
    * Holds one WMS service, read either from the catalog XML or from MapDatabase.loadWms. style
    * defaults to "" so URL concatenation never inserts "null". cacheable and downloadable become
    * smoothing and autoZoom on the built MapConfig.
    */
   public static class WmsServiceEntry {
      public String name;
      public String url;
      public String layers;
      public String format;
      public String coordinateSystem;
      public int uid;
      public int minZoom;
      public int maxZoom;
      public String website;
      public WmsLayer layer;
      public String firstMapFile;
      public String secondMapFile;
      public boolean cacheable;
      public boolean downloadable;
      public String style = "";
      public int index = -1;

      /**
       * An inner, non-static class, so each WmsLayer needs an enclosing WmsServiceEntry instance;
       * subLayers nests layers into a tree.
       */
      public class WmsLayer {
         public String name;
         public String title;
         public String description;
         public String style;
         /** The layer's SRS/CRS code (EPSG:4326 or a UTM code). */
         public String url;
         public ArrayList<WmsLayer> subLayers;
      }


      /**
       * Returns {hemisphere, zone} or null. The bounds are exclusive: EPSG:32601..32660 → N 1..60,
       * 26901..26923 → N 1..23, 25828..25838 → N 28..38, and 32701..32760 → S 1..60. For example,
       * "EPSG:25830" gives {"N", 30}, while "EPSG:32600", a non-EPSG prefix or a string without a
       * colon gives null.
       */
      public static Object[] parseUtmZone(String datum) {
         try {
            String[] def = datum.split(":");
            if ("EPSG".equals(def[0])) {
               int code = Integer.parseInt(def[1]);
               if (code > 32600 && code < 32661) {/*UTM N*/
                  return new Object[]{"N", code - 32600};
               } else if (code > 26900 && code < 26924) {
                  return new Object[]{"N", code - 26900};
               } else if (code > 25827 && code < 25839) {
                  return new Object[]{"N", code - 25800};
               } else if (code > 32700 && code < 32761) {/*UTM S WGS84*/
                  return new Object[]{"S", code - 32700};
               }
            }
         } catch (Exception e) {
         }
         return null;
      }
   }
}
