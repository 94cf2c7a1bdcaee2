/*
 * Finds the average response-time-to-clients metric of each IP/port on processes that match a
 * process-on-machine policy and an IP/port policy. findMetricFields narrows by machine, then by
 * process and zone, then by port. wouldFind applies the same two policies to a single
 * ProcessPoolIpPort. Both policies are required and make up equality, hashing and the rule name.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.ProcessPoolIpPort;
import com.zenlavio.factfinder.model.policy.IpPortMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.ui.alerts.AMetricAlertContextPanel;
import com.zenlavio.factfinder.ui.alerts.ProcessPortContextPanel;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProcessPortMetricFieldsFinder extends MetricFieldsFinder {
	
	public static final long serialVersionUID = -6663903574130877474L;
	
	private final ProcessOnMachinePolicy processOnMachinePolicy;
	private final IpPortMatchingPolicy ipPortPolicy;

	public ProcessPortMetricFieldsFinder(
			ProcessOnMachinePolicy processOnMachinePolicy,
			IpPortMatchingPolicy policy
			)
	{
		// Rejecting nulls here lets equals, hashCode and getRuleName dereference both policies
		// without checks.
		if (processOnMachinePolicy == null)
			throw new NullPointerException("processOnMachinePolicy");
		if (policy == null)
			throw new NullPointerException("ipPortPolicy");
		
		this.processOnMachinePolicy = processOnMachinePolicy;
		this.ipPortPolicy = policy;
	}
	
	public ProcessOnMachinePolicy getProcessOnMachinePolicy() {
		return processOnMachinePolicy;
	}
	
	public IpPortMatchingPolicy getIpPortPolicy() {
		return ipPortPolicy;
	}
	
	@Override
	public Collection<MetricField> findMetricFields(ModelGraph graph, MetricDisplayInformation filter,
			boolean useFiltering) {
		List<MetricField> list = new ArrayList<MetricField>();
		for (Machine m : graph.getAllMachines()) {
			if (processOnMachinePolicy.matchesMachine(m)) {
				for (Process p : m.getAllProcesses()) {
					if (!p.isPlaceholderProcess()) {
						if (processOnMachinePolicy.matchesProcessAndZone(p)) {
							// Each non-placeholder process that matches is cast to ProcessPool, so
							// the graph must hold only ProcessPools among them.
							for (ProcessPoolIpPort ipPortProcess : ((ProcessPool)p).getProcessPoolIpPorts()) {
								if (ipPortPolicy.matches(ipPortProcess)) {
									IMetric responseTimeMetric = ipPortProcess.getAverageResponseTimeToClientsMetric();
									list.add(new MetricField(responseTimeMetric, filter));
								}
							}
						}
					}
				}
			}				
		}
		return list;
	}
	
	@Override
	public boolean wouldFind(MetricSource metricSource) {
		if (metricSource instanceof ProcessPoolIpPort) {
			ProcessPoolIpPort ipPortProcess = (ProcessPoolIpPort) metricSource;
			// The process policy is tested against the owning pool and the IP/port policy against
			// the port itself; both must match.
			return (processOnMachinePolicy.matches(ipPortProcess.getProcessPool())
					&& ipPortPolicy.matches(ipPortProcess));
		} else {
			return false;
		}
	}

	@Override
	public MetricSource findByIdentifyingInformation(ModelGraph graph, DataInputStream in) throws IOException {
		return ProcessPoolIpPort.findByIdentifyingInformation(graph, in);
	}

	@Override
	public String getRuleName() {
		// For targets "A" and "B" the name is "A through B".
		return processOnMachinePolicy.getTargetName() + " through " + ipPortPolicy.getTargetName();
	}
	
	@Override
	public String getRuleType() {
		return "Process Port";
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ProcessPortMetricFieldsFinder))
			return false;
		ProcessPortMetricFieldsFinder other = (ProcessPortMetricFieldsFinder) obj;
		return processOnMachinePolicy.equals(other.processOnMachinePolicy) && ipPortPolicy.equals(other.ipPortPolicy);
	}
	
	@Override
	public int hashCode() {
		// XOR of both policy hashes, consistent with equals comparing both policies.
		return processOnMachinePolicy.hashCode() ^ ipPortPolicy.hashCode();
	}

	@Override
	public AMetricAlertContextPanel createContextPanel(MetricSource metricSource) {
		return new ProcessPortContextPanel(this, (ProcessPoolIpPort) metricSource);
	}

}
