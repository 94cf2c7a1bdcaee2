/*
 * Handles PortUnbound by finding the active, non-placeholder bound port that exactly matches the
 * event's local ip and port on the sender's machine, and marking it unbound. A missing ip and
 * port, or no such bound port, is logged and the event is dropped. Unlike PortBound, nothing is
 * ever created here.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.util.IpPort;

import java.util.UUID;

/**
 * Handles events of type "PortUnbound".
 */
public class PortUnboundHandler extends AModelEventHandler
{
    public PortUnboundHandler(ModelGraph graph)
    {
        super(graph);
    }

    public String getType()
    {
        return "PortUnbound";
    }

    public void eventHappened(UUID guid, IEventNode event, long timestampLogged)
    {
        Machine machine = this.getLocalMachine(guid);
        IpPort ipPort = getLocalIpPort(event, null);
        if (ipPort == null)
        {
            logError("IpPort", guid, event);
            return;
        }

        // Placeholder and inactive ports are not matched by this lookup, so an event for them ends
        // in the error branch.
        BoundPort boundPort = machine.findExactNonPlaceholderActiveBoundPort(ipPort);
        if (boundPort == null)
        {
            logError("BoundPort", guid, event);
            return;
        }
        boundPort.markUnbound();
    }
}
