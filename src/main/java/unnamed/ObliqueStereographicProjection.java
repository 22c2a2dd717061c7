/*
 * Converts a latitude/longitude pair to easting/northing and back through a complex polynomial
 * with fixed coefficients, radius and offsets. forward turns the latitude difference into the real
 * part with a real series and uses the longitude difference as the imaginary part. It then
 * evaluates the complex series with clenshawSum. inverse reverses this by Newton iteration, taking
 * slopes from clenshawDerivative, and maps the real part back with a second real series. Angles
 * are in the units of centralLongitude and centralMeridian, with no degree conversion here.
 */
package unnamed;

public class ObliqueStereographicProjection extends CoordinateSystem {

    /**
     * Complex (real, imaginary) coefficients, lowest power first. The evaluators multiply by z
     * once more, so the series has no constant term.
     */
    private static final double[][] seriesPairs = new double[][]{{0.7557853228, 0.0}, {0.249204646, 0.003371507}, {-0.001541739, 0.04105856}, {-0.10162907, 0.01727609}, {-0.26623489, -0.36249218}, {-0.6870983, -1.1651967}};
    private static final double[] inverseSeries = new double[]{1.5627014243, 0.5185406398, -0.03333098, -0.1052906, -0.0368594, 0.007317, 0.0122, 0.00394, -0.0013};
    private static final double[] forwardSeries = new double[]{0.6399175073, -0.1358797613, 0.063294409, -0.02526853, 0.0117879, -0.0055161, 0.0026906, -0.001333, 0.00067, -0.00034};
    /**
     * Used as the latitude reference: forward subtracts it from the latitude and inverse adds it
     * back.
     */
    private double centralLongitude = -0.7155849933176751;
    private double centralMeridian = 3.01941960595019;
    private double radius = 6378388.0;


    @Override
    public double[] forward(double latitude, double longitude, double[] result) {
        double[] complex = new double[2];
        // inverse multiplies by 0.484813681109536, which is very nearly the reciprocal of this
        // factor.
        double delta = (latitude - centralLongitude) * 2.0626480624709638;
        // Horner evaluation of forwardSeries in delta, then one more multiply by delta. A zero
        // latitude difference therefore gives a zero real part.
        complex[0] = forwardSeries[forwardSeries.length - 1];
        for (int index = forwardSeries.length - 2; index >= 0; index--) {
            complex[0] = forwardSeries[index] + complex[0] * delta;
        }
        complex[0] = delta * complex[0];
        complex[1] = longitude - centralMeridian;
        double[] projected = ObliqueStereographicProjection.clenshawSum(complex, seriesPairs, seriesPairs.length);
        // The real part becomes the northing and the imaginary part the easting, each scaled by the
        // radius and shifted by a fixed offset. inverse undoes both.
        result[0] = projected[1] * radius + 2510000.0;
        result[1] = projected[0] * radius + 6023150.0;
        return result;
    }

    @Override
    public double[] inverse(double easting, double northing, double[] result) {
        double[] complex = new double[2];
        double[] derivative = new double[2];
        double[] step = new double[2];
        // The offsets in series units also serve as the starting guess for z.
        double northOffset = (northing - 6023150.0) / radius;
        double eastOffset = (easting - 2510000.0) / radius;
        complex[0] = northOffset;
        complex[1] = eastOffset;
        // Newton iteration on the complex series
        for (int iteration = 20; iteration > 0; iteration--) {
            // Evaluates the series and its slope at z, then subtracts the target to get the
            // residual.
            double[] residual = ObliqueStereographicProjection.clenshawDerivative(complex, seriesPairs, seriesPairs.length, derivative);
            residual[0] = residual[0] - northOffset;
            residual[1] = residual[1] - eastOffset;
            double norm = derivative[0] * derivative[0] + derivative[1] * derivative[1];
            // The step is −residual/derivative as a complex division: multiply by the slope's
            // conjugate and divide by its squared modulus, norm.
            double stepReal = -(residual[0] * derivative[0] + residual[1] * derivative[1]) / norm;
            complex[0] = complex[0] + (step[0] = stepReal);
            double stepImaginary = -(residual[1] * derivative[0] - residual[0] * derivative[1]) / norm;
            complex[1] = complex[1] + (step[1] = stepImaginary);
            // The loop stops after 20 passes or once the summed step size is at most 1e-10. The
            // last z is used either way.
            if (Math.abs(step[0]) + Math.abs(step[1]) <= 1.0E-10) {
                break;
            }
        }
        // The imaginary part carried the longitude difference, so only the meridian is added back.
        result[1] = complex[1] + centralMeridian;
        result[0] = inverseSeries[inverseSeries.length - 1];
        for (int index = inverseSeries.length - 2; index >= 0; index--) {
            result[0] = inverseSeries[index] + complex[0] * result[0];
        }
        result[0] = centralLongitude + complex[0] * result[0] * 0.48481368110953600;
        return result;
    }

