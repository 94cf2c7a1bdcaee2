/*
 * Alert rule that reads only the last value of a metric field's total series and passes it to the
 * traffic-light check. It describes values using the metric's aggregation and the traffic-light
 * analysis window. It is built from another MetricAlertRule through the superclass constructor.
 */
package com.zenlavio.ms.alerts.metric;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.ui.trafficlights.AppTrafficLightAnalyzer;
import com.zenlavio.ms.alerts.AlertActionHandler;
import com.zenlavio.util.NumberUtils;

import java.util.List;

public class AppTrafficLightRule extends MetricAlertRule
{
	public AppTrafficLightRule(MetricAlertRule multiTargetRule)
	{
		super(multiTargetRule);
	}

	@Override
	public String getValueDescription(String value)
	{
		String rval = getValueAndUnits(value);

		String aggDescription = MetricUtils.getAggregationDescription(getMetricDisplayInformation());

		// When the metric has no aggregation description, the result is the value with its units
		// alone. Otherwise it reads as "<aggregation> of <value> over the past <window>".
		if (aggDescription == null)
		{
			return rval;
		}

		return aggDescription + " of " + rval + " over the past " + AppTrafficLightAnalyzer.TrafficLightAnalysisTime;
	}

	@Override
	public void checkSamples(MetricField metricField, AlertActionHandler handler, long ts)
	{
		IMetric metric = metricField.metric;

		// A metric that lacks this field is skipped, so the handler sees nothing for it.
		if (metric.hasField(metricField.mdi))
		{
			double value = takeMeasurement(metricField);
			checkValueForTrafficLight(handler, ts, metric, value);
		}
	}

	protected double takeMeasurement(MetricField<IMetric> metricField)
	{
		List list = metricField.metric.getTotalSeries(metricField.mdi);

		// A null or empty series measures 0.0. Otherwise, for a series [3, 7, 9], the measurement
		// is 9, converted through getZeroIfNullDouble.
		if ((list != null) && (!list.isEmpty()))
		{
			Number n = (Number) list.get(list.size() - 1);

			return NumberUtils.getZeroIfNullDouble(n);
		}

		return 0.0D;
	}

	public static final long serialVersionUID = 2619286037090410395L;
}
