/*
 * Receives event bundles; AgentPDHelper uses it both for sending commands and for receiving
 * replies.
 */
package com.zenlavio.ms.server;

import com.zenlavio.data.IEventBundle;

public interface ZenlaVioEventListener
{
    void eventsHappened(IEventBundle events);
}
