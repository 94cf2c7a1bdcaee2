package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;

import java.util.UUID;

/**
 * Handler that ignores all events of the given type.
 */
public class StubHandler extends AModelEventHandler {
    private final String eventType;

    public StubHandler(String eventType) {
        // No graph is given; this handler never touches the model, so that is never needed.
        super(null);
        this.eventType = eventType;
    }

    /** {@inheritDoc} */
    @Override
    public void eventHappened(final UUID agent, final IEventNode node, final long time) {
        // Stub.
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return eventType;
    }
}
