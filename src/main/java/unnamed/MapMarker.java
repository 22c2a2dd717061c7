package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.actividades.ActivityMultitrack;

/**
 * A MapMarker points to a specific point on the map with name and image attributes.
 */
public class MapMarker {
    public double latitude;
    public double longitude;
    public double altitude;
    public String name;
    public Bitmap icon;
    public int angle = 45;
    public String description;
    public long timestamp;
    public boolean visible;
    public ActivityMultitrack.ListType type;

    /**
     * Compares markers using name field only.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof MapMarker && name != null && name.equals(((MapMarker) o).name)) {
            return true;
        }
        return false;
    }
}
