/*
 * Projects latitude and longitude in degrees to easting and northing and back, using series in the
 * meridian arc about a central meridian, with a closed-form path when the eccentricity is exactly
 * zero. setDatum stores the axis and eccentricity, and computeConstants must run afterwards to
 * fill the derived fields that the projection methods read. Both constructors call them in that
 * order. The public methods convert to radians and shift by originLongitude, then call
 * forwardProjection or inverseProjection on unit-axis values. Last they apply the semi-major axis,
 * scale and false offsets.
 */
package unnamed;

public class EllipsoidalProjection extends CoordinateSystem {

    /**
     * True only when eccentricity is exactly 0. It selects the closed-form branch in both
     * directions and leaves meridianCoefficients null.
     */
    protected boolean spherical;
    /**
     * Holds e²/(1−e²) on an ellipsoid, but the scale factor itself on a sphere, where it
     * multiplies the northing.
     */
    private double eccentricityRatio;
    /**
     * On an ellipsoid this is the unit-axis meridian arc at originLatitude, subtracted from every
     * northing. On a sphere it is 0.5·scaleFactor, the log multiplier in the easting: 0.9996 gives
     * 0.4998.
     */
    private double meridianAtOrigin;
    private double[] meridianCoefficients;
    protected double minLatitude = -1.5707963267948966;
    protected double minLongitude = -3.141592653589793;
    protected double maxLatitude = 1.5707963267948966;
    protected double maxLongitude = 3.141592653589793;
    protected double originLatitude = 0.0;
    protected double originLongitude = 0.0;
    protected double latitudeOffset = 0.0;
    protected double longitudeOffset = 0.0;
    protected double scaleFactor = 1.0;
    protected double falseEasting = 0.0;
    protected double falseNorthing = 0.0;
    protected double eastingOffset = 0.0;
    protected double semiMajorAxis = 0.0;
    protected double eccentricity = 0.0;
    protected double eccentricitySquared = 0.0;
    protected double complementEccentricity = 0.0;
    protected double inverseComplement = 0.0;
    protected String label = null;
    protected double scale = 1.0;
    /**
     * Products of scale with the axis and false offsets. forward, inverse and transform read
     * these, so any change to those inputs needs computeConstants again.
     */
    private double scaledSemiMajor = 0.0;
    private double scaledFalseEasting = 0.0;
    private double scaledFalseNorthing = 0.0;
    protected EllipsoidFactory datum;


    public EllipsoidalProjection() {
        this.setDatum(EllipsoidFactory.DEFAULT);
        this.originLatitude = Math.toRadians(0.0);
        this.originLongitude = Math.toRadians(0.0);
        this.minLongitude = Math.toRadians(-90.0);
        this.maxLongitude = Math.toRadians(90.0);
        this.computeConstants();
    }

    /**
     * The origin angles are stored as given, so they must already be in radians.
     */
    public EllipsoidalProjection(EllipsoidFactory ellipsoidFactory, double originLongitude, double originLatitude, double scaleFactor, double falseEasting, double falseNorthing) {
        this.setDatum(ellipsoidFactory);
        this.originLongitude = originLongitude;
        this.originLatitude = originLatitude;
        this.scaleFactor = scaleFactor;
        this.falseEasting = falseEasting;
        this.falseNorthing = falseNorthing;
        this.computeConstants();
    }

    /**
     * Only the raw values change here. The derived fields stay stale until computeConstants runs.
     */
    public void setDatum(EllipsoidFactory ellipsoidFactory) {
        this.datum = ellipsoidFactory;
        this.semiMajorAxis = ellipsoidFactory.getSemiMajorAxis();
        this.eccentricity = ellipsoidFactory.getEccentricity();
        this.eccentricitySquared = this.eccentricity * this.eccentricity;
    }

    /**
     * NaN and infinities become 0, then 2π is added or subtracted once per turn until the angle
     * lies in [−π, π]. For example, 4 becomes 4 − 2π ≈ −2.283.
     */
    public static double wrapAngle(double angle) {
        if (Double.isInfinite(angle) || Double.isNaN(angle)) {
            angle = 0.0;
        }
        while (angle > Math.PI) {
            angle -= 6.283185307179586;
        }
        while (angle < -3.141592653589793) {
            angle += 6.283185307179586;
        }
        return angle;
    }

