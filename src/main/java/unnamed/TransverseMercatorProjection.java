/*
 * Projects degree coordinates to planar easting/northing on an ellipsoid and back. The public
 * methods convert to radians and shift by the origin longitude. projectRadians and
 * unprojectRadians work in units of the semi-major axis, and the public methods then scale by
 * semiMajorAxis * scaleFactor and add the false offsets. updateDerived must run after the
 * ellipsoid and origin fields are set, as both constructors do.
 */
package unnamed;

public class TransverseMercatorProjection extends CoordinateSystem {

    /**
     * This is the meridian arc at originLatitude, subtracted from every projected y so that the
     * origin point lands at y = 0 before the false northing is added.
     */
    private double meridianArcAtOrigin;
    private double arcCoefficients[];
    private double originLatitude = 0.0;
    private double originLongitude = 0.0;
    private double falseEasting = 0.0;
    private double falseNorthing = 0.0;
    private double semiMajorAxis = 0.0;
    private double eccentricity = 0.0;
    private double eccentricitySquared = 0.0;
    /**
     * It stays 1.0 in both constructors, where it scales both the semi-major axis and the false
     * offsets.
     */
    private double scaleFactor = 1.0;

    private double xScale = 0.0;
    private double xOffset = 0.0;
    private double yOffset = 0.0;

    public TransverseMercatorProjection() {
        setEllipsoid(EllipsoidFactory.DEFAULT);
        originLatitude = Math.toRadians(0.0);
        originLongitude = Math.toRadians(0.0);
        updateDerived();
    }

    public TransverseMercatorProjection(EllipsoidFactory ellipsoidFactory, double originLongitude, double originLatitude, double falseEasting, double falseNorthing) {
        setEllipsoid(ellipsoidFactory);
        this.originLongitude = originLongitude;
        this.originLatitude = originLatitude;
        this.falseEasting = falseEasting;
        this.falseNorthing = falseNorthing;
        updateDerived();
    }

    private void setEllipsoid(EllipsoidFactory e) {
        semiMajorAxis = e.getSemiMajorAxis();
        eccentricity = e.getEccentricity();
        eccentricitySquared = eccentricity * eccentricity;
    }

    /**
     * Wraps a radian longitude into [-π, π] by whole turns, so 3π/2 becomes -π/2. Infinite input
     * would never leave the loops, so it becomes 0, as NaN does.
     */
    private static double normalizeLongitude(double angle) {
        if (Double.isInfinite(angle) || Double.isNaN(angle)) {
            angle = 0.0;
        } else {
            while (angle > Math.PI) {
                angle -= 2 * Math.PI;
            }
            while (angle < -Math.PI) {
                angle += 2 * Math.PI;
            }
        }
        return angle;
    }

    /**
     * These are the coefficients of the meridian arc series in powers of e². With e² = 0 they are
     * {1, 0, 0, 0, 0}, so the arc equals the latitude.
     */
    private static double[] computeArcCoefficients(double eccentricitySquared) {
        double arcCoefficients[] = new double[5];
        double x = eccentricitySquared;
        arcCoefficients[0] = 1.0 - x * (0.25 + x * (0.046875 + x * (0.01953125 + x * 0.01068115234375)));
        arcCoefficients[1] = x * (0.75 - x * (0.046875 + x * (0.01953125 + x * 0.01068115234375)));
        double x2 = x * x;
        arcCoefficients[2] = x2 * (0.46875 - x * (0.013020833333333334 + x * 0.007120768229166667));
        double x3 = x2 * x;
        arcCoefficients[3] = x3 * (0.3645833333333333 - x * 0.005696614583333333);
        arcCoefficients[4] = x3 * x * 0.3076171875;
        return arcCoefficients;
    }

    /**
     * Computes arc length from the equator in semi-major-axis units as c0 * φ minus sinφ * cosφ
     * times a polynomial in sin²φ.
     */
    private static double meridianArc(double latitude, double sinLat, double cosLat, double arcCoefficients[]) {
        double sin2 = sinLat * sinLat;
        return arcCoefficients[0] * latitude - sinLat * cosLat * (arcCoefficients[1] + sin2 * (arcCoefficients[2] + sin2 * (arcCoefficients[3] + sin2 * arcCoefficients[4])));
    }

    private void updateDerived() {
        xScale = semiMajorAxis * scaleFactor;
        xOffset = falseEasting * scaleFactor;
        yOffset = falseNorthing * scaleFactor;
        arcCoefficients = computeArcCoefficients(eccentricitySquared);
        meridianArcAtOrigin = meridianArc(originLatitude, Math.sin(originLatitude), Math.cos(originLatitude), arcCoefficients);
    }

    /**
     * Keeps rounding error just past ±1 from making Math.asin return NaN, returning ±π/2 instead.
     */
    private static double asinClamped(double x) {
        double absX = Math.abs(x);
        if (absX > 1) {
            return x < 0 ? -(Math.PI / 2) : Math.PI / 2;
        } else {
            return Math.asin(x);
        }
    }

    private double primeVerticalRadius(double sinLat, double cosLat) {
        return cosLat / Math.sqrt(1 - eccentricitySquared * (sinLat * sinLat));
    }

