/*
 * A deprecated metric alert rule that cannot be used. Its copy constructor and its sample check
 * both throw UnsupportedOperationException, and its value description returns the given text
 * unchanged.
 */
package com.zenlavio.ms.alerts.metric;

import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.ms.alerts.AlertActionHandler;

@SuppressWarnings("deprecation")
@Deprecated
public class SmoothingMetricAlertRule extends MetricAlertRule {
	public static final long serialVersionUID = 3495703602525909977L;

	@Deprecated
	public SmoothingMetricAlertRule(MetricAlertRule copyFrom) {
		super(copyFrom);
		// The superclass copy runs first and then construction fails, so callers never get an
		// instance back from this constructor.
		throw new UnsupportedOperationException("SmoothingMetricAlertRule is deprecated");
	}

	@Override
	public String getValueDescription(String valueAndUnits) {
		return valueAndUnits;
	}
	
	@Override
	public void checkSamples(MetricField metricField, AlertActionHandler handler, long windowTimeStamp) {
		throw new UnsupportedOperationException("SmoothingMetricAlertRule is deprecated");
	}
}
