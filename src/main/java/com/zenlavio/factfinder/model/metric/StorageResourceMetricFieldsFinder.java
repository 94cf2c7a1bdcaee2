/*
 * Describes disk metric sources for alert rules, supporting only the rule type and resolution from
 * serialized identifying data. Every other operation throws UnsupportedOperationException,
 * including equals and hashCode.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.StorageResourceDisk;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;

public class StorageResourceMetricFieldsFinder extends MetricFieldsFinder {

	public static final long serialVersionUID = 6259964487171866799L;

	@Override
	public String getRuleType() {
		return "Disk";
	}

	@Override
	public Collection<MetricField> findMetricFields(ModelGraph graph, MetricDisplayInformation filter, boolean useFiltering) {
		// Callers must not ask this finder to collect fields or to test sources.
		throw new UnsupportedOperationException();
	}

	@Override
	public MetricSource findByIdentifyingInformation(ModelGraph graph, DataInputStream in) throws IOException {
		return StorageResourceDisk.findByIdentifyingInformation(graph, in);
	}
	
	@Override
	public boolean wouldFind(MetricSource metricSource) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRuleName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean equals(Object obj) {
		// Because equals and hashCode throw, instances must not be placed in hash-based
		// collections or compared.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int hashCode() {
		throw new UnsupportedOperationException();
	}

}
