package unnamed;

/** Posted by MapPresenter when the shown map, its level or the zoom changes. */
public class MapEvent extends BusEvent<MapEventListener> {

    public static final EventType<MapEventListener> TYPE = new EventType<MapEventListener>();

    public final MapConfig map;
    public final int levelIndex;
    public final float zoom;

    public MapEvent(MapConfig map, int levelIndex, float zoom) {
        this.map = map;
        this.levelIndex = levelIndex;
        this.zoom = zoom;
    }

    @Override
    public EventType<MapEventListener> getType() {
        return TYPE;
    }

    @Override
    protected void dispatch(MapEventListener handler) {
        handler.onMapEvent(this);
    }
}
