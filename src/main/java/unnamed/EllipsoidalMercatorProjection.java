/*
 * Maps latitude and longitude in degrees to pixels like its spherical Mercator parent, but
 * computes latitude on an ellipsoid. The forward conversion uses a closed-form term, while the
 * inverse solves for latitude iteratively and falls back to the parent's spherical inverse if that
 * fails.
 */
package unnamed;

public class EllipsoidalMercatorProjection extends MercatorProjection
{
    protected final double eccentricitySquared, eccentricity;

    
    public EllipsoidalMercatorProjection(int zoom, Coordinate coordinate) {
    	super(zoom, coordinate);

    	// These are fixed values; eccentricity is the square root of eccentricitySquared, and only
    	// eccentricity is read by the formulas below.
    	eccentricitySquared = 0.00669438D;
    	eccentricity = 0.081819191D;
    }

    
	@Override
	protected int latToY(double latDeg) {
        latDeg = Math.max(-85.05112877980659D, Math.min(85.05112877980659D, latDeg + origin[0]));
        double latRad = Math.toRadians(latDeg);
        double sinLat = Math.sin(latRad);
        
        int y = (int) (-Math.log(isometricTerm(latRad, sinLat)) * mapSize / (Math.PI * 2)) * -1;
        // Latitudes on or north of the equator give y <= 0 and lose one pixel, while southern ones
        // gain one. At zoom 0, latitude 0 gives t = 1 and y = 0, so the result is 0 + 128 - 1 =
        // 127.
        return Math.min(y - negHalfMapSize - (y > 0 ? -1 : 1), mapSize - 1);
    }

	
    @Override
    protected double yToLat(int y) {
        double t = Math.exp((double)-(y + negHalfMapSize) / pixelsPerRadian);
        
        double latitude;
        try {
        	latitude = conformalToLatitude(t);
        } catch (Exception e) {
        	return super.yToLat(y);
        }
        return Math.toDegrees(latitude) * -1.0D - origin[0];
    }
    
    private double conformalToLatitude(double t) throws Exception {
        double latitude = Math.PI/2 - 2*Math.atan(t);
        // It refines at most 15 times. If no step falls within 1e-10, it throws, and yToLat
        // catches that to use the spherical formula instead.
        for(int i = 0; i < 15; i++) {
            double sinLat = eccentricity * Math.sin(latitude);
            double nextLat = Math.PI/2 - 2 * Math.atan(Math.pow((1-sinLat)/(1+sinLat), eccentricity/2) * t);
            double delta = nextLat - latitude;
            latitude += delta;

            if(Math.abs(delta) <= 1e-10) {
              return latitude;
            }
        }

        throw new Exception();
    }
    
    private double isometricTerm(double latitude, double sinLat) {
        return Math.tan(0.5 * ((Math.PI / 2) - latitude)) / Math.pow((1 - eccentricity * sinLat) / (1 + eccentricity * sinLat), eccentricity / 2);
    }
}
