/*
 * Finds the average response-time-to-clients metric of placeholder server processes that match one
 * process-on-machine policy. It is the complement of the process finder, which skips placeholder
 * processes, while this one keeps only them. The policy alone defines equality, hashing and the
 * rule name.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.PlaceholderServerProcess;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServerPortMetricFieldsFinder extends MetricFieldsFinder {
	
	public static final long serialVersionUID = -8312789239188991407L;
	private final ProcessOnMachinePolicy policy;

	public ServerPortMetricFieldsFinder(ProcessOnMachinePolicy policy) {
		this.policy = policy;
	}
	
	public ProcessOnMachinePolicy getPolicy() {
		return policy;
	}

	@Override
	public Collection<MetricField> findMetricFields(ModelGraph graph, MetricDisplayInformation filter, boolean useFiltering) {
		List<MetricField> list = new ArrayList<MetricField>();
		for (Machine m : graph.getAllMachines()) {
			if (policy.matchesMachine(m)) {
				for (Process p : m.getAllProcesses()) {
					// Only placeholder processes are collected here; real processes are left to
					// the process finders.
					if (p.isPlaceholderProcess()) {
						if (policy.matchesProcessAndZone(p)) {
							IMetric averageResponseTimeMetric = p.getAverageResponseTimeToClientsMetric();
							list.add(new MetricField(averageResponseTimeMetric, filter));
						}
					}
				}
			}
		}
		return list;
	}

	@Override
	public MetricSource findByIdentifyingInformation(ModelGraph graph, DataInputStream in) throws IOException {
		// Serialized identifying data is resolved through PlaceholderServerProcess, matching the
		// kind of source this finder collects.
		return PlaceholderServerProcess.findByIdentifyingInformation(graph, in);
	}
	
	@Override
	public boolean wouldFind(MetricSource metricSource) {
		if (metricSource instanceof Process) {
			Process p = (Process) metricSource;
			// A non-placeholder Process returns false even when the policy matches it, so
			// wouldFind agrees with findMetricFields.
			return p.isPlaceholderProcess() && policy.matches(p);
		} else {
			return false;
		}
	}

	@Override
	public String getRuleType() {
		return "Server Port";
	}

	@Override
	public String getRuleName() {
		return policy.getTargetName();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ServerPortMetricFieldsFinder))
			return false;
		ServerPortMetricFieldsFinder other = (ServerPortMetricFieldsFinder) obj;
		return policy.equals(other.policy);
	}
	
	@Override
	public int hashCode() {
		return policy.hashCode();
	}

}
