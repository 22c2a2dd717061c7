package unnamed;

/** Handler of data refreshes (RefreshEvent and its kinds). */
public interface SessionListener {
    void onSessionEvent(RefreshEvent event);
}
