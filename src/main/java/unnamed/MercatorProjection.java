/*
 * Converts between latitude/longitude in degrees and pixels on a square spherical Mercator map of
 * 256 * 2^zoom pixels. A stored origin is added before projecting and subtracted after
 * unprojecting. A static table holds one zero-origin instance per zoom level, and forZoom serves
 * them.
 */
package unnamed;

public class MercatorProjection implements MapProjection
{
    protected double[] origin;
    protected final double pixelsPerRadian;
    protected int zoom;
    protected final int mapSize;
    protected final int negHalfMapSize;
    
    
    public MercatorProjection (int zoom, Coordinate coordinate) {
        origin = new double[2];
    	
        this.zoom = zoom;
        mapSize = (1 << zoom) * 256;
        negHalfMapSize = -1 * mapSize / 2;
        pixelsPerRadian = mapSize / (2.0 * Math.PI);

        origin[0] = coordinate.getLatitude();
        origin[1] = coordinate.getLongitude();
	}

    private static MapProjection[] projections;
    static { // populate projection cache
        // The table is built once at class load for zooms 0 to 21; forZoom with any other zoom
        // throws ArrayIndexOutOfBoundsException.
        projections = new MercatorProjection[22];
        for (int i=0; i<22; ++i) {
            projections[i] = new MercatorProjection(i, new Coordinate(0,0));
        }
    }
    
    
    public static MapProjection forZoom(int zoom) {
    	return projections[zoom];
    }

    
    @Override
    public double[] latLonToPixels(double latDeg, double lonDeg, double[] xy) {
        xy[0] = latToY(latDeg);
        xy[1] = lonToX(lonDeg);
        return xy;
    }

    @Override
    public int[] latLonToPixelsInt(double latDeg, double lonDeg, int[] xy) {
        xy[1] = latToY(latDeg);
        xy[0] = lonToX(lonDeg);
        return xy;
    }

    @Override
    public double[] pixelsToLatLon(int x, int y, double[] latLon) {
        latLon[0] = yToLat(y);
        latLon[1] = xToLon(x);
        return latLon;
    }

    protected int latToY(double latDeg) {
        latDeg = Math.max(-85.05112877980659D, Math.min(85.05112877980659D, latDeg + origin[0]));
        double sinLat = Math.sin(Math.toRadians(latDeg));
        // At zoom 0 the equator gives sinLat 0 and log 1 = 0, so y = 0.5 * 256 = 128. The southern
        // clamp drives y up to about mapSize, which the min pulls back to at most mapSize - 1.
        int y = (int) ((0.5D - Math.log((1.0D + sinLat) / (1.0D - sinLat)) / (4.0D * Math.PI)) * mapSize);
        return Math.min(y, mapSize - 1);
    }
    
    protected int lonToX(double lonDeg) {
        return Math.min((int) ((lonDeg + origin[1] + 180.0D) * mapSize / 360.0), mapSize - 1);
    }

    protected double xToLon(int x) {
        return (double)x * 360.0D / (double)mapSize - 180.0D - origin[1];
    }
    
    protected double yToLat(int y) {
        // This is the inverse of latToY. At zoom 0, y = 0 gives exp(128 / 40.74) ≈ 23.1, so the
        // result is about 85.05 degrees before the origin is subtracted.
        return Math.toDegrees(Math.PI/2 - Math.atan(Math.exp((negHalfMapSize + y) * -1.0D / pixelsPerRadian)) * 2.0D) * -1.0 - origin[0];
    }

	@Override public CoordinateSystem getBounds() {
		return null;
	}
}
