/*
 * Turns a ServerLinkState event into link-state data points on the bound port it names. Each
 * child's counts go to a per-remote-IP link on that port, and the summed counts become one summary
 * data point for the port. The handler first resolves the agent's local machine and the exact
 * bound port for the event's local address, and drops the event if the port lookup fails. The
 * nested summary node is a read-only event node holding only the three totals and the Start/Stop
 * dates, so the bound port can consume it like any other event node.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.AnEventNode;
import com.zenlavio.data.EventDataConsumer;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ServerCreatedLink;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.IPvX;
import com.zenlavio.util.IpPort;
import com.zenlavio.util.SneakyThrow;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Handles ServerLinkState events.
 *
 * <p>Each child describes the links from one remote IP to the local bound
 * port; the children are summed up into a summary data point for the port.</p>
 */
public class ServerLinkStateHandler extends AModelEventHandler
{

    /**
     * Create a new instance of <code>ServerLinkStateHandler</code>.
     *
     * @param graph
     *            the graph of the model from which this handler's events will
     *            originate
     */
    public ServerLinkStateHandler(final ModelGraph graph)
    {
        super(graph);
    }

    @Override
    public String getType()
    {
        // This matches the Type value that the summary node reports, so synthesized summary points
        // carry the same event type as real ones.
        return "ServerLinkState";
    }

    @Override
    public void eventHappened(final UUID agent, final IEventNode node,
        final long time)
    {
        final Machine machine = getLocalMachine(agent);

        // No process is passed here, unlike the request handlers. A null result is logged and the
        // whole event is dropped, since no port could receive the points.
        final IpPort localIPPort = getLocalIpPort(node, null);
        if (localIPPort == null) {
            logError("IpPort", agent, node);
            return;
        }
        // Only an exact, active, non-placeholder port qualifies. Unlike the request and response
        // metric handlers, this one never faults in a missing port, so link state for an unknown
        // port is discarded with only a debug message.
        BoundPort boundPort = machine.findExactNonPlaceholderActiveBoundPort(localIPPort);
        if (boundPort == null) {
            // The guard skips building the single-line dump of the node and its kids when debug
            // logging is off.
            if(Globals.Log.isDebugEnabled()) {
                Globals.Log.debug("Can't find BoundPort for ServerLinkState on "+machine+": "+node.toSingleLineStringWithKids());
            }
            return;
        }
        // These are running totals over all children, and they feed the summary node when the
        // event is not truncated.
        int totalLinksLive = 0;
        int totalLinksEstablished = 0;
        int totalLinksTerminated = 0;

        for (int i = 0; i<node.getNumKids(); i++) {
            // Get child node data
            final IEventNode child = node.getKid(i);
            totalLinksLive += child.getIntData("LinksLive");
            totalLinksEstablished += child.getIntData("LinksEstablished");
            totalLinksTerminated += child.getIntData("LinksTerminated");
            final IPvX serverRemoteIP = this.getRemoteIP(child);
            // A wildcard remote IP names no peer, so no link is created or updated for that child.
            if (serverRemoteIP.isWildcard()) {
                Globals.Log.warn("Skipping ServerLinkState child with 0.0.0.0 RemoteIP: "+ node.toSingleLineStringWithKids());
                continue;
            }

            // Add a new link data point
            final ServerCreatedLink link = boundPort.createLinkIfNecessary(serverRemoteIP, getRemoteMachineByIp(agent, (IPv4)serverRemoteIP));
            // createLinkIfNecessary may return null, and then the child's point is dropped.
            // Otherwise the whole child node is stored as the link's data point at the event time.
            if (link != null) {
                link.getLinkStateMetric().addDataPoint(child, time);
            }
        }

        // Add server port summary data point
        IEventNode summaryNode;
        // When the event is flagged truncated, the original node itself serves as the summary and
        // the child totals above go unused. The optional getter lets the flag be absent.
        if (node.getOptionalBooleanData("IsTruncated")) {
            summaryNode = node;
        } else {
            // Start and Stop are copied from the event so the synthesized summary covers the same
            // interval as the children.
            long start = node.getDateData("Start");
            long stop  = node.getDateData("Stop");
            summaryNode = new ServerLinkStateSummaryEventNode(totalLinksLive, totalLinksEstablished, totalLinksTerminated, start, stop);
        }
        // This runs once per event, after every child has been processed, with the same time as
        // the per-link points.
        boundPort.addSummaryLinkStateDataPoint(summaryNode, time);

    }

    /**
     * The implicit summary data for A ServerLinkState event
     */
    public static class ServerLinkStateSummaryEventNode extends AnEventNode
    {
        /** The serial version UID for this serializable class */
        public static final long serialVersionUID = 4268107778341538709L;

        /** {@inheritDoc} */
        @Override
        public long getLongData(final String key)
        {
            // A summary node has only int and date fields, so any long lookup is an error.
            throw new RuntimeException("Missing data for field " + key +
                " in event " + this);
        }

        /** {@inheritDoc} */
        @Override
        public long getDateData(final String key)
        {
            // Start and Stop are the only date keys; any other key throws.
            if ("Start".equals(key)) {
                return startTime;
            }
            if ("Stop".equals(key)) {
                return stopTime;
            }
            throw new RuntimeException("Missing data for field " + key +
                " in event " + this);
        }

