package unnamed;

/**
 * Posted by ServiceManager when a module starts or stops; the module is the event's
 * debugMessage.
 */
public class ServiceStateEvent extends BusEvent<EventListener> {

    public static final EventType<EventListener> TYPE = new EventType<EventListener>();

    public ServiceStateEvent(BaseModule module) {
        debugMessage = module;
    }

    @Override
    public EventType<EventListener> getType() {
        return TYPE;
    }

    @Override
    protected void dispatch(EventListener handler) {
        handler.onEvent(this);
    }
}