    /**
     * Series coefficients in es for the unit-axis meridian arc, each in Horner form. With es = 0
     * the result is {1, 0, 0, 0, 0}, so meridianArc reduces to phi.
     */
    public static double[] computeMeridianCoefficients(double es) {
        double[] coefficients = new double[5];
        coefficients[0] = 1.0 - (0.25 + (0.046875 + (0.01953125 + 0.01068115234375 * es) * es) * es) * es;
        coefficients[1] = (0.75 - (0.046875 + (0.01953125 + 0.01068115234375 * es) * es) * es) * es;
        double power = es * es;
        coefficients[2] = (0.46875 - (0.013020833333333334 + 0.007120768229166667 * es) * es) * power;
        power *= es;
        coefficients[3] = (0.3645833333333333 - 0.005696614583333333 * es) * power;
        coefficients[4] = 0.3076171875 * (power * es);
        return coefficients;
    }

    /**
     * The caller supplies the sine and cosine so values it already has are reused. The sign of the
     * result follows phi.
     */
    public static double meridianArc(double phi, double sinPhi, double cosPhi, double[] coefficients) {
        double sinSquared = sinPhi * sinPhi;
        return phi * coefficients[0] - cosPhi * sinPhi * (coefficients[1] + sinSquared * (coefficients[2] + sinSquared * (coefficients[3] + sinSquared * coefficients[4])));
    }

    // Iteratively inverts meridianArc to find the latitude of the given arc length
    public static double footpointLatitude(double arc, double es, double[] coefficients) {
        // factor times term^{3/2} is the inverse slope of the arc, so each pass is a Newton step.
        // With es = 0 the first correction is 0 and arc comes back unchanged. After 10 passes the
        // last estimate is returned even if 1e-11 was not reached.
        double factor = 1.0 / (1.0 - es);
        double phi = arc;
        for (int iteration = 10; iteration != 0; iteration--) {
            double sinPhi = Math.sin(phi);
            double term = 1.0 - es * sinPhi * sinPhi;
            double correction = (EllipsoidalProjection.meridianArc(phi, sinPhi, Math.cos(phi), coefficients) - arc) * (Math.sqrt(term) * term) * factor;
            phi -= correction;
            if (Math.abs(correction) < 1.0E-11) break;
        }
        return phi;
    }

    public void computeConstants() {
        this.spherical = this.eccentricity == 0.0;
        this.complementEccentricity = 1.0 - this.eccentricitySquared;
        this.inverseComplement = 1.0 / this.complementEccentricity;
        this.scaledSemiMajor = this.semiMajorAxis * this.scale;
        this.scaledFalseEasting = this.falseEasting * this.scale;
        this.scaledFalseNorthing = this.falseNorthing * this.scale;
        if (this.spherical) {
            this.eccentricityRatio = this.scaleFactor;
            this.meridianAtOrigin = 0.5 * this.eccentricityRatio;
        } else {
            this.meridianCoefficients = EllipsoidalProjection.computeMeridianCoefficients(this.eccentricitySquared);
            // The coefficients are built first because the origin arc is evaluated with them.
            this.meridianAtOrigin = EllipsoidalProjection.meridianArc(this.originLatitude, Math.sin(this.originLatitude), Math.cos(this.originLatitude), this.meridianCoefficients);
            this.eccentricityRatio = this.eccentricitySquared / (1.0 - this.eccentricitySquared);
        }
    }

    /**
     * Rounding overshoot such as 1.0000001 yields ±π/2 by sign instead of NaN; acosClamped
     * likewise yields 0 or π.
     */
    public static double asinClamped(double value) {
        if (Math.abs(value) > 1.0) {
            value = value < 0.0 ? -1.5707963267948966 : 1.5707963267948966;
        } else {
            value = Math.asin(value);
        }
        return value;
    }

