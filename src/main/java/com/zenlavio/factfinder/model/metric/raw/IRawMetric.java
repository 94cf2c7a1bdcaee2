package com.zenlavio.factfinder.model.metric.raw;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;

/**
 * Supports receiving and storing raw fields
 */
public interface IRawMetric <T extends RawDataPointField> extends IMetric {
   /**
    * The raw fields held by this metric. NullRawMetric returns null here.
    */
   public T[] getFields();

   public void addDataPoint(IEventNode mostRecentDataPoint, final long now);

   /**
    * Metric ignores the argument and counts one tick per call.
    */
   public void tick(long now);

   /**
    * Compacts stored data once no further live updates are expected.
    */
   public void stasis();

   /**
    * Returns the most recent value 
    * @return null if there was no data point or if the most recent data point didn't have the field
    */
   public Number getMostRecentValue(MetricDisplayInformation scalar);

   /**
    * @return null if there was no data point
    */
   public IEventNode getMostRecentDataPoint();

   /**
    * @return true if there was recent data
    */
   public boolean hasRecentData();
}
