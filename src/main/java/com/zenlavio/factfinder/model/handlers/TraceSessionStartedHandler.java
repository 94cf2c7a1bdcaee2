/*
 * Forwards a TraceSessionStarted event to the machine bound to the agent session, passing the
 * event's TraceSessionId GUID. Nothing else in the model is touched.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;

import java.util.UUID;

/**
 * Handler for TraceSessionStarted events.
 */
public class TraceSessionStartedHandler extends AModelEventHandler implements DataDictionary {

    /**
     * Create instance.
     *
     * @param graph the model graph
     */
    public TraceSessionStartedHandler(final ModelGraph graph) {
        super(graph);
    }

    /** {@inheritDoc} */
    @Override
    public void eventHappened(final UUID agent, final IEventNode node, final long time) {
        // The machine is found by agent session id through the graph, rather than through
        // getLocalMachine.
        graph.getMachineByAgentSessionId(agent).traceSessionStarted(
            node.getGuidData("TraceSessionId"));
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return "TraceSessionStarted";
    }

}
