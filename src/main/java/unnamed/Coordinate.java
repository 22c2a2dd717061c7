/*
 * Holds a latitude and longitude in degrees; toString joins them with a comma, for example 40.5
 * and -3.7 give "40.5,-3.7".
 */
package unnamed;

/**
 * A latitude/longitude pair in degrees.
 */
public class Coordinate {
    private final double latitude;
    private final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
