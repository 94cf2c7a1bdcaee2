/*
 * A rollup metric whose component finder and source are both supplied by the caller, stored
 * unchanged and returned as given; the rollup behaviour comes from ARollupMetric.
 */
package com.zenlavio.factfinder.model.metric.derived;

import com.zenlavio.ms.alerts.metric.MetricSource;

public class RollupMetric extends ARollupMetric {
	public static final long serialVersionUID = -7791045451871347059L;
	private final RollupMetricFinder finder;
	private final MetricSource source;

	public RollupMetric(RollupMetricFinder finder, MetricSource source) {
		this.finder = finder;
		this.source = source;
	}

	@Override
	public RollupMetricFinder getFinder() {
		return finder;
	}

	@Override
	public MetricSource getSource() {
		return source;
	}
}
