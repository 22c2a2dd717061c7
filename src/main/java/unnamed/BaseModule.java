/*
 * Base for modules that register with the application's sync manager: start2 marks the module
 * STARTED, adds it as a service and then calls onStop; stop sets the state back to CREATED and
 * removes it; getState reports the current state.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

public abstract class BaseModule implements LifecycleListener {

    public Aplicacion app = Aplicacion.instance;
    public ServiceManager dispatcher = Aplicacion.instance.getSyncManager();
    public EventBus eventBus = Aplicacion.instance.getTrackStore();
    public LifecycleListener.LifecycleState state = LifecycleListener.LifecycleState.CREATED;
    protected BundleStore tasks = new BundleStore();

    protected BaseModule() {
    }

    public void start2(Object... args) {
        state = LifecycleListener.LifecycleState.STARTED;
        dispatcher.addService(this);
        onStop();
    }

    public void stop() {
        state = LifecycleListener.LifecycleState.CREATED;
        dispatcher.removeService(this);
    }

    public LifecycleListener.LifecycleState getState() {
        return this.state;
    }

}
