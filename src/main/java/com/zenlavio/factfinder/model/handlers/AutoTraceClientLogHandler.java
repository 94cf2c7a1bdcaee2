/*
 * Attaches a client-side auto-trace log to the link between a client process and a server port.
 * The path runs client process (faulted in if unknown), remote IpPort, server machine, active
 * bound port on that machine, the client's ClientCreatedLink to that port, protocol, and finally
 * the link's request metric manager, which handleAutoTrace fills. Each missing step is logged
 * through logError with its name, and the event is dropped.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.IpPort;

import java.util.UUID;

public class AutoTraceClientLogHandler extends AnAutoTraceLogHandler
{
	public AutoTraceClientLogHandler(ModelGraph graph)
	{
		super(graph);
	}

	@Override
	public String getType()
	{
		return "AutoTraceClientLog";
	}

	@Override
	public void eventHappened(UUID agentSessionId, IEventNode event, long timestampWhenPostedToModel)
	{
		ProcessPool clientProc = this.findLocalProcess(agentSessionId, event);
		if (clientProc == null)
		{
			this.logError("Process", agentSessionId, event);
			clientProc = this.faultInMissingProcess(agentSessionId, event);
		}

		IpPort remoteIpPort = this.getRemoteIpPort(event, clientProc);
		if (remoteIpPort == null)
		{
			this.logError("IpPort", agentSessionId, event);
			return;
		}
		
     	// getRemoteMachineByIp never returns null, so the check that matters is the bound-port
     	// lookup.
     	Machine server = this.getRemoteMachineByIp(agentSessionId, (IPv4) remoteIpPort.getIp());
        BoundPort serverPort = server.findAnyActiveBoundPort(remoteIpPort);
        if (serverPort == null)
        {
        	this.logError("BoundPort", agentSessionId, event);
    		return;
        }
		
        ClientCreatedLink link = (ClientCreatedLink) clientProc.findOutCompositeLink(remoteIpPort.getIp(), serverPort);
		// A link found for this address but bound to a different port counts as not found.
		if (link == null || link.getBoundPort() != serverPort)
		{
			this.logError("ClientCreatedLink", agentSessionId, event);
			return;
		}
		
		Protocol protocol = this.getProtocol(event);
		if (protocol == null)
		{
			this.logError("Protocol", agentSessionId, event);
    		return;
    	}
		
		// Each protocol on the link keeps its own request metric manager.
		RequestMetricManager rmm = link.getRequestMetricManager(protocol);
		this.handleAutoTrace(event, timestampWhenPostedToModel, rmm);
	}	
}
