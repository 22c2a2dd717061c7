package unnamed;

/**
 * A map level drawn in a projected grid: latitude/longitude go through the grid coordinate system
 * (projection) and then through an affine grid-to-pixel mapping fitted to the four calibration
 * corners.
 */
public abstract class ProjectedCoordinateSystem implements MapProjection {

    protected CoordinateSystem projection;

    /** pixel x = ax[0]*E + ax[1]*N + ax[2], pixel y = ay[0]*E + ay[1]*N + ay[2] */
    private final double[] ax = new double[3];
    private final double[] ay = new double[3];
    /** inverse of the linear part: E = inv[0]*(x-ax[2]) + inv[1]*(y-ay[2]), N = inv[2]*(..) + inv[3]*(..) */
    private final double[] inv = new double[4];

    private double[] toGrid(double lat, double lon, double[] out) {
        return projection.forward(lat, lon, out);
    }

    /**
     * Fits the grid-to-pixel mapping to the corners: c1 top-left (x, y), c2 top-right
     * (x + width, y), c3 bottom-right (x + width, y + height), c4 bottom-left (x, y + height).
     */
    protected void initBounds(ImageSize size, Coordinate c1, Coordinate c2, Coordinate c3, Coordinate c4) {
        Coordinate[] corners = {c1, c2, c3, c4};
        double[] px = {size.x, size.x + size.width, size.x + size.width, size.x};
        double[] py = {size.y, size.y, size.y + size.height, size.y + size.height};
        double[][] grid = new double[4][];
        for (int i = 0; i < 4; i++) {
            grid[i] = toGrid(corners[i].getLatitude(), corners[i].getLongitude(), new double[2]);
        }
        fit(grid, px, ax);
        fit(grid, py, ay);
        double det = ax[0] * ay[1] - ax[1] * ay[0];
        if (det == 0 || Double.isNaN(det)) {
            throw new IllegalArgumentException("degenerate calibration");
        }
        inv[0] = ay[1] / det;
        inv[1] = -ax[1] / det;
        inv[2] = -ay[0] / det;
        inv[3] = ax[0] / det;
    }

    /** Least-squares fit of target = c0*E + c1*N + c2 over the points (solved on centred values). */
    private static void fit(double[][] grid, double[] target, double[] c) {
        int n = grid.length;
        double me = 0, mn = 0, mt = 0;
        for (int i = 0; i < n; i++) {
            me += grid[i][0];
            mn += grid[i][1];
            mt += target[i];
        }
        me /= n;
        mn /= n;
        mt /= n;
        double see = 0, snn = 0, sen = 0, set = 0, snt = 0;
        for (int i = 0; i < n; i++) {
            double e = grid[i][0] - me, no = grid[i][1] - mn, t = target[i] - mt;
            see += e * e;
            snn += no * no;
            sen += e * no;
            set += e * t;
            snt += no * t;
        }
        double det = see * snn - sen * sen;
        c[0] = (set * snn - snt * sen) / det;
        c[1] = (snt * see - set * sen) / det;
        c[2] = mt - c[0] * me - c[1] * mn;
    }

    @Override
    public int[] latLonToPixelsInt(double lat, double lon, int[] xy) {
        double[] g = toGrid(lat, lon, new double[2]);
        xy[0] = (int) Math.round(ax[0] * g[0] + ax[1] * g[1] + ax[2]);
        xy[1] = (int) Math.round(ay[0] * g[0] + ay[1] * g[1] + ay[2]);
        return xy;
    }

    @Override
    public double[] latLonToPixels(double lat, double lon, double[] xy) {
        double[] g = toGrid(lat, lon, new double[2]);
        xy[0] = ay[0] * g[0] + ay[1] * g[1] + ay[2];
        xy[1] = ax[0] * g[0] + ax[1] * g[1] + ax[2];
        return xy;
    }

    @Override
    public double[] pixelsToLatLon(int x, int y, double[] latLon) {
        double dx = x - ax[2], dy = y - ay[2];
        double e = inv[0] * dx + inv[1] * dy;
        double n = inv[2] * dx + inv[3] * dy;
        return projection.inverse(e, n, latLon);
    }

    @Override
    public double[] latLonToMap(double lat, double lon, double[] out) {
        return toGrid(lat, lon, out);
    }

    @Override
    public CoordinateSystem getBounds() {
        return projection;
    }
}
