/*
 * Registers the sending session as a model-level collector session, then passes the event and its
 * posting timestamp to the alert history's clearAlert.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;

import java.util.UUID;

public class AlertThresholdClearHandler extends AModelEventHandler
{
	public AlertThresholdClearHandler(ModelGraph graph)
	{
		super(graph);
	}

	@Override
	public String getType()
	{
		return "AlertThresholdClear";
	}

	@Override
	public void eventHappened(UUID agentSessionId, IEventNode event, long timestampWhenPostedToModel)
	{
		this.graph.addModelLevelCollectorSession(agentSessionId);

		this.graph.getAlertHistory().clearAlert(event, timestampWhenPostedToModel);
	}
}
