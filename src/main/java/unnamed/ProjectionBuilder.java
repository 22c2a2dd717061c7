package unnamed;

/**
 * Builds the projection of one map level from its projection name (MapConfig.mapName).
 */
public class ProjectionBuilder {

    private static final String[] NAMED_GRIDS = {"(New Zealand Map Grid", "(IG) Irish Grid", "Rijksdriehoeksmeting",
            "(SUI) Swiss Grid", "France Lambert", "British National Grid", "Swedish Grid", "Victoria Australia",
            "Montana State Plane Zone", "Italy Grid Zone"};

    /**
     * @param mapName projection name: MERCATORESFERICA, MERCATORELIPSOIDAL, LATLON (tiled sources),
     *                "UTM,zone", a national grid name, "Transverse Mercator,lat0,lon0,k0,FE,FN",
     *                "Mercator" or any other name (four-corner calibrated latitude/longitude)
     * @param tl      top-left corner (lat, lon); tr, br and bl likewise
     * @param zoom    zoom of tiled sources
     * @param origin  shift (lat, lon) added to positions by tiled sources
     */
    public static MapProjection build(String mapName, Datum datum, ImageSize size, Coordinate tl, Coordinate tr,
                                      Coordinate br, Coordinate bl, int zoom, Coordinate origin) {
        String name = mapName == null ? "" : mapName.trim();
        EllipsoidFactory ellipsoid = datum != null && datum.ellipsoid != null ? datum.ellipsoid : EllipsoidFactory.DEFAULT;
        if (name.length() == 0 || name.equals(MapSourceRegistry.Projection.MERCATORESFERICA.name())) {
            return new MercatorProjection(zoom, origin);
        }
        if (name.equals(MapSourceRegistry.Projection.MERCATORELIPSOIDAL.name())) {
            return new EllipsoidalMercatorProjection(zoom, origin);
        }
        if (name.equals(MapSourceRegistry.Projection.LATLON.name())) {
            return new EquirectangularProjection(zoom, origin);
        }
        for (String grid : NAMED_GRIDS) {
            if (name.startsWith(grid)) {
                return new NamedGridProjection(size, tl, tr, br, bl, name);
            }
        }
        if (name.contains("UTM") || name.contains("Universal Transverse Mercator")) {
            int zone = -1;
            String digits = name.replaceAll("^[^0-9]*([0-9]+).*$", "$1");
            if (digits.length() > 0 && Character.isDigit(digits.charAt(0))) {
                zone = Integer.parseInt(digits);
            }
            return new UtmProjection(size, tl, tr, br, bl, ellipsoid, zone);
        }
        if (name.startsWith("Transverse Mercator")) {
            String[] p = name.split(",");
            if (p.length >= 6) {
                try {
                    return new ConicProjection(size, tl, tr, br, bl, ellipsoid, Double.parseDouble(p[1].trim()),
                            Double.parseDouble(p[2].trim()), Double.parseDouble(p[4].trim()),
                            Double.parseDouble(p[5].trim()), Double.parseDouble(p[3].trim()));
                } catch (NumberFormatException e) {
                }
            }
        }
        return new CalibratedProjection(size, tl, tr, br, bl,
                name.startsWith("Mercator") ? new MercatorGrid() : new LatLonGrid());
    }

    /** A map image calibrated by its four corners over a plain grid. */
    static class CalibratedProjection extends ProjectedCoordinateSystem {
        CalibratedProjection(ImageSize size, Coordinate c1, Coordinate c2, Coordinate c3, Coordinate c4,
                             CoordinateSystem grid) {
            projection = grid;
            initBounds(size, c1, c2, c3, c4);
        }
    }

    /** Easting = longitude, northing = latitude (degrees). */
    static class LatLonGrid extends CoordinateSystem {
        @Override
        public double[] forward(double latitude, double longitude, double[] result) {
            result[0] = longitude;
            result[1] = latitude;
            return result;
        }

        @Override
        public double[] inverse(double easting, double northing, double[] result) {
            result[0] = northing;
            result[1] = easting;
            return result;
        }
    }

    /** Spherical Mercator on the unit sphere: easting = λ, northing = ln tan(π/4 + φ/2). */
    static class MercatorGrid extends CoordinateSystem {
        @Override
        public double[] forward(double latitude, double longitude, double[] result) {
            double phi = Math.toRadians(Math.max(-89.9, Math.min(89.9, latitude)));
            result[0] = Math.toRadians(longitude);
            result[1] = Math.log(Math.tan(Math.PI / 4 + phi / 2));
            return result;
        }

        @Override
        public double[] inverse(double easting, double northing, double[] result) {
            result[0] = Math.toDegrees(2 * Math.atan(Math.exp(northing)) - Math.PI / 2);
            result[1] = Math.toDegrees(easting);
            return result;
        }
    }
}
