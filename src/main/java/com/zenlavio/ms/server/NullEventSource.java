package com.zenlavio.ms.server;

/** An event source that doesn't actually produce events. */
public class NullEventSource implements ZenlaVioEventSource {

    /**
     * Listeners are dropped, so they are never called.
     */
    @Override
    public void addListener(ZenlaVioEventListener listener) {
        // Do nothing.
    }
}
