package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.server.Globals;

import java.util.UUID;

/**
 * Handle an UnknownCommand event by logging a warning.
 */
public class UnknownCommandHandler extends AModelEventHandler {

    /**
     * Create a new instance of <code>UnknownCommandHandler</code>.
     *
     * @param graph
     *            the graph of the model from which this handler's events will
     *            originate
     */
    public UnknownCommandHandler(final ModelGraph graph) {
        super(graph);
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return "UnknownCommand";
    }

    /** {@inheritDoc} */
    @Override
    public void eventHappened(final UUID agent, final IEventNode node, final long time) {
        // Only used to put the machine name in the warning; the model is not changed.
        final Machine machine = getLocalMachine(agent);
        Globals.Log.warn("Unknown command sent to " + agent + " (" + machine.getName() + "): " + node);
    }
}
