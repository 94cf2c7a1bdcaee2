/*
 * Describes a request metric selection by process and machine policy, protocol, request pattern,
 * optional application and aggregation type, and turns it into metrics and metric fields from a
 * ModelGraph. Lookups start from the request ids that the graph's RequestIdManager matches to the
 * pattern. Subclasses supply the direction-specific metric traversal through forMatchingMetricsDo
 * and build sibling finders through createFinder. Individual finders yield one field per metric,
 * per-transaction rollups split into one exact-pattern finder per request id, and universal
 * rollups produce a single aggregate field. readResolve upgrades instances deserialized with only
 * the legacy fields.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.metric.derived.ArtMetric;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.metric.raw.RequestMetricSource;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.factfinder.model.requestmetric.ProcessIpPortRequestMetricManager;
import com.zenlavio.factfinder.model.requestmetric.RequestIdManager;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricType;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.alerts.AMetricAlertContextPanel;
import com.zenlavio.factfinder.ui.alerts.RequestMetricContextPanel;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.IpPort;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TLongObjectProcedure;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.hash.TLongHashSet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Specifies a process and request metric, matching one of: a single request, a
 * rollup of requests for one service, a rollup of requests for many or all
 * services. <br>
 */
public abstract class ARequestMetricFieldsFinder extends ATxMetricFieldsFinder
{
	/**
	 * Individual gives one field per metric, PerTransactionRollup gives one rollup field per
	 * matched request id, and UniversalRollup gives one rollup field over all matches.
	 */
	public static enum AggregationType
	{
		Individual,
		PerTransactionRollup,
		UniversalRollup;
	}

	public static final String RuleType = "Transaction";
	
	protected final ProcessOnMachinePolicy policy;
	protected final Protocol protocolObject;
	protected final RequestPatternMatchingPolicy requestPatternPolicy;
	protected final ApplicationPolicy appPolicy;
	/**
	 * Never null once construction succeeds, and readResolve restores it for legacy serialized
	 * instances.
	 */
	protected final AggregationType type;
	
	public static final long serialVersionUID = -2316806444834373355L;

	// legacy serialized fields, converted in readResolve
	@Deprecated
	private final String protocol = null;
	@Deprecated
	private final String requestPattern = null;
	/**
	 * Read only by readResolve, which pairs it with requestPattern to build an exact-match policy
	 * when no requestPatternPolicy was serialized.
	 */
	@Deprecated
	private final long requestId = RequestPatternMatchingPolicy.InvalidRequestId;

	public ARequestMetricFieldsFinder(ProcessOnMachinePolicy policy, Protocol protocol,
			RequestPatternMatchingPolicy requestPatternPolicy, ApplicationPolicy appPolicy, AggregationType type)
	{
		this.policy = policy;
		this.protocolObject = protocol;
		this.requestPatternPolicy = requestPatternPolicy;
		this.appPolicy = appPolicy;
		this.type = type;
		// Only type is null-checked here; the other fields are stored as given.
		if (type == null)
			throw new NullPointerException("Argument 'type' must be non-null");
	}

	// ---------------------------------------------------------------------------------------------
	// === abstract methods
	// ---------------------------------------------------------------------------------------------
	
	public abstract RequestMetricType getRequestMetricType();

	/**
	 * Preposition relevant names of this finder's request direction, either
	 * server or client.
	 */
	public abstract String getPreposition();

	/**
	 * Human-readable description of this finder's request direction, either
	 * server or client.
	 */
	public abstract String getDirectionText();

	/**
	 * Human-readable description of this finder's request direction, either
	 * server or client, as -ing.
	 */
	public abstract String getDirectionGerund();

	/**
	 * returns if this finder would return this custom server request metric
	 * manager given the same other arguments. do not bother to check the
	 * ProcessOnMachinePolicy
	 */
	public abstract boolean wouldFindCustomRequestMetricManager(RequestMetricManager manager);

	/**
	 * Used to derive related finders: createFinder(type) keeps the protocol and pattern,
	 * findFinders passes an exact pattern per request id, and readResolve rebuilds legacy
	 * instances. Process policy and application are not parameters, so the subclass supplies them.
	 */
	public abstract ARequestMetricFieldsFinder createFinder(Protocol protocol,
			RequestPatternMatchingPolicy pattern, AggregationType type);
	
