/*
 * Handles UrlInfo events by finding the reporting process, or falling back to
 * faultInMissingProcess when it is not found. It then records the event as that process's latest
 * UrlInfo and adds each child's trimmed Host value to the process. Hosts are added only if
 * isRealHost accepts them, which rejects empty, unknown and loopback names.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;

import java.util.UUID;

/**
 * Process events of type UrlInfo, collecting the HTTP host names contacted by a process.
 */
public class UrlInfoHandler extends AModelEventHandler
{
	public final static String UnknownHostName = "unknown";
	
	public UrlInfoHandler(ModelGraph graph)
	{
		super(graph);
	}

	@Override
	public void eventHappened(UUID collectorId, IEventNode node, long receivedAt)
	{
		ProcessPool process = findLocalProcess(collectorId, node);
		if (process == null) {
			logError("Process", collectorId, node);
			// fault in the missing process
			process = faultInMissingProcess(collectorId, node);
		}
		process.setLastEventOfType("UrlInfo", node);
		for (IEventNode urlNode : node.getKids()) {
			String hostname = urlNode.getStringData("Host");
			if (hostname != null) {
				hostname = hostname.trim();
				// Trimming happens first, so padded values such as " localhost " still hit the
				// checks in isRealHost.
				if (isRealHost(hostname))
					process.addHttpHostName(hostname);
			}
		}
	}
	
	@Override
	public String getType()
	{
		return "UrlInfo";
	}

	public static boolean isRealHost(String hostname)
	{
		if (hostname.isEmpty())
			return false;
		if (hostname.equals(UnknownHostName))
			return false;
		// ignore IPv6/v4 localhost
		if (hostname.startsWith("localhost"))
			return false;
		if (hostname.startsWith("127."))
			return false;
		if (hostname.startsWith("::1"))
			return false;
		return true;
	}

}
