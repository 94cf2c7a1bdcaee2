/*
 * An alert rule for transaction response times that checks one aggregated value taken over a
 * window of traffic-light ticks. The window width in ticks is fixed at construction. checkSamples
 * reads the metric's scalar for that many ticks and hands it to the inherited traffic-light check,
 * and getValueDescription describes the same window as a duration.
 */
package com.zenlavio.ms.alerts.metric;

import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.ms.alerts.AlertActionHandler;

@SuppressWarnings("deprecation")
public class TxTrafficLightRule extends MetricAlertRule {
	public static final long serialVersionUID = 8452716666002563664L;

	/**
	 * The number of traffic-light ticks the checked value covers; it also sets the window length
	 * shown in the description.
	 */
	private final int tickWidth;

	public TxTrafficLightRule(MetricAlertRule copyFrom, int tickWidth) {
		super(copyFrom);
		this.tickWidth = tickWidth;
	}

	@Override
	public ATxMetricFieldsFinder getMetricFinder() {
		return (ATxMetricFieldsFinder) super.getMetricFinder();
	}
	
	@Override
	public String getValueDescription(String value) {
		final String valueAndUnits = getValueAndUnits(value);
		final String metricAggName = MetricUtils.getAggregationDescription(getMetricDisplayInformation());
		// Without an aggregation description only the value and units are returned, with no window
		// text.
		if (metricAggName == null) {
			return valueAndUnits;
		}
		// each traffic light tick is 15 seconds
		return metricAggName + " of " + valueAndUnits + " over the past " + Duration.calculateDuration(tickWidth * 15000L);
	}
	
	@Override
	public void checkSamples(MetricField metricField, AlertActionHandler handler, long windowTimeStamp) {
		@SuppressWarnings("unchecked")
		final AverageResponseTimeMetric metric = (AverageResponseTimeMetric) metricField.metric;
		final Number mostRecentValue = metric.getScalar(metricField.mdi, tickWidth);
		// A null scalar means there is no value for the window, so nothing is checked and the
		// handler is not called.
		if (mostRecentValue == null) {
			return;
		}
		checkValueForTrafficLight(handler, windowTimeStamp, metric, mostRecentValue.doubleValue());
	}
}