	/**
	 * Callers here pass a visitor that receives a request id and a metric and always returns true.
	 */
	protected abstract void forMatchingMetricsDo(ModelGraph model, TLongHashSet requestIds,
			TLongObjectProcedure<IRequestMetric> visitor);

	// ---------------------------------------------------------------------------------------------
	// === accessors and matching helpers
	// ---------------------------------------------------------------------------------------------

	@Override
	public ARequestMetricFieldsFinder createFinder(AggregationType type) {
		return createFinder(protocolObject, requestPatternPolicy, type);
	}

	public ProcessOnMachinePolicy getProcessOnMachinePolicy() {
		return policy;
	}

	@Override
	public Protocol getProtocol() {
		return protocolObject;
	}

	public RequestPatternMatchingPolicy getRequestPatternPolicy() {
		return requestPatternPolicy;
	}
	
	public ApplicationPolicy getApplicationPolicy() {
		return appPolicy;
	}

	@Override
	public boolean isRollup() {
		return type != AggregationType.Individual;
	}

	public AggregationType getAggregationType() {
		return type;
	}

	public String getAggregationTypeText() {
		if (type == AggregationType.Individual)
			return "Individual";
		// Once type is not Individual, an exact pattern is reported as plain Rollup whichever
		// rollup kind it is. For example, the per-request finders built by findFinders are
		// UniversalRollup with exact patterns, so they show as Rollup.
		if (requestPatternPolicy.isExact())
			return "Rollup";
		else if (type == AggregationType.PerTransactionRollup)
			return "Per Transaction Rollup";
		else if (type == AggregationType.UniversalRollup)
			return "Universal Rollup";
		else
			throw new IllegalStateException("Unexpected type: " + type);
	}
	
	/**
	 * does not check machine
	 */
	public boolean matchesProcessAndZoneAndApp(final com.zenlavio.factfinder.model.Process otherProcess) {
		// A null appPolicy places no application restriction; otherwise the process must also
		// satisfy the application's root process policy.
		return policy.matchesProcessAndZone(otherProcess) &&
				(appPolicy == null || appPolicy.getRootProcessPolicy().matches(otherProcess));
	}

	/**
	 * Matches the machine, then the process, zone and application.
	 */
	public boolean matchesMachineAndProcessAndZoneAndApp(final com.zenlavio.factfinder.model.Process otherProcess) {
		return (policy.matchesMachine(otherProcess.getMachine())) && matchesProcessAndZoneAndApp(otherProcess);
	}

	public boolean matchesProtocol(final RequestMetricManager manager) {
		return protocolObject.matchesForPolicy(manager.getProtocol());
	}

	// ---------------------------------------------------------------------------------------------
	
	/**
	 * Returns this finder alone.
	 */
	@Override
	public Set<ARequestMetricFieldsFinder> getFinders() {
		return Collections.singleton(this);
	}

