package unnamed;

/**
 * A coordinate system that maps latitude/longitude (degrees) to grid coordinates (x = easting,
 * y = northing) and back. Subclasses override one name of each pair: forward or projectToArray,
 * inverse or unprojectToArray, and transform, transformPoint or project.
 */
public abstract class CoordinateSystem {

    /** Latitude/longitude to grid: result[0] = easting, result[1] = northing. */
    public double[] forward(double latitude, double longitude, double[] result) {
        return projectToArray(latitude, longitude, result);
    }

    /** Grid to latitude/longitude: result[0] = latitude, result[1] = longitude. */
    public double[] inverse(double easting, double northing, double[] result) {
        return unprojectToArray(easting, northing, result);
    }

    public double[] projectToArray(double latitude, double longitude, double[] result) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": no forward projection");
    }

    public double[] unprojectToArray(double easting, double northing, double[] result) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": no inverse projection");
    }

    public Point transform(Coordinate coordinate, Point point) {
        return transformPoint(coordinate, point);
    }

    public Point transformPoint(Coordinate coordinate, Point point) {
        return project(coordinate, point);
    }

    public Point project(Coordinate coordinate, Point point) {
        double[] grid = forward(coordinate.getLatitude(), coordinate.getLongitude(), new double[2]);
        if (point == null) {
            point = new Point();
        }
        point.x = grid[0];
        point.y = grid[1];
        return point;
    }

    /** True when forward gives metric grid coordinates rather than angles. */
    public boolean isProjected() {
        return false;
    }
}
