package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.IpPort;

import java.util.UUID;

/**
 * Handles ServerResponseMetric events.
 *
 */
public class ServerResponseMetricHandler extends AModelEventHandler
{

    /**
     * Create a new instance of <code>ServerResponseMetricHandler</code>.
     *
     * @param graph
     *            the graph of the model from which this handler's events will
     *            originate
     */
    public ServerResponseMetricHandler(final ModelGraph graph)
    {
        super(graph);
    }

    @Override
    public String getType()
    {
        return "ServerResponseMetric";
    }

    /**
     * {@inheritDoc}
     *
     * <p>For each new ServerResponseMetric event, identify the process that
     * served it, add the event data point to that process and register the
     * process as accepting on the local bound port.</p>
     */
    @Override
    public void eventHappened(final UUID agent, final IEventNode node,
        final long time)
    {
        // A missing process is logged and then faulted in, so the data point is still recorded.
        ProcessPool proc = findLocalProcess(agent, node);
        if (proc == null) {
            logError("Process", agent, node);
            proc = faultInMissingProcess(agent, node);
        }

        final IpPort ipPort = getLocalIpPort(node, proc);
        if (ipPort == null) {
            logError("IpPort", agent, node);
            return;
        }
        // The data point is added before the bound port lookup, so it is kept even when the port
        // has to be faulted in.
        proc.addServerResponseDataPoint(ipPort, node, time);

        final Machine machine = getLocalMachine(agent);
        BoundPort boundPort = machine.findExactNonPlaceholderActiveBoundPort(ipPort);
        if (boundPort == null) {
            machine.deactivatePlaceholderAndPreviouslyBoundPorts(ipPort);
            Globals.Log.info("Can't find bound port for "+ipPort.toStringWithZone()+" on "
                +machine.getName()+", faulting in for "+proc+"...");
            final ProcessPool hostProcess = proc;
            boundPort = new BoundPort(ipPort, hostProcess.getMachine());
            // The faulted-in port is marked unbound, because no bind was seen for it. The process
            // is still registered as accepting on it below.
            boundPort.markUnbound();
        }
        boundPort.addAcceptingProcess(proc);
    }

}
