package unnamed;

/** Handler of module state events (ServiceStateEvent). */
public interface EventListener {
    void onEvent(BusEvent event);
}
