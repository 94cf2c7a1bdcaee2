/*
 * A rollup over the request metrics that a transaction field finder selects in a model graph,
 * which acts as its own metric source and its own rollup finder. Component metrics are looked up
 * lazily through the finder and cached. Machine, map and app association queries are answered from
 * those components or from the finder. Identity is the model graph, compared by reference,
 * together with the finder. The identifying encoding writes a version and the serialized finder,
 * and decoding rebuilds an equal instance against a given graph. Metric fields wrap an average
 * response time metric built over this rollup.
 */
package com.zenlavio.factfinder.model.metric.derived;

import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.IdentifyingInformationVersionException;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.TransactionApplicationPolicy;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.IOUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class RequestRollupMetric extends ARollupMetric implements MetricSource, RollupMetricFinder {
	public static final long serialVersionUID = 2021532457821667029L;
	private final ModelGraph modelGraph;
	private final ATxMetricFieldsFinder finder;
	/**
	 * Cache of components: null until getRollupComponents first runs, and set back to null by
	 * debug_clearCache, which is why it is not final.
	 */
	private Collection<IRequestMetric> metrics;
	/**
	 * Written first in the identifying encoding and checked on decode; any change to the encoded
	 * layout has to go with a new value here.
	 */
	private static final int IdentifyingInformationVersion = 1;
	
	public RequestRollupMetric(ModelGraph mg, ATxMetricFieldsFinder finder) {
		// Components start uncached and are found through the finder on first use.
		this(mg, finder, null);
	}
	
	public RequestRollupMetric(ModelGraph modelGraph, ATxMetricFieldsFinder finder, Collection<IRequestMetric> metrics) {
		// The finder must report itself as a rollup; otherwise the constructor throws before
		// assigning any field.
		if (!finder.isRollup())
			throw new UnsupportedOperationException("Should not create a RequestRollupMetric with a non-rollup finder");
		this.modelGraph = modelGraph;
		this.finder = finder;
		this.metrics = metrics;
	}

	@Override
	public MetricSource getSource() {
		// The rollup serves as its own source, so callers get this object for identity, naming and
		// association queries.
		return this;
	}

	@Override
	public RollupMetricFinder getFinder() {
		return this;
	}
	
	/**
	 * Drops the cached components so the next getRollupComponents call asks the finder again.
	 */
	public void debug_clearCache() {
		metrics = null;
	}
	@Override
	public Collection<IRequestMetric> getRollupComponents() {
		// The finder is queried once and its result kept; if findMetrics returns null, the query
		// runs again on the next call.
		if (null==metrics) {
			metrics = finder.findMetrics(modelGraph);
		}
		return metrics;
	}

	@Override
	public ModelGraph getModelGraph() {
		return modelGraph;
	}


	@Override
	public ATxMetricFieldsFinder getMetricsFinder() {
		return finder;
	}

	public Protocol getProtocol() {
		return finder.getProtocol();
	}

	@Override
	public  MetricDisplayInformation[] getPossibleAlertFields() {
		return MetricAlertRule.TypesForTransactions;
	}

	@Override
	public String getName() {
		return finder.getRuleName();
	}

	@Override
	public Map<ContextName,String> getNameTuples() {
		return finder.getNameTuples();
	}

	@Override
	public Collection<? extends ModelElement> getAssociatedMachinesOrLink(YFilesModelMapper mapper) {
		// Collected into a set, so a machine or link shared by several components appears once,
		// according to ModelElement equality.
		HashSet<ModelElement> machines = new HashSet<ModelElement>();
		for (IRequestMetric rollupMetric : getRollupComponents()) {
			machines.addAll(rollupMetric.getSource().getAssociatedMachinesOrLink(mapper));
		}
		return machines;
	}

	@Override
	public Machine getMachine() {
		// A rollup spans many components, so no single machine is reported.
		return null;
	}

	@Override
	public boolean isAssociatedWithApp(Application app) {
		ApplicationPolicy appPolicy = app.getAppPolicy();
		// Only applications with a transaction policy can match; the two finders decide whether
		// they are associated, and every other policy type gives false.
		if (appPolicy instanceof TransactionApplicationPolicy) {
			TransactionApplicationPolicy txPolicy = (TransactionApplicationPolicy)appPolicy;
			return finder.isAssociatedWithApp(txPolicy.getFinder());
		}
		return false;
	}

	@Override
	public boolean isAssociatedWithAppRightward(Application app) {
		return isAssociatedWithApp(app);
	}

	@Override
	public boolean isAssociatedForMap(ModelElement me) {
		// True as soon as any component's request metric manager associates the element with the
		// map.
		for (IRequestMetric fields : getRollupComponents()) {
			if (fields.getRequestMetricManager().isAssociatedForMap(me))
				return true;
		}
		return false;
	}

	@Override
	public boolean isAssociatedForTable(ModelElement me) {
		return false;
	}

	@Override
	public boolean isRemoved() {
		return false;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RequestRollupMetric)) return false;
		RequestRollupMetric rrm = (RequestRollupMetric) obj;
		// The model graph must be the same object, while finders are compared with equals;
		// hashCode combines the same two parts, so equal instances hash alike.
		return this.modelGraph == rrm.modelGraph && finder.equals(rrm.finder);
	}
	
	@Override
	public int hashCode() {
		return modelGraph.hashCode() ^ finder.hashCode();
	}
	
	@Override
	public void encodeIdentifyingInformation(DataOutputStream out) throws IOException {
		// Writes the version and then the finder serialized to a string, in the order
		// findByIdentifyingInformation reads them back.
		out.writeInt(IdentifyingInformationVersion);
		out.writeUTF(IOUtils.serializeToString(finder));
	}
	
	@Override
	public MetricSource findByIdentifyingInformation(DataInputStream in) throws IOException {
		// Decodes against this instance's own model graph.
		return findByIdentifyingInformation(modelGraph, in);
	}
	public static MetricSource findByIdentifyingInformation(ModelGraph mg, DataInputStream in) throws IOException {
		int version = in.readInt();
		// Any other version throws before the finder string is read.
		if (version != IdentifyingInformationVersion) throw new IdentifyingInformationVersionException("Unexpected IdentifyingInformationVersion for "
																+ "ProcessPool: "+version);
		ATxMetricFieldsFinder finder = (ATxMetricFieldsFinder) IOUtils.deserializeFromString(in.readUTF());
		// The rebuilt instance has no cached components and equals any instance with the same
		// graph whose finder equals the decoded one.
		return new RequestRollupMetric(mg, finder);
	}

	public AverageResponseTimeMetric createArtMetric() {
		// Each call returns a new wrapper over this rollup.
		return new ArtMetric(this);
	}
	@SuppressWarnings({"rawtypes","unchecked"})
	@Override
	public MetricField getMetricField(MetricDisplayInformation field) {
		// For any requested field, the metric field wraps an average response time metric over
		// this rollup rather than the rollup itself.
		AverageResponseTimeMetric artMetric = createArtMetric();
		return new MetricField(artMetric, field);
	}
}
