/*
 * Sets the full-volume flag on the reporting session's machine. getLocalMachine throws when the
 * session has no machine.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;

import java.util.UUID;

/**
 * Marks the agent's machine as full volume.
 *
 */
public class AgentLicensedHandler extends AModelEventHandler
{
	public AgentLicensedHandler(ModelGraph graph)
	{
		super(graph);
	}

	@Override
	public void eventHappened(UUID agentSessionId, IEventNode event, long timestampWhenPostedToModel)
	{
		Machine localMachine = this.getLocalMachine(agentSessionId);

		// Calls the setter only when the flag is not yet set, so repeated license events leave the
		// machine untouched.
		if (!localMachine.isAgentFullVolume()) {
			localMachine.setAgentFullVolume(true);
		}
	}

	@Override
	public String getType()
	{
		return "AgentLicensed";
	}

}