	@Override
	public Collection<MetricField> findMetricFields(ModelGraph graph, MetricDisplayInformation info,
			boolean refresh) {
		
		// Each metric found gets its own ArtMetric field, in the order findMetrics returns them.
		if (type == AggregationType.Individual) {
			ArrayList<MetricField> prioritizedFields = new ArrayList<MetricField>();
			for (IRequestMetric metric : findMetrics(graph)) {
				ArtMetric arm = new ArtMetric(metric);
				prioritizedFields.add(new MetricField(arm, info));
			}
			return prioritizedFields;
			
		// ...otherwise now handle the rollups...
		} else if (type == AggregationType.PerTransactionRollup) {
			// create one RequestRollupMetric per transaction (while matching
			// up collected metrics to transactions by finding the metrics
			// in the graph)
			final TLongObjectHashMap<Map<ARequestMetricFieldsFinder, List<IRequestMetric>>> rid2finder2matches =
					new TLongObjectHashMap<Map<ARequestMetricFieldsFinder, List<IRequestMetric>>>();
			
			// Map shape is request id to {per-request finder to matched metrics}. Each inner map
			// gets one entry here, with an empty list that evaluateMatchingMetrics fills.
			for (ARequestMetricFieldsFinder finder : findFinders(graph)) {
				Map<ARequestMetricFieldsFinder, List<IRequestMetric>> hm =
						new HashMap<ARequestMetricFieldsFinder, List<IRequestMetric>>(1);
				rid2finder2matches.put(finder.getRequestPatternPolicy().getExactMatchRequestId(), hm);
				hm.put(finder, new ArrayList<IRequestMetric>(1));
			}
			evaluateMatchingMetrics(rid2finder2matches, graph);
			
			ArrayList<MetricField> prioritizedFields = new ArrayList<MetricField>();
			for (Map<ARequestMetricFieldsFinder, List<IRequestMetric>> finder2matches : rid2finder2matches.valueCollection()) {
				// The single entry is read through the iterator because its finder key is not
				// otherwise at hand.
				Map.Entry<ARequestMetricFieldsFinder, List<IRequestMetric>> firstItem =
						finder2matches.entrySet().iterator().next(); // there should be exactly one
				ARequestMetricFieldsFinder originalFinder = firstItem.getKey();
				List<IRequestMetric> matches = finder2matches.get(originalFinder);
				// Request ids with no accepted metric produce no field, so the result can be
				// shorter than the finder list or empty.
				if (!matches.isEmpty()) {
					RequestRollupMetric rollup = new RequestRollupMetric(graph, originalFinder, matches);
					prioritizedFields.add(rollup.getMetricField(info));
				}
			}
			return prioritizedFields;
			
		} else if (type == AggregationType.UniversalRollup) {
			// A single rollup is built over this finder, so the result always holds exactly one
			// field, even when nothing matches.
			RequestRollupMetric rollup = new RequestRollupMetric(graph, this);
			return Collections.singleton(rollup.getMetricField(info));
		} else {
			throw new IllegalStateException("findMetrics for AggregationType " + type);
		}
	}
	
