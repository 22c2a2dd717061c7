/*
 * Tries every Mercator zoom from 0 to 20, projects both points, and keeps the zoom whose vertical
 * pixel gap is nearest the requested height.
 */
package unnamed;

public class ZoneFinder {
    // Returns the zoom level (0-20) whose vertical pixel distance between both points is closest to pixelHeightSize
    public static int findBestZone(int pixelHeightSize, double lon1, double lat1, double lon2, double lat2) {

        int bestZoom = 0;
        int[] pix1 = { 0, 0 };
        int[] pix2 = { 0, 0 };
        double minVal = Double.MAX_VALUE;
        for (int z = 0; z < 21; ++z) {

            MapProjection proy = MercatorProjection.forZoom(z);
            proy.latLonToPixelsInt(lon1, lat1, pix1);
            proy.latLonToPixelsInt(lon2, lat2, pix2);
            // Only the vertical pixel difference counts; the strict comparison below keeps the
            // lower zoom on ties.
            double d = (double) Math.abs(pixelHeightSize - Math.abs(pix1[1] - pix2[1]));
            if (d < minVal) {
                minVal = d;
                bestZoom = z;
            }
        }
        return bestZoom;
    }
}
