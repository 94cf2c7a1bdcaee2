/*
 * Routes a ServerRequestMetric event to a request metric manager of the process that served it.
 * The manager is chosen by exact local IP port when LocalPort is present, and by PID only
 * otherwise. For UDP ports it also records the process as accepting on the machine's bound port,
 * creating that port when no exact active non-placeholder one exists. The metric data itself is
 * then handed to handleRequestMetric.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.IEventNode;
import com.zenlavio.data.TransportConstants;
import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.IpPort;

import java.util.UUID;

/**
 * Event handler for the ServerRequestMetric events.
 *
 */
public class ServerRequestMetricHandler extends AModelEventHandler implements DataDictionary {
    /**
     * Create instance.
     *
     * @param graph
     *            the model graph
     */
    public ServerRequestMetricHandler(final ModelGraph graph) {
        super(graph);
    }

    /** {@inheritDoc} */
    @Override
    public void eventHappened(final UUID agent, final IEventNode node, final long time) {
        ProcessPool process = findLocalProcess(agent, node);
        if (process == null) {
            logError("Process", agent, node);
            // A missing process is logged, and one is faulted in so the metric is not lost.
            process = faultInMissingProcess(agent, node);
        }
        final Protocol protocol = getProtocol(node);
        if (protocol == null) {
            logError("Protocol", agent, node);
            return;
        }
        final RequestMetricManager manager;
        if (node.containsKey("LocalPort")) {
            final IpPort ipPort = getLocalIpPort(node, process);
            manager = process.getOrCreateExactIpPort(ipPort).getRequestMetricManager(protocol, true);
            // UDP: make sure the process is known to serve the port
            if (ipPort.getTransport() == TransportConstants.UDP) {
                Machine machine = process.getMachine();
                BoundPort boundPort = machine.findExactNonPlaceholderActiveBoundPort(ipPort);
                if (boundPort == null) {
                    // Deactivating placeholder and previously bound ports for this address comes
                    // before the new BoundPort is built. Unlike the ServerResponseMetric path, the
                    // new port is not marked unbound.
                    machine.deactivatePlaceholderAndPreviouslyBoundPorts(ipPort);
                    Globals.Log.info("Can't find BoundPort for " + ipPort.toStringWithZone()
                                     + " on " + machine.getName() + ", faulting in for "
                                     + process + "...");
                    boundPort = new BoundPort(ipPort, machine);
                }
                // This runs for both an existing port and a newly created one.
                boundPort.addAcceptingProcess(process);
            }
        } else {
            manager = process.getPidOnlyRequestMetricManager(protocol, true);
        }
        // Both the port-keyed and the PID-only branch converge here, and each has a manager
        // created on demand.
        handleRequestMetric(node, time, manager);
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return "ServerRequestMetric";
    }
}
