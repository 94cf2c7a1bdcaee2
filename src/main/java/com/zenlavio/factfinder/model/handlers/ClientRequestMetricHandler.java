/*
 * Records a client request metric on the link from a local client process to a remote bound port.
 * It follows the same chain as the log handler: process, remote IP and port, machine, bound port,
 * link and protocol. For UDP destinations it also calls faultInExactBoundPort when no port is
 * active, and builds a new ClientCreatedLink when none matches. Any other gap is logged under its
 * step name and drops the event, and the result goes to handleRequestMetric.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.IEventNode;
import com.zenlavio.data.TransportConstants;
import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.IpPort;

import java.util.UUID;

public class ClientRequestMetricHandler extends AModelEventHandler implements DataDictionary {
    public ClientRequestMetricHandler(ModelGraph g) {
        super(g);
    }

    public String getType() {
        return "ClientRequestMetric";
    }

    public void eventHappened(UUID sessionId, IEventNode requestMetric, long timeCreated) {
        // noinspection CodeDuplication
        com.zenlavio.factfinder.model.Process client = findLocalProcess(sessionId, requestMetric);
        if (client == null) {
            logError("Process", sessionId, requestMetric);
            client = faultInMissingProcess(sessionId, requestMetric);
        }

        IpPort destination = getRemoteIpPort(requestMetric, client);
        if (destination == null) {
            logError("IpPort", sessionId, requestMetric);
            return;
        }
        Machine m = getRemoteMachineByIp(sessionId, (IPv4) destination.getIp());
        BoundPort port = m.findAnyActiveBoundPort(destination);
        // With no active port, only UDP destinations get a port from faultInExactBoundPort, so
        // non-UDP ones keep null and are rejected below.
        if (port == null && destination.getTransport() == TransportConstants.UDP) {
            port = m.faultInExactBoundPort(destination);
        }

        ClientCreatedLink link = (ClientCreatedLink) client.findOutCompositeLink(destination.getIp(), port);
        // A new link is built only for UDP with a port in hand, and it is used instead of a link
        // that is absent or holds a different port object.
        if ((link == null || link.getBoundPort() != port) && destination.getTransport() == TransportConstants.UDP && port != null) {
            link = new ClientCreatedLink(client, destination.getIp(), port);
        }

        // This check also catches a null port, which findOutCompositeLink may already have been
        // called with for a non-UDP destination.
        if (link == null || port == null || link.getBoundPort() != port) {
            logError("ClientCreatedLink", sessionId, requestMetric);
            return;
        }

        Protocol protocol = getProtocol(requestMetric);
        if (protocol == null) {
            logError("Protocol", sessionId, requestMetric);
            return;
        }

        handleRequestMetric(requestMetric, timeCreated, link.getRequestMetricManager(protocol));
    }
}
