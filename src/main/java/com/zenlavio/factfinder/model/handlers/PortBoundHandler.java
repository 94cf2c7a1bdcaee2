/*
 * Handles PortBound by reading the local ip and port and recording a bound port on the sender's
 * machine. A Pid of -1 builds a BoundPort for the machine itself. Any other Pid finds or faults in
 * the process, deactivates placeholder and earlier bound ports at that address, and then creates
 * or reanimates the port for that process. An event without a usable ip and port is logged and
 * ignored.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.util.IpPort;

import java.util.UUID;

/**
 * Handles events of type "PortBound". Updates the model to have a 'BoundPort' instance at the new location.
 */
public class PortBoundHandler extends AModelEventHandler
{
    public PortBoundHandler(ModelGraph graph)
    {
        super(graph);
    }

    public String getType()
    {
        return "PortBound";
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

        // Only the constructor is called for the machine-level case; the deactivation of earlier
        // ports below applies only to process-owned ports.
        if (event.getIntData("Pid") == -1)
            new BoundPort(ipPort, machine);
        else
        {
            ProcessPool pp = this.findLocalProcess(guid, event);
            if (pp == null)
            {
                logError("Process", guid, event);
                pp = this.faultInMissingProcess(guid, event);
            }
            // Deactivation runs before createOrReanimateBoundPort, so that step sees the older
            // ports at this address already deactivated.
            machine.deactivatePlaceholderAndPreviouslyBoundPorts(ipPort);
            machine.createOrReanimateBoundPort(ipPort, pp);
        }
    }
}
