/*
 * Routes events to subscribers kept per event type, in a map that every read and write guards with
 * the instance lock. post passes the event straight to dispatch when Aplicacion reports the main
 * thread. Otherwise it wraps the event in a Runnable for Aplicacion.postOnHandler. subscribe and
 * unsubscribe are queued on a private handler thread, so they take effect later, and an event
 * posted right after subscribing may not reach the new subscriber.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadedEventBus extends EventBus {

    private final Map<BusEvent.EventType<?>, List<?>> subscribers = new HashMap<BusEvent.EventType<?>, List<?>>();

    private Handler handler;

    public ThreadedEventBus() {
        HandlerThread threadMsg = new HandlerThread("busInserter");
        threadMsg.start();
        // Subscription changes run on this looper in the order they were requested.
        handler = new Handler(threadMsg.getLooper());
    }

    @Override
    public void post(BusEvent<?> event) {
        if (event != null) {
            if(Aplicacion.instance.isMainThread()) {
                dispatchEvent(event);
            } else {
                Aplicacion.instance.postOnHandler(new Runnable() {
                    @Override
                    public void run() {
                        dispatchEvent(event);
                    }
                });
            }
        }
    }

    private <H> void dispatchEvent(BusEvent<H> event) {
        // The lock is held for the whole loop, so subscription changes wait until dispatch ends.
        // Changes a subscriber requests during dispatch are queued on the handler thread and never
        // alter the list while it is being iterated.
        synchronized (ThreadedEventBus.this) {
            List<?> currentSubscribers = subscribers.get(event.getType());
            if (currentSubscribers != null) {
                for (Object subsciber: currentSubscribers) {
                    @SuppressWarnings("unchecked")
                    H typed = (H) subsciber;
                    dispatch(event, typed);
                }
            }
            return;
        }
    }

    @Override
    public <H> void subscribe(BusEvent.EventType<H> eventType, H subscriber) {
        if (eventType != null && subscriber != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (ThreadedEventBus.this) {
                        List<H> subscribersList = (List<H>) subscribers.get(eventType);
                        if (subscribersList != null) {
                            // A subscriber already in the list is not added again, so it receives
                            // each event once.
                            if (!subscribersList.contains(subscriber)) {
                                subscribersList.add(subscriber);
                            }
                        } else {
                            subscribersList = new ArrayList<H>();
                            subscribersList.add(subscriber);
                            subscribers.put(eventType, subscribersList);
                        }
                    }
                }
            });
        }
    }

    @Override
    public <H> void unsubscribe(final BusEvent.EventType<H> eventType, final H subscriber) {
        if (eventType != null && subscriber != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (ThreadedEventBus.this) {
                        List<H> subscribersList = (List<H>) subscribers.get(eventType);
                        if (subscribersList != null) {
                            // Removing the last subscriber leaves an empty list in the map, which
                            // dispatchEvent then iterates without effect.
                            subscribersList.remove(subscriber);
                        }
                    }
                }
            });
        }
    }
}
