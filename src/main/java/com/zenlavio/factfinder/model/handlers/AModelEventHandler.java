/*
 * Base for handlers that each apply one kind of agent event to the shared ModelGraph. The caller
 * passes each event to eventHappened, along with the sending agent's session id and the time the
 * event was posted to the model, and getType names the event kind. The helpers turn event fields
 * into model objects: the session id resolves the reporting Machine, the Pid field resolves a
 * ProcessPool on that machine, and the Local and Remote address fields become IPvX and IpPort
 * values. A failed lookup either throws or returns null for the subclass to handle, and subclasses
 * report those cases through logError.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.data.TransportConstants;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.IPv6;
import com.zenlavio.util.IPvX;
import com.zenlavio.util.IpPort;

import gnu.trove.procedure.TLongObjectProcedure;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Arrays;
import java.util.UUID;

public abstract class AModelEventHandler
{
	protected final ModelGraph graph;

	public AModelEventHandler(ModelGraph graph)
	{
		this.graph = graph;
	}

	
	public abstract String getType();
	
	public abstract void eventHappened(UUID agentSessionId, IEventNode eventNode, long timestampWhenPostedToModel);

	
	// ---------------------------------------------------------------------------------------------
	
	
	public Machine getLocalMachine(UUID agentSessionId)
	{
		Machine localMachine = this.graph.getMachineByAgentSessionId(agentSessionId);
		// A session with no machine is treated as a broken precondition, so the handler is aborted
		// with an exception instead of being given null.
		if (localMachine == null) throw new NullPointerException("Can't look up " + agentSessionId);
		
		return localMachine;
	}

	/**
	 * A loopback address resolves to the reporting agent's own machine. Any other address is
	 * looked up by IPv4, and null means no known machine holds that address.
	 */
	public Machine findRemoteMachineByIp(UUID agentSessionId, IPv4 ipv4)
	{
		Machine existingMachine;
		
		if (ipv4.isLoopback())
		{
			existingMachine = this.graph.getMachineByAgentSessionId(agentSessionId);
			if (existingMachine == null)
			{
				Globals.Log.error("findRemoteMachineByIp " + ipv4 + " can't look up " + agentSessionId);
				return null;
			}
		}
		else
		{
			existingMachine = this.graph.getMachineByIPv4(ipv4);
		}
		
		return existingMachine;
	}
	
	public Machine getRemoteMachineByIp(UUID agentSessionId, IPv4 ipv4)
	{
		Machine remoteMach = this.findRemoteMachineByIp(agentSessionId, ipv4);
		if (remoteMach == null)
		{
			remoteMach = new Machine(graph);
			remoteMach.changeIPv4s(Arrays.asList(new IPv4[] { ipv4 }));
		}

		return remoteMach;
	}

	public ProcessPool findLocalProcess(UUID agentSessionId, IEventNode event)
	{
		int pidValue = event.getIntData("Pid");
		// Zero and negative PIDs are rejected before any lookup, so a null return below only means
		// the machine has no process with this PID.
		if (pidValue <= 0)
		{
			throw new IllegalStateException("Received event with PID=" + pidValue);
		}
		
		Machine machine = this.getLocalMachine(agentSessionId);
		ProcessPool localProc = machine.getProcessByFFPid(pidValue);

		return localProc;
	}

	/**
	 * RemoteIPv4 wins when both address forms are present; the result is null when neither is.
	 */
	public IPvX getRemoteIP(IEventNode event)
	{
		if (event.containsKey("RemoteIPv4"))
		{
			return IPv4.get(event.getIntData("RemoteIPv4"));
		}
		
		else if (event.containsKey("RemoteIPv6"))
		{
			return new IPv6(event.getByteData("RemoteIPv6"));
		}
		
		else
		{
			return null;
		}
	}

	public IpPort getRemoteIpPort(IEventNode event, com.zenlavio.factfinder.model.Process forProc)
	{
		IPvX remoteIP = this.getRemoteIP(event);
		// Transport defaults to TCP when the event omits it.
		int transport = event.getOptionalIntData("Transport", TransportConstants.TCP);
		
		// An address and a RemotePort are both required, otherwise the result is null.
		if (remoteIP != null && event.containsKey("RemotePort"))
		{
			int port = event.getIntData("RemotePort");
			
			// Loopback endpoints are tagged with the process's zone id; all other endpoints get
			// zone -1.
			if (remoteIP.isLoopback())
			{
				return new IpPort(remoteIP, port, forProc.getZoneId(), transport);
			}
			else
			{
				return new IpPort(remoteIP, port, -1, transport);
			}
		}
		else
		{
			return null;
		}
	}
	
	
	public IPvX getLocalIP(IEventNode event)
	{
		if (event.containsKey("LocalIPv4"))
		{
			return IPv4.get(event.getIntData("LocalIPv4"));
		}
		
		else if (event.containsKey("LocalIPv6"))
		{
			return new IPv6(event.getByteData("LocalIPv6"));
		}
		
		else
		{
			return null;
		}
	}

	public Protocol getProtocol(IEventNode event)
	{
		String protocolName = event.getStringData("ProtocolName");
		// A missing ProtocolName gives null without calling Protocol.get, and the handlers drop
		// the event on null.
		if (protocolName == null) return null;

		Protocol protocol = Protocol.get(protocolName);
		
		return protocol;
	}

	public IpPort getLocalIpPort(IEventNode event, ProcessPool ofProc)
	{
		IPvX localIP = this.getLocalIP(event);
		if (localIP != null && event.containsKey("LocalPort"))
		{
			int port = event.getIntData("LocalPort");
			
			// The zone comes from the event's ZoneID when present, else from the process, else -1
			// when ofProc is null.
			int zoneId = (event.containsKey("ZoneID")) ?	event.getIntData("ZoneID") 
																		:
																		(ofProc != null) ? ofProc.getZoneId() : -1;
	        int transport = event.getOptionalIntData("Transport", TransportConstants.TCP);	
			IpPort ip = new IpPort(localIP, port, zoneId, transport);
			
			return ip;
		}
		else
		{
			return null;
		}
	}

	
	/**
	 * Logs the missing key but still returns null, so callers must handle null themselves.
	 */
	public String getRequiredString(IEventNode event, String fieldName)
	{
		String ret = event.getStringData(fieldName);
		if (ret == null)
		{
			Globals.Log.error("Missing required key " + fieldName + " in event " + event);
		}
		
		return ret;
	}
	
	
	/**
	 * Builds "Can't find <errorTitle> for <type> on <machine name>, <session>: <event>" and leaves
	 * out the machine name when the session is unknown.
	 */
	public void logError(String errorTitle, UUID agentSessionId, IEventNode event)
	{
		Machine issuer = this.graph.getMachineByAgentSessionId(agentSessionId);
		String mName = issuer == null ? "" : issuer.getName() + ", ";

		String errorMessage = "Can't find " + errorTitle + " for " + this.getType() + " on " + mName + agentSessionId + ": " + event.toSingleLineStringWithKids();
		Globals.Log.error(errorMessage);
	}
	
	/**
	 * Builds a ProcessPool for the event's Pid on the reporting machine so a handler can go on
	 * after findLocalProcess returned null, and logs that as an error.
	 */
	public ProcessPool faultInMissingProcess(UUID agentSessionId, IEventNode event)
	{
		Machine issuer = this.getLocalMachine(agentSessionId);
		
		int pid = event.getIntData("Pid");
		ProcessPool pool = new ProcessPool(issuer, pid);
		
		String mName = issuer == null ? "" : issuer.getName() + ", ";

		String errorMessage = "Faulted in " + pool.getName() + " for " + this.getType() + " on " + mName + agentSessionId + ": " + event;
		Globals.Log.error(errorMessage);

		return pool;
	}

	
	// ---------------------------------------------------------------------------------------------
	
	
	protected void handleRequestMetric(IEventNode event, long timestampWhenPostedToModel, RequestMetricManager rmm)
	{
		rmm.gotMetrics();
		long start = event.getDateData("Start");
		long stop = event.getDateData("Stop");
		boolean isTruncated = event.getBooleanData("IsTruncated");
		
		// A truncated event may not list every request, so no seen-set is built and the
		// zero-filling below is skipped. Otherwise the set is sized to the number of kids.
		final TLongHashSet seenIds = isTruncated ? null : new TLongHashSet(event.getNumKids());

		if (event.containsKey("TotalResponseTime"))
		{
			// A TotalResponseTime field means the event itself carries data for the parent metric.
			rmm.addParentMetricDataPoint(event, timestampWhenPostedToModel);
		}
		
		for (IEventNode kid : event.getKids())
		{
			// Each kid is registered by its RequestID with the graph's request id manager, and its
			// data point goes to that request's metric.
			long requestId = kid.getLongData("RequestID");
			this.graph.getRequestIdManager().sawRequestId(requestId);
			if (!isTruncated) seenIds.add(requestId);
			rmm.getMetric(requestId).addDataPoint(kid, timestampWhenPostedToModel);
		}

		// Example: the kids carry ids 5 and 7, and rmm holds metrics 5, 7 and 9. Only metric 9
		// receives the zero data point spanning Start to Stop, so requests absent from this
		// interval still get a sample.
		if (this.graph.shouldInsertRequestMetricZeroes() && !isTruncated)
		{
			final EventNode zeroes = MetricUtils.makeZeroesDataPoint(start, stop);
			rmm.forEachMetric(new TLongObjectProcedure<IRequestMetric>()
			{
				@Override
				public boolean execute(long requestId, IRequestMetric requestMetric)
				{
					if (!seenIds.contains(requestId))
					{
						requestMetric.addDataPoint(zeroes, timestampWhenPostedToModel);
					}
					
					return true;	//continue
				}
			});
		}
	}
}
