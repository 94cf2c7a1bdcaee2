/*
 * Supplies one shared placeholder metric that has no fields and no data: every value, series and
 * source query returns null, and every check returns false.
 */
package com.zenlavio.factfinder.model.metric.raw;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.util.List;

public class NullMetric implements IMetric {
   public static final long serialVersionUID = 3443609259854066598L;
   /**
    * Created once at class load, and emptyMetric always returns this same instance.
    */
   private static final NullMetric Singleton = new NullMetric();

   /**
    * Protected rather than private so that NullRawMetric can extend it.
    */
   protected NullMetric() {
   }

   public static IMetric emptyMetric() {
      return Singleton;
   }

   /**
    * Reports no field for any scalar, including null.
    */
   public boolean hasField(MetricDisplayInformation metricScalar) {
      return false;
   }

   public List<Downsample> getValueSeries(MetricDisplayInformation scalar) {
      return null;
   }

   public Number getAverage(MetricDisplayInformation scalar) {
      return null;
   }

   public Number getMax(MetricDisplayInformation scalar) {
      return null;
   }

   public Number getSum(MetricDisplayInformation scalar) {
      return null;
   }

   public Number getReportValue(MetricDisplayInformation scalar) {
      return null;
   }

   /**
    * Both hasData overloads and hasNonZeroData report false, matching a metric that never stored
    * data.
    */
   public boolean hasData() {
      return false;
   }

   public boolean hasData(MetricDisplayInformation scalar) {
      return false;
   }

   public boolean hasNonZeroData(MetricDisplayInformation metricScalar) {
      return false;
   }

   public boolean isDataApproximate() {
      return false;
   }

   /**
    * No source is attached, so callers reading the source must handle null.
    */
   public MetricSource getSource() {
      return null;
   }

   public List<Number> getAverageSeries(MetricDisplayInformation scalar) {
      return null;
   }

   public List<Number> getTotalSeries(MetricDisplayInformation fields) {
      return null;
   }

   public List<Number> getMaxSeries(MetricDisplayInformation fields) {
      return null;
   }
}
