/*
 * Callback that receives an event of type E, one call per event.
 */
package com.zenlavio.util;

public interface BlueEventListener<E> {
    public void eventHappened(E event);
}
