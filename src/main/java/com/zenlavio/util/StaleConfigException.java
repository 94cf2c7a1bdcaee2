package com.zenlavio.util;

import java.util.ConcurrentModificationException;

/**
 *         An exception thrown to handle stale configuration data.
 */
public class StaleConfigException extends ConcurrentModificationException {

    /**
     * Unchecked, because it extends ConcurrentModificationException, so callers are not forced to
     * catch it.
     */
    public StaleConfigException() {
        super("Another user has already modified this configuration data.");
    }

}
