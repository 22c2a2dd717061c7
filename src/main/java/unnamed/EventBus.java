package unnamed;

/**
 * The app's event bus (Aplicacion.getTrackStore()): events are posted by type to the handlers
 * subscribed to that type.
 */
public abstract class EventBus {

    public abstract void post(BusEvent<?> event);

    public abstract <H> void subscribe(BusEvent.EventType<H> eventType, H subscriber);

    public abstract <H> void unsubscribe(BusEvent.EventType<H> eventType, H subscriber);

    /** Hands one event to one of its subscribers. */
    protected <H> void dispatch(BusEvent<H> event, H subscriber) {
        event.dispatch(subscriber);
    }
}
