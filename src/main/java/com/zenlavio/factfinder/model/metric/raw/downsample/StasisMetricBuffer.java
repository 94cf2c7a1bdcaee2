/*
 * Holds a read-only, packed snapshot of per-field downsampled metric values, built once from
 * per-field compressed buffers and bit sets. The constructor copies every field's buffer into one
 * byte array behind a table of two-byte offsets, and it precomputes each field's entry count.
 * Queries find a field's values through offsetFor and getRawNumbers, translate units, and shape
 * the result into total, average, max or per-downsample series. The mutating calls all throw.
 */
package com.zenlavio.factfinder.model.metric.raw.downsample;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.raw.IMetricBuffer;
import com.zenlavio.factfinder.model.metric.raw.QueryableMetricBuffer;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.util.bits.CompressedCircularBuffer;
import com.zenlavio.util.bits.RleBitSets;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

public abstract class StasisMetricBuffer<T extends RawDataPointField>
        extends QueryableMetricBuffer<T> {

    /** Per-field offset table followed by the fields' compressed buffers. */
    final private byte[] buf;
    final private RleBitSets[] field2FinalBitSets;
    /**
     * Per ordinal, the sum of all downsample cardinalities, kept as an unsigned 16-bit char. A
     * zero makes getRawNumbers return null.
     */
    final private char[] field2NonDownsampledDataCount;
    final protected byte numDownsamples;

    public static final long serialVersionUID = 6715467401735237780L;

    public StasisMetricBuffer(T[] fields,
                              CompressedCircularBuffer[] field2buffer,
                              RleBitSets[] field2FinalBitSets,
                              final TimeSelection timeSelection) {

        this.field2FinalBitSets = field2FinalBitSets;
        this.field2NonDownsampledDataCount = new char[field2FinalBitSets.length];
        numDownsamples = (byte) (timeSelection.getNumDownsamples() & 0xff);
        for (RawDataPointField field : fields) {
            int i = field.ordinal();
            field2NonDownsampledDataCount[i] = (char) computeNonDownsampledDataCount(timeSelection, field2FinalBitSets[i]);
        }

        // Ordinals must fall in 0..fields.length-1, because each field's slot sits at ordinal*2 in
        // a table sized from the number of fields.
        int byteCount = 2 * fields.length;  // two offset bytes per ordinal
        for (RawDataPointField field : fields) {
            byteCount += field2buffer[field.ordinal()].getBuffer().length;
        }
        buf = new byte[byteCount];
        // Sorting by ordinal lays the buffers out in ordinal order, and it reorders the caller's
        // array in place. Lookups go through the offset table, so the sort only fixes the layout.
        Arrays.sort(fields, new Comparator<RawDataPointField>() {
            @Override
            public int compare(RawDataPointField field1, RawDataPointField field2) {
                return (field1.ordinal() - field2.ordinal());
            }
        });
        int currentOffset = 2 * fields.length;
        for (RawDataPointField field : fields) {
            int ordinal = field.ordinal();
            // Each start offset is written low byte first in two bytes, so it reads back exactly
            // only below 65536. Example: buffers of 10, 5 and 7 bytes get a 6-byte table and start
            // at 6, 16 and 21, for 28 bytes in all.
            buf[ordinal * 2] = (byte) (currentOffset & 0xff);
            buf[ordinal * 2 + 1] = (byte) ((currentOffset >> 8) & 0xff);
            byte[] fieldByteArray = field2buffer[ordinal].getBuffer();
            final int length = fieldByteArray.length;
            System.arraycopy(field2buffer[ordinal].getBuffer(), 0, this.buf,
                    currentOffset, length);
            currentOffset += length;
        }
    }

    /**
     * Adds up the cardinalities returned for the selection's downsample count. For cardinalities
     * 3, 0 and 2 the count is 5.
     */
    private static int computeNonDownsampledDataCount(final TimeSelection timeSelection, RleBitSets rleBitSets) {
        int count = 0;
        int[] cardinalities = rleBitSets.getCardinalities(timeSelection.getNumDownsamples());
        for (int c : cardinalities) {
            count += c;
        }
        return count;
    }

    /**
     * Rebuilds the two-byte offset written by the constructor. For example, stored bytes 0x2C then
     * 0x01 give 44 + 256 = 300.
     */
    private int offsetFor(T field) {
        int index = field.ordinal();
        return (0
                | (buf[index * 2] & 0xff)
                | (buf[index * 2 + 1] & 0xff) << 8);
    }

    @Override
    public List<Number> getAverageSeries(List<T> fields, String distinctUnit) {
        // Fields that downsample as maxima are not averaged; their stored values come back as the
        // total series instead.
        if (MetricUtils.downsamplesAsMax(fields)) {
            return getTotalSeries(fields, distinctUnit);
        }
        Number[] numbers = getRawNumbers(fields);
        if (numbers == null) {
            return null;
        }
        T firstField = fields.get(0);
        int[] cardinalities = field2FinalBitSets[firstField.ordinal()].getCardinalities(
                numbers.length);
        // Translation runs before division, and the counts come only from the first field's bit
        // sets. For example, a translated 12 over a count of 4 gives 3.0. A zero count gives
        // infinity or NaN in double arithmetic instead of throwing.
        MetricUtils.translate(numbers, fields, distinctUnit);
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i] != null) {
                numbers[i] = numbers[i].doubleValue() / (double) cardinalities[i];
            }
        }
        return Arrays.asList(numbers);
    }

    @Override
    public List<Number> getTotalSeries(List<T> fields, String distinctUnit) {
        Number[] numbers = getRawNumbers(fields);
        if (numbers == null) {
            return null;
        }
        MetricUtils.translate(numbers, fields, distinctUnit);
        return Arrays.asList(numbers);
    }

    @Override
    public List<Number> getMaxSeries(T field, String distinctUnit) {
        // Only fields whose stored values already are maxima yield a series here. The null
        // returned for other fields lets a subclass supply maxima from elsewhere.
        if (!MetricUtils.downsamplesAsMax(field)) {
            return null;
        }
        Number[] numbers = getRawNumbers(field);
        if (numbers == null) {
            return null;
        }
        MetricUtils.translate(numbers, field, distinctUnit);
        return Arrays.asList(numbers);
    }

    @Override
    public List<Downsample> getValueSeries(List<T> fields, String distinctUnit) {
        final Number[] totals = getRawNumbers(fields);
        if (totals == null) {
            return null;
        }
        // Maxima come from the first field only and may be null, in which case every entry uses 0.
        final List<Number> maxSeries = getMaxSeries(fields.get(0), distinctUnit);
        final BitSet[] bitSets = field2FinalBitSets[fields.get(0).ordinal()].getBitSets(
                totals.length);
        MetricUtils.translate(totals, fields, distinctUnit);
        // A lazy, read-only view. Each get builds a new Downsample from the captured arrays: Empty
        // for a null total, otherwise a max, double or long variant. The variant depends on the
        // field kind and on whether the translated total is a Double or Float.
        return new AbstractList<Downsample>() {
            public Downsample get(int i) {
                Number total = totals[i];
                if (total == null) {
                    return Downsample.Empty;
                }
                final BitSet bitSet = bitSets[i];
                Number max = (maxSeries != null && maxSeries.get(i) != null) ?
                        maxSeries.get(i) : Integer.valueOf(0);
                if (MetricUtils.downsamplesAsMax(fields)) {
                    return new Downsample.MaxDS(total.longValue(), bitSet);
                } else if (total instanceof Double || total instanceof Float) {
                    return new Downsample.DoubleDS(total.doubleValue(), max.doubleValue(), bitSet);
                } else {
                    return new Downsample.LongDS(total.longValue(), max.longValue(), bitSet);
                }
            }

            public int size() {
                return totals.length;
            }
        };
    }

    @Override
    public Number getNumericMax(T field, String distinctUnit) {
        List<Number> list = getMaxSeries(field, distinctUnit);
        if (list == null) {
            return null;
        }
        // Starts from 0, so a series that is empty, all null or all negative reports 0.0 rather
        // than null.
        double max = 0;
        for (Number number : list) {
            if (number != null && number.doubleValue() > max) {
                max = number.doubleValue();
            }
        }
        return Double.valueOf(max);
    }

    @Override
    public int getEntryCount(T field) {
        return field2NonDownsampledDataCount[field.ordinal()];
    }

    @Override
    protected Number[] getRawNumbers(T field) {
        if (getEntryCount(field) <= 0) {
            return null;
        }
        return CompressedCircularBuffer.get(buf, numDownsamples, offsetFor(field));
    }

    /**
     * These three methods throw, because the packed snapshot cannot take new events or be frozen
     * again.
     */
    @Override
    public void add(IEventNode event) {
        throw new UnsupportedOperationException("add() after stasis");
    }

    @Override
    public void replaceMostRecent(IEventNode event) {
        throw new UnsupportedOperationException("replaceMostRecent() after stasis");
    }

    @Override
    public IMetricBuffer<T> stasis() {
        throw new UnsupportedOperationException("stasis() after stasis");
    }

}
