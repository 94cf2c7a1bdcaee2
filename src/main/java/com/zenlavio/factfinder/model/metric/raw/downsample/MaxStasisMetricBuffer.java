/*
 * Adds a separate per-field series of downsample maxima to the frozen long-valued metric buffer.
 * The constructor keeps the raw bytes of each max buffer, but only for fields that use one.
 * getMaxSeries tries the inherited lookup first and falls back to these bytes only when that
 * returns null, then translates the values into the requested unit.
 */
package com.zenlavio.factfinder.model.metric.raw.downsample;

import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.util.bits.CompressedCircularBuffer;
import com.zenlavio.util.bits.RleBitSets;

import java.util.Arrays;
import java.util.List;

public class MaxStasisMetricBuffer<T extends RawDataPointField> extends LongStasisMetricBuffer<T> {

  public static final long serialVersionUID = -8795464592169822458L;
  /**
   * Indexed by field ordinal. Entries for fields without a max buffer stay null, and getMaxSeries
   * reports those fields as having no series.
   */
  private final byte[][] field2maxes;

  public MaxStasisMetricBuffer(T[] fields, final CompressedCircularBuffer[] field2buffer, RleBitSets[] field2FinalBitSets,
                               final TimeSelection timeSelection, CompressedCircularBuffer[] field2maxes) {
    super(fields, field2buffer, field2FinalBitSets, timeSelection);
    this.field2maxes = new byte[fields.length][];
    for (RawDataPointField field : fields) {
      int index = field.ordinal();
      if (MetricUtils.usesMax(field)) {
        this.field2maxes[index] = field2maxes[index].getBuffer();
      }
    }
  }

  @Override
  public List<Number> getMaxSeries(T field, String distinctUnit) {
    List<Number> list = super.getMaxSeries(field, distinctUnit);
    if (list != null) {
      return list;
    }
    if (!MetricUtils.usesMax(field)) {
      return null;
    }
    byte[] maxes = field2maxes[field.ordinal()];
    if (maxes == null) {
      return null;
    }
    Number[] array = CompressedCircularBuffer.get(maxes, numDownsamples);
    MetricUtils.translate(array, field, distinctUnit);
    return Arrays.asList(array);
  }
}
