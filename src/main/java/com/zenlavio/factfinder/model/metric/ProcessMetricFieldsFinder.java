/*
 * Collects the metric fields of real (non-placeholder) processes that one process-on-machine
 * policy matches across a model graph, and answers whether a given ProcessPool source belongs to
 * that policy. findMetricFields filters machines first and only then looks at their processes,
 * while wouldFind asks the policy about the pool as a whole. The policy is the only state:
 * equality, hashing and the rule name all come from it. On deserialization, readResolve rebuilds
 * the policy from two legacy matching policies when it is absent.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.ui.alerts.AMetricAlertContextPanel;
import com.zenlavio.factfinder.ui.alerts.ProcessContextPanel;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProcessMetricFieldsFinder extends MetricFieldsFinder {
	
	public static final long serialVersionUID = -7212903297352544648L;
	private final ProcessOnMachinePolicy policy;
	/**
	 * Declared null here; readResolve reads this field and processPolicy only when policy is null
	 * after deserialization.
	 */
	private final ModelElementMatchingPolicy<Machine> machinePolicy = null; // for backwards compatibility (see readResolve)
	private final ModelElementMatchingPolicy<Process> processPolicy = null; // for backwards compatibility (see readResolve)

	public ProcessMetricFieldsFinder(ProcessOnMachinePolicy policy) {
		this.policy = policy;
	}
	
	public ProcessOnMachinePolicy getPolicy() {
		return this.policy;
	}
	
	@Override
	public Collection<MetricField> findMetricFields(ModelGraph graph, MetricDisplayInformation filter, boolean useFiltering) {
		List<MetricField> list = new ArrayList<MetricField>();
		for (Machine m : graph.getAllMachines()) {
			if (policy.matchesMachine(m)) {
				for (Process p : m.getAllProcesses()) {
					if (!p.isPlaceholderProcess()) {
						if (policy.matchesProcessAndZone(p)) {
							list.add(p.getMetricField(filter, useFiltering));
						}
					}
				}
			}
		}
		return list;
	}

	@Override
	public MetricSource findByIdentifyingInformation(ModelGraph graph, DataInputStream in) throws IOException {
		return ProcessPool.findByIdentifyingInformation(graph, in);
	}
	
	@Override
	public boolean wouldFind(MetricSource metricSource) {
		if (metricSource instanceof ProcessPool) {
			ProcessPool p = (ProcessPool) metricSource;
			// Only ProcessPool sources can match; any other MetricSource type, including null,
			// returns false.
			return policy.matches(p);
		} else {
			return false;
		}
	}
	
	@Override
	public MetricDisplayInformation[] getTypesThatCanExcludeSomeTraffic() {
		return MetricAlertRule.NonTransactionalFilterTypes;
	}

	@Override
	public String getRuleType() {
		return "Process";
	}

	@Override
	public String getRuleName() {
		return policy.getTargetName();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ProcessMetricFieldsFinder))
			return false;
		ProcessMetricFieldsFinder other = (ProcessMetricFieldsFinder) obj;
		return policy.equals(other.policy);
	}
	
	@Override
	public int hashCode() {
		return policy.hashCode();
	}

	/**
	 * Builds the ProcessOnMachinePolicy with the process policy first and the machine policy
	 * second; an instance that already has a policy resolves to itself.
	 */
	private Object readResolve() {
		ProcessMetricFieldsFinder m;
		if (this.policy == null)
			m = new ProcessMetricFieldsFinder(new ProcessOnMachinePolicy(processPolicy, machinePolicy));
		else
			m = this;
		return m;
	}

	@Override
	public AMetricAlertContextPanel createContextPanel(MetricSource metricSource) {
		// The source must be a ProcessPool, or the cast throws ClassCastException.
		return new ProcessContextPanel(this, (ProcessPool) metricSource);
	}

}