	/**
	 * Runs one traversal over the metrics of this finder's matching request ids and routes each
	 * metric to the per-request finder registered under its id. A metric is kept only if that
	 * finder's wouldFind accepts its source, and metrics whose id has no entry are skipped.
	 */
	private void evaluateMatchingMetrics(
			final TLongObjectHashMap<Map<ARequestMetricFieldsFinder, List<IRequestMetric>>> rid2finder2matches,
			ModelGraph graph)
	{
		RequestIdManager manager = graph.getRequestIdManager();
		TLongHashSet requestIds = manager.findMatchingRequestIds(requestPatternPolicy);
		if (requestIds == null || requestIds.isEmpty())
			return;
	
		forMatchingMetricsDo(graph, requestIds, new TLongObjectProcedure<IRequestMetric>()
		{
			@Override
			public boolean execute(long id, IRequestMetric metric)
			{
				Map<ARequestMetricFieldsFinder, List<IRequestMetric>> finder2matches = rid2finder2matches.get(id);
				if (finder2matches == null || finder2matches.isEmpty())
					return true;
				Map.Entry<ARequestMetricFieldsFinder, List<IRequestMetric>> firstItem =
						finder2matches.entrySet().iterator().next(); // there should be exactly one
				ARequestMetricFieldsFinder originalFinder = firstItem.getKey();
				// Rechecks with the exact-pattern finder; for a RequestMetricSource this also
				// applies metric type, protocol, process, zone, app and the custom manager check.
				if (originalFinder.wouldFind(metric.getSource())) {
					List<IRequestMetric> matches = finder2matches.get(originalFinder);
					matches.add(metric);
				}
				return true;
			}
		});
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public Collection<IRequestMetric> findMetrics(ModelGraph graph)
	{
		// Returns every metric the subclass traversal reports for the matched ids without
		// rechecking wouldFind. When no id matches the pattern, an empty set is returned.
		RequestIdManager manager = graph.getRequestIdManager();
		TLongHashSet requestIds = manager.findMatchingRequestIds(requestPatternPolicy);
		if (requestIds == null || requestIds.isEmpty())
			return BlueCollections.emptySet();

		// collect the matching metrics
		final ArrayList<IRequestMetric> result = new ArrayList<IRequestMetric>();
		forMatchingMetricsDo(graph, requestIds, new TLongObjectProcedure<IRequestMetric>()
		{
			@Override
			public boolean execute(long id, IRequestMetric metric)
			{
				result.add(metric);
				return true;
			}
		});
		return result;
	}

	@Override
	public Collection<ARequestMetricFieldsFinder> findFinders(ModelGraph graph) {
		// A universal rollup is already a single finder, so it returns itself.
		if (type == AggregationType.UniversalRollup) {
			return Collections.singleton(this);
		} else if (type == AggregationType.PerTransactionRollup) {
			// create one finder per transaction matched by this finder
			final RequestIdManager requestIdManager = graph.getRequestIdManager();
			TLongHashSet requestIds = requestIdManager.findMatchingRequestIds(requestPatternPolicy);
			if (requestIds == null || requestIds.isEmpty())
				return BlueCollections.emptySet();
			final ArrayList<ARequestMetricFieldsFinder> result = new ArrayList<ARequestMetricFieldsFinder>();
			// For example, ids {7, 9} with known patterns give two finders, each a UniversalRollup
			// with an exact pattern for one id. An id whose pattern text is missing is logged and
			// skipped.
			requestIds.forEach(new TLongProcedure()
			{
				@Override
				public boolean execute(long id) {
					String pattern = requestIdManager.get(id);
					if (pattern == null) {
						Globals.Log.warn(getProtocolAndDirection() + " failed to find pattern for " + id);
					} else {
						RequestPatternMatchingPolicy requestPattern = RequestPatternMatchingPolicy.createExact(id, pattern);
						ARequestMetricFieldsFinder finder = createFinder(protocolObject, requestPattern, AggregationType.UniversalRollup);
						result.add(finder);
					}
					return true;
				}
			});
			return result;
		} else if (type == AggregationType.Individual) {
			// Individual finders are not split into sub-finders.
			return BlueCollections.EMPTY_SET;
		} else {
			throw new IllegalStateException("Unexpected type: " + type);
		}
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public Map<ContextName, String> getNameTuples() {
		
		Map<ContextName, String> map = new HashMap<ContextName, String>();
		// The process policy, application and aggregation type are not part of these tuples.
		map.put(ContextName.Type, getRequestMetricType().getTypeNameRollup().getName());
		map.put(ContextName.Protocol, protocolObject.getLabel());
		map.put(ContextName.RequestPattern, getRequestPatternPolicy().getRequestPatternOrRegex());
		map.put(ContextName.RequestPatternMatchingType, getRequestPatternPolicy().getMatchingType().getTypeName());
		return map;
	}

	@Override
	public MetricSource findByIdentifyingInformation(ModelGraph graph, DataInputStream in) throws IOException {

		// The serialized identity is decoded as a raw request metric for Individual and as a
		// rollup metric for both rollup types.
		switch (type) {
		case Individual:
			return RequestMetricSource.findByIdentifyingInformation(graph, in, getRequestMetricType());
		case PerTransactionRollup:
		case UniversalRollup:
			return RequestRollupMetric.findByIdentifyingInformation(graph, in);
		default:
			throw new IllegalStateException("Unexpected type: " + type);
		}
	}

	@Override
	public boolean wouldFind(MetricSource source)
	{
		// A raw metric must agree on metric type, protocol, request pattern, owning process
		// placement and app, and must also pass the subclass's custom manager check.
		if (source instanceof RequestMetricSource) {
			RequestMetricSource rms = (RequestMetricSource)source;
			RequestMetricManager manager = rms.getRequestMetricManager();
			return getRequestMetricType() == manager.getRequestMetricType() &&
					protocolObject.matchesForPolicy(manager.getProtocol()) &&
					requestPatternPolicy.matches(rms.getRequestPattern()) &&
					matchesMachineAndProcessAndZoneAndApp(manager.getOwningProcess()) &&
					wouldFindCustomRequestMetricManager(manager);
		} else if (source instanceof RequestRollupMetric) {
			RequestRollupMetric rrm = (RequestRollupMetric) source;
			ATxMetricFieldsFinder other = rrm.getMetricsFinder();
			if (!(other instanceof ARequestMetricFieldsFinder))
				return false;
			ARequestMetricFieldsFinder finder = (ARequestMetricFieldsFinder)other;
			// A rollup must come from a finder with the same metric type, a compatible protocol,
			// an equal process policy and equal or both-null app policies. The patterns are then
			// compared by this finder's aggregation type.
			if (getRequestMetricType() == finder.getRequestMetricType() &&
					protocolObject.matchesForPolicy(finder.protocolObject) &&
					policy.equals(finder.policy) &&
					ObjectUtils.equals(appPolicy, finder.appPolicy)) {
				// compare request patterns according to the aggregation type
				RequestPatternMatchingPolicy otherPattern = finder.getRequestPatternPolicy();
				// Individual accepts an equal pattern or one that matchesExact accepts,
				// PerTransactionRollup only the matchesExact case, and UniversalRollup only an
				// equal pattern.
				if (type == AggregationType.Individual) {
					return requestPatternPolicy.equals(otherPattern) ||
							requestPatternPolicy.matchesExact(otherPattern);
				} else if (type == AggregationType.PerTransactionRollup) {
					return requestPatternPolicy.matchesExact(otherPattern);
				} else if (type == AggregationType.UniversalRollup) {
					return requestPatternPolicy.equals(otherPattern);
				} else {
					throw new IllegalStateException("Unexpected type: " + type);
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------------
	
	@Override
	public String getRuleType() {
		return RuleType;
	}

	@Override
	public String getRuleName() {
		// With an application the name ends in, for example, " for App Billing"; without one,
		// nothing is appended.
		String appName = (appPolicy == null) ? "" : " for App " + appPolicy.getPrimaryLabel();
		return getProtocolAndDirection() + " " + getPreposition() + " " + getProcessTargetName() +
				" matching " + requestPatternPolicy.getRequestPatternOrRegex() + appName;
	}
	
	@Override
	public String getName_RequestPatternOrRegex() {
		return requestPatternPolicy.getRequestPatternOrRegex();
	}
	
	@Override
	public String getName_PatternAndType() {
		return requestPatternPolicy.getPatternAndType();
	}
	
	@Override
	public String getName_TypeAndPattern() {
		return requestPatternPolicy.getTypeAndPattern();
	}
	
	public String getProcessTargetName() {
		return policy.getTargetName();
	}
	
	@Override
	public String getAlertsTabContext() {
		return "<html>" + getRuleType() + "<br><b>" + getRuleContext();
	}

	@Override
	public String getRuleContext() {
		return getProtocolAndDirection() + " for " + requestPatternPolicy.getRequestPatternOrRegex();
	}

	public String getProtocolAndDirection() {
		// Shared by getRuleName, getRuleContext and the warning in findFinders, so changing the
		// wording changes all three.
		return requestPatternPolicy.getMatchingTypeText() + " " +
				getAggregationTypeText() + " " + protocolObject.getLabel() + " " + getDirectionText();
	}
	
	@Override
	public boolean isAssociatedWithApp(ATxMetricFieldsFinder other) {
		if (other instanceof ARequestMetricFieldsFinder) {
			ARequestMetricFieldsFinder finder = (ARequestMetricFieldsFinder)other;
			// Stricter than wouldFind: the aggregation type and the request pattern must also be
			// equal.
			return type == finder.type &&
					protocolObject.matchesForPolicy(finder.protocolObject) &&
					policy.equals(finder.policy) && requestPatternPolicy.equals(finder.requestPatternPolicy) &&
					ObjectUtils.equals(appPolicy, finder.appPolicy);
		} else {
			// check each of the contained request finders
			for (ARequestMetricFieldsFinder finder : other.getFinders())
				if (isAssociatedWithApp(finder))
					return true;
			return false;
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ARequestMetricFieldsFinder))
			return false;
		ARequestMetricFieldsFinder other =
				(ARequestMetricFieldsFinder)obj;
		// Uses equals for the protocol, whereas wouldFind and isAssociatedWithApp use
		// matchesForPolicy.
		return type == other.type &&
				protocolObject.equals(other.protocolObject) &&
				policy.equals(other.policy) &&
				requestPatternPolicy.equals(other.requestPatternPolicy) &&
				ObjectUtils.equals(appPolicy, other.appPolicy);
	}

	@Override
	public int hashCode() {
		// XOR of the same five fields that equals compares, so equal finders hash equally.
		// ObjectUtils hashes a null appPolicy as 0.
		return protocolObject.hashCode() ^ policy.hashCode() ^ requestPatternPolicy.hashCode() ^
				ObjectUtils.hashCode(appPolicy) ^ type.hashCode();
	}
	
	// ---------------------------------------------------------------------------------------------
	
	/**
	 * replaces instances deserialized with the legacy fields by a complete finder
	 */
	protected Object readResolve() {
		// A fully populated instance is returned unchanged. Otherwise each missing piece is
		// rebuilt from the legacy fields, and a missing type defaults to Individual.
		if (protocolObject != null && requestPatternPolicy != null && type != null) {
			return this;
		}
		return createFinder(
				protocolObject == null ? Protocol.get(protocol) : protocolObject,
				requestPatternPolicy == null ? RequestPatternMatchingPolicy.createExact(requestId, requestPattern)
						: requestPatternPolicy,
				type == null ? AggregationType.Individual : type);
	}
	
	// ---------------------------------------------------------------------------------------------
	// === context panel
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public AMetricAlertContextPanel createContextPanel(MetricSource source) {
		// endpoint is set only for raw sources whose manager is a
		// ProcessIpPortRequestMetricManager. For rollups and other sources, requestSource and
		// endpoint both stay null.
		RequestMetricSource requestSource = null;
		IpPort endpoint = null;
		if (source instanceof RequestMetricSource) {
			requestSource = (RequestMetricSource)source;
			RequestMetricManager manager = requestSource.getRequestMetricManager();
			if (manager instanceof ProcessIpPortRequestMetricManager) {
				ProcessIpPortRequestMetricManager piprmm = (ProcessIpPortRequestMetricManager)manager;
				endpoint = piprmm.getOwner().getIpPort();
			}
		}
		boolean isRollup = source instanceof RequestRollupMetric;
		return new RequestMetricContextPanel(this, requestSource, endpoint, isRollup);
	}

	// ---------------------------------------------------------------------------------------------
	
	public Set<RequestMetricManager> getMatchingRequestMetricManagers(
			ModelGraph graph, final TLongHashSet requestIds) {
		// Walks machines, then processes, then managers. Machines must pass the machine policy,
		// and processes must be ProcessPool instances that pass process, zone and app matching.
		// The HashSet collapses duplicate managers.
		final HashSet<RequestMetricManager> result = new HashSet<RequestMetricManager>();
		for (Machine machine : graph.getAllMachines()) {
			if (policy.matchesMachine(machine)) {
				for (com.zenlavio.factfinder.model.Process process : machine.getAllProcesses()) {
					if (process instanceof ProcessPool &&
							matchesProcessAndZoneAndApp(process)) {
						// server request metric managers of the process
						for (RequestMetricManager manager : ((ProcessPool)process).getAllServerRequestMetricManagers()) {
							// Server managers must pass the subclass's custom check and the
							// protocol check, and must hold a metric for at least one of
							// requestIds.
							if (wouldFindCustomRequestMetricManager(manager) &&
									matchesProtocol(manager) &&
									manager.hasMetricForAnyRequestId(requestIds)) {
								result.add(manager);
							}
						}
						// client request metric managers on the process's outgoing links
						for (CompositeLink link : process.getOutCompositeLinks()) {
							if (link instanceof ClientCreatedLink) {
								ClientCreatedLink cLink = (ClientCreatedLink)link;
								// Client managers on outgoing ClientCreatedLinks skip the custom
								// check; only the protocol and request ids are tested.
								for (RequestMetricManager manager : cLink.getAllClientRequestMetricManagers()) {
									if (matchesProtocol(manager) &&
											manager.hasMetricForAnyRequestId(requestIds)) {
										result.add(manager);
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

}
