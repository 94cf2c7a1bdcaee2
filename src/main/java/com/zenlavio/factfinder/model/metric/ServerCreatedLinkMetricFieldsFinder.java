/*
 * A link metric finder whose matching comes entirely from LinkMetricFieldsFinder and which differs
 * only in resolving serialized identifying data to a ServerCreatedLink.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ServerCreatedLink;
import com.zenlavio.factfinder.model.policy.IpPortMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.io.DataInputStream;
import java.io.IOException;

public class ServerCreatedLinkMetricFieldsFinder extends LinkMetricFieldsFinder {

	public static final long serialVersionUID = 731141328653576771L;

	public ServerCreatedLinkMetricFieldsFinder(
			ProcessOnMachinePolicy serverProcessPolicy,
			ProcessOnMachinePolicy clientProcessPolicy,
			IpPortMatchingPolicy ipPortPolicy)
	{
		// Passes the server and client process policies in that order, followed by the IP/port
		// policy.
		super(serverProcessPolicy, clientProcessPolicy, ipPortPolicy);
	}

	@Override
	public MetricSource findByIdentifyingInformation(ModelGraph graph, DataInputStream in) throws IOException {
		return ServerCreatedLink.findByIdentifyingInformation(graph, in);
	}	

}
