/*
 * Treats a transaction group, identified by UUID, as one rollup metric source whose request
 * metrics are the union of those found by the group's own request finders. The group is looked up
 * by id in server or client configuration on each access, and the last one found is cached so
 * names and finders still resolve after the group disappears. Identity, equality and wouldFind
 * depend only on the id. The finder is its own single rollup finder, whatever aggregation is asked
 * for.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.TypeName;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.console.ClientTxGroupsConfiguration;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.ms.txgroups.MsTxGroupsConfiguration;
import com.zenlavio.ms.txgroups.TxGroup;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TxGroupMetricFieldsFinder extends ATxMetricFieldsFinder {

	public static final long serialVersionUID = -5984419642830796025L;
	public static final String RuleType = "Tx Group";
	/**
	 * The id is the stable identity; the TxGroup object may change or vanish in configuration.
	 */
	private final UUID txGroupId;
	/**
	 * Non-final and set by lookups, so it holds the last group seen and may be stale.
	 */
	private TxGroup cachedTxGroup;
	
	public TxGroupMetricFieldsFinder(TxGroup txGroup) {
		this(txGroup.getId());
		this.cachedTxGroup = txGroup;
	}
	
	public TxGroupMetricFieldsFinder(UUID txGroupId) {
		this.txGroupId = txGroupId;
	}
	
	/**
	 * A null lookup keeps the previous cache; a finder built from a bare UUID whose group is never
	 * found returns null.
	 */
	public TxGroup getTxGroup() {
		TxGroup txGroup = findTxGroup(txGroupId);
		if (txGroup != null)
			cachedTxGroup = txGroup;
		return cachedTxGroup;
	}
	
	/**
	 * Unlike getTxGroup, ignores the cache and reports only current configuration.
	 */
	public boolean isTxGroupActive() {
		return findTxGroup(txGroupId) != null;
	}
	
	public static TxGroup findTxGroup(UUID txGroupId) {
		// A running server instance selects server-side configuration; otherwise the client-side
		// copy is used.
		if (MsMain.getServer() != null) {
			return MsTxGroupsConfiguration.getGroupById(txGroupId);
		} else {
			return ClientTxGroupsConfiguration.getGroupById(txGroupId);
		}
	}
	
	public static TxGroup findTxGroup(TxGroup txGroup) {
		return findTxGroup(txGroup.getId());
	}

	@Override
	public Set<ARequestMetricFieldsFinder> getFinders() {
		TxGroup txGroup = getTxGroup();
		// With no group known, the rollup has no member finders and findMetrics returns an empty
		// set.
		if (txGroup == null)
			return Collections.emptySet();
		return txGroup.getFinders();
	}

	@Override
	public ATxMetricFieldsFinder createFinder(ARequestMetricFieldsFinder.AggregationType aggType) {
		// The aggregation type is ignored; the rollup is always this finder.
		return this;
	}

	@Override
	public Collection<? extends ATxMetricFieldsFinder> findFinders(ModelGraph graph) {
		return Collections.singleton(this);
	}
	
	@Override
	public Collection<IRequestMetric> findMetrics(ModelGraph graph) {
		// Include all the metrics from all the lower level metric fields finders
		Set<IRequestMetric> metrics = new HashSet<IRequestMetric>();
		
		for (ARequestMetricFieldsFinder _finder : this.getFinders()) {
			Collection<IRequestMetric> finderMetrics = _finder.findMetrics(graph);
			// Collecting into a set drops a metric that several member finders return.
			metrics.addAll(finderMetrics);
		}
		
		return metrics;
	}

	@Override
	public Collection<MetricField> findMetricFields(ModelGraph graph, MetricDisplayInformation filter,
			boolean useFiltering) {
		// Always exactly one field, the rollup over this group, even when the group has no
		// finders.
		return Collections.singleton(new RequestRollupMetric(graph, this).getMetricField(filter));
	}

	@Override
	public MetricSource findByIdentifyingInformation(ModelGraph graph, DataInputStream in) throws IOException {
		return RequestRollupMetric.findByIdentifyingInformation(graph, in);
	}

	@Override
	public boolean wouldFind(MetricSource metricSource) {
		boolean wouldFind = false;
		
		if (metricSource instanceof RequestRollupMetric) {
			RequestRollupMetric srm = (RequestRollupMetric) metricSource;
			ATxMetricFieldsFinder finder = srm.getMetricsFinder();
			
			if (finder instanceof TxGroupMetricFieldsFinder) {
				TxGroupMetricFieldsFinder trf = (TxGroupMetricFieldsFinder)finder;
				// Matches by group id alone, so a rollup from another finder instance of the same
				// group also matches.
				wouldFind = txGroupId.equals(trf.txGroupId);
			}
		}
		
		return wouldFind;
	}

	@Override
	public Protocol getProtocol() {
		TxGroup txGroup = getTxGroup();
		return txGroup == null ? null : txGroup.getProtocol();
	}

	@Override
	public boolean isRollup() {
		return true;
	}

	@Override
	public String getRuleType() {
		return RuleType;
	}
	
	public String getName() {
		TxGroup txGroup = getTxGroup();
		// Falls back to the UUID text when no group has ever been found.
		return txGroup == null ? txGroupId.toString() : txGroup.getName();
	}

	@Override
	public String getRuleName() {
		return this.getName();
	}

	@Override
	public String getName_RequestPatternOrRegex() {
		return this.getName();
	}
	
	@Override
	public String getName_PatternAndType() {
		return this.getName();
	}
	
	@Override
	public String getName_TypeAndPattern() {
		return this.getName();
	}

	@Override
	public Map<ContextName, String> getNameTuples() {
		TxGroup txGroup = this.getTxGroup();
		Map<ContextName, String> map = new HashMap<ContextName, String>();
		map.put(ContextName.Type, TypeName.TxGroup.getName());
		if (txGroup != null) {
			// Protocol and name are added only when a group is known, while the type and id are
			// always present, giving two entries or four.
			map.put(ContextName.Protocol, txGroup.getProtocol().getLabel());
			map.put(ContextName.TxGroupName, txGroup.getName());
		}
		map.put(ContextName.TxGroupId, txGroupId.toString());
		
		return map;
	}

	@Override
	public boolean isAssociatedWithApp(ATxMetricFieldsFinder metricFieldFinder) {
		// Association holds only for a finder of the same group id.
		return this.equals(metricFieldFinder);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TxGroupMetricFieldsFinder))
			return false;
		TxGroupMetricFieldsFinder other = (TxGroupMetricFieldsFinder) obj;
		return txGroupId.equals(other.txGroupId);
	}

	@Override
	public int hashCode() {
		return txGroupId.hashCode();
	}
	
	/**
	 * Primes the cache from current configuration right after deserialization, since the cached
	 * group is set only by lookups or the TxGroup constructor.
	 */
	private Object readResolve() {
		getTxGroup();
		return this;
	}
}
