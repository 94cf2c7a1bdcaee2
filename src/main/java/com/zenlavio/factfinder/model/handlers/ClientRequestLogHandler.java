/*
 * Attaches a client request trace log to the link between the local client process and the remote
 * bound port it reached. eventHappened resolves, in order, the client process, the remote IP and
 * port, the remote machine and its active bound port, the client's outgoing link to that port, and
 * the protocol. A missing process is logged and then replaced by faultInMissingProcess. Any later
 * missing step is logged under its name and ends the event. Unlike the metric handler, there is no
 * UDP fallback: a missing active port or matching link always drops the log.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.IpPort;

import java.util.UUID;

public class ClientRequestLogHandler extends AModelEventHandler implements DataDictionary {
    public ClientRequestLogHandler(ModelGraph g) {
        super(g);
    }

    public String getType() {
        return "ClientRequestLog";
    }

    public void eventHappened(UUID sessionId, IEventNode requestLog, long timeCreated) {
        // noinspection CodeDuplication
        com.zenlavio.factfinder.model.Process client = findLocalProcess(sessionId, requestLog);
        if (client == null) {
            logError("Process", sessionId, requestLog);
            client = faultInMissingProcess(sessionId, requestLog);
        }

        IpPort destination = getRemoteIpPort(requestLog, client);
        if (destination == null) {
            logError("IpPort", sessionId, requestLog);
            return;
        }
        Machine m = getRemoteMachineByIp(sessionId, (IPv4) destination.getIp());
        BoundPort port = m.findAnyActiveBoundPort(destination);
        if (port == null) {
            logError("BoundPort", sessionId, requestLog);
            return;
        }

        ClientCreatedLink link = (ClientCreatedLink) client.findOutCompositeLink(destination.getIp(), port);
        // A link found for this IP but holding a different port object counts as missing, because
        // object identity is compared rather than equality.
        if (link == null || link.getBoundPort() != port) {
            logError("ClientCreatedLink", sessionId, requestLog);
            return;
        }

        Protocol protocol = getProtocol(requestLog);
        if (protocol == null) {
            logError("Protocol", sessionId, requestLog);
            return;
        }

        // The trace event id, the child request ids and the creation time go to the link's metric
        // manager for this protocol.
        link.getRequestMetricManager(protocol)
                .addFullTraceSessionData(requestLog.getLongData("TraceEventId"),
                AnAutoTraceLogHandler.captureChildRequestIDs(requestLog),
                timeCreated);
    }
}
