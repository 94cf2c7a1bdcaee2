/*
 * Records event values in compressed circular buffers, one per field, indexed by the field's
 * ordinal. add appends to every buffer and replaceMostRecent overwrites the last entry. Either one
 * writes a null entry when the event lacks the field and adjusts a per-field counter from the
 * buffer's return value. Queries read the last size entries, translate the raw longs into the
 * requested units and return null when a field's counter is zero.
 */
package com.zenlavio.factfinder.model.metric.raw;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.util.bits.CompressedCircularBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * MetricBuffer that operates on input <code>EventNodes</code> and uses compressed circular
 * buffers to keep a rolling window of values
 */
public class NewLiveMetricBuffer<T extends RawDataPointField> extends QueryableMetricBuffer<T> {
   public static final long serialVersionUID = 5598855820217707840L;

   /**
    * Bitset with only bit 0 set.
    */
   private static final BitSet OneBitSet = new BitSet(1); static { OneBitSet.set(0); }

   /**
    * Ordinals index both ccbs and nonNullEntryCounts, so each field's ordinal must lie below
    * fields.length.
    */
   private final T[] fields;
   private final CompressedCircularBuffer[] ccbs;

   /**
    * Number of non-null entries that we've recorded for this metric.
    */
   private final char[] nonNullEntryCounts;
   /**
    * The size to shrink the ccbs to.
    */
   private final char size;

   /**
    * @param size number of entries to keep; stored as an unsigned 16-bit value
    */
   public NewLiveMetricBuffer(final T[] fields, final int size) {
      this.fields = fields;
      this.ccbs = new CompressedCircularBuffer[fields.length];
      this.nonNullEntryCounts = new char[fields.length];
      // Only the low 16 bits are kept, so a size of 65,537 is stored as 1.
      this.size = (char) (size & 0xFFFF);
      for (int i=0; i<ccbs.length; i++) {
         this.ccbs[i] = new CompressedCircularBuffer(size);
      }
   }

   public void add(final IEventNode msg) {
      for (final T field: fields) {
         final int index = field.ordinal();
         // Every field's buffer receives exactly one append or appendNull call per event, which
         // keeps the buffers in step by position.
         if (MetricUtils.hasValue(field, msg)) {
            final long value = MetricUtils.getValueNoCheck(field, msg);
            if (!ccbs[index].append(value)) 
               nonNullEntryCounts[index]++;
         } else if (ccbs[index].appendNull()) {
            nonNullEntryCounts[index]--;
         }
      }
   }

   public void replaceMostRecent(final IEventNode msg) {
      for (final T field: fields) {
         final int index = field.ordinal();
         // Same per-field pattern as add, but the last entry is overwritten instead of a new one
         // being added.
         if (MetricUtils.hasValue(field, msg)) {
            final long value = MetricUtils.getValueNoCheck(field, msg);
            if (!ccbs[index].replaceLast(value)) 
               nonNullEntryCounts[index]++;
         } else if (ccbs[index].replaceLastWithNull()) {
            nonNullEntryCounts[index]--;
         }
      }
   }

   public int getEntryCount(T field) {
      return nonNullEntryCounts[field.ordinal()];
   }

   public Number getNumericMax(T field, String units) {
      Number[] numbers = getRawNumbers(field);
      if (numbers == null)
         return null;

      // Null entries are skipped and the scan starts from 0, so [3, null, 7] gives a raw max of 7,
      // while only negative values give 0.
      long max = 0;
      for (Number n: numbers) {
         if (n != null) {
            if (n.longValue() > max) {
               max = n.longValue();
            }
         }
      }
      Number retval = MetricUtils.translate(max, field, units);
      return retval;
   }

   @Override
   public List<Number> getAverageSeries(List<T> fields, String units) {
      Number[] numbers = getRawNumbers(fields);
      if (numbers == null)
         return null;

      // Converts the raw values to the requested units before wrapping, and Arrays.asList returns
      // a fixed-size list backed by this array.
      MetricUtils.translate(numbers, fields, units);
      //TODO do I need a safeCopy() on this array? It seems to dynamically change otherwise?
      return Arrays.asList(numbers); 
   }

   @Override
   public List<Number> getMaxSeries(T field, String units) {
      //TODO impl
      return getAverageSeries(field, units);
   }

   @Override
   public List<Number> getTotalSeries(List<T> fields, String units) {
      //TODO impl
      return getAverageSeries(fields, units);
   }

   @Override
   public List<Downsample> getValueSeries(List<T> fields, String units) {
      Number[] numbers = getRawNumbers(fields);
      if (numbers == null)
         return null;

      MetricUtils.translate(numbers, fields, units);
      List<Downsample> list = new ArrayList<Downsample>(numbers.length);
      // Each translated number becomes one Downsample. Null gives Empty and max-downsampled fields
      // give MaxDS. Otherwise a Double or Float gives DoubleDS with the value passed as both
      // arguments, and anything else gives LongDS. Every non-empty entry carries OneBitSet.
      for (final Number n: numbers)
         if (n == null)
            list.add(Downsample.Empty);
         else if (MetricUtils.downsamplesAsMax(fields))
            list.add(new Downsample.MaxDS(n.longValue(), OneBitSet));
         else
            if (n instanceof Double ||
            n instanceof Float)
               list.add(new Downsample.DoubleDS(n.doubleValue(), n.doubleValue(), OneBitSet));
            else
               list.add(new Downsample.LongDS(n.longValue(), n.longValue(), OneBitSet));
      return list;
   }

   /**
    * Shrinks the CCBs to the actual size and returns this
    */
   public IMetricBuffer<T> stasis() {
      // Trimming happens in place on the same buffers, so the live instance itself becomes the
      // compacted one.
      for (CompressedCircularBuffer ccb: ccbs)
         ccb.trimToSize(size);

      return this;
   }

   @Override
   protected long getRawSum(T field) {
      // Uses the buffer's own rolling sum rather than reading the entries.
      return ccbs[field.ordinal()].rollingSum();
   }

   @Override
   protected Number[] getRawNumbers(T field) {
      // A zero entry count yields null, which getNumericMax passes on as null; otherwise the last
      // size entries are read.
      return getEntryCount(field) > 0 ? ccbs[field.ordinal()].get(size) : null;
   }
}
