/*
 * Accepts AutoTraceConfigChanged events and ignores them. eventHappened has an empty body, so the
 * graph is never changed by this event type.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;

import java.util.UUID;

public class AutoTraceConfigChangedHandler extends AModelEventHandler implements DataDictionary
{
	public AutoTraceConfigChangedHandler(ModelGraph graph)
	{
		super(graph);
	}

	@Override
	public String getType()
	{
		return "AutoTraceConfigChanged";
	}

	@Override
	public void eventHappened(UUID agentSessionId, IEventNode event, long timestampWhenPostedToModel)
	{
	}	
}
