package unnamed;

/**
 * An event of the bus; H is the handler type its subscribers implement.
 */
public abstract class BusEvent<H> {

    /** Key under which handlers of type H subscribe. */
    public static class EventType<H> {
    }

    /** The module whose state changed (ServiceStateEvent); null for other events. */
    public BaseModule debugMessage;

    public abstract EventType<H> getType();

    /** Calls the handler's method for this event. */
    protected abstract void dispatch(H handler);
}
