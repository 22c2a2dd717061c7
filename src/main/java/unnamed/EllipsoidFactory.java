package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A reference ellipsoid (semi-major axis a, semi-minor axis b), with the table of named
 * ellipsoids that datums.txt refers to by id.
 */
public class EllipsoidFactory {

    private static final Map<String, EllipsoidFactory> ELLIPSOIDS = new LinkedHashMap<String, EllipsoidFactory>();

    public static final EllipsoidFactory DEFAULT = define("WGS 1984", 6378137.0, 298.257223563);

    static {
        define("WGS84", 6378137.0, 298.257223563);
        define("WGS 1972", 6378135.0, 298.26);
        define("GRS 1980", 6378137.0, 298.257222101);
        define("GRS 1967", 6378160.0, 298.247167427);
        define("Airy 1830", 6377563.396, 299.3249646);
        define("Modified Airy", 6377340.189, 299.3249646);
        define("Australian National", 6378160.0, 298.25);
        define("Bessel 1841", 6377397.155, 299.1528128);
        define("Bessel 1841 (Namibia)", 6377483.865, 299.1528128);
        define("Clarke 1866", 6378206.4, 294.9786982);
        define("Clarke 1880", 6378249.145, 293.465);
        define("Clarke 1880 IGN", 6378249.2, 293.4660213);
        define("Everest (India 1830)", 6377276.345, 300.8017);
        define("Everest (Sabah Sarawak)", 6377298.556, 300.8017);
        define("Everest (India 1956)", 6377301.243, 300.8017);
        define("Everest (Malaysia 1969)", 6377295.664, 300.8017);
        define("Everest (Malay & Sing)", 6377304.063, 300.8017);
        define("Everest (Pakistan)", 6377309.613, 300.8017);
        define("Modified Fischer 1960", 6378155.0, 298.3);
        define("Helmert 1906", 6378200.0, 298.3);
        define("Hough 1960", 6378270.0, 297.0);
        define("Indonesian 1974", 6378160.0, 298.247);
        define("International 1924", 6378388.0, 297.0);
        define("Krassovsky 1940", 6378245.0, 298.3);
        define("South American 1969", 6378160.0, 298.25);
    }

    private final String id;
    private final double semiMajorAxis;
    private final double semiMinorAxis;
    private final double eccentricity;

    public EllipsoidFactory(String id, double semiMajorAxis, double semiMinorAxis) {
        this.id = id;
        this.semiMajorAxis = semiMajorAxis;
        this.semiMinorAxis = semiMinorAxis;
        this.eccentricity = Math.sqrt(1.0 - (semiMinorAxis * semiMinorAxis) / (semiMajorAxis * semiMajorAxis));
    }

    private static EllipsoidFactory define(String id, double a, double inverseFlattening) {
        EllipsoidFactory e = new EllipsoidFactory(id, a, a * (1.0 - 1.0 / inverseFlattening));
        ELLIPSOIDS.put(id.toLowerCase(), e);
        return e;
    }

    /**
     * The ellipsoid with this id (case-insensitive), or null when unknown.
     */
    public static EllipsoidFactory getEllipsoid(String id) {
        if (id == null) {
            return null;
        }
        return ELLIPSOIDS.get(id.trim().toLowerCase());
    }

    public String getId() {
        return id;
    }

    public double getSemiMajorAxis() {
        return semiMajorAxis;
    }

    public double getSemiMinorAxis() {
        return semiMinorAxis;
    }

    public double getEccentricity() {
        return eccentricity;
    }

    public double getEccentricitySquared() {
        return eccentricity * eccentricity;
    }

    /**
     * Initial great-circle bearing from point 1 to point 2, in degrees 0..360 (0 = north,
     * clockwise).
     */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
        double deg = Math.toDegrees(Math.atan2(y, x));
        return (deg + 360.0) % 360.0;
    }

    /**
     * Angle of the line from point 1 to point 2 against north, in degrees -180..180 (positive
     * clockwise). A map whose left edge runs from bottom-left to top-left due north gives 0.
     */
    public static double computeAngle(double lat1, double lon1, double lat2, double lon2) {
        double b = bearing(lat1, lon1, lat2, lon2);
        return b > 180.0 ? b - 360.0 : b;
    }

    @Override
    public String toString() {
        return id;
    }
}
