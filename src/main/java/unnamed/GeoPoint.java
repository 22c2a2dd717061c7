package unnamed;

/**
 * Pairs a screen pixel position with a latitude, longitude and altitude.
 */
public class GeoPoint {
    public int pixelX;

    public int pixelY;

    public double latitude;

    public double longitude;

    public float altitude;

    public GeoPoint() {
        super();
    }

    public GeoPoint(int pixelX, int pixelY, double latitude, double longitude, float altitude) {
        super();
        this.pixelX = pixelX;
        this.pixelY = pixelY;

        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }


}
