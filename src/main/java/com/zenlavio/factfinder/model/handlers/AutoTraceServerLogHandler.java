/*
 * Attaches a server-side auto-trace log to the reporting server process. The process is faulted in
 * if unknown, an event without a resolvable Protocol is logged and dropped, and the request ids of
 * the event's kids are then recorded through handleAutoTrace in the chosen request metric manager.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.Protocol;

import java.util.UUID;

public class AutoTraceServerLogHandler extends AnAutoTraceLogHandler
{
	public AutoTraceServerLogHandler(ModelGraph graph)
	{
		super(graph);
	}

	@Override
	public String getType()
	{
		return "AutoTraceServerLog";
	}

	@Override
	public void eventHappened(UUID agentSessionId, IEventNode event, long timestampWhenPostedToModel)
	{
		ProcessPool serverProc = this.findLocalProcess(agentSessionId, event);
		if (serverProc == null)
		{
			this.logError("Process", agentSessionId, event);
			serverProc = this.faultInMissingProcess(agentSessionId, event);
		}

		Protocol protocol = this.getProtocol(event);
		if (protocol == null)
		{
			this.logError("Protocol", agentSessionId, event);
	    	return;
	    }
		RequestMetricManager rmm;
		
		// With LocalPort, metrics attach to the process's exact local IpPort. Without it, they go
		// to a manager keyed only by the process.
		if (event.containsKey("LocalPort"))
		{
	    	rmm = serverProc.getOrCreateExactIpPort(this.getLocalIpPort(event, serverProc))
	    			.getRequestMetricManager(protocol, true);
		}
		else
		{
	    	rmm = serverProc.getPidOnlyRequestMetricManager(protocol, true);
		}
    	
    	this.handleAutoTrace(event, timestampWhenPostedToModel, rmm);
	}	
}
