package unnamed;

/**
 * A projected (grid) position: x = easting, y = northing.
 */
public class Point {
    public double x;
    public double y;

    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
