/*
 * Describes one zoom level of a map: image size, margins, four corner points, a lat/lon bounds box
 * and a projection built lazily through the owning MapConfig. containsPoint tests either the
 * bounds box or the projected pixel position inside margins. getScale measures ground distance
 * across 100 pixels at the level's center and caches it.
 */
package unnamed;

public class MapTile {
    public boolean useMargins;
    public final MapConfig map;
    public int mapWidth, mapHeight;
    public int padding;
    public int marginX;
    public int stride;
    public boolean boundsOnly;
    public int marginY;
    public int offsetX, offsetY;
    public int zoom;
    public GeoPoint[] corners = new GeoPoint[4];
    private MapProjection projection;
    /**
     * Order is [0] south latitude, [1] north latitude, [2] west longitude, [3] east longitude, as
     * containsPoint compares them.
     */
    public double[] bounds = new double[4];
    /**
     * Double.MAX_VALUE marks that the scale has not been computed yet.
     */
    private double cachedScale = Double.MAX_VALUE;
    /**
     * Buffer shared by every containsPoint call on this tile.
     */
    private int[] pixelBuffer = new int[2];

    public MapTile(MapConfig s) {
        this.map = s;
    }

    public void setProjection(MapProjection mapProjection) {
        this.projection = mapProjection;
    }

    public MapProjection getProjection() {
        // Rebuilds projections for every level of the map, which also sets this tile's field.
        if (projection == null)
            map.recomputeProjections(false);
        return projection;
    }

    public boolean containsPoint(double lat, double lon, int mx, int my) {
        if (boundsOnly) {
            // Comparisons are strict, so a point exactly on an edge counts as outside.
            return lat < bounds[1] && lat > bounds[0] && lon < bounds[3] && lon > bounds[2];
        } else if (getProjection() != null) {
            projection.latLonToPixelsInt(lat, lon, pixelBuffer);
            // Without useMargins the caller's mx/my margins apply; with it the tile's own
            // marginX/marginY replace them.
            return !useMargins && pixelBuffer[0] > mx && pixelBuffer[0] < mapWidth - mx
                    && pixelBuffer[1] > my && pixelBuffer[1] < mapHeight - my
                    ||
                    useMargins && pixelBuffer[0] > marginX && pixelBuffer[0] < mapWidth - marginX
                            && pixelBuffer[1] > marginY && pixelBuffer[1] < mapHeight - marginY;
        } else {
            return false;
        }
    }

    public void shift(double newLat, double newLon) {
        // Every corner must be non-null here; each corner and bound is moved by the same latitude
        // and longitude deltas.
        for (GeoPoint geoPoint : corners) {
            geoPoint.latitude += newLat;
            geoPoint.longitude += newLon;
        }
        bounds[1] += newLat;
        bounds[0] += newLat;
        bounds[3] += newLon;
        bounds[2] += newLon;
    }

    private double computeScale(double lat, double lon) {
        getProjection();
        int[] pixelBuffer = new int[2];
        double[] geoBuffer = new double[2];
        projection.latLonToPixelsInt(lat, lon, pixelBuffer);
        projection.pixelsToLatLon(pixelBuffer[0] + 100, pixelBuffer[1],
                geoBuffer);
        // Distance spanned by 100 pixels eastwards, divided by 100: if those pixels cover 250
        // units, the scale is 2.5 per pixel.
        cachedScale = GeoUtils.distance(lat, lon, geoBuffer[0], geoBuffer[1]) / 100.0;
        return cachedScale;
    }

    public double getScale() {

        if (cachedScale == Double.MAX_VALUE) {
            double[] centro = getCenter();
            return computeScale(centro[0], centro[1]);
        }
        return cachedScale;
    }

    public double[] getCenter() {
        double[] center = new double[2];
        if (boundsOnly) {
            center[0] = (bounds[1] + bounds[0]) / 2.0;
            center[1] = (bounds[3] + bounds[2]) / 2.0;
        } else {
            // Without bounds, the center is the midpoint of corners 0 and 1.
            center[0] = (corners[0].latitude + corners[1].latitude) / 2.0;
            center[1] = (corners[0].longitude + corners[1].longitude) / 2.0;
        }
        return center;
    }


}
