/*
 * Records a ServerRequestLog event as full trace session data on a request metric manager of the
 * serving process. The process is looked up from the agent and event, and is faulted in when
 * absent. An event whose protocol cannot be resolved is logged and dropped. With a LocalPort key,
 * the manager belongs to the process's exact local IP port; otherwise it is the process's PID-only
 * manager for that protocol.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.Protocol;

import java.util.UUID;

/**
 * Event handler for request log events.
 * <p>
 * This handles the ServerRequestLog event type.
 *
 */
public class ServerRequestLogHandler extends AModelEventHandler implements DataDictionary {

    /**
     * Create this event handler to work on the given model.
     *
     * @param graph
     *            the model graph
     */
    public ServerRequestLogHandler(final ModelGraph graph) {
        super(graph);
    }

    /** {@inheritDoc} */
    @Override
    public void eventHappened(final UUID agent, final IEventNode node, final long time) {
        ProcessPool process = findLocalProcess(agent, node);
        if (process == null) {
            logError("Process", agent, node);
            // A missing process is logged but not fatal, because faultInMissingProcess supplies
            // one so the event is still recorded.
            process = faultInMissingProcess(agent, node);
        }
        final Protocol protocol = getProtocol(node);
        if (protocol == null) {
            logError("Protocol", agent, node);
            return;
        }
        final RequestMetricManager manager;
        if (node.containsKey("LocalPort")) {
            manager = process.getOrCreateExactIpPort(getLocalIpPort(node, process))
                .getRequestMetricManager(protocol, true);
        } else {
            manager = process.getPidOnlyRequestMetricManager(protocol, true);
        }
        // The trace event id is stored together with the child request IDs collected by
        // AnAutoTraceLogHandler.captureChildRequestIDs and the event time.
        manager.addFullTraceSessionData(node.getLongData("TraceEventId"), AnAutoTraceLogHandler
            .captureChildRequestIDs(node), time);
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return "ServerRequestLog";
    }
}
