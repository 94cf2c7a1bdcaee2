/*
 * Specializes the application traffic-light rule to measure average response time over a fixed
 * one-minute window and to mention that window when it describes values. Other metrics fall back
 * to the parent's measurement.
 */
package com.zenlavio.ms.alerts.metric;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.util.NumberUtils;

public class SlaTrafficLightRule extends AppTrafficLightRule {
   public static final long serialVersionUID = 8331516783275442399L;
   public static final Duration SPAN;

   public SlaTrafficLightRule(MetricAlertRule metricAlertRule) {
      super(metricAlertRule);
   }

   /**
    * With an aggregation description such as Average, a value of 120 and units ms, the result is
    * Average of 120 ms over the past plus the span's text; without a description, it is just the
    * value and units.
    */
   public String getValueDescription(String value) {
      String valueAndUnits = this.getValueAndUnits(value);
      String aggregationDescription = MetricUtils.getAggregationDescription(this.getMetricDisplayInformation());
      return aggregationDescription == null ? valueAndUnits : aggregationDescription + " of " + valueAndUnits + " over the past " + SPAN.toString();
   }

   protected double takeMeasurement(MetricField<IMetric> metricField) {
      IMetric metric = metricField.metric;
      // The special path needs all three: an AverageResponseTimeMetric, the field present on it,
      // and the field being exactly the AverageResponseTime constant, compared by identity.
      if (!(metric instanceof AverageResponseTimeMetric) || !metric.hasField(metricField.mdi) || metricField.mdi != MetricDisplayInformation.MetricType.AverageResponseTime) {
         return super.takeMeasurement(metricField);
      } else {
         AverageResponseTimeMetric averageResponseTimeMetric = (AverageResponseTimeMetric)metric;
         // Reads the scalar over SPAN's ticks; a missing value becomes 0.0 rather than skipping
         // the measurement.
         Double value = (Double)averageResponseTimeMetric.getScalar(metricField.mdi, SPAN.getTicks());
         return NumberUtils.getZeroIfNullDouble(value);
      }
   }

   static {
      // Set in the static initializer, so SPAN is ready before any instance measures or describes
      // a value.
      SPAN = Duration.ONE_MINUTE;
   }
}
