/*
 * Converts latitude/longitude to easting/northing and back with two fixed double polynomial series
 * around an origin point, plus a small linear correction of the angles. forward and transform go
 * through wgsToSwiss, and inverse goes through swissToWgs. The fields are constants that no method
 * here changes. forward yields easting then northing, and inverse yields latitude then longitude.
 */
package unnamed;

public class SwissApproxTransform extends CoordinateSystem {

    /**
     * forward adds these grid origin values and inverse subtracts them.
     */
    private double originEasting = 155000.0;
    private double originNorthing = 463000.0;
    /**
     * forward subtracts these origin angles from the corrected input, and inverse adds them to its
     * series result.
     */
    private double originLatitude = 52.15616056;
    private double originLongitude = 5.38763889;
    /**
     * The odd-numbered forward terms 1 to 17 weight the easting; the remaining ones weight the
     * northing.
     */
    private double forwardTerm1 = 190066.98903;
    private double forwardTerm2 = 309020.31810;
    private double forwardTerm3 = -11830.85831;
    private double forwardTerm4 = 3638.36193;
    private double forwardTerm5 = -114.19754;
    private double forwardTerm6 = -157.95222;
    private double forwardTerm7 = -32.38360;
    private double forwardTerm8 = 72.97141;
    private double forwardTerm9 = -2.34078;
    private double forwardTerm10 = 59.79734;
    private double forwardTerm11 = -0.60639;
    private double forwardTerm12 = -6.43481;
    private double forwardTerm13 = 0.15774;
    private double forwardTerm14 = 0.09351;
    private double forwardTerm15 = -0.04158;
    private double forwardTerm16 = -0.07379;
    private double forwardTerm17 = -0.00661;
    private double forwardTerm18 = -0.05419;
    private double forwardTerm19 = -0.03444;
    /**
     * The odd-numbered inverse terms weight the latitude series, and the even-numbered ones the
     * longitude series.
     */
    private double inverseTerm1 = 3236.0331637;
    private double inverseTerm2 = 5261.3028966;
    private double inverseTerm3 = -32.5915821;
    private double inverseTerm4 = 105.9780241;
    private double inverseTerm5 = -0.2472814;
    private double inverseTerm6 = 2.4576469;
    private double inverseTerm7 = -0.8501341;
    private double inverseTerm8 = -0.8192156;
    private double inverseTerm9 = -0.0655238;
    private double inverseTerm10 = -0.0560092;
    private double inverseTerm11 = -0.0171137;
    private double inverseTerm12 = 0.0560089;
    private double inverseTerm13 = 0.0052771;
    private double inverseTerm14 = -0.0025614;
    private double inverseTerm15 = -0.0003859;
    private double inverseTerm16 = 0.0012770;
    private double inverseTerm17 = 0.0003314;
    private double inverseTerm18 = 0.0002574;
    private double inverseTerm19 = 0.0000371;
    private double inverseTerm20 = -0.0000973;
    private double inverseTerm21 = 0.0000143;
    private double inverseTerm22 = 0.0000293;
    private double inverseTerm23 = -0.0000090;
    private double inverseTerm24 = 0.0000291;


    @Override
    public Point transform(Coordinate coordinate, Point point) {
        double[] projected = this.wgsToSwiss(coordinate.getLatitude(), coordinate.getLongitude(), new double[2]);
        point.x = projected[0];
        point.y = projected[1];
        return point;
    }

