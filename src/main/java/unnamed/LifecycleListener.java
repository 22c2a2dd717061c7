package unnamed;

/**
 * Listener para eventos del ciclo de vida y de visibilidad
 */
public interface LifecycleListener {
    /**
     * @param isActive true cuando el elemento se muestra, false cuando se oculta
     */
    void onVisibilityChanged(boolean isActive);

    void onPause();

    void onStart();

    void onStop();

    /**
     * Only three states exist; there is no stopped or destroyed value.
     */
    enum LifecycleState {
        CREATED,
        STARTED,
        PAUSED
    }
}
