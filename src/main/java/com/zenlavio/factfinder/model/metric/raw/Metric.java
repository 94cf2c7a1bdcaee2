package com.zenlavio.factfinder.model.metric.raw;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.factfinder.model.metric.raw.downsample.DownsamplingMetricBuffer;
import com.zenlavio.factfinder.model.metric.raw.downsample.MaxDownsamplingMetricBuffer;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.NumberUtils;

import java.util.List;

/**
 * Stores a time series of metric data points by maintaining a data buffer. Metric 
 * data points may be sparse.
 */
public class Metric<T extends RawDataPointField> implements IRawMetric<T> {
   public static final long serialVersionUID = 3658504713242688595L;

   /**
    * Number of ticks after which we should add a NULL to the buffer <i>if</i> we
    * don't already have data. Met when {@link #ticksSinceLastDataPoint} reaches N.
    */
   public static final int TICKS_BEFORE_NULL = 2;

   /**
    * Static, so these counts are shared by every Metric and only gate debug logging.
    */
   private static int numCallsZeroWidth = 0;
   private static int numCallsUnexpectedNulls = 0;   

   private final FieldTranslator<T> fieldTranslator;
   protected final MetricSource source;

   /**
    * Only created dynamically on {@link #addDataPoint(IEventNode, long) first addDataPoint} 
    */
   private IMetricBuffer<T> data;
   /**
    * Needed when the currentRange is large to properly adjust account for an older datapoint 
    * becoming replaced by a newer one
    */
   protected IEventNode mostRecentDataPoint;
   /**
    * The number of ticks skipped since the last Event was seen. The data for
    * the most recent EventNode counts against this counter. Use this count
    * to see if we should add a new null or replace the data point.
    */
   private char ticksSinceLastDataPoint;
   /**
    * The nulls added since the last time we added a value. Needed to detect 
    * sub-second data points and skip handling them.
    */
   private char nullsSinceLastAdd;

   public Metric(FieldTranslator<T> fieldTranslator, MetricSource source) {
      this.fieldTranslator = fieldTranslator;
      this.source = source;
   }

   /**
    * Shares the same buffer object, not a copy, so data added through either metric lands in one
    * buffer.
    */
   public Metric(Metric<T> metric, MetricSource source) {
      this(metric.fieldTranslator, source);
      this.data = metric.data;
      this.mostRecentDataPoint = metric.mostRecentDataPoint;
      this.ticksSinceLastDataPoint = metric.ticksSinceLastDataPoint;
      this.nullsSinceLastAdd = metric.nullsSinceLastAdd;
   }

   @Override
   public boolean isDataApproximate() {
      return false;
   }

   public MetricSource getSource() {
      return source;
   }

   public IMetricBuffer<T> getMetricBuffer() {
      return data;
   }

   public T[] getFields() {
      return this.fieldTranslator.getFields();
   }

   /**
    * The buffer is created on the first call only, so later changes to the time selection do not
    * affect it.
    */
   public void addDataPoint(final IEventNode mostRecentDataPoint, final long now) {
      faultInDataBuffer(getFields(), now);

      final int dataWidthTicks = MetricUtils.getNumTicksWide(mostRecentDataPoint);
      // A consecutive point may cover tick slots that tick() already padded with nulls. Comparing
      // the null count to the point's width decides between overwriting the last slot and
      // appending.
      if (MetricUtils.isConsecutive(this.mostRecentDataPoint, mostRecentDataPoint)) {
         // we may have a non-zero null count but replaceMostRecent may not be safe if the event continues past the end of the 
         // currently displayed bars. We also may have a null count that is much smaller than the current width of the data.

         //TODO handle multiple arrivals within 1 tick. Must discount actual tick diff (i.e. data width * diff between start times)

         if (dataWidthTicks <= 0) {
            // A zero-width point is dropped before the tick counters are reset, so padding
            // continues as if it never arrived.
            numCallsZeroWidth++;
            // bitCount == 1 logs only on the 1st, 2nd, 4th, 8th, ... occurrence, keeping repeated
            // cases from flooding the log.
            if (Integer.bitCount(numCallsZeroWidth) == 1)
            printMessage("Metric narrow width", mostRecentDataPoint, numCallsZeroWidth);
            return; // don't count this as if it were an entire tick
         }

         // For example, with a point 2 ticks wide and 2 nulls added since the last point, the
         // newest null slot is overwritten. With 1 null, the point is appended.
         if (this.nullsSinceLastAdd == dataWidthTicks) {
            this.data.replaceMostRecent(mostRecentDataPoint);
         } else if (this.nullsSinceLastAdd == dataWidthTicks - 1) {
            this.data.add(mostRecentDataPoint);
         } else {
            numCallsUnexpectedNulls++;
            if (Integer.bitCount(numCallsUnexpectedNulls) == 1)
            printMessage("Metric unexpected nulls", mostRecentDataPoint, numCallsUnexpectedNulls);
            // not sure if we should replaceMostRecent and throw away old data or just add here
            this.data.add(mostRecentDataPoint);
         }
      } else {
         this.data.add(mostRecentDataPoint);
      }

      // Resetting both counters restarts null padding and marks the data as recent again.
      this.mostRecentDataPoint = mostRecentDataPoint;
      this.ticksSinceLastDataPoint = 0;
      this.nullsSinceLastAdd = 0;
   }

