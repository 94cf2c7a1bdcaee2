/*
 * Logs one info line for a new collector connection, giving the remote address, session, protocol
 * version and the collector's stated identity, then registers the session and its protocol bytes
 * with the graph. A malformed AgentsIdeaOfItsIdentity makes UUID.fromString throw before the
 * session is registered.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.server.AgentUtils;
import com.zenlavio.ms.server.Globals;

import java.util.UUID;

public class AgentConnectedHandler extends AModelEventHandler
{
	public AgentConnectedHandler(ModelGraph graph)
	{
		super(graph);
	}

	@Override
	public void eventHappened(UUID agentSessionId, IEventNode event, long timestampWhenPostedToModel)
	{
		byte[] protocolVersion = event.getByteData("ZenlaVioProtocolVersion");
		String agentsIdea = event.getStringData("AgentsIdeaOfItsIdentity");
		String remoteAddr = event.getStringData("RemoteAddress");
		{		
			String deetsS = "Established connection with a collector.";
			if (remoteAddr != null)
			{
				deetsS += " RemoteAddress=" + remoteAddr;
			}
			deetsS += " SessionId=" + agentSessionId + " Protocol=" + AgentUtils.getBigEndian(protocolVersion);
			if (agentsIdea != null)
			{
				deetsS += " CollectorId=" + UUID.fromString(agentsIdea);
			}
			Globals.Log.info(deetsS);
		}
		
		this.graph.addConnectedAgent(agentSessionId, protocolVersion);
	}

	@Override
	public String getType()
	{
		return "AgentConnected";
	}
}
