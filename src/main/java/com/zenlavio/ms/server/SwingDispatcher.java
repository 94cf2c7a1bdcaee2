/*
 * Accepts event bundles on any thread and fans each one out to the registered listeners through
 * BlueSwingUtilities. Listeners whose proxy reports stillValid false are dropped, and a failure in
 * one listener is logged without stopping the others.
 */
package com.zenlavio.ms.server;

import com.zenlavio.data.IEventBundle;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is a utility class used to accept model events on a non-Swing
 * thread and deliver them to listeners on the Swing event queue.
 */
public class SwingDispatcher implements ZenlaVioEventSource {
    /**
     * This list is copy-on-write, so deliverManyEventsSync can remove stale proxies while it
     * iterates: its loop walks a snapshot and never throws ConcurrentModificationException.
     */
    private final List<WeakEventListenerProxy> listeners = new CopyOnWriteArrayList<WeakEventListenerProxy>();

    public void deliverManyEvents(final IEventBundle events) {
        BlueSwingUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                SwingDispatcher.this.deliverManyEventsSync(events);
            }
        });
    }

    /**
     * This must run synchronously in the Swing event thread.
     */
    private void deliverManyEventsSync(final IEventBundle events) {
        for (final WeakEventListenerProxy proxy : this.listeners) {
            if (proxy.stillValid()) {
                this.dispatch(proxy, events);
            } else {
                this.listeners.remove(proxy);
            }
        }
    }

    /**
     * Each listener's exception is logged and swallowed, so the other listeners still receive the
     * bundle.
     */
    private void dispatch(final WeakEventListenerProxy proxy, final IEventBundle events) {
        try {
            proxy.eventsHappened(events);
        } catch (Throwable t) {
            Globals.Log.error(t.toString(), t);
        }
    }

    @Override
    public void addListener(final ZenlaVioEventListener listener) {
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                SwingDispatcher.this.addListenerSync(listener);
            }
        });
    }

    private void addListenerSync(final ZenlaVioEventListener listener) {
        // Listeners are held only through a proxy, and delivery checks the proxy's stillValid
        // before each call.
        final WeakEventListenerProxy proxy = new WeakEventListenerProxy(listener);
        this.listeners.add(proxy);
    }

}
