package unnamed;

/**
 * Builds the coordinate system of a national grid from its code (see NamedGridProjection).
 * Datum shifts are left to the four-corner calibration of each map.
 */
public class GridProjectionFactory {

    /**
     * @param code   grid code: 4 Swiss, 6 Irish, 7 RD Netherlands, 13..16 France Lambert I..IV,
     *               17 Swedish, 18 British National Grid, 19 VICGRID94, 20 Victoria AMG, 21 Montana
     *               State Plane, 22/23 Italy zones 1/2, 24 Victoria ISG, 25 New Zealand Map Grid
     * @param params unused
     */
    public static CoordinateSystem create(int code, Object params) {
        switch (code) {
            case 4:
                return new SwissGridConverter();
            case 6:
                return tm("Modified Airy", 53.5, -8.0, 1.000035, 200000, 250000);
            case 7:
                return new SwissApproxTransform();
            case 13: // NTF Lambert zones, Paris meridian
                return new LambertConformalConic("Clarke 1880 IGN", 49.5, 2.337229167, 0.99987734, 600000, 200000);
            case 14:
                return new LambertConformalConic("Clarke 1880 IGN", 46.8, 2.337229167, 0.99987742, 600000, 200000);
            case 15:
                return new LambertConformalConic("Clarke 1880 IGN", 44.1, 2.337229167, 0.99987750, 600000, 200000);
            case 16:
                return new LambertConformalConic("Clarke 1880 IGN", 42.165, 2.337229167, 0.99994471, 234.358, 185861.369);
            case 17: // RT90 2.5 gon V
                return tm("Bessel 1841", 0.0, 15.808277778, 1.0, 1500000, 0);
            case 18:
                return tm("Airy 1830", 49.0, -2.0, 0.9996012717, 400000, -100000);
            case 19:
                return new LambertConformalConic("GRS 1980", -36.0, -38.0, -37.0, 145.0, 2500000, 2500000);
            case 20: // AMG zone 55
                return tm("Australian National", 0.0, 147.0, 0.9996, 500000, 10000000);
            case 21: // NAD83 Montana, metres
                return new LambertConformalConic("GRS 1980", 49.0, 45.0, 44.25, -109.5, 600000, 0);
            case 22: // Gauss-Boaga west
                return tm("International 1924", 0.0, 9.0, 0.9996, 1500000, 0);
            case 23: // Gauss-Boaga east
                return tm("International 1924", 0.0, 15.0, 0.9996, 2520000, 0);
            case 24: // ISG zone 55/1
                return tm("Australian National", 0.0, 145.0, 0.99994, 300000, 5000000);
            case 25:
                return new NewZealandMapGrid();
            default:
                return null;
        }
    }

    private static CoordinateSystem tm(String ellipsoid, double lat0, double lon0, double k0, double fe, double fn) {
        return new EllipsoidalProjection(EllipsoidFactory.getEllipsoid(ellipsoid), Math.toRadians(lon0),
                Math.toRadians(lat0), k0, fe, fn);
    }

    /**
     * New Zealand Map Grid in degrees and metres over ObliqueStereographicProjection, which works
     * in radians.
     */
    static class NewZealandMapGrid extends CoordinateSystem {
        private final ObliqueStereographicProjection series = new ObliqueStereographicProjection();

        @Override
        public double[] forward(double latitude, double longitude, double[] result) {
            return series.forward(Math.toRadians(latitude), Math.toRadians(longitude), result);
        }

        @Override
        public double[] inverse(double easting, double northing, double[] result) {
            series.inverse(easting, northing, result);
            result[0] = Math.toDegrees(result[0]);
            result[1] = Math.toDegrees(result[1]);
            return result;
        }

        @Override
        public boolean isProjected() {
            return true;
        }
    }

    /**
     * Lambert conformal conic (one or two standard parallels), degrees in, metres out.
     */
    static class LambertConformalConic extends CoordinateSystem {
        private final double a, e, n, f, rho0, lon0, fe, fn;

        /** One standard parallel lat0 with scale k0. */
        LambertConformalConic(String ellipsoid, double lat0, double lon0, double k0, double fe, double fn) {
            EllipsoidFactory ell = EllipsoidFactory.getEllipsoid(ellipsoid);
            this.a = ell.getSemiMajorAxis() * k0;
            this.e = ell.getEccentricity();
            double phi0 = Math.toRadians(lat0);
            this.n = Math.sin(phi0);
            this.f = m(phi0) / (n * Math.pow(t(phi0), n));
            this.rho0 = a * f * Math.pow(t(phi0), n);
            this.lon0 = Math.toRadians(lon0);
            this.fe = fe;
            this.fn = fn;
        }

        /** Two standard parallels lat1, lat2 and the latitude of origin lat0. */
        LambertConformalConic(String ellipsoid, double lat1, double lat2, double lat0, double lon0, double fe, double fn) {
            EllipsoidFactory ell = EllipsoidFactory.getEllipsoid(ellipsoid);
            this.a = ell.getSemiMajorAxis();
            this.e = ell.getEccentricity();
            double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
            this.n = (Math.log(m(phi1)) - Math.log(m(phi2))) / (Math.log(t(phi1)) - Math.log(t(phi2)));
            this.f = m(phi1) / (n * Math.pow(t(phi1), n));
            this.rho0 = a * f * Math.pow(t(Math.toRadians(lat0)), n);
            this.lon0 = Math.toRadians(lon0);
            this.fe = fe;
            this.fn = fn;
        }

        private double m(double phi) {
            double s = Math.sin(phi);
            return Math.cos(phi) / Math.sqrt(1 - e * e * s * s);
        }

        private double t(double phi) {
            double s = Math.sin(phi);
            return Math.tan(Math.PI / 4 - phi / 2) / Math.pow((1 - e * s) / (1 + e * s), e / 2);
        }

        @Override
        public double[] forward(double latitude, double longitude, double[] result) {
            double rho = a * f * Math.pow(t(Math.toRadians(latitude)), n);
            double theta = n * (Math.toRadians(longitude) - lon0);
            result[0] = fe + rho * Math.sin(theta);
            result[1] = fn + rho0 - rho * Math.cos(theta);
            return result;
        }

        @Override
        public double[] inverse(double easting, double northing, double[] result) {
            double x = easting - fe, y = rho0 - (northing - fn);
            double sign = Math.signum(n);
            double rho = sign * Math.sqrt(x * x + y * y);
            double tt = Math.pow(rho / (a * f), 1 / n);
            double theta = Math.atan2(sign * x, sign * y);
            double phi = Math.PI / 2 - 2 * Math.atan(tt);
            for (int i = 0; i < 15; i++) {
                double s = Math.sin(phi);
                double next = Math.PI / 2 - 2 * Math.atan(tt * Math.pow((1 - e * s) / (1 + e * s), e / 2));
                if (Math.abs(next - phi) < 1e-12) {
                    phi = next;
                    break;
                }
                phi = next;
            }
            result[0] = Math.toDegrees(phi);
            result[1] = Math.toDegrees(theta / n + lon0);
            return result;
        }

        @Override
        public boolean isProjected() {
            return true;
        }
    }
}
