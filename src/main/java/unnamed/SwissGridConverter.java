/*
 * Converts latitude/longitude in degrees to easting/northing and back with short fixed
 * polynomials. Going forward, sexagesimalToDecimal packs each angle as degrees, minutes/100 and
 * seconds/10000, and decimalToSeconds unpacks that into total seconds. The seconds are then offset
 * and scaled before the easting and northing polynomials. The inverse scales the grid offsets and
 * evaluates the latitude and longitude polynomials directly. No state is kept.
 */
package unnamed;

public class SwissGridConverter extends CoordinateSystem {


    @Override
    public double[] forward(double latitude, double longitude, double[] result) {
        return SwissGridConverter.latLonToGrid(latitude, longitude, result);
    }

    @Override
    public double[] inverse(double easting, double northing, double[] result) {
        return SwissGridConverter.gridToLatLon(easting, northing, result);
    }

    @Override
    public Point transform(Coordinate coordinate, Point point) {
        point.x = SwissGridConverter.eastingFromLatLon(coordinate.getLatitude(), coordinate.getLongitude());
        point.y = SwissGridConverter.northingFromLatLon(coordinate.getLatitude(), coordinate.getLongitude());
        return point;
    }

    /**
     * Each output angle is computed independently from both grid values.
     */
    public static double[] gridToLatLon(double easting, double northing, double[] result) {
        result[0] = SwissGridConverter.latitudeFromGrid(easting, northing);
        result[1] = SwissGridConverter.longitudeFromGrid(easting, northing);
        return result;
    }

    public static double[] latLonToGrid(double latitude, double longitude, double[] result) {
        result[0] = SwissGridConverter.eastingFromLatLon(latitude, longitude);
        result[1] = SwissGridConverter.northingFromLatLon(latitude, longitude);
        return result;
    }

    private static double eastingFromLatLon(double latitude, double longitude) {
        double latitudeSexagesimal = SwissGridConverter.sexagesimalToDecimal(latitude);
        double longitudeSexagesimal = SwissGridConverter.sexagesimalToDecimal(longitude);
        double latitudeSeconds = SwissGridConverter.decimalToSeconds(latitudeSexagesimal);
        double longitudeSeconds = SwissGridConverter.decimalToSeconds(longitudeSexagesimal);
        // phi and lambda are second offsets from fixed references, divided by 10000. At the
        // reference point both are 0 and the easting is 600072.37.
        double phi = (latitudeSeconds - 169028.66) / 10000.0;
        double lambda = (longitudeSeconds - 26782.5) / 10000.0;
        double easting = 600072.37;
        // Only odd powers of lambda appear, so equal offsets east and west mirror the easting
        // about its constant. The northing below uses only even powers.
        easting += 211455.93 * lambda;
        easting -= 10938.51 * lambda * phi;
        easting -= Math.pow(phi, 2.0) * (0.36 * lambda);
        return easting - Math.pow(lambda, 3.0) * 44.54;
    }

    private static double northingFromLatLon(double latitude, double longitude) {
        double latitudeSexagesimal = SwissGridConverter.sexagesimalToDecimal(latitude);
        double longitudeSexagesimal = SwissGridConverter.sexagesimalToDecimal(longitude);
        double latitudeSeconds = SwissGridConverter.decimalToSeconds(latitudeSexagesimal);
        double longitudeSeconds = SwissGridConverter.decimalToSeconds(longitudeSexagesimal);
        double phi = (latitudeSeconds - 169028.66) / 10000.0;
        double lambda = (longitudeSeconds - 26782.5) / 10000.0;
        double northing = 200147.07;
        northing += 308807.95 * phi;
        northing += 3745.25 * Math.pow(lambda, 2.0);
        northing += 76.63 * Math.pow(phi, 2.0);
        northing -= Math.pow(lambda, 2.0) * 194.56 * phi;
        return Math.pow(phi, 3.0) * 119.79 + northing;
    }

    private static double latitudeFromGrid(double easting, double northing) {
        // At easting 600000 and northing 200000 both offsets are 0. The results are then
        // 16.9023892·100/36 ≈ 46.9510811 and 2.6779094·100/36 ≈ 7.4386372.
        double y = (easting - 600000.0) / 1000000.0;
        double x = (northing - 200000.0) / 1000000.0;
        double latitude = 16.9023892;
        latitude += 3.238272 * x;
        latitude -= 0.270978 * Math.pow(y, 2.0);
        latitude -= 0.002528 * Math.pow(x, 2.0);
        latitude -= Math.pow(y, 2.0) * 0.0447 * x;
        return (latitude - Math.pow(x, 3.0) * 0.014) * 100.0 / 36.0;
    }

    private static double longitudeFromGrid(double easting, double northing) {
        double y = (easting - 600000.0) / 1000000.0;
        double x = (northing - 200000.0) / 1000000.0;
        double longitude = 2.6779094;
        longitude += 4.728982 * y;
        longitude += 0.791484 * y * x;
        longitude += Math.pow(x, 2.0) * (0.1306 * y);
        return (longitude - Math.pow(y, 3.0) * 0.0436) * 100.0 / 36.0;
    }

    private static double sexagesimalToDecimal(double value) {
        // floor rounds toward negative infinity, so −0.5 packs to −1 + 0.30 = −0.70.
        // decimalToSeconds turns that back into −1800.
        int degrees = (int)Math.floor(value);
        int minutes = (int)Math.floor((value - (double)degrees) * 60.0);
        // For example, 7.4375 gives minutes 26 and seconds 15, packed as 7.2615.
        double result = minutes / 100.0;
        result += (double)degrees;
        double seconds = ((value - (double)degrees) * 60.0 - (double)minutes) * 60.0;
        return result + seconds / 10000.0;
    }

    private static double decimalToSeconds(double value) {
        // Unpacking 7.2615 gives 7·3600 + 26·60 + 15 = 26775 seconds.
        double degrees = Math.floor(value);
        double minutes = Math.floor((value - degrees) * 100.0);
        // Seconds are below 60; a leftover near 100 means floor lost a minute to rounding (one
        // near 60 is 59.99.. seconds and stays).
        if (((value - degrees) * 100.0 - minutes) * 100.0 >= 80.0) {
            // Raising minutes turns the seconds term from near 100 into near zero. A packed
            // 7.2599999 gives minutes 26 and seconds about −0.001.
            minutes += 1.0;
        }
        return degrees * 3600.0 + (minutes * 60.0 + ((value - degrees) * 100.0 - minutes) * 100.0);
    }

    @Override
    public boolean isProjected() {
        return true;
    }
}
