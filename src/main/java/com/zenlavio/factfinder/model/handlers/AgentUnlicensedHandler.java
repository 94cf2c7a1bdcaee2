/*
 * Turns off the full-volume flag on the reporting session's machine. An unknown session makes
 * getLocalMachine throw.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;

import java.util.UUID;

/**
 * Clears the full volume flag of the agent's machine.
 *
 */
public class AgentUnlicensedHandler extends AModelEventHandler
{
	public AgentUnlicensedHandler(ModelGraph graph)
	{
		super(graph);
	}

	@Override
	public void eventHappened(UUID agentSessionId, IEventNode event, long timestampWhenPostedToModel)
	{
		Machine localMachine = this.getLocalMachine(agentSessionId);

		// The setter runs only when the flag is currently on.
		if (localMachine.isAgentFullVolume()) {
			localMachine.setAgentFullVolume(false);
		}
	}

	@Override
	public String getType()
	{
		return "AgentUnlicensed";
	}

}
