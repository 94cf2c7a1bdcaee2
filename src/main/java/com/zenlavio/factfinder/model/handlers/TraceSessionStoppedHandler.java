/*
 * Forwards a TraceSessionStopped event to the machine bound to the agent session, passing the
 * event's TraceSessionId GUID. It mirrors the started handler and changes nothing else.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;

import java.util.UUID;

/**
 * Handler for TraceSessionStopped events.
 */
public class TraceSessionStoppedHandler extends AModelEventHandler implements DataDictionary {

    /**
     * Create instance.
     *
     * @param graph the model graph
     */
    public TraceSessionStoppedHandler(final ModelGraph graph) {
        super(graph);
    }

    /** {@inheritDoc} */
    @Override
    public void eventHappened(final UUID agent, final IEventNode node, final long time) {
        // The same session id lookup as the start handler is used, so start and stop for one
        // session reach the same machine.
        graph.getMachineByAgentSessionId(agent).traceSessionStopped(
            node.getGuidData("TraceSessionId"));
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return "TraceSessionStopped";
    }
}
