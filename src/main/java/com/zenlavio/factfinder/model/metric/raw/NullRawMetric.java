/*
 * Extends the empty metric with the raw-metric operations, all returning null, false or nothing,
 * except addDataPoint.
 */
package com.zenlavio.factfinder.model.metric.raw;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;

/**
 * Implements an empty raw metric that holds no data and does nothing. Thread-safe.
 */
public class NullRawMetric <T extends RawDataPointField> extends NullMetric implements IRawMetric<T> {
   public static final long serialVersionUID = 4930092361684512597L;

   /**
    * Raw-typed so that one instance serves every field type T.
    */
   private static final NullRawMetric Singleton = new NullRawMetric();

   private NullRawMetric() {
      super();
   }

   public static IRawMetric emptyMetric() {
      return Singleton;
   }


   public Number getMostRecentValue(MetricDisplayInformation scalar) {
      return null;
   }

   public IEventNode getMostRecentDataPoint() {
      return null;
   }

   /**
    * Adding data is refused with UnsupportedOperationException, whereas tick and stasis silently
    * do nothing.
    */
   public void addDataPoint(IEventNode mostRecentDataPoint, long now) {
      throw new UnsupportedOperationException();
   }

   public boolean hasRecentData() {
      return false;
   }

   public void stasis() {
   }

   public void tick(long timeSinceEpoch) {
   }

   /**
    * Returns null rather than an empty array.
    */
   public T[] getFields() {
      return null;
   }
}