   /**
    * Does nothing unless debug logging is on. DataWidth is the stop time minus the start time, not
    * a tick count.
    */
   private void printMessage(String prefix, IEventNode mostRecentDataPoint, int num) {
      if (!Globals.Log.isDebugEnabled())
         return;

      StringBuilder msg = new StringBuilder();
      msg.append(String.format("%s Count=%d DataWidth=%d RecentNulls=%d DataType=%s",
            prefix,
            num,
            MetricUtils.getStopTime(mostRecentDataPoint) - MetricUtils.getStartTime(mostRecentDataPoint),
            (int) this.nullsSinceLastAdd,
            mostRecentDataPoint.getClass().getSimpleName()));
      if (this.source != null) {
         msg.append(" ").append(this.source.getName());
         Machine machine = this.source.getMachine();
         if (machine != null)
         msg.append(String.format(" %s (%s)", 
               machine.getName(), 
               machine.getAbbrvOperatingSystemVersion()));
      }

      Globals.Log.debug(msg.toString());
   }

   /**
    * With TICKS_BEFORE_NULL of 2, the first tick after a point adds nothing. The second and every
    * later tick each add one null. Nothing is counted before the first point creates the buffer.
    */
   public void tick(final long deltaTicks) {
      if (this.data == null)
         return;
      this.ticksSinceLastDataPoint++;
      if (this.ticksSinceLastDataPoint >= TICKS_BEFORE_NULL) {
         this.data.add(null);
         this.nullsSinceLastAdd++;
      }
   }

   /**
    * Reassigns data because stasis() may return a different buffer.
    */
   public void stasis() {
      if (this.data != null)
         this.data = data.stasis();
   }

   /**
    * Faults in data buffer if needed.
    */
   private void faultInDataBuffer(final T[] fields, final long now) {
      if (this.data == null) {
         this.data = createDataBuffer(fields, now);
      }
   }

   /**
    * Downsampling picks the max variant if any field uses max. Otherwise a live buffer holds one
    * entry per tick width.
    */
   protected IMetricBuffer<T> createDataBuffer(final T[] fields, final long now) {
      return getTimeSelection().isDownsamplingEnabled() ?
            MetricUtils.anyFieldUsesMax(fields) ?
                  new MaxDownsamplingMetricBuffer<T>(fields, getTimeSelection(), now) : 
                     new DownsamplingMetricBuffer<T>(fields, getTimeSelection(), now) :
                        new NewLiveMetricBuffer<T>(fields, getTimeSelection().getTickWidth());
   }

   public Number getMax(MetricDisplayInformation scalar) {
      if (this.data == null)
         return null;

      // Only single-field scalars are supported. A scalar mapped to several fields throws
      // IllegalArgumentException.
      if (hasField(scalar)) {
         final List<T> fields = getFields(scalar);
         //TODO support multiple raw fields
         if (fields.size() != 1)
            throw new IllegalArgumentException("Metric getMax() does not support multiple raw fields " + scalar);
         final T field = fields.get(0);
         return this.data.getNumericMax(field, getUnits(scalar));
      } else
         return null;
   }

   public Number getSum(MetricDisplayInformation scalar) {
      if (this.data == null)
         return null;

      if (hasField(scalar)) {
         final List<T> fields = getFields(scalar);
         return this.data.getNumericSum(fields, getUnits(scalar));
      } else
         return null;
   }

   /**
    * The sum is divided by the entry count, e.g. sum 30 over 4 entries gives 7.5. Zero entries
    * give 0.0, and a null sum gives null.
    */
   public Number getAverage(MetricDisplayInformation scalar) {
      if (this.data == null)
         return null;

      if (hasField(scalar)) {
         final List<T> fields = getFields(scalar);
         final Number sum = this.data.getNumericSum(fields, getUnits(scalar));
         if (sum == null)
            return null;
         else {
            final int num = getDataPointCount(scalar, fields);
            if (num == 0)
               return NumberUtils.DoubleZero;
            return NumberUtils.valueOf(sum.doubleValue() / num);
         }
      } else
         return null;
   }

   public Number getReportValue(MetricDisplayInformation scalar) {
      return MetricUtils.getReportValue(this, scalar);
   }

   public boolean hasField(MetricDisplayInformation metricScalar) {
      return fieldTranslator.getField(metricScalar) != null;
   }

   public List<Downsample> getValueSeries(MetricDisplayInformation scalar) {
      if (this.data == null)
         return null;

      if (hasField(scalar)) { 
         final List<T> fields = getFields(scalar);
         return this.data.getValueSeries(fields, getUnits(scalar));
      } else {
         return null;
      }
   }

