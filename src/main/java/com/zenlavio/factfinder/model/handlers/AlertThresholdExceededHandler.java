/*
 * Records an exceeded-threshold alert in the graph's alert history and registers the sending
 * session as a model-level collector session. The alert's time is its FiredTime when present,
 * otherwise the posting time. An alert that is dropped returns before the session is registered.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;

import java.util.UUID;

public class AlertThresholdExceededHandler extends AModelEventHandler
{
	public AlertThresholdExceededHandler(ModelGraph graph)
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
		if (event.containsKey("FiredTime"))
		{
			// The alert is stored at the time it fired instead of the time it reached the model.
			timestampWhenPostedToModel = event.getDateData("FiredTime");
		}
		else
		{
			// Stale alerts are filtered only while the graph is not live.
			boolean collectorWasInactive = !this.graph.isLive();
			if (collectorWasInactive)
			{
				// Without a fired time, drop alerts posted before the left edge of the time selection.
				if (timestampWhenPostedToModel < this.graph.getTimeSelection().getLeftTime())
				{
					return;	//make it go away
				}
			}
		}
		
		this.graph.addModelLevelCollectorSession(agentSessionId);
		
		this.graph.getAlertHistory().addAlert(event, timestampWhenPostedToModel);
	}
}
