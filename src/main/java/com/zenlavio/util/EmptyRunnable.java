/*
 * Provides a Runnable whose run does nothing, for callers requiring one.
 */
package com.zenlavio.util;

public final class EmptyRunnable implements Runnable {
    public void run() {
    }
}
