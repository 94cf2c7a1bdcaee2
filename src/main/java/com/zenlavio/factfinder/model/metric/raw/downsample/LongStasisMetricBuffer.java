package com.zenlavio.factfinder.model.metric.raw.downsample;

import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.util.bits.CompressedCircularBuffer;
import com.zenlavio.util.bits.RleBitSets;

/**
 * Most general MetricBuffer.
 * 
 * Used for when metric totals are too big to fit in integer representation.
 *
 */
public class LongStasisMetricBuffer<T extends RawDataPointField> extends StasisMetricBuffer<T> {
    /** Serial Version UID. */
    public static final long serialVersionUID = -2996843384472217558L;

    /** field2 data storage of rolling sum. */
    private final long[] field2sum;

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
    public LongStasisMetricBuffer(final T[] fields, final CompressedCircularBuffer[] ccbs, final RleBitSets[] field2FinalBitSets, final TimeSelection ts) {
        super(fields, ccbs, field2FinalBitSets, ts);
        // Cache the rolling sums.
        this.field2sum = new long[fields.length];
        for (RawDataPointField rdpf : fields) {
            // The sums are read once here, so later appends to these buffers are not reflected in
            // getRawSum.
            this.field2sum[rdpf.ordinal()] = ccbs[rdpf.ordinal()].rollingSum();
        }
    }

    @Override
    protected long getRawSum(final T field) {
        // Returns the cached value without touching the buffer; this class is used when any
        // field's sum exceeds int range.
        return field2sum[field.ordinal()];
    }

}
