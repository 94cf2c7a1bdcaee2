/*
 * Handles a collector disconnect. The session is always removed from the graph's connected agents
 * first. If the session maps to a machine, that machine is marked disconnected, its stored
 * BlackBoxIndex event is cleared, and the license manager is told. An unknown session only logs a
 * warning with the remote address, if one was given.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.license.CollectorLicenseManager;

import java.util.UUID;

public class AgentDisconnectedHandler extends AModelEventHandler
{
	private final CollectorLicenseManager collectorLicenseManager;
	
	public AgentDisconnectedHandler(ModelGraph graph, CollectorLicenseManager collectorLicenseManager)
	{
		super(graph);
		this.collectorLicenseManager = collectorLicenseManager;
	}

	@Override
	public void eventHappened(UUID agentSessionId, IEventNode event, long timestampWhenPostedToModel)
	{
		this.graph.removeConnectedAgent(agentSessionId);
		
		Machine host = this.graph.getMachineByAgentSessionId(agentSessionId);
		if (host != null)
		{
			host.setAgentConnected(false);
			host.setLastEventOfType("BlackBoxIndex", null);
			
			String deetsS = "Got disconnect event from Collector. SessionId=" + agentSessionId;
			// Newlines in the machine name are replaced so the log entry stays on one line.
			deetsS += " Host=" + host.getName().replaceAll("\n", " ");
			Globals.Log.info(deetsS);

			this.collectorLicenseManager.markMachineDisconnected(host);
		}
		else
		{
			String deetsS = "Got disconnect event from unknown Collector. SessionId=" + agentSessionId;
			String remoteAddr = event.getStringData("RemoteAddress");
			if (remoteAddr != null) deetsS += " RemoteAddress=" + remoteAddr;
			
			Globals.Log.warn(deetsS);
		}
	}

	@Override
	public String getType()
	{
		return "AgentDisconnected";
	}
}
