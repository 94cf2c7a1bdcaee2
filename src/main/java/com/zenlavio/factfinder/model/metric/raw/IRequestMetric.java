package com.zenlavio.factfinder.model.metric.raw;

import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;

/**
 * A raw metric tied to a request source and its request metric manager.
 */
public interface IRequestMetric <T extends RawDataPointField> extends IRawMetric<T> {
   public RequestMetricSource getSource();

   /**
    * Returns a request manager if one can be reconstructed. 
    */
   public RequestMetricManager getRequestMetricManager();

   /**
    * The request id passed to MetricFactory.createRequestMetric.
    */
   public long getRequestId();
}
