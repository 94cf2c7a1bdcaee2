/*
 * Ranks request ids by a chosen metric across every machine in a ModelGraph. A first pass gathers
 * request metrics into two maps, served and sent, keyed by normalized protocol and then request
 * id. Served metrics come from ProcessPool server managers and sent metrics from outgoing client
 * links, both filtered by protocol labels and the optional blacklist. A second pass wraps each
 * request id's metrics in a RequestRollupMetric, scores it, and feeds it to a TopNScorer. The maps
 * persist as fields after a run, so getTotalTransactionCount is valid only after getTopNFinder has
 * run, and addBlacklist must be called before it to take effect.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ClientRequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.ServerRequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.metric.raw.data.ServerRequestDataPointField;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.util.TopNScorer;
import com.jidesoft.grid.QuickFilterField;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TLongObjectProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransactionRollupAnalyzer {

	/**
	 *
	 * @param topN - Max entries to return
	 * @param graph - synchronized through the GUI
	 * @param sentProtocolLabel - label such as EJB, JMS, .NET, http, https, etc, or "All"
	 * @param servedProtocolLabel - label such as EJB, JMS, .NET, http, https, etc, or "All"
	 * @param mdi - which calculation (such as Avg RT or Max TPS) you want
	 * @return - the Top N rollups
	 */
	public List<RequestRollupMetric> findTopN(final int topN, final ModelGraph graph, String sentProtocolLabel, String servedProtocolLabel, MetricDisplayInformation mdi) {
		// Wraps each single label in a one-element set and delegates with no quick filter and a
		// 40-second tick.
		Set<String> sentProtocolLabels = new HashSet<String>();
		sentProtocolLabels.add(sentProtocolLabel);
		Set<String> servedProtocolLabels = new HashSet<String>();
		servedProtocolLabels.add(servedProtocolLabel);
		return findTopN(topN, graph, sentProtocolLabels, servedProtocolLabels, mdi, null, 40);
	}
	/**
	 * Looks up and, if needed, creates the request-id map for a protocol. Both the lookup and the
	 * insert use the protocol from makeProtocolForPolicy, so all managers whose protocols
	 * normalize to the same key share one map.
	 */
	private TLongObjectHashMap<Collection<IRequestMetric>> getRid2Metric(Map<Protocol, TLongObjectHashMap<Collection<IRequestMetric>>> map, Protocol protocol) {
		protocol = protocol.makeProtocolForPolicy();
		TLongObjectHashMap<Collection<IRequestMetric>> rid2metrics = map.get(protocol);
		if (rid2metrics == null) {
			rid2metrics = new TLongObjectHashMap<Collection<IRequestMetric>>();
			map.put(protocol, rid2metrics);
		}
		return rid2metrics;
	}
	/**
	 *
	 * @param topN - Max entries to return
	 * @param graph - synchronized through the GUI
	 * @param sentProtocolLabels - any of EJB, JMS, .NET, http, https, etc, or "All"
	 * @param servedProtocolLabels - any of EJB, JMS, .NET, http, https, etc, or "All"
	 * @param mdi - which calculation (such as Avg RT or Max TPS) you want
	 * @return - the Top N rollups
	 */
	public List<RequestRollupMetric> findTopN(final int topN, final ModelGraph graph, Set<String> sentProtocolLabels, Set<String> servedProtocolLabels, MetricDisplayInformation mdi, final QuickFilterField filterField, final int tickSizeInSeconds) {
		// Runs the full collection and scoring, then returns only the ranked list.
		return getTopNFinder(topN, graph, sentProtocolLabels, servedProtocolLabels, mdi, filterField, tickSizeInSeconds).getResult();
	}
	public TopNScorer<RequestRollupMetric> getTopNFinder(final int topN, final ModelGraph graph, Set<String> sentProtocolLabels, Set<String> servedProtocolLabels, final MetricDisplayInformation mdi, final QuickFilterField filterField, final int tickSizeInSeconds) {

		// Scoreboard that keeps only the top N entries.
		final TopNScorer<RequestRollupMetric> topNFinder = new TopNScorer<RequestRollupMetric>(topN);

		// Replaced on every call, so later reads such as getTotalTransactionCount reflect only the
		// most recent run.
		this.sentProtocol2rid2metrics = new HashMap<Protocol, TLongObjectHashMap<Collection<IRequestMetric>>>();
		this.servedProtocol2rid2metrics = new HashMap<Protocol, TLongObjectHashMap<Collection<IRequestMetric>>>();
		for (Machine machine : graph.getAllMachines()) {
			//--- TRACK SERVER (INCOMING) RMMs, BY PROTOCOL AND REQUEST ID = COLLECTIONS OF METRICS ---
			for (com.zenlavio.factfinder.model.Process process : machine.getAllProcesses()) {
				// Only processes that are ProcessPools supply served metrics; other process types
				// are skipped.
				if (process instanceof ProcessPool) {
					ProcessPool pool = (ProcessPool) process;
					for (final RequestMetricManager rmm : pool.getAllServerRequestMetricManagers()) {
						if (!shouldIncludeRmm(servedProtocolLabels, rmm.getProtocol()))
							continue;
						final TLongObjectHashMap<Collection<IRequestMetric>> rid2metrics = getRid2Metric(this.servedProtocol2rid2metrics, rmm.getProtocol());
						// Returning true tells Trove to continue iterating, so a blacklisted
						// metric is skipped without stopping the walk.
						rmm.forEachMetric(new TLongObjectProcedure<IRequestMetric<ServerRequestDataPointField>>() { @Override public boolean execute(long rid, IRequestMetric<ServerRequestDataPointField> metric) {
							// Matching is a case-insensitive substring test. For example, the
							// entry "Health" drops the request id "/app/healthcheck".
							if (blacklist != null) {
								String requestId = graph.getRequestIdManager().get(rid);
								for (String blacklistEntry : blacklist) {
									if (requestId.toLowerCase().contains(blacklistEntry.toLowerCase()))
										return true;
								}
							}
							// Metrics with the same protocol and request id from different
							// machines or managers collect into one list, which is later scored as
							// a single rollup.
							Collection<IRequestMetric> metrics = rid2metrics.get(rid);
							if (metrics == null) {
								metrics = new ArrayList<IRequestMetric>(1);
								rid2metrics.put(rid, metrics);
							}
							metrics.add(metric);
							return true;
						}});
					}
				}
			}
			//--- TRACK CLIENT (OUTGOING) RMMs, BY PROTOCOL AND REQUEST ID = COLLECTIONS OF METRICS ---
			Iterator machineLinks = machine.getOutClientCreatedLinks().iterator();
			// Client-side metrics come from each machine's outgoing client-created links and are
			// filtered by the sent labels rather than the served ones.
			while (machineLinks.hasNext()) {
				ClientCreatedLink clientCreatedLink = (ClientCreatedLink) machineLinks.next();
				for (final RequestMetricManager rmm : clientCreatedLink.getAllClientRequestMetricManagers()) {
					if (!shouldIncludeRmm(sentProtocolLabels, rmm.getProtocol()))
						continue;
					final TLongObjectHashMap<Collection<IRequestMetric>> rid2metrics = getRid2Metric(this.sentProtocol2rid2metrics, rmm.getProtocol());
					rmm.forEachMetric(new TLongObjectProcedure<IRequestMetric>() { @Override public boolean execute(long rid, IRequestMetric metric) {
						if (blacklist != null) {
							String requestId = graph.getRequestIdManager().get(rid);
							for (String blacklistEntry : blacklist) {
								if (requestId.toLowerCase().contains(blacklistEntry.toLowerCase()))
									return true;
							}
						}
						Collection<IRequestMetric> metrics = rid2metrics.get(rid);
						if (metrics == null) {
							metrics = new ArrayList<IRequestMetric>(1);
							rid2metrics.put(rid, metrics);
						}
						metrics.add(metric);
						return true;
					}});
				}
			}
		}

		// Scoring pass over served metrics, one rollup per request id within each protocol.
		for (Protocol protocol : this.servedProtocol2rid2metrics.keySet()) {
			final Protocol p = protocol;
			TLongObjectHashMap<Collection<IRequestMetric>> rid2metric = this.servedProtocol2rid2metrics.get(protocol);
			rid2metric.forEachEntry(new TLongObjectProcedure<Collection<IRequestMetric>>() { @Override public boolean execute(long rid, Collection<IRequestMetric> metrics) {
				String requestId = graph.getRequestIdManager().get(rid);
				// The quick filter applies only when a field is given and its text is non-empty;
				// non-matching request ids are left unscored.
				if (filterField != null && !filterField.getSearchingText().isEmpty() && !filterField.matches(requestId, filterField.getSearchingText())) {
					return true;
				}
				// A wildcard process policy with an exact request policy makes the finder cover
				// this one request id on every process.
				ProcessOnMachinePolicy processPolicy = ProcessOnMachinePolicy.createWildcard();
				RequestPatternMatchingPolicy requestPolicy = RequestPatternMatchingPolicy.createExact(rid, requestId);
				ServerRequestMetricFieldsFinder finder = new ServerRequestMetricFieldsFinder(processPolicy, p, null, requestPolicy, null, ARequestMetricFieldsFinder.AggregationType.UniversalRollup);
				RequestRollupMetric rollup = new RequestRollupMetric(graph, finder, metrics);
				// The metric picked by mdi must be an AverageResponseTimeMetric, or the cast
				// throws ClassCastException.
				MetricField score = rollup.getMetricField(mdi);
				Number averageResponseTime = ((AverageResponseTimeMetric)score.metric).getScalar(score.mdi, tickSizeInSeconds);
				// A null scalar leaves the rollup out of the ranking, although its request id
				// still counts in getTotalTransactionCount.
				if (averageResponseTime != null)
					topNFinder.add(rollup, averageResponseTime.doubleValue());

				return true;
			}});
		}

		// Same scoring for sent metrics, using a client finder, which takes one argument fewer
		// than the server finder.
		for (Protocol protocol : this.sentProtocol2rid2metrics.keySet()) {
			final Protocol p = protocol;
			TLongObjectHashMap<Collection<IRequestMetric>> rid2metric = this.sentProtocol2rid2metrics.get(protocol);
			rid2metric.forEachEntry(new TLongObjectProcedure<Collection<IRequestMetric>>() { @Override public boolean execute(long rid, Collection<IRequestMetric> metrics) {
				String requestId = graph.getRequestIdManager().get(rid);
				if (filterField != null && !filterField.getSearchingText().isEmpty() && !filterField.matches(requestId, filterField.getSearchingText())) {
					return true;
				}
				ProcessOnMachinePolicy processPolicy = ProcessOnMachinePolicy.createWildcard();
				RequestPatternMatchingPolicy requestPolicy = RequestPatternMatchingPolicy.createExact(rid, requestId);
				ClientRequestMetricFieldsFinder finder = new ClientRequestMetricFieldsFinder(processPolicy, p, requestPolicy, null, ARequestMetricFieldsFinder.AggregationType.UniversalRollup);
				RequestRollupMetric rollup = new RequestRollupMetric(graph, finder, metrics);
				MetricField score = rollup.getMetricField(mdi);
				Number averageResponseTime = ((AverageResponseTimeMetric)score.metric).getScalar(score.mdi, tickSizeInSeconds);
				if (averageResponseTime != null)
					topNFinder.add(rollup, averageResponseTime.doubleValue());

				return true;
			}});
		}

		// Returns the scorer itself so that callers can read more than the final list.
		return topNFinder;
	}
	/**
	 * "All" in any letter case admits every protocol; other labels must equal the protocol label
	 * exactly, case included. For example, {"http"} admits "http" but not "HTTP", and an empty set
	 * admits nothing.
	 */
	private boolean shouldIncludeRmm(Set<String> protocolLabels, Protocol protocol) {
		for (String protocolLabel : protocolLabels) {
			if (protocolLabel.equalsIgnoreCase("All") || protocolLabel.equals(protocol.getLabel()))
				return true;
		}
		return false;
	}

	/**
	 * Both maps are null until the first getTopNFinder call.
	 */
	private Map<Protocol, TLongObjectHashMap<Collection<IRequestMetric>>> sentProtocol2rid2metrics;
	private Map<Protocol, TLongObjectHashMap<Collection<IRequestMetric>>> servedProtocol2rid2metrics;
	private Set<String> blacklist;

	/**
	 * Counts (protocol, request id) entries from the last run. Entries skipped by the quick filter
	 * or a null score are included, blacklisted ones are not, and an id present in both served and
	 * sent is counted twice.
	 */
	public int getTotalTransactionCount() {
		int transactionCount = 0;
		for (TLongObjectHashMap<Collection<IRequestMetric>> rid2metrics : servedProtocol2rid2metrics.values())
			transactionCount += rid2metrics.size();
		for (TLongObjectHashMap<Collection<IRequestMetric>> rid2metrics : sentProtocol2rid2metrics.values())
			transactionCount += rid2metrics.size();
		return transactionCount;
	}

	/**
	 *
	 * @param blacklist - if this is set before calling findTopN, it will filter out Requests that contain any of these Strings
	 */
	public void addBlacklist(Set<String> blacklist) {
		// Stores the set by reference for use by the next getTopNFinder; null turns blacklist
		// filtering off.
		this.blacklist  = blacklist;
	}
}