    public static double acosClamped(double value) {
        double result;
        if (Math.abs(value) > 1.0) {
            result = value < 0.0 ? 3.141592653589793 : 0.0;
        } else {
            result = Math.acos(value);
        }
        return result;
    }

    /**
     * lambda is the longitude difference from the central meridian and phi the latitude, both in
     * radians. The unit-axis x and y are written into result.
     */
    private double[] forwardProjection(double lambda, double phi, double[] result) {
        if (this.spherical) {
            double cosPhi = Math.cos(phi);
            // b is the sine of the angular distance from the central meridian. The log easting
            // grows without bound as b nears ±1, as on the equator 90° from the central meridian.
            double b = Math.sin(lambda) * cosPhi;
            result[0] = this.meridianAtOrigin * Math.log((1.0 + b) / (1.0 - b));
            // acos returns only a magnitude, so the sign is taken from phi.
            double angle = EllipsoidalProjection.acosClamped(cosPhi * Math.cos(lambda) / Math.sqrt(1.0 - b * b));
            if (phi < 0.0) {
                angle = -angle;
            }
            result[1] = (angle - this.originLatitude) * this.eccentricityRatio;
        } else {
            double sinPhi = Math.sin(phi);
            double cosPhi = Math.cos(phi);
            double tanPhi = 0.0;
            // Near a pole tanPhi stays 0 instead of dividing by a near-zero cosine.
            if (Math.abs(cosPhi) > 1.0E-10) {
                tanPhi = sinPhi / cosPhi;
            }
            double t = tanPhi * tanPhi;
            double al = cosPhi * lambda;
            double als = al * al;
            double n = al / Math.sqrt(1.0 - this.eccentricitySquared * sinPhi * sinPhi);
            double c = this.eccentricityRatio * cosPhi * cosPhi;
            result[0] = this.scaleFactor * n * (1.0 + 0.16666666666666666 * als * (1.0 - t + c + 0.05 * als * (5.0 + (t - 18.0) * t + (14.0 - 58.0 * t) * c + 0.023809523809523808 * als * (61.0 + ((179.0 - t) * t - 479.0) * t))));
            double scaleFactor = this.scaleFactor;
            // On the central meridian (lambda = 0) the series term vanishes, leaving
            // scaleFactor·(M(φ) − M(φ0)).
            result[1] = (EllipsoidalProjection.meridianArc(phi, sinPhi, cosPhi, this.meridianCoefficients) - this.meridianAtOrigin + sinPhi * n * lambda * 0.5 * (1.0 + (((t * ((543.0 - t) * t - 3111.0) + 1385.0) * (als * 0.017857142857142856) + (c * (270.0 - 330.0 * t) + (61.0 + (t - 58.0) * t))) * (0.03333333333333333 * als) + (5.0 - t + (9.0 + 4.0 * c) * c)) * (0.08333333333333333 * als))) * scaleFactor;
        }
        return result;
    }

