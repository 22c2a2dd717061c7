package unnamed;

/**
 * A geodetic datum: its ellipsoid and the 7-parameter Helmert shift from this datum to WGS84
 * (dx, dy, dz in metres, rx, ry, rz in radians, scale unitless, position-vector convention).
 */
public class Datum {
    public String name;
    public String description;
    public EllipsoidFactory ellipsoid;
    public double dx, dy, dz;
    public double rx, ry, rz;
    public double scale;

    public Datum() {
    }

    public Datum(String name, String description, EllipsoidFactory ellipsoid, double dx, double dy, double dz,
                 double rx, double ry, double rz, double scale) {
        this.name = name;
        this.description = description;
        this.ellipsoid = ellipsoid;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.rx = rx;
        this.ry = ry;
        this.rz = rz;
        this.scale = scale;
    }

    private boolean isIdentity() {
        return dx == 0 && dy == 0 && dz == 0 && rx == 0 && ry == 0 && rz == 0 && scale == 0
                && (ellipsoid == null || (ellipsoid.getSemiMajorAxis() == EllipsoidFactory.DEFAULT.getSemiMajorAxis()
                && ellipsoid.getSemiMinorAxis() == EllipsoidFactory.DEFAULT.getSemiMinorAxis()));
    }

    /**
     * WGS84 latitude/longitude (degrees) to this datum: latLonOut[0] = latitude, [1] = longitude.
     */
    public void transform(double[] latLonIn, double[] latLonOut) {
        if (isIdentity()) {
            latLonOut[0] = latLonIn[0];
            latLonOut[1] = latLonIn[1];
            return;
        }
        double[] xyz = toCartesian(latLonIn[0], latLonIn[1], EllipsoidFactory.DEFAULT);
        double x = xyz[0] - dx, y = xyz[1] - dy, z = xyz[2] - dz;
        double s = 1.0 - scale;
        xyz[0] = s * (x + rz * y - ry * z);
        xyz[1] = s * (-rz * x + y + rx * z);
        xyz[2] = s * (ry * x - rx * y + z);
        toGeodetic(xyz, ellipsoid, latLonOut);
    }

    private static double[] toCartesian(double latDeg, double lonDeg, EllipsoidFactory e) {
        double a = e.getSemiMajorAxis();
        double e2 = e.getEccentricitySquared();
        double phi = Math.toRadians(latDeg), lambda = Math.toRadians(lonDeg);
        double sinPhi = Math.sin(phi), cosPhi = Math.cos(phi);
        double n = a / Math.sqrt(1 - e2 * sinPhi * sinPhi);
        return new double[]{n * cosPhi * Math.cos(lambda), n * cosPhi * Math.sin(lambda), n * (1 - e2) * sinPhi};
    }

    private static void toGeodetic(double[] xyz, EllipsoidFactory e, double[] latLonOut) {
        double a = e.getSemiMajorAxis();
        double e2 = e.getEccentricitySquared();
        double p = Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1]);
        double phi = Math.atan2(xyz[2], p * (1 - e2));
        for (int i = 0; i < 10; i++) {
            double sinPhi = Math.sin(phi);
            double n = a / Math.sqrt(1 - e2 * sinPhi * sinPhi);
            double next = Math.atan2(xyz[2] + e2 * n * sinPhi, p);
            if (Math.abs(next - phi) < 1e-12) {
                phi = next;
                break;
            }
            phi = next;
        }
        latLonOut[0] = Math.toDegrees(phi);
        latLonOut[1] = Math.toDegrees(Math.atan2(xyz[1], xyz[0]));
    }

    /**
     * The key shown in the datum picker and stored with each map: "name:description".
     */
    @Override
    public String toString() {
        return name + ":" + description;
    }
}
