/*
 * Registers listeners that are handed this source's event bundles.
 */
package com.zenlavio.ms.server;

public interface ZenlaVioEventSource
{
    void addListener(ZenlaVioEventListener listener);
    // no remove
}
