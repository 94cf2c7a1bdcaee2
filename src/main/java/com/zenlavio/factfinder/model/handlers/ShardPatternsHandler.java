package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.tx.InputCausality;
import com.zenlavio.factfinder.model.tx.OutputCausable;
import com.zenlavio.factfinder.model.tx.OutputCausality;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.IpPort;

import java.util.UUID;

/**
 * Handler for ShardPatterns events, which describe input requests and the
 * outputs they caused.
 *
 */
public class ShardPatternsHandler extends AModelEventHandler implements DataDictionary {

    /**
     * Initialize this handler.
     *
     * @param graph
     *            the model on which this handler operates
     */
    public ShardPatternsHandler(final ModelGraph graph) {
        super(graph);
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return "ShardPatterns";
    }

    /** {@inheritDoc} */
    @Override
    public void eventHappened(final UUID agent, final IEventNode node, final long time) {
        // A missing process is logged and faulted in; only a missing protocol drops the event.
        ProcessPool process = findLocalProcess(agent, node);
        if (process == null) {
            logError("Process", agent, node);
            process = faultInMissingProcess(agent, node);
        }
        final Protocol protocol = getProtocol(node);
        if (protocol == null) {
            logError("Protocol", agent, node);
            return;
        }
        // Top-level input causality for the process and protocol, keyed by local port when one is
        // given. Each child is one input request.
        final InputCausality topLevelInputCausality = process.getOrCreateInputCausalityFor(protocol,
            getLocalIpPortOrNull(node, process), time);
        for (int i = 0; i < node.getNumKids(); i++) {
            handleInputKid(topLevelInputCausality, agent, node.getKid(i), process, time);
        }
    }

    /**
     * Get the local IPPort for the event, if it is specified
     * @param node the event node to check for a local port
     * @param process the process where IP will be stored as needed
     * @return null if there is no local port in the node, otherwise fault in
     *  the local port
     */
    protected IpPort getLocalIpPortOrNull(final IEventNode node, final ProcessPool process) {
        // The local port is faulted in only when the node names one. Otherwise null is passed on,
        // and the causality is keyed without a port.
        final IpPort localIPPort;
        if (node.containsKey("LocalPort")) {
            localIPPort = getLocalIpPort(node, process);
        } else {
            localIPPort = null;
        }
        return localIPPort;
    }

    /**
     * Fault in an input causality followed by all the outputs.
     * @param causality the parent {@link InputCausality}
     * @param agent the UUID of the agent's session
     * @param node the top level event indicating the input request Id
     * @param process the process that owns this event
     * @param time the time this event was seen.
     */
    private void handleInputKid(final InputCausality causality, final UUID agent,
        final IEventNode node, final ProcessPool process, final long time) {
        // Every RequestID is reported to the request ID manager before anything else, even if its
        // outputs are later dropped.
        final long requestId = node.getLongData("RequestID");
        graph.getRequestIdManager().sawRequestId(requestId);
        // An input with no children is marked both as possibly having output and as having no
        // output causality at this time.
        if (node.getNumKids() == 0) {
            causality.markInputHasPotentialOutput(requestId);
            causality.markNoOutputCausality(requestId, time);
        }
        for (int i = 0; i < node.getNumKids(); i++) {
            final IEventNode kid = node.getKid(i);
            // A front-end child opens a nested input causality under this request and recurses
            // into its children. Any other child is an output.
            if (kid.getBooleanData("IsFrontEnd")) {
                final Protocol protocol = getProtocol(kid);
                if (protocol == null) {
                    logError("Protocol", agent, kid);
                    // Only the child without a protocol is skipped; the remaining children of this
                    // input are still handled.
                    continue;
                }
                final InputCausality kidInputCausality = causality.getOrCreateInputCausality(requestId,
                    protocol, getLocalIpPortOrNull(kid, process), time);
                for (int j = 0; j < kid.getNumKids(); j++) {
                    handleInputKid(kidInputCausality, agent, kid.getKid(j),
                        process, time);
                }
            } else {
                handleOutput(causality, requestId, agent, kid, process, time);
            }
        }

    }

    /**
     * Fault in a (causal) output for the remote link and handle each of its
     * children with {@link #handleOutputKid}.
     * @param causality the input causality {@link OutputCausable} of causality
     *  parent
     * @param requestId the inputRequest Id for this output request
     * @param agent the UUID of the agent's session
     * @param node top level event whose causality is to be logged
     * @param process the process that owns this event
     * @param time the time this event was seen.
     */
    private void handleOutput(final OutputCausable causality, final long requestId,
        final UUID agent, final IEventNode node, final ProcessPool process, final long time) {
        // If the remote link cannot be resolved, the whole output and its children are dropped;
        // getRemoteLink has already logged why.
        final CompositeLink link = getRemoteLink(agent, node, process);
        if (link == null) {
            return;
        }
        final Protocol protocol = getProtocol(node);;
        if (protocol == null) {
            logError("Protocol", agent, node);
            return;
        }
        final OutputCausality outCausality = causality.getOrCreateOutputCausality(requestId, protocol, link, time);
        // OtherActivity is optional; when absent, nothing is set on the output causality.
        if (node.getOptionalBooleanData("OtherActivity")) {
            outCausality.setOtherActivity(time);
        }
        for (int i = 0; i < node.getNumKids(); i++) {
            handleOutputKid(outCausality, agent, node.getKid(i), process, time);
        }
    }

    /**
     * Gets the remote link for the output.
     * @param agent the UUID of the agent's session
     * @param node top level event that contains the remote information
     * @param process the process that owns this event
     * @return the composite link for the remote link for this output request.
     */
    private CompositeLink getRemoteLink(final UUID agent, final IEventNode node, final ProcessPool process) {
        // Lookups run in order: machine, IP and port, bound port, then outbound composite link.
        // The first failure logs which piece was missing and returns null. The remote IP is cast
        // to IPv4.
        final Machine remoteMachine = findRemoteMachineByIp(agent, (IPv4) getRemoteIP(node));
        if (remoteMachine == null) {
            logError("Machine", agent, node);
            return null;
        }
        final IpPort remoteIpPort = getRemoteIpPort(node, process);
        if (remoteIpPort == null) {
            logError("IpPort", agent, node);
            return null;
        }
        // Any active bound port is accepted here, not just an exact non-placeholder one as in the
        // server handlers.
        final BoundPort remoteBoundPort = remoteMachine.findAnyActiveBoundPort(remoteIpPort);
        if (remoteBoundPort == null) {
            logError("BoundPort", agent, node);
            return null;
        }
        final CompositeLink link = process.findOutCompositeLink(remoteIpPort.getIp(), remoteBoundPort);
        if (link == null) {
            logError("CompositeLink", agent, node);
            return null;
        }
        return link;
    }

    /**
     * Record a direct output for an output child; recursive outputs are not
     * expected and only logged.
     * @param outCausality intermediate causality tree for causality
     * @param agent the UUID of the agent's session
     * @param node top level event that contains data for recursive kids
     * @param process the process that owns this event
     * @param time the time this event was seen.
     */
    private void handleOutputKid(final OutputCausality outCausality,
        final UUID agent, final IEventNode node, final ProcessPool process, final long time) {
        final long requestId = node.getLongData("RequestID");
        graph.getRequestIdManager().sawRequestId(requestId);
        // Only leaf children are recorded as direct outputs. A child with its own children is only
        // warned about, and its subtree is dropped.
        if (node.getNumKids() == 0) {
            outCausality.addDirectOutput(requestId, time);
        } else {
            Globals.Log.warn("Not expecting recursive outputs in " + node + " from " + agent);
        }

    }
}
