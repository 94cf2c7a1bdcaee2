package com.zenlavio.factfinder.model.metric.raw;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.util.io.BlueSerializable;

import java.util.List;

/**
 * Stores the data points.
 * 
 * <p>Live buffers can be pushed into {@link #stasis() stasis} to compact them.
 */
public interface IMetricBuffer<T extends RawDataPointField> extends BlueSerializable {
   /**
    * Adds one entry
    */
   public void add(IEventNode msg);

   /**
    * Replaces the most recent entry
    */
   public void replaceMostRecent(IEventNode msg);

   /**
    * Compresses the data and transforms the live buffer into a smaller non-live buffer.
    */
   public IMetricBuffer<T> stasis();

   /**
    * Returns the number of entries for the field.
    */
   public int getEntryCount(T field);

   /**
    * Returns true if the data point has non-zero data.
    * @return false if no data is provided
    */
   public boolean hasNonZeroData(T field);

   /**
    * The fields must all be on the same event node
    * 
    * @return null if the fields are empty
    */
   public Number getNumericSum(List<T> fields, String units);

   /**
    * If the field has no data, null is returned
    */
   public Number getNumericSum(T field, String units);

   /**
    * If the field has no data, null is returned
    */
   public Number getNumericMax(T field, String units);

   /**
    * Returns the translated value for each entry in the metric buffer. If the field has no data,
    * null is returned.
    */
   public List<Downsample> getValueSeries(T field, String units);

   /**
    * @see #getValueSeries(RawDataPointField, String)
    */
   public List<Downsample> getValueSeries(List<T> fields, String units);

   /**
    * Returns the average value for each entry in the metric buffer. Average(x,y,z) == (x+y+z)/3 
    * 
    * <p>No defined order is given to the remaining numbers in the list. Hence, the average for
    * a field with [1,2,3] entries is EQUAL to a field with [3,2,1] entries. 
    * 
    * @return null if no data was found
    */
   public List<Number> getAverageSeries(T field, String units);

   /**
    * @see #getAverageSeries(RawDataPointField, String)
    */
   public List<Number> getAverageSeries(List<T> fields, String units);

   /**
    * Returns the total value for each entry in the metric buffer. Total(x,y,z) == (x+y+z) 
    * 
    * <p>No defined order is given to the remaining numbers in the list. Hence, the total for
    * a field with [1,2,3] entries is EQUAL to a field with [3,2,1] entries.
    * 
    * @return null if no data was found
    */
   public List<Number> getTotalSeries(T field, String units);

   /**
    * @see #getTotalSeries(RawDataPointField, String)
    */
   public List<Number> getTotalSeries(List<T> fields, String units);

   /**
    * Returns the max value for each entry in the metric buffer. 
    * 
    * <p>No defined order is given to the remaining numbers in the list. Hence, the max for
    * a field with [1,2,3] entries is EQUAL to a field with [3,2,1] entries.
    * 
    * @return null if no data was found
    */
   public List<Number> getMaxSeries(T field, String units);
}
