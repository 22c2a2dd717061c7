package unnamed;

import android.location.Location;

import java.util.Locale;

/**
 * Coordinate texts. Formats: 0 decimal degrees, 1 degrees and decimal minutes, 2 degrees,
 * minutes and seconds; 3 and above (formatLocation only) the map's grid coordinates.
 */
public class GeoFormatter {

    public static String formatLatitudePrecise(double latitude, int format) {
        return format(Math.abs(latitude), format) + (latitude >= 0 ? " N" : " S");
    }

    public static String formatLongitudePrecise(double longitude, int format) {
        return format(Math.abs(longitude), format) + (longitude >= 0 ? " E" : " W");
    }

    private static String format(double deg, int format) {
        if (format == 1) {
            int d = (int) deg;
            return String.format(Locale.US, "%d\u00b0%06.3f'", d, (deg - d) * 60);
        } else if (format == 2) {
            int d = (int) deg;
            double m = (deg - d) * 60;
            int mi = (int) m;
            return String.format(Locale.US, "%d\u00b0%02d'%04.1f\"", d, mi, (m - mi) * 60);
        }
        return String.format(Locale.US, "%.6f\u00b0", deg);
    }

    /**
     * The position's texts in the map's datum: [0] latitude, [1] longitude, [2] both. Formats 3
     * and above give the grid coordinates of the map's projection.
     */
    public static String[] formatLocation(Location loc, int format, Datum datum, MapProjection projection) {
        if (format >= 3 && projection != null) {
            double[] grid = projection.latLonToMap(loc.getLatitude(), loc.getLongitude(), new double[2]);
            String x = String.format(Locale.US, "X %.0f", grid[0]);
            String y = String.format(Locale.US, "Y %.0f", grid[1]);
            return new String[]{y, x, x + " " + y};
        }
        double[] latLon = {loc.getLatitude(), loc.getLongitude()};
        if (datum != null) {
            double[] out = new double[2];
            datum.transform(latLon, out);
            latLon = out;
        }
        String lat = formatLatitudePrecise(latLon[0], format);
        String lon = formatLongitudePrecise(latLon[1], format);
        return new String[]{lat, lon, lat + " " + lon};
    }
}