        /** {@inheritDoc} */
        @Override
        public boolean getBooleanData(final String key)
        {
            throw new RuntimeException("Missing data for field " + key +
                " in event " + this);
        }

        /** {@inheritDoc} */
        @Override
        public int getIntData(final String key)
        {
            // These return the three totals summed in eventHappened. Unknown keys throw rather
            // than defaulting, so a reader asking for a field the summary lacks fails at once.
            if ("LinksLive".equals(key)) {
                return totalLinksLive;
            }
            if ("LinksEstablished".equals(key)) {
                return totalLinksEstablished;
            }
            if ("LinksTerminated".equals(key)) {
                return totalLinksTerminated;
            }
            throw new RuntimeException("Missing data for field " + key +
                " in event " + this);
        }

        /** {@inheritDoc} */
        @Override
        public int getFixedPointData(final String key)
        {
            throw new RuntimeException("Missing data for field " + key +
                " in event " + this);
        }

        /** {@inheritDoc} */
        @Override
        public String getStringData(final String key)
        {
            // Type is answered here, but every other string lookup returns null instead of
            // throwing, unlike the numeric and date getters.
            if ("Type".equals(key)) {
                return "ServerLinkState";
            }
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public byte[] getByteData(final String key)
        {
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public int[] getIntArrayData(final String key)
        {
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public String[] getStringArrayData(final String key)
        {
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public byte[][] getBytesArrayData(final String key)
        {
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public byte[] getBlobData(final String key)
        {
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public void iterateData(final EventDataConsumer consumer)
        {
            // This emits the same six fields the getters serve, in a fixed order. The consumer
            // calls may throw checked exceptions, which SneakyThrow rethrows without the method
            // declaring them.
            try {
                consumer.stringData("Type", "ServerLinkState");
                consumer.intData("LinksLive", totalLinksLive);
                consumer.intData("LinksEstablished", totalLinksEstablished);
                consumer.intData("LinksTerminated", totalLinksTerminated);
                consumer.dateData("Start", startTime);
                consumer.dateData("Stop", stopTime);
            } catch (Exception e) {SneakyThrow.sneakyThrow(e);}
        }

        /** {@inheritDoc} */
        @Override
        public void compact()
        {
            // There is nothing to compact, since the node holds only five final primitives.
            return;
        }

        /** {@inheritDoc} */
        @Override
        public void addStringData(final String name, final String value)
        {
            // Summary nodes are immutable, so each add method throws with the rejected field name.
            throw new UnsupportedOperationException(name);
        }

        /** {@inheritDoc} */
        @Override
        public void addIntData(final String name, final int value)
        {
            throw new UnsupportedOperationException(name);
        }

        /** {@inheritDoc} */
        @Override
        public void addLongData(final String name, final long value)
        {
            throw new UnsupportedOperationException(name);
        }

        /** {@inheritDoc} */
        @Override
        public void addDateData(final String name, final long value)
        {
            throw new UnsupportedOperationException(name);
        }

        /** {@inheritDoc} */
        @Override
        public void addBooleanData(final String name, final boolean value)
        {
            throw new UnsupportedOperationException(name);
        }

        /** {@inheritDoc} */
        @Override
        public void addByteData(final String name, final byte[] value)
        {
            throw new UnsupportedOperationException(name);
        }

        /** {@inheritDoc} */
        @Override
        public void addIntArrayData(final String name, final int[] value)
        {
            throw new UnsupportedOperationException(name);
        }

        /** {@inheritDoc} */
        @Override
        public void addStringArrayData(final String name, final String[] value)
        {
            throw new UnsupportedOperationException(name);
        }

        /** {@inheritDoc} */
        @Override
        public void addBytesArrayData(final String name, final byte[][] value)
        {
            throw new UnsupportedOperationException(name);
        }

        /** {@inheritDoc} */
        @Override
        public void addBlobData(final String name, final byte[] value)
        {
            throw new UnsupportedOperationException(name);
        }

        /** {@inheritDoc} */
        @Override
        public void addFixedPointData(final String name, final int value)
        {
            throw new UnsupportedOperationException(name);
        }

        /** {@inheritDoc} */
        @Override
        public boolean containsKey(String key) {
            // Membership comes from the static Keys set, which does not include Type even though
            // getStringData and iterateData supply it.
            return Keys.contains(key);
        }


        private final int totalLinksLive, totalLinksEstablished, totalLinksTerminated;
        private final long startTime, stopTime;

        /**
         * The values are fixed at construction; eventHappened passes the child totals and the
         * event's Start and Stop dates.
         */
        public ServerLinkStateSummaryEventNode(final int totalLinksLive, final int totalLinksEstablished,
            final int totalLinksTerminated, final long startTime, final long stopTime)
        {
            super();
            this.totalLinksLive = totalLinksLive;
            this.totalLinksEstablished = totalLinksEstablished;
            this.totalLinksTerminated = totalLinksTerminated;
            this.startTime = startTime;
            this.stopTime = stopTime;
        }

        /**
         * This set backs containsKey and is filled once in the static initializer below.
         */
        public static final Set<String> Keys;
        static {
            Keys = new HashSet<String>();
            Keys.add("LinksLive");
            Keys.add("LinksEstablished");
            Keys.add("LinksTerminated");
            Keys.add("Start");
            Keys.add("Stop");
        }

    }
}
