/*
 * Only registers the sending session as a model-level collector session; nothing in the event is
 * read.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;

import java.util.UUID;

public class AlertThresholdStructuralHandler extends AModelEventHandler
{
	public AlertThresholdStructuralHandler(ModelGraph graph)
	{
		super(graph);
	}

	@Override
	public String getType()
	{
		return "AlertThresholdExceeded";
	}

	@Override
	public void eventHappened(UUID agentSessionId, IEventNode event, long timestampWhenPostedToModel)
	{
		this.graph.addModelLevelCollectorSession(agentSessionId);
	}
}
