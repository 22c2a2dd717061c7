package unnamed;

/**
 * Universal Transverse Mercator
 */
public class UtmProjection extends ProjectedCoordinateSystem
{
    /**
     * Creates a new instance of a class describing a grid projection.
     */
    public UtmProjection(
        ImageSize size,
        Coordinate c1, Coordinate c2, Coordinate c3, Coordinate c4,
        EllipsoidFactory ellipsoid,
        int utmZone // -1 to automatically select UTM zone
    ) {
        initProjection(size, c1, c2, c3, c4, ellipsoid, utmZone);
        initBounds(size, c1, c2, c3, c4);
	}
    
    public void initProjection(final ImageSize imageSize, final Coordinate c1, final Coordinate c2, final Coordinate c3, final Coordinate c4, EllipsoidFactory ellipsoid, final int utmZone){
        // Zone -1 picks the zone from c1's longitude alone; the other corners are not consulted.
        int zoneNumber = utmZone == -1 ? UtmUtils.zoneForLongitude(c1.getLongitude()) : utmZone;
        // The last argument is true for the northern hemisphere, decided by the latitude midway
        // between c1 and c3 (a southern grid's top edge lies on the equator).
        projection = new OsGridConverter(
        	ellipsoid.getSemiMajorAxis(),
        	ellipsoid.getSemiMinorAxis(),
            zoneNumber,
            UtmUtils.isSouthern((c1.getLatitude() + c3.getLatitude()) / 2) ? false : true
		);
    }
}
