/*
 * Selects server-side request metrics for request ids, narrowing the base request finder by an
 * optional IP/port policy. forMatchingMetricsDo first gathers the distinct server request metric
 * managers of ProcessPools that pass the machine, process, zone, app, protocol and IP/port checks.
 * Then, for each manager, it reports every given request id that the manager has a metric for.
 * createFinder copies this finder with a new protocol, pattern and aggregation while keeping the
 * process, IP/port and app policies.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.IpPortMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.factfinder.model.requestmetric.PidOnlyRequestMetricManager;
import com.zenlavio.factfinder.model.requestmetric.ProcessIpPortRequestMetricManager;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricType;
import com.zenlavio.factfinder.model.util.Protocol;

import gnu.trove.procedure.TLongObjectProcedure;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.hash.TLongHashSet;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public class ServerRequestMetricFieldsFinder extends ARequestMetricFieldsFinder {

	public static final long serialVersionUID = -8825588335209885435L;
	private final IpPortMatchingPolicy ipPortPolicy;
	
	public ServerRequestMetricFieldsFinder(ProcessOnMachinePolicy processOnMachinePolicy,
			Protocol protocol,
			IpPortMatchingPolicy ipPortPolicy,
			RequestPatternMatchingPolicy requestPattern,
			ApplicationPolicy appPolicy,
			AggregationType aggType)
	{
		// ipPortPolicy may be null; null is treated as matching every manager.
		super(processOnMachinePolicy, protocol, requestPattern, appPolicy, aggType);
		this.ipPortPolicy = ipPortPolicy;
	}
	
	@Override
	public RequestMetricType getRequestMetricType() {
		return RequestMetricType.Server;
	}

	@Override
	public String getPreposition() {
		return "by";
	}

	@Override
	public String getDirectionText() {
		return "served";
	}
	
	@Override
	public String getDirectionGerund() {
		return "serving";
	}
	
	@Override
	public String getProcessTargetName() {
		// The base target name has the IP/port text appended, as produced by IpPortMatchingPolicy
		// for this policy.
		return super.getProcessTargetName()
				+ IpPortMatchingPolicy.getThroughTargetText(ipPortPolicy);
	}
	
	@Override
	protected void forMatchingMetricsDo(ModelGraph graph,
			TLongHashSet requestIds, final TLongObjectProcedure<IRequestMetric> doThis) {
		/* To ensure that a RequestMetricManager is not called twice we place them in a
		 * Set.
		 */
		Set<RequestMetricManager> rmms = new HashSet<RequestMetricManager>(); 
		// Phase one collects the managers only; metrics are read after the set is complete, so a
		// manager shared by several pools is visited once.
		for (Machine m : graph.getAllMachines()) {
			if (policy.matchesMachine(m)) {
				for (Process p : m.getAllProcesses()) {
					if (p instanceof ProcessPool) {
						ProcessPool pp = (ProcessPool) p;
						if (matchesProcessAndZoneAndApp(pp)) {
							for (RequestMetricManager rmm : pp.getAllServerRequestMetricManagers()) {
								if (matchesProtocol(rmm)) {
									if (wouldFindCustomRequestMetricManager(rmm)) {
										rmms.add(rmm);
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Phase two has a cost of about managers times request ids, since every id is checked
		// against every manager.
		for (final RequestMetricManager rmm : rmms) {
			requestIds.forEach(new TLongProcedure() {
				@Override
				public boolean execute(long requestId) {
					if (rmm.hasMetricForRequestId(requestId)) {
						doThis.execute(requestId, rmm.getMetric(requestId));
					}
					// Returning true keeps the Trove iteration going over the remaining request
					// ids.
					return true;
				}
			});
		}
	}
	
	@Override
	public ServerRequestMetricFieldsFinder createFinder(Protocol forProtocol,
			RequestPatternMatchingPolicy forPattern,
			AggregationType inAggType)
	{
		// The process, IP/port and app policies carry over unchanged; only the protocol, pattern
		// and aggregation come from the arguments.
		return new ServerRequestMetricFieldsFinder(
				policy, forProtocol, ipPortPolicy, forPattern, appPolicy, inAggType);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ServerRequestMetricFieldsFinder))
			return false;
		ServerRequestMetricFieldsFinder other = (ServerRequestMetricFieldsFinder) obj;
		// ObjectUtils compares and hashes null without throwing, so two finders with null IP/port
		// policies are equal.
		return super.equals(other)
				&& ObjectUtils.equals(ipPortPolicy, other.ipPortPolicy);
	}
	
	@Override
	public int hashCode() {
		return super.hashCode() ^ ObjectUtils.hashCode(ipPortPolicy);
	}

	public IpPortMatchingPolicy getIpPortPolicy() {
		return ipPortPolicy;
	}

	@Override
	public boolean wouldFindCustomRequestMetricManager(RequestMetricManager manager) {
		if (manager instanceof PidOnlyRequestMetricManager) {
			// A pid-only manager has no port, so it matches only when there is no IP/port policy
			// or the policy matches all.
			return ipPortPolicy == null || ipPortPolicy.matchesAll();
		} else if (manager instanceof ProcessIpPortRequestMetricManager) {
			ProcessIpPortRequestMetricManager rmm = (ProcessIpPortRequestMetricManager) manager;
			return (ipPortPolicy == null || ipPortPolicy.matches(rmm.getOwner()));
		} else {
			// Any other manager type fails loudly instead of being silently included or dropped.
			throw new IllegalStateException("Unexpected RequestMetricManager type: " + manager);
		}
	}

}
