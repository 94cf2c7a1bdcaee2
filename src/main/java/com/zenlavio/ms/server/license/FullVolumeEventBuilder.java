/*
 * Produces the event that sets a given collector to full volume.
 */
package com.zenlavio.ms.server.license;

import com.zenlavio.data.IEventNode;

public interface FullVolumeEventBuilder {
    public IEventNode buildFullVolumeEventFor(String collectorId, boolean fullVolume);
}
