/*
 * Fans an event out to listeners held only through weak references, so registering does not keep a
 * listener alive. Entries whose listener was collected are pruned during both add and dispatch.
 * The copy-on-write list lets those removals happen mid-loop, since each loop walks a snapshot.
 */
package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher<T> {
    final private List<WeakReference<BlueEventListener<T>>> listeners = new CopyOnWriteArrayList<WeakReference<BlueEventListener<T>>>();

    /**
     * Duplicate registrations are ignored, matched by identity.
     */
    public void add(BlueEventListener<T> listener) {
        for (WeakReference<BlueEventListener<T>> currentListener : listeners) {
            BlueEventListener<T> listenerRef = currentListener.get();

            if (listenerRef == null) {
                // already garbage collected
                listeners.remove(currentListener);
            } else if (listenerRef == listener) {
                // it's already registered
                return;
            }
        }
        listeners.add(new WeakReference<BlueEventListener<T>>(listener));
    }

    public void eventHappened() {
        // Dispatches with null as the data.
        eventHappened(null);
    }

    public void eventHappened(T data) {
        for (WeakReference<BlueEventListener<T>> currentListener : listeners) {
            BlueEventListener<T> listener = currentListener.get();

            if (listener == null) {
                listeners.remove(currentListener);

            } else {
                try {
                    // A listener that throws is logged and skipped, so the remaining listeners
                    // still receive the event.
                    listener.eventHappened(data);
                } catch (Throwable t) {
                    Globals.Log.error("Error dispatching event to " + listener + ": " + t, t);
                }
            }
        }
    }
}
