/*
 * Holds one map's settings and its zoom levels, and picks a level by zoom or by scale.
 * recomputeProjections builds a projection for every level from its four corners and the static
 * default datum, and MapTile.getProjection calls back into it when its projection is still null.
 * The last viewed position is kept per map id and calibration-type prefix in preferences, with
 * coordinates stored as ints scaled by 1e7.
 */
package unnamed;

import android.content.SharedPreferences;
import android.location.Location;

import unnamed.UrlBuilders.TileUrlBuilder;

public class MapConfig {

    public String mapPath;
    public String mapDirectory;

    public String[] mapFiles;

    public int imageFormat;
    public boolean imageFlipped;

    public MapTile[] levels;

    public double[] offset = { 0, 0 };

    public boolean rotated;

    public boolean calibrated;

    public boolean autoZoom = true;
    public boolean smoothing = true;

    public String imageExtension = ".jpg";

    public String mapName;
    public String mapId;
    public Datum datum = Datums.WGS84;

    public String mapUrl;
    public String mapDescription;
    public String mapFileName;
    public long fileSize;

    public static Datum defaultDatum = Datums.WGS84;

    public static OsGridConverter sharedProjection = new OsGridConverter();

    public TileUrlBuilder mapFormat;

    public MapConfig() {
    }

    /**
     * Linear search for the level whose zoom is nearest z; the strict comparison keeps the earlier
     * level on ties, and an empty levels array yields 0.
     */
    public int findZoomIndex(int z, double lat, double lon) {
        int index = 0;
        int minDiff = Integer.MAX_VALUE;
        for (int i = 0; i < levels.length; ++i) {
            if (Math.abs(levels[i].zoom - z) < minDiff) {
                minDiff = Math.abs(levels[i].zoom - z);
                index = i;
            }
        }
        return index;
    }

    /**
     * Same nearest search over each level's cached scale: scales 2.0, 5.0 and 10.0 with desired 6
     * give differences 4, 1 and 4, so index 1.
     */
    public int findLevelByScale(double desiredScale) {
        int bestMapIndex = 0;
        double minDiff = Double.MAX_VALUE;
        for (int i = 0; i  < levels.length; ++i) {
            if (Math.abs(levels[i].getScale() - desiredScale) < (double)minDiff) {
                minDiff = Math.abs(levels[i].getScale() - desiredScale);
                bestMapIndex = i;
            }
        }
        return bestMapIndex;
    }

    /**
     * Create projection for map
     */
    public void recomputeProjections(boolean polinomic) {
        for (int i = 0; i < levels.length; ++i) {
            // Corners are passed in the order 0, 2, 1, 3, the offset is negated, and the static
            // defaultDatum is used for every level.
            MapProjection proy = ProjectionBuilder.build(mapName, defaultDatum,
                    new ImageSize(0, 0, levels[i].mapWidth, levels[i].mapHeight),
                    new Coordinate(levels[i].corners[0].latitude, levels[i].corners[0].longitude),
                    new Coordinate(levels[i].corners[2].latitude, levels[i].corners[2].longitude),
                    new Coordinate(levels[i].corners[1].latitude, levels[i].corners[1].longitude),
                    new Coordinate(levels[i].corners[3].latitude, levels[i].corners[3].longitude),
                    levels[i].zoom,
                    new Coordinate(-offset[0],-offset[1]));
            levels[i].setProjection(proy);
        }
    }

    public static void resetSharedProjection() {
        // Rebuilds the shared converter from the default datum's ellipsoid axes; it must be called
        // again after defaultDatum changes for the converter to follow.
        sharedProjection = new OsGridConverter(defaultDatum.ellipsoid.getSemiMajorAxis(),
                defaultDatum.ellipsoid.getSemiMinorAxis(), 1, true);
    }

    public String[] getMapUrls(int zoom, Location loc) {
        // Always formats with the first level's projection, whatever zoom is passed.
        return GeoFormatter.formatLocation(loc, zoom, MapConfig.defaultDatum, levels[0].getProjection());
    }

    public void saveLastPosition(Location location, int zoomLevel, String tipoCal) {
        SharedPreferences.Editor editor = Prefs.getEditor();
        editor.putInt(tipoCal+"ultimoMapa_zoom_"+mapId, zoomLevel);
        // Scaling by 1e7 keeps seven decimals in an int: longitude 180 becomes 1800000000, still
        // below Integer.MAX_VALUE 2147483647.
        editor.putInt(tipoCal+"ultimoMapa_lat_"+mapId, (int)(location.getLatitude()*1E7));
        editor.putInt(tipoCal+"ultimoMapa_lon_"+mapId, (int)(location.getLongitude()*1E7));
        editor.commit();
    }

    public int restoreLastPosition(Location location, String tipoCal) {
        SharedPreferences appPrefs = Prefs.getPreferences();
        // -1 means nothing was saved for this map and prefix; the location is then left untouched
        // and the caller gets -1.
        int zoom = appPrefs.getInt(tipoCal+"ultimoMapa_zoom_"+mapId, -1);
        if (zoom != -1 && location!=null) {
            location.setLatitude(appPrefs.getInt(tipoCal+"ultimoMapa_lat_"+mapId, -1) / 1E7);
            location.setLongitude(appPrefs.getInt(tipoCal+"ultimoMapa_lon_"+mapId, -1) / 1E7);
        }
        return zoom;
    }


}
