/*
 * Declares how raw metrics and request metrics are built from a field translator.
 */
package com.zenlavio.factfinder.model.metric.raw;

import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.io.BlueSerializable;

/** Used to create metrics **/
public interface MetricFactory extends BlueSerializable {

   public <T extends RawDataPointField> IRawMetric<T> createRawMetric(FieldTranslator<T> fieldTranslator, MetricSource source);

   /**
    * Request metrics take a request manager and a request id instead of a metric source.
    */
   public <T extends RawDataPointField> IRequestMetric<T> createRequestMetric(FieldTranslator<T> fieldTranslator,
         RequestMetricManager<T> requestMetricManager, long requestId);
}
