package unnamed;

/**
 * Converts between latitude/longitude (degrees) and the pixels of one map level.
 */
public interface MapProjection {

    /** Sets xy[0] = y, xy[1] = x. */
    double[] latLonToPixels(double lat, double lon, double[] xy);

    /** Sets xy[0] = x, xy[1] = y and returns xy. */
    int[] latLonToPixelsInt(double lat, double lon, int[] xy);

    /** Sets latLon[0] = latitude, latLon[1] = longitude and returns latLon. */
    double[] pixelsToLatLon(int x, int y, double[] latLon);

    /**
     * Grid coordinates of a point: out[0] = easting, out[1] = northing for projected maps; plain
     * tilings return (lat, lon) unchanged.
     */
    default double[] latLonToMap(double lat, double lon, double[] out) {
        out[0] = lat;
        out[1] = lon;
        return out;
    }

    /** The grid coordinate system under the pixels, or null for plain lat/lon tilings. */
    CoordinateSystem getBounds();
}