    private double[] inverseProjection(double x, double y, double[] result) {
        if (this.spherical) {
            // exp and sinh undo the easting's log, and cosD treats y/scaleFactor as an angle from
            // the origin latitude. The latitude sign comes from y.
            double exp = Math.exp(x / this.scaleFactor);
            double sinh = (exp - 1.0 / exp) * 0.5;
            double cosD = Math.cos(this.originLatitude + y / this.scaleFactor);
            result[0] = EllipsoidalProjection.asinClamped(Math.sqrt((1.0 - cosD * cosD) / (1.0 + sinh * sinh)));
            if (y < 0.0) {
                result[0] = -result[0];
            }
            result[1] = Math.atan2(sinh, cosD);
        } else {
            // Gives the latitude whose arc equals the origin arc plus the scaled northing. When x
            // = 0 the series below leave it unchanged and the longitude is 0.
            result[0] = EllipsoidalProjection.footpointLatitude(this.meridianAtOrigin + y / this.scaleFactor, this.eccentricitySquared, this.meridianCoefficients);
            // With the footpoint latitude at π/2 or more in magnitude, the point is placed on a
            // pole with longitude 0, replacing the footpoint value.
            if (Math.abs(result[0]) >= 1.5707963267948966) {
                result[0] = result[0] < 0.0 ? -1.5707963267948966 : 1.5707963267948966;
                result[1] = 0.0;
            } else {
                double sinPhi = Math.sin(result[0]);
                double cosPhi = Math.cos(result[0]);
                double tanPhi = 0.0;
                if (Math.abs(cosPhi) > 1.0E-10) {
                    tanPhi = sinPhi / cosPhi;
                }
                double n = this.eccentricityRatio * cosPhi * cosPhi;
                double con = 1.0 - sinPhi * (this.eccentricitySquared * sinPhi);
                // con is 1−e²sin²φ at the footpoint. d rescales the easting by
                // sqrt(con)/scaleFactor and drives both correction series.
                double d = Math.sqrt(con) * x / this.scaleFactor;
                double t = tanPhi * tanPhi;
                double ds = d * d;
                result[0] = result[0] - con * tanPhi * ds / (1.0 - this.eccentricitySquared) * 0.5 * (1.0 - 0.08333333333333333 * ds * (5.0 + (3.0 - 9.0 * n) * t + (1.0 - 4.0 * n) * n - 0.03333333333333333 * ds * (61.0 + (90.0 - 252.0 * n + 45.0 * t) * t + 46.0 * n - 0.017857142857142856 * ds * (1385.0 + (3633.0 + (4095.0 + 1574.0 * t) * t) * t))));
                // cosPhi is positive here because the pole case was handled above.
                result[1] = (1.0 - (1.0 + 2.0 * t + n - (n * 6.0 + (5.0 + (28.0 + 24.0 * t + 8.0 * n) * t) - (t * (662.0 + (1320.0 + 720.0 * t) * t) + 61.0) * (0.023809523809523808 * ds)) * (0.05 * ds)) * (0.16666666666666666 * ds)) * d / cosPhi;
            }
        }
        return result;
    }

    @Override
    public Point transform(Coordinate coordinate, Point point) {
        // With a zero originLongitude no wrapping happens, so 190° reaches the series as is.
        double lambda = coordinate.getLongitude() * 0.017453292519943295;
        double[] projected = this.forwardProjection(this.originLongitude != 0.0 ? EllipsoidalProjection.wrapAngle(lambda - this.originLongitude) : lambda, coordinate.getLatitude() * 0.017453292519943295, new double[2]);
        // With scale 1, an axis of 1000 and a false easting of 500, x = 0.1 gives 600.
        projected[0] = this.scaledSemiMajor * projected[0] + this.scaledFalseEasting;
        projected[1] = this.scaledSemiMajor * projected[1] + this.scaledFalseNorthing;
        return new Point(projected[0], projected[1]);
    }

    @Override
    public double[] forward(double latitude, double longitude, double[] result) {
        double lambda = longitude * 0.017453292519943295;
        double[] projected = this.forwardProjection(this.originLongitude != 0.0 ? EllipsoidalProjection.wrapAngle(lambda - this.originLongitude) : lambda, latitude * 0.017453292519943295, result);
        projected[0] = this.scaledSemiMajor * projected[0] + this.scaledFalseEasting;
        projected[1] = this.scaledSemiMajor * projected[1] + this.scaledFalseNorthing;
        return projected;
    }

    @Override
    public double[] inverse(double easting, double northing, double[] result) {
        double[] geographic = this.inverseProjection((easting - this.scaledFalseEasting) / this.scaledSemiMajor, (northing - this.scaledFalseNorthing) / this.scaledSemiMajor, result);
        // The relative longitude is clamped to ±π before the origin is added back. Wrapping then
        // keeps the sum in [−π, π].
        if (geographic[1] < -3.141592653589793) {
            geographic[1] = -3.141592653589793;
        } else if (geographic[1] > 3.141592653589793) {
            geographic[1] = 3.141592653589793;
        }
        if (this.originLongitude != 0.0) {
            geographic[1] = EllipsoidalProjection.wrapAngle(geographic[1] + this.originLongitude);
        }
        geographic[0] = geographic[0] * 57.29577951308232;
        geographic[1] = geographic[1] * 57.29577951308232;
        return geographic;
    }
}
