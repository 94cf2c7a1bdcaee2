package com.zenlavio.factfinder.model.metric.raw.downsample;

import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.raw.IMetricBuffer;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.util.bits.CompressedCircularBuffer;

import java.util.BitSet;

/**
 * Adds a second buffer of per-downsample max values, next to the totals, for fields that use max.
 */
public class MaxDownsamplingMetricBuffer<T extends RawDataPointField> extends DownsamplingMetricBuffer<T> {
    /** Serial Version UID. */
    public static final long serialVersionUID = -3098022569336496831L;

    /** Per field ccb. */
    private final CompressedCircularBuffer[] field2maxCcb;

    /** Per field accumulator. */
    private final long[] field2AccMax;

    /**
     * Constructor. Create a buffer that also keeps downsampled max values.
     * 
     * @param fields
     *            the fields stored
     * @param timeSelection
     *            the time selection that determines downsampling
     * @param startTimeMillis
     *            millis of the first data point
     */
    public MaxDownsamplingMetricBuffer(final T[] fields, final TimeSelection timeSelection, final long startTimeMillis) {
        super(fields, timeSelection, startTimeMillis);

        this.field2maxCcb = new CompressedCircularBuffer[fields.length];
        this.field2AccMax = new long[fields.length];

        for (RawDataPointField rdpf : this.fields) {
            if (usesMax((T) rdpf)) {
                // Max buffers exist only where usesMax is true; the others stay null, which
                // trimCCBs skips.
                this.field2maxCcb[rdpf.ordinal()] = new CompressedCircularBuffer(timeSelection.getNumDownsamples());
            }
        }
    }

    /**
     * Test whether or not a field uses max downsampling.
     * 
     * Overrideable for certain RDPFs that downsample as max but are also managed by
     * a single-field-buffer.
     * 
     * @param rdpf
     *            the field to test
     * @return whether the field uses max downsampling
     */
    protected boolean usesMax(final T rdpf) {
        return MetricUtils.usesMax(rdpf);
    }

    /**
     * Overrides super-class implementation to also accumulate max values.
     */
    @Override
    protected void commitLastDataPointMaxIfNecessary() {
        super.commitLastDataPointMaxIfNecessary();

        // The super constructor calls this method before field2AccMax is
        // initialized.
        if (field2AccMax == null) {
            // lastDataPoint is always null during those constructor calls, so skipping them loses
            // no value.
            return;
        }

        for (T rdpf : this.fields) {
            if (usesMax(rdpf)) {
                int i = rdpf.ordinal();
                long value = MetricUtils.getValueOrZero(rdpf, lastDataPoint);
                // Starts from 0 and counts a missing point as 0, so the stored max is never
                // negative.
                field2AccMax[i] = Math.max(field2AccMax[i], value);
            }
        }
    }

    @Override
    protected void harvestReal(final T rdpf, final long value, final long maxValue, final BitSet accumulatedDataPresence) {
        super.harvestReal(rdpf, value, maxValue, accumulatedDataPresence);

        if (usesMax(rdpf)) {
            field2maxCcb[rdpf.ordinal()].append(maxValue);
        }
    }

    @Override
    protected void harvestEmpty(final T rdpf) {
        super.harvestEmpty(rdpf);

        if (usesMax(rdpf)) {
            // Null is appended next to the total buffer's null so both buffers stay aligned per
            // downsample.
            field2maxCcb[rdpf.ordinal()].appendNull();
        }
    }

    @Override
    protected long getAndClearAccumulatedMax(final T rdpf) {
        if (usesMax(rdpf)) {
            int fieldOrdinal = rdpf.ordinal();
            long max = field2AccMax[fieldOrdinal];
            // Reset on harvest so each downsample's max starts fresh from 0.
            field2AccMax[fieldOrdinal] = 0;
            return max;
        }

        // Non-max fields always report 0.
        return 0;
    }

    @Override
    protected void cleanUpForStasis() {
        super.cleanUpForStasis();

        trimCCBs(field2maxCcb);
    }

    @Override
    public IMetricBuffer<T> stasis() {
        cleanUpForStasis();
        // Does not call super.stasis(), which would run cleanUpForStasis a second time; the
        // cleanUpForStasis override already trims the max buffers.
        return new MaxStasisMetricBuffer<T>(fields, field2ccb, field2FinalBitSets, ts, field2maxCcb);
    }
}
