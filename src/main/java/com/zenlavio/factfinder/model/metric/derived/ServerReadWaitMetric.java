package com.zenlavio.factfinder.model.metric.derived;

import com.zenlavio.ms.alerts.metric.MetricSource;

/**
 * A rollup of server read wait times, which only approximate server time.
 * Its data is therefore always reported as approximate.
 *
 */
public class ServerReadWaitMetric extends RollupMetric {
	public static final long serialVersionUID = 3218818474566296573L;

	public ServerReadWaitMetric(RollupMetricFinder finder, MetricSource source) {
		super(finder, source);
	}
	
	/**
	 * Unconditional: returns true even when the rollup has no data.
	 */
	@Override
	public boolean isDataApproximate() {
		return true;
	}
}
