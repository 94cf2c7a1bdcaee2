/*
 * Registers the sending session as a model-level collector session, then calls clearAllAlerts on
 * the graph's alert history with the posting timestamp. The event's fields are not read.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;

import java.util.UUID;

public class AlertThresholdAllClearHandler extends AModelEventHandler
{
	public AlertThresholdAllClearHandler(ModelGraph graph)
	{
		super(graph);
	}

	@Override
	public String getType()
	{
		return "AlertThresholdAllClear";
	}

	@Override
	public void eventHappened(UUID agentSessionId, IEventNode event, long timestampWhenPostedToModel)
	{
		this.graph.addModelLevelCollectorSession(agentSessionId);

		this.graph.getAlertHistory().clearAllAlerts(timestampWhenPostedToModel);
	}
}
