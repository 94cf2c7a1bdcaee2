package com.zenlavio.factfinder.ui.admin;

/**
 * dispose should undo listener registrations made in init, so a discarded panel is no longer
 * notified.
 */
public interface Disposable {
    /**
     * Should clean up any listeners.
     */
    public void dispose();
}
