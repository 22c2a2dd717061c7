package unnamed;

/** Handler of GPS fixes (LocationEvent). */
public interface LocationEventListener {
    void onLocationEvent(LocationEvent event);
}
