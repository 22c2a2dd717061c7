package unnamed;

/** Handler of map changes (MapEvent). */
public interface MapEventListener {
    void onMapEvent(MapEvent event);
}
