/*
 * A single shared event bus: listeners register against an integer id, and post hands an
 * EventMessage to every listener of that id on the main thread. The listener map is guarded by the
 * instance lock. Delivery uses a copy of the list taken at post time, and always goes through a
 * main-thread Handler.
 */
package com.obsavel.videoeditor.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide bus keyed by event id. Listeners are called on the main thread.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();
    /**
     * Each id maps to its listeners in registration order. A list is created on first register and
     * left in place, even when empty, after unregister.
     */
    private final Map<Integer, List<EventListener>> listeners = new HashMap<Integer, List<EventListener>>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static EventBus getInstance() {
        return instance;
    }

    public synchronized void register(int id, EventListener listener) {
        List<EventListener> list = listeners.get(id);
        if (list == null) {
            list = new ArrayList<EventListener>();
            listeners.put(id, list);
        }
        // Registering the same listener twice for one id has no effect, so it is called only once
        // per post.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void unregister(int id, EventListener listener) {
        List<EventListener> list = listeners.get(id);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * Delivery is always asynchronous, even when posting from the main thread, so post returns
     * before any listener runs.
     */
    public void post(int id, Object data) {
        final EventMessage message = new EventMessage(id, data);
        final List<EventListener> targets;
        synchronized (this) {
            List<EventListener> list = listeners.get(id);
            // Posting to an id with no listeners drops the event and creates no message task.
            if (list == null || list.isEmpty()) {
                return;
            }
            // The copy is taken under the lock. Listeners may then register or unregister during
            // delivery without breaking the loop, and a listener removed after post still receives
            // that event.
            targets = new ArrayList<EventListener>(list);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : targets) {
                    listener.onEvent(message);
                }
            }
        });
    }
}