    private double[] wgsToSwiss(double latitude, double longitude, double[] result) {
        // Each angle is first shifted by a linear function of both angles divided by 100000. The
        // origin is then subtracted and the difference scaled by 0.36.
        double dLat = (latitude - (-96.862 - 11.714 * (latitude - 52.0) - 0.125 * (longitude - 5.0)) / 100000.0 - this.originLatitude) * 0.36;
        double dLon = (longitude - (-37.902 + 0.329 * (latitude - 52.0) - 14.667 * (longitude - 5.0)) / 100000.0 - this.originLongitude) * 0.36;
        // The powers are computed once and shared by both series.
        double lat2 = dLat * dLat;
        double lat3 = lat2 * dLat;
        double lat4 = lat3 * dLat;
        double lon2 = dLon * dLon;
        double lon3 = lon2 * dLon;
        double lon4 = lon3 * dLon;
        // Every easting term carries an odd power of dLon, so flipping dLon mirrors the easting
        // about originEasting. With dLat = dLon = 0 the output is exactly (originEasting,
        // originNorthing).
        double eastSum = this.forwardTerm1 * dLon + this.forwardTerm3 * dLat * dLon + this.forwardTerm5 * lat2 * dLon + this.forwardTerm7 * lon3;
        double eastMid = eastSum + (this.forwardTerm9 * lat3 * dLon + this.forwardTerm11 * dLat * lon3);
        double eastHigh = eastMid + (this.forwardTerm13 * lat2 * lon3 + this.forwardTerm15 * lat4 * dLon);
        result[0] = eastHigh + (this.forwardTerm17 * dLon * lon4 + this.originEasting);
        // Every northing term carries an even power of dLon, so points equally far either side of
        // the origin longitude share a northing.
        double northLinear = this.forwardTerm2 * dLat;
        double northLat2 = this.forwardTerm8 * lat2;
        double northLon2 = this.forwardTerm4 * lon2;
        double northCross = this.forwardTerm6 * dLat * lon2;
        result[1] = northCross + (this.forwardTerm10 * lat3 + this.forwardTerm12 * lat2 * lon2 + this.forwardTerm14 * lon4 + this.forwardTerm16 * lat3 * lon2) + (this.forwardTerm18 * dLat * lon4 + this.forwardTerm19 * lat4) + (northLinear + northLat2 + northLon2) + this.originNorthing;
        return result;
    }

    private double[] swissToWgs(double easting, double northing, double[] result) {
        // Offsets are in units of 100000: an easting of 255000 gives dEast = 1.
        double dEast = (easting - this.originEasting) * Math.pow(10.0, -5.0);
        double dNorth = (northing - this.originNorthing) * Math.pow(10.0, -5.0);
        double east2 = dEast * dEast;
        double east3 = east2 * dEast;
        double east4 = east3 * dEast;
        double north2 = dNorth * dNorth;
        double north3 = north2 * dNorth;
        double north4 = north3 * dNorth;
        // Latitude uses only even powers of dEast and longitude only odd ones. Both sums are
        // divided by 3600 before the origin angle is added.
        double latSum = this.inverseTerm1 * dNorth + this.inverseTerm3 * east2 + this.inverseTerm5 * north2 + this.inverseTerm7 * east2 * dNorth + this.inverseTerm9 * north3 + (this.inverseTerm13 * east4 + this.inverseTerm11 * east2 * north2 + this.inverseTerm19 * north4 + this.inverseTerm17 * east4 * dNorth);
        double latHigher = this.inverseTerm15 * east2 * north3 + this.inverseTerm21 * east4 * north2;
        double latitude = (east2 * this.inverseTerm23 * north4 + latHigher + latSum) / 3600.0 + this.originLatitude;
        double lonSum = this.inverseTerm2 * dEast + this.inverseTerm4 * dEast * dNorth + this.inverseTerm8 * east3 + this.inverseTerm6 * dEast * north2 + this.inverseTerm10 * east3 * dNorth;
        double lonMid = this.inverseTerm12 * dEast * north3 + this.inverseTerm18 * east4 * dEast;
        double lonTotal = north2 * (this.inverseTerm14 * east3) + lonMid + this.inverseTerm16 * dEast * north4 + lonSum;
        double lonHigh = east4 * this.inverseTerm22 * dEast * dNorth;
        double lonHigher = east3 * this.inverseTerm20 * north3 + lonHigh;
        double longitude = (dEast * this.inverseTerm24 * north4 * dNorth + lonHigher + lonTotal) / 3600.0 + this.originLongitude;
        // Adds the same linear correction that wgsToSwiss subtracts. Here it is evaluated at the
        // computed angles, whereas forward evaluates it at its input, so the two are taken at
        // different points.
        result[0] = (-96.862 - 11.714 * (latitude - 52.0) - 0.125 * (longitude - 5.0)) / 100000.0 + latitude;
        result[1] = longitude + ((latitude - 52.0) * 0.329 + -37.902 - 14.667 * (longitude - 5.0)) / 100000.0;
        return result;
    }

    @Override
    public double[] forward(double latitude, double longitude, double[] result) {
        return this.wgsToSwiss(latitude, longitude, result);
    }

    @Override
    public double[] inverse(double easting, double northing, double[] result) {
        return this.swissToWgs(easting, northing, result);
    }

    @Override
    public boolean isProjected() {
        return true;
    }
}
