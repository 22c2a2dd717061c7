package unnamed;

/**
 * Projected coordinate system backed by an {@link EllipsoidalProjection}.
 */
public class ConicProjection extends ProjectedCoordinateSystem
{
    /**
     * Creates a new instance of a class describing a grid projection.
     */
    public ConicProjection(
        ImageSize size,
        Coordinate c1, Coordinate c2, Coordinate c3, Coordinate c4,
        EllipsoidFactory ellipsoid,
        double originLatitude,
        double originLongitude,
        double falseEasting,
        double falseNorthing,
        double scaleFactor 
    ) {
        // setProjection is overridable and runs from the constructor, so an override would see its
        // own subclass fields not yet initialised.
        setProjection(
            ellipsoid,
            originLatitude,
            originLongitude,
            falseEasting,
            falseNorthing,
            scaleFactor
        );
        initBounds(size, c1, c2, c3, c4);
    }

    
    protected void setProjection(
        EllipsoidFactory ellipsoid,
        double originLatitude,
        double originLongitude,
        double falseEasting,
        double falseNorthing,
        double scaleFactor
	) {
        // Origin angles arrive in degrees and are converted to radians here. Easting, northing and
        // scale pass through unchanged, in the constructor's order (lon, lat, k, FE, FN).
        projection = new EllipsoidalProjection(
            ellipsoid,
            Math.toRadians(originLongitude),
            Math.toRadians(originLatitude),
            scaleFactor,
            falseEasting,
            falseNorthing
        );
	}
    
}
