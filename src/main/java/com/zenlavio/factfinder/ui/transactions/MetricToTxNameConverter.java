/*
 * Wraps a rollup metric so lists and combo boxes display and sort it by its request pattern or
 * regex name.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;

public class MetricToTxNameConverter implements Comparable<MetricToTxNameConverter> {
	RequestRollupMetric metric;
	
	public MetricToTxNameConverter(RequestRollupMetric metric) {
		this.metric = metric;
	}
	
	public RequestRollupMetric getMetric() {
		return metric;
	}

	public String toString() {
		return metric.getMetricsFinder().getName_RequestPatternOrRegex();
	}

	@Override
	public int compareTo(MetricToTxNameConverter other) {
		// Ordering ignores case by lowercasing both names, so "abc" sorts before "ABD" and "Foo"
		// compares equal to "foo".
		return this.toString().toLowerCase().compareTo(other.toString().toLowerCase());
	}
}