    @Override
    public Point transform(Coordinate coordinate, Point point) {
        double[] projected = new double[]{0.0, 0.0};
        this.forward(coordinate.getLatitude(), coordinate.getLongitude(), projected);
        point.x = projected[0];
        point.y = projected[1];
        return point;
    }

    // Evaluates the complex polynomial with the given coefficients at z (Horner's scheme)
    private static double[] clenshawSum(double[] z, double[][] coefficients, int count) {
        // Each pass forms c[k] + z·sum by complex multiplication. count must be at least 1 for the
        // index count−1 to exist.
        double[] sum = new double[]{coefficients[count - 1][0], coefficients[count - 1][1]};
        for (int index = count - 2; index >= 0; index--) {
            double real = coefficients[index][0];
            double zReal = z[0];
            double previousReal = sum[0];
            sum[0] = real + zReal * previousReal - z[1] * sum[1];
            double imaginary = coefficients[index][1] + z[0] * sum[1] + z[1] * previousReal;
            sum[1] = imaginary;
        }
        // The final multiply by z adds no coefficient, giving z·(c0 + c1·z + …), which is zero at
        // z = 0.
        double zReal = z[0];
        double previousReal = sum[0];
        sum[0] = zReal * previousReal - z[1] * sum[1];
        sum[1] = z[0] * sum[1] + previousReal * z[1];
        return sum;
    }

    // Like clenshawSum, additionally writing the derivative into the given array
    private static double[] clenshawDerivative(double[] z, double[][] coefficients, int count, double[] derivativeOut) {
        // The slope is built in a second Horner pass beside the value. For count 2 with a0, a1,
        // the returned sum is a0·z + a1·z² and the derivative is a0 + 2·a1·z.
        double[] sum = new double[2];
        double[] derivative = new double[2];
        sum[0] = coefficients[count - 1][0];
        sum[1] = coefficients[count - 1][1];
        boolean first = true;
        for (int index = count - 2; index >= 0; index--) {
            // The first pass only seeds the slope with the top coefficient. Later passes fold in
            // the value accumulated so far.
            if (first) {
                first = false;
                derivative[0] = sum[0];
                derivative[1] = sum[1];
            } else {
                double previousDerivativeReal = derivative[0];
                derivative[0] = sum[0] + z[0] * previousDerivativeReal - z[1] * derivative[1];
                derivative[1] = sum[1] + z[0] * derivative[1] + z[1] * previousDerivativeReal;
            }
            double real = coefficients[index][0];
            double zReal = z[0];
            double previousReal = sum[0];
            sum[0] = real + zReal * previousReal - z[1] * sum[1];
            double imaginary = coefficients[index][1] + z[0] * sum[1] + z[1] * previousReal;
            sum[1] = imaginary;
        }
        // One last slope step uses the full inner sum, matching the extra multiply by z applied to
        // the value after it.
        double sumReal = sum[0];
        double zReal = z[0];
        double previousDerivativeReal = derivative[0];
        derivative[0] = sumReal + zReal * previousDerivativeReal - z[1] * derivative[1];
        derivative[1] = sum[1] + z[0] * derivative[1] + z[1] * previousDerivativeReal;
        double zRealFinal = z[0];
        double previousReal = sum[0];
        sum[0] = zRealFinal * previousReal - z[1] * sum[1];
        sum[1] = z[0] * sum[1] + previousReal * z[1];
        derivativeOut[0] = derivative[0];
        derivativeOut[1] = derivative[1];
        return sum;
    }
}
