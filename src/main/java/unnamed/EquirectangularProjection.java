/*
 * Converts between latitude/longitude in degrees and pixel positions on a square grid of 256 *
 * 2^zoom pixels, linear in both axes. The stored origin is added to coordinates before projecting
 * and subtracted after unprojecting, so latToY/yToLat and lonToX/xToLon invert each other apart
 * from integer truncation.
 */
package unnamed;

public class EquirectangularProjection implements MapProjection
{
    protected double[] origin;
    protected final double pixelsPerRadian;
    protected int zoom;
    protected final int mapSize;
    protected final int negHalfMapSize;
    
    public EquirectangularProjection(int zoom, Coordinate coordinate) {
        this.origin = new double[2];
        this.zoom = zoom;
        this.mapSize = (1 << zoom) * 256;
        this.negHalfMapSize = -1 * this.mapSize / 2;
        this.pixelsPerRadian = this.mapSize / (Math.PI * 2.0);
        this.origin[0] = coordinate.getLatitude();
        this.origin[1] = coordinate.getLongitude();
    }
    
    @Override
    public double[] latLonToPixels(final double latDeg, final double lonDeg, final double[] xy) {
        // The double variant stores y at index 0 and x at index 1, while latLonToPixelsInt uses
        // the opposite order.
        xy[0] = this.latToY(latDeg);
        xy[1] = this.lonToX(lonDeg);
        return xy;
    }
    
    @Override
    public int[] latLonToPixelsInt(final double latDeg, final double lonDeg, final int[] xy) {
        xy[1] = this.latToY(latDeg);
        xy[0] = this.lonToX(lonDeg);
        return xy;
    }
    
    @Override
    public double[] pixelsToLatLon(final int x, final int y, double[] out) {
        out[0] = this.yToLat(y);
        out[1] = this.xToLon(x);
        return out;
    }
    
    protected int latToY(double latDeg) {
        latDeg = Math.max(-90.0, Math.min(90.0, latDeg + this.origin[0]));
        // Latitude 90 maps to row 0 and -90 maps to mapSize - 1. At zoom 0, latitude 0 gives 90 *
        // 255 / 180 = 127.5, which truncates to 127.
        return Math.min((int)((90.0 - latDeg) * (this.mapSize - 1) / 180.0), this.mapSize - 1);
    }
    
    protected int lonToX(double lonDeg) {
        return Math.min((int)((lonDeg + this.origin[1] + 180.0) * this.mapSize / 360.0), this.mapSize - 1);
    }
    
    protected double xToLon(final int x) {
        return 360.0 * x / this.mapSize - 180.0 - this.origin[1];
    }
    
    protected double yToLat(final int y) {
        return -y * 180.0 / (this.mapSize - 1) + 90.0 - this.origin[0];
    }
    
    @Override public CoordinateSystem getBounds() {
        return null;
    }
}
