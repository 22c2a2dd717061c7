package unnamed;

/** Posted when shown data (tracks, routes, overlays, friends, news) has changed. */
public class RefreshEvent extends BusEvent<SessionListener> {

    public static final EventType<SessionListener> TYPE = new EventType<SessionListener>();

    @Override
    public EventType<SessionListener> getType() {
        return TYPE;
    }

    @Override
    protected void dispatch(SessionListener handler) {
        handler.onSessionEvent(this);
    }
}