   public List<Number> getAverageSeries(MetricDisplayInformation scalar) {
      if (this.data == null)
         return null;

      if (hasField(scalar)) { 
         final List<T> fields = getFields(scalar);
         return this.data.getAverageSeries(fields, getUnits(scalar));
      } else {
         return null;
      }
   }

   public List<Number> getTotalSeries(MetricDisplayInformation scalar) {
      if (this.data == null)
         return null;

      if (hasField(scalar)) { 
         final List<T> fields = getFields(scalar);
         return this.data.getTotalSeries(fields, getUnits(scalar));
      } else {
         return null;
      }
   }

   /**
    * Returns a {@link List} of the maximum value in each bucket of time
    */
   public List<Number> getMaxSeries(MetricDisplayInformation scalar) { 
      if (this.data == null)
         return null;

      // Like getMax, this accepts exactly one field per scalar.
      if (hasField(scalar)) { 
         final List<T> fields = getFields(scalar);
         //TODO support multiple raw fields
         if (fields.size() != 1)
            throw new IllegalArgumentException("Metric getMaxSeries() does not support multiple raw fields " + scalar);

         final T field = fields.get(0);
         return this.data.getMaxSeries(field, getUnits(scalar));
      } else {
         return null;
      }
   }

   /**
    * Returns null once the data is stale (see hasRecentData) or when none of the fields are
    * present in the last point.
    */
   public Number getMostRecentValue(MetricDisplayInformation scalar) {
      if (!hasRecentData())
         return null;

      if (hasField(scalar)) {
         final List<T> fields = getFields(scalar);

         // we may have multiple fields that we want to sum up
         long raw = 0;
         boolean seenNonNull = false;
         for (final T field: fields) {
            if (MetricUtils.hasValue(field, mostRecentDataPoint)) {
               seenNonNull = true;

               final long rawValue = MetricUtils.getValueNoCheck(field, mostRecentDataPoint);
               raw += rawValue;
            }
         }

         if (!seenNonNull)
            return null;

         return MetricUtils.translate(raw, fields, getUnits(scalar));
      } else
         return null;
   }

   public IEventNode getMostRecentDataPoint() {
      return this.mostRecentDataPoint;
   }

   /**
    * Stays true until a second null is padded. With TICKS_BEFORE_NULL of 2, that is the third tick
    * without data.
    */
   public boolean hasRecentData() {
      // if we're replaying older data, we may not have data but if we have nulls then our data must be older than TICKS_BEFORE_NULL
      return this.data != null && this.mostRecentDataPoint != null && this.nullsSinceLastAdd <= 1;
   }

   public boolean hasNonZeroData(MetricDisplayInformation metricScalar) {
      if (this.data == null)
         return false;

      if (hasField(metricScalar)) {
         final List<T> fields = getFields(metricScalar);
         for (final T field: fields) {
            if (this.data.hasNonZeroData(field))
               return true;
         }
      }
      return false;
   }

   /**
    * Unlike the other scalar queries, this does not check hasField first. An unmapped scalar
    * throws IllegalStateException from getFields.
    */
   public boolean hasData(MetricDisplayInformation metricScalar) {
      if (this.data == null)
         return false;

      final List<T> fields = getFields(metricScalar);
      for (final T field: fields)
         if (this.data.getEntryCount(field) > 0)
            return true;
      
      return false;
   }

   /**
    * Returns true if there is any data
    */
   public boolean hasData() {
      if (this.data == null)
         return false;

      final T[] fields = getFields();
      for (final T field: fields)
         if (this.data.getEntryCount(field) > 0)
            return true;
      
      return false;
   }

   /**
    * Requires a non-null source with a model graph.
    */
   private TimeSelection getTimeSelection() {
      return source.getModelGraph().getTimeSelection();
   }

   public int getDataPointCount(MetricDisplayInformation scalar) {
      if (this.data == null)
         return 0;

      return hasField(scalar) ?
            getDataPointCount(scalar, getFields(scalar)) : 0;
   }

   /**
    * @return count of undownsampled events
    */
   private int getDataPointCount(MetricDisplayInformation scalar, final List<T> fields) {
      final int num = this.data.getEntryCount(fields.get(0));
      for (int i=1; i<fields.size(); i++) {
         if (num != this.data.getEntryCount(fields.get(i)))
            throw new IllegalStateException("Can't getDataPointCount on fields with different entry counts " + scalar);
      }
      return num;
   }

   private List<T> getFields(MetricDisplayInformation metricScalar) {
      List<T> list = fieldTranslator.getField(metricScalar);
      if (list == null)
         throw new IllegalStateException("Tried to convert " + metricScalar + " " + fieldTranslator.getCsvCategory() + " " + source.getClass().getSimpleName());
      return list;
   }

   private static String getUnits(MetricDisplayInformation scalar) {
      return scalar.getShortUnitsName();
   }

   public String getCsvCategory() {
      return fieldTranslator.getCsvCategory();
   }
}
