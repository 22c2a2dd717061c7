package unnamed;

/**
 * UTM zone helpers.
 */
public class UtmUtils {

    /** The UTM zone (1..60) holding this longitude. */
    public static int zoneForLongitude(double longitude) {
        int zone = (int) Math.floor((longitude + 180.0) / 6.0) + 1;
        if (zone > 60) {
            zone = 60;
        }
        if (zone < 1) {
            zone = 1;
        }
        return zone;
    }

    public static boolean isSouthern(double latitude) {
        return latitude < 0;
    }
}
