/*
 * Plain holder pairing a screen pixel position with a longitude, latitude and altitude; nothing
 * here converts between the two.
 */
package unnamed;

public class GeoPoint {
    public int pixelX;

    public int pixelY;

    public double longitude;

    public double latitude;

    public float altitude;

    /**
     * Leaves every field at zero.
     */
    public GeoPoint() {
        super();
    }

    public GeoPoint(int pixelX, int pixelY, double longitude, double latitude, float altitude) {
        super();
        this.pixelX = pixelX;
        this.pixelY = pixelY;

        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }


}
