package unnamed;

/**
 * One recorded or planned point of a track segment. The constructor takes the longitude first;
 * the fields hold what their names say.
 */
public class TrackPoint {
    public double longitude;
    public double latitude;
    /** Metres. */
    public float altitude;
    /** Time of the fix, ms (0 = none). */
    public long time;

    public TrackPoint(double longitude, double latitude, float altitude, long time) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.time = time;
    }
}
