package com.zenlavio.factfinder.model.metric.raw.downsample;

import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.util.bits.CompressedCircularBuffer;
import com.zenlavio.util.bits.RleBitSets;

/**
 * Specialized version of stasis that stores the rolling sums as ints, because they
 * fit.
 *
 */
public class IntStasisMetricBuffer<T extends RawDataPointField> extends StasisMetricBuffer<T> {
    /** Serial Version UID. */
    public static final long serialVersionUID = 5263452572688408309L;

    /** field2 data storage of rolling sum. */
    private final int[] field2sum;

    /**
     * Constructor.
     * 
     * @param fields
     *            the fields stored
     * @param ccbs
     *            compressed buffers per field
     * @param field2FinalBitSets
     *            data presence per field
     * @param ts
     *            the time selection
     */
    public IntStasisMetricBuffer(final T[] fields, final CompressedCircularBuffer[] ccbs, final RleBitSets[] field2FinalBitSets, final TimeSelection ts) {
        super(fields, ccbs, field2FinalBitSets, ts);
        // Convert the rolling sums to ints.
        this.field2sum = new int[fields.length];
        for (RawDataPointField rdpf : fields) {
            // The narrowing cast relies on each rollingSum having passed fitsInInt, as
            // DownsamplingMetricBuffer.stasis checks; a larger value would wrap.
            field2sum[rdpf.ordinal()] = (int) ccbs[rdpf.ordinal()].rollingSum();
        }
    }

    @Override
    protected long getRawSum(final T field) {
        // Widened back to long for callers; storing ints halves the per-field sum storage.
        return field2sum[field.ordinal()];
    }

}
