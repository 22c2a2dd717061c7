package unnamed;

import android.location.Location;

/**
 * A GPS fix, with the speed, distance and duration of the current segment (of the fix itself
 * when not recording).
 */
public class LocationEvent extends BusEvent<LocationEventListener> {

    public static final EventType<LocationEventListener> TYPE = new EventType<LocationEventListener>();

    public final Location location;
    public final double speed;
    public final double distance;
    public final long duration;
    /** Time of the fix, ms. */
    public final long time;
    public final double accuracy;

    public LocationEvent(Location location, double speed, double distance, long duration) {
        this.location = location;
        this.speed = speed;
        this.distance = distance;
        this.duration = duration;
        this.time = location.getTime();
        this.accuracy = location.getAccuracy();
    }

    @Override
    public EventType<LocationEventListener> getType() {
        return TYPE;
    }

    @Override
    protected void dispatch(LocationEventListener handler) {
        handler.onLocationEvent(this);
    }
}