    private double[] projectRadians(double longitude, double latitude, double result[]) {
        double x = longitude;
        double y;
        // At the equator sinφ is 0, so dividing by it to get R would fail. Instead, x keeps the
        // longitude and y is just -M0.
        if (Math.abs(latitude) <= 1e-10) {
            y = -meridianArcAtOrigin;
        } else {
            double sinLat = Math.sin(latitude);
            double cosLat = Math.cos(latitude);
            double R;
            // At a pole cosφ is 0, so R is 0 and the point falls on the central meridian at y = M
            // - M0.
            if (Math.abs(cosLat) > 1e-10) {
                R = primeVerticalRadius(sinLat, cosLat) / sinLat;
            } else {
                R = 0.0;
            }
            double angle = longitude * sinLat;
            x = R * Math.sin(angle);
            y = meridianArc(latitude, sinLat, cosLat, arcCoefficients) - meridianArcAtOrigin + (1.0 - Math.cos(angle)) * R;
        }
        result[0] = x;
        result[1] = y;
        return result;
    }

    private double[] unprojectRadians(double projectedX, double projectedY, double result[]) {
        double longitude = projectedX;
        double latitude;
        double y = projectedY + meridianArcAtOrigin;
        // A point on the origin-shifted equator line returns latitude 0, with longitude equal to
        // the normalized x.
        if (Math.abs(y) <= 1e-10) {
            latitude = 0.0;
        } else {
            double xrc2 = y * y + projectedX * projectedX;
            // The Newton iteration starts from the normalized y and runs at most 21 steps,
            // stopping once a step is 1e-12 or smaller. If it never converges, the last estimate
            // is kept.
            latitude = y;
            // Newton iteration for the latitude
            for (int iteration = 0; iteration <= 20; iteration++) {
                double sinLat = Math.sin(latitude);
                double cosLat = Math.cos(latitude);
                double sinCos = sinLat * cosLat;
                double phi = Math.sqrt(1.0 - eccentricitySquared * sinLat * sinLat);
                double nu = sinLat * phi / cosLat;
                double M = meridianArc(latitude, sinLat, cosLat, arcCoefficients);
                double yrc2 = M * M + xrc2;
                double rho = (1.0 - eccentricitySquared) / (phi * (phi * phi));
                double dPhi = (M + M + nu * yrc2 - 2.0 * y * (nu * M + 1.0))
                        / ((y - M) * 2.0 * (nu * rho - 1.0 / sinCos) + (yrc2 - 2.0 * y * M) * (eccentricitySquared * sinCos) / nu - rho - rho);
                if (Math.abs(dPhi) <= 1e-12) {
                    break;
                }
                latitude += dPhi;
            }
            double sinPhi = Math.sin(latitude);
            // Longitude is the clamped arcsine divided by sinφ, which inverts x = R *
            // sin(longitude * sinφ) from the forward direction.
            longitude = asinClamped(Math.tan(latitude) * projectedX * Math.sqrt(1.0 - eccentricitySquared * sinPhi * sinPhi)) / sinPhi;
        }
        // Unlike projectRadians, which returns [x, y], this returns latitude at index 0 and
        // longitude at index 1.
        result[1] = longitude;
        result[0] = latitude;
        return result;
    }

    @Override
    public Point project(Coordinate coordinate, Point point) {
        // Converts degrees to radians (π/180). The origin shift and wrap are skipped when
        // originLongitude is 0.
        double longitude = coordinate.getLongitude() * 0.017453292519943295;
        double latitude = coordinate.getLatitude() * 0.017453292519943295;
        if (originLongitude != 0.0) {
            longitude = longitude - originLongitude;
            longitude = normalizeLongitude(longitude);
        }
        double result[] = new double[2];
        projectRadians(longitude, latitude, result);
        result[0] = xScale * result[0] + xOffset;
        result[1] = xScale * result[1] + yOffset;
        return new Point(result[0], result[1]);
    }

    /**
     * Takes latitude first and writes into the caller's result array, which needs at least two
     * slots, returning that same array.
     */
    @Override
    public double[] projectToArray(double latitude, double longitude, double result[]) {
        longitude *= 0.017453292519943295;
        latitude *= 0.017453292519943295;
        if (originLongitude != 0.0) {
            longitude = longitude - originLongitude;
            longitude = normalizeLongitude(longitude);
        }
        double points[] = projectRadians(longitude, latitude, result);
        points[0] = xScale * points[0] + xOffset;
        points[1] = xScale * points[1] + yOffset;
        return points;
    }

    @Override
    public double[] unprojectToArray(double x, double y, double result[]) {
        x = (x - xOffset) / xScale;
        y = (y - yOffset) / xScale;
        double[] results = unprojectRadians(x, y, result);
        // Longitude is held to [-π, π] before the origin is added back and wrapped, and the output
        // is then converted to degrees.
        if (results[1] < -Math.PI) {
            results[1] = -Math.PI;
        } else if (results[1] > Math.PI) {
            results[1] = Math.PI;
        }
        if (originLongitude != 0.0) {
            results[1] = results[1] + originLongitude;
            results[1] = normalizeLongitude(results[1]);
        }
        results[0]= results[0] * 57.29577951308232;
        results[1] = results[1] * 57.29577951308232;
        return results;
    }

}
