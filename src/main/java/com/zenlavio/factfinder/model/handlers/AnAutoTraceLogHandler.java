package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;

import gnu.trove.set.hash.TLongHashSet;

public abstract class AnAutoTraceLogHandler extends AModelEventHandler implements DataDictionary
{
	public static boolean isAutoTraceEventType(String eventType)
	{
		return "AutoTraceServerLog".equals(eventType) || "AutoTraceServerTimeLog".equals(eventType) || "AutoTraceServerErrorLog".equals(eventType)
			|| "AutoTraceClientLog".equals(eventType) || "AutoTraceClientTimeLog".equals(eventType) || "AutoTraceClientErrorLog".equals(eventType);
	}

	public AnAutoTraceLogHandler(ModelGraph graph)
	{
		super(graph);
	}

	
	/**
	 * Shared last step for the client and server handlers once they have found their request
	 * metric manager.
	 */
	protected void handleAutoTrace(IEventNode event, long timestampWhenPostedToModel, RequestMetricManager rmm)
	{
		//intern the requestIDs found in the children of the event
		final TLongHashSet childRequestIds = captureChildRequestIDs(event);
		// The child request IDs are registered with the graph before they are tied to this trace
		// event.
		this.graph.getRequestIdManager().sawRequestIds(childRequestIds);
		
		//record the set of requestIds along with the id of this autoTrace event
		rmm.addAutoTraceData(event.getLongData("TraceEventId"), childRequestIds, timestampWhenPostedToModel);
	}

	/**
	 * Duplicate IDs collapse. The set is empty when no kid carries a RequestID.
	 */
	public static TLongHashSet captureChildRequestIDs(IEventNode event)
	{
		final TLongHashSet ret = new TLongHashSet();
		//assemble the set of requestIds from the children; kids without one are skipped
		for (IEventNode evt : event.getKids())
		{
			try
			{
				ret.add(evt.getLongData("RequestID"));
			}
			catch (Exception e){}
		}
		return ret;
	}
}
