/*
 * Records read-wait and link-state data for an outgoing connection. It finds or faults in the
 * local process and resolves the remote ip and port. It then faults in a bound port for that
 * address on the remote machine. The data is attached to the process's client-created link to that
 * port, and a new link is made when none matches. Events whose RemoteIPv4 is 0 are never added to
 * the model: if they describe only failed connects they are logged at debug level, and otherwise
 * as errors.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.IpPort;

import java.util.UUID;

/**
 * Processes events on type "ReadWaitMetric".
 *
 */
public class ReadWaitMetricHandler extends AModelEventHandler
{
    public ReadWaitMetricHandler(ModelGraph graph)
    {
        super(graph);
    }

    public String getType()
    {
        return "ReadWaitMetric";
    }

    public void eventHappened(UUID guid, IEventNode event, long timestampLogged)
    {
        // The zero check applies only when RemoteIPv4 is present at all.
        if (event.containsKey("RemoteIPv4") &&
            (event.getIntData("RemoteIPv4") == 0))
        {
            // Connections to IP 0.0.0.0 are not added to the model.
            int connectsFailed = event.getOptionalIntData("ConnectsFailed");
            int linksLive = event.getIntData("LinksLive");
            int linksEstablished = event.getIntData("LinksEstablished");
            int linksTerminated = event.getIntData("LinksTerminated");
            // For example, ConnectsFailed 3 with LinksLive, LinksEstablished and LinksTerminated
            // all 0 counts as a plain failed connect; any nonzero link count goes to the error
            // branch.
            if (connectsFailed > 0 &&
                linksLive == 0 &&
                linksEstablished == 0 &&
                linksTerminated == 0)
            {
                Globals.Log.debug("Ignoring failed connection to 0.0.0.0");
            }
            else
            {
                // Something else has gone wrong.
                Globals.Log.error("Unexpected RemoteIP 0.0.0.0 from " + guid + " in event: " + event);
            }
            return;
        }

        ProcessPool pp = this.findLocalProcess(guid, event);
        if (pp == null)
        {
            logError("Process", guid, event);
            pp = this.faultInMissingProcess(guid, event);
        }
        IpPort ipPort = getRemoteIpPort(event, pp);
        if (ipPort == null)
        {
            logError("IpPort", guid, event);
            return;
        }

        // The remote machine is resolved from the ip, and its bound port for this address is found
        // or created.
        BoundPort boundPort = getRemoteMachineByIp(guid, (IPv4) ipPort.getIp()).faultInBoundPort(ipPort, false);
        ClientCreatedLink cll = (ClientCreatedLink) pp.findOutCompositeLink(ipPort.getIp(), boundPort);
        // An existing link is reused only when it sits on this same BoundPort object; otherwise a
        // new link is built for the new port.
        if ((cll == null) || (cll.getBoundPort() != boundPort))
        {
            // A link on top of a new bound port replaces the previous ClientCreatedLink.
            cll = new ClientCreatedLink(pp, ipPort.getIp(), boundPort);
        }
        // Both data points are taken from the same event with the same logged timestamp.
        cll.addReadWaitMetricDataPoint(event, timestampLogged);
        cll.addLinkStateDataPoint(event, timestampLogged);
    }
}
