package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;

import java.util.UUID;

/**
 * Handles events of type 'PingReply'.
 */
public class PingReplyHandler extends AModelEventHandler
{
    public PingReplyHandler(ModelGraph graph)
    {
        super(graph);
    }

    /**
     * Returns the type ('PingReply').
     */
    public String getType()
    {
        return "PingReply";
    }

    /**
     * Contains the logic for a PingReply event.
     *
     * @param guid    The guid of the sending machine.
     * @param event   An event, which should contain a single child event.
     */
    public void eventHappened(UUID guid, IEventNode event, long timestampLogged)
    {
        Machine machine = this.getLocalMachine(guid);
        // The outer Timestamp is the send time; the child's Timestamp is the receive time.
        long timestampTimeSent = event.getDateData("Timestamp");
        int numKids = event.getNumKids();
        // A reply must wrap exactly one child, a Command whose Action is Ping; any other shape
        // throws IllegalStateException and no data point is added.
        if (numKids != 1)
            throw new IllegalStateException("PingReplyHandler expected a single child event but received: " + numKids);
        IEventNode kid = event.getKid(0);
        String type = kid.getStringData("Type");
        if (!"Command".equals(type))
            throw new IllegalStateException("PingReplyHandler expected a 'Command' Event but received: " + type);
        String action = kid.getStringData("Action");
        if (!"Ping".equals(action))
            throw new IllegalStateException("PingReplyHandler expected a 'Ping' Action but received: " + action);
        long timestampTimeReceived = kid.getDateData("Timestamp");
        // Argument order is received, logged, sent.
        machine.addPingReplyDataPoint(timestampTimeReceived, timestampLogged, timestampTimeSent);
    }
}
