package com.zenlavio.factfinder.model.metric.raw.downsample;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.raw.IMetricBuffer;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.util.NumberUtils;
import com.zenlavio.util.bits.CompressedCircularBuffer;
import com.zenlavio.util.bits.RleBitSets;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Bundles compressed buffers, bits, accumulators, etc. for downsampled metric
 * data. Manages pointers, data cursor, and overflow detection.
 * 
 * <p/>
 * This class provides protected hooks to assist in the writing of subclasses
 * that downsample using different algorithms (e.g. MAX downsampling).
 *
 */
public class DownsamplingMetricBuffer<T extends RawDataPointField> implements IMetricBuffer<T> {
    /** Serial Version UID. */
    public static final long serialVersionUID = 2751242044947236303L;

    /** The TimeSelection that determines downsampling. */
    protected final TimeSelection ts;

    /** The subset of RawDataPointFields that this Buffer stores. */
    protected final T[] fields;

    /** Compressed buffers indexed by field. */
    protected final CompressedCircularBuffer[] field2ccb;

    /** Final bit sets per field. */
    protected final RleBitSets[] field2FinalBitSets;

    /** Number of bit sets inserted per field. */
    private final char[] field2NumBitSetsInserted;

    /** Current accumulating sum. */
    private final long[] field2AccTotal;

    /** Accumulating bitset value presence. */
    private final BitSet[] field2DataPresence;

    /** Data presence mode: 0 indeterminate, 1 all present so far, -1 none present so far. */
    private final byte[] field2DataPresenceMode;

    /** The last data point added to this buffer if we're in accumulation mode. */
    protected IEventNode lastDataPoint;

    /**
     * Whether the cursor has wrapped at least once, i.e. a full downsample is
     * waiting to be harvested.
     */
    private boolean wrapped;

    /** Cursor position into the downsamples. */
    private char cursor;

    /**
     * Constructor.
     * 
     * @param fields
     *            subset of RawDataPointFields that this Buffer stores.
     * @param ts
     *            The TimeSelection that determines downsampling.
     * @param startMillis
     *            Millis of the first data point, the shifts downsampling.
     */
    public DownsamplingMetricBuffer(final T[] fields, final TimeSelection ts, final long startMillis) {
        // Rejected up front because the cursor, ratio and downsample counts below all come from
        // ts.
        if (!ts.isDownsamplingEnabled()) {
            throw new IllegalStateException("No downsampling in " + ts);
        }
        this.ts = ts;

        this.fields = fields;
        int numFields = this.fields.length;
        this.field2ccb = new CompressedCircularBuffer[numFields];
        this.field2FinalBitSets = new RleBitSets[numFields];
        this.field2NumBitSetsInserted = new char[numFields];
        this.field2AccTotal = new long[numFields];
        this.field2DataPresence = new BitSet[numFields];
        this.field2DataPresenceMode = new byte[numFields];

        // Arrays are indexed by ordinal, so the field ordinals must be exactly 0 to fields.length
        // - 1.
        for (RawDataPointField rdpf : fields) {
            this.field2ccb[rdpf.ordinal()] = new CompressedCircularBuffer(ts.getNumDownsamples());
            this.field2FinalBitSets[rdpf.ordinal()] = new RleBitSets(ts.getDownsampleRatio());
        }

        // Inserting null data points until we hit a place where we're supposed to
        // start.
        for (int numShifts = 0; numShifts < getIndexInDownsample(startMillis, ts); numShifts++) {
            // Each shift records a missing point so the first real point lands in its time-aligned
            // slot. Example with ratio 4: startMillis 60000 gives (4 - 1) % 4 = 3 shifts, 15000
            // gives none, and below 15000 the index is -1 so no shift happens. These calls run
            // overridden hooks before subclass fields are initialized.
            add(null);
        }
    }

    /**
     * Figure out, from the time alone, what index we're expecting to get our first
     * data point in.
     * 
     * Note: this is protected so that it can be overriden by subclasses
     * implementing chunk-type metrics.
     * 
     * @param millis
     *            startTimeMillis of the first data point.
     * @param ts
     *            {@link TimeSelection}
     * 
     * @return the index we expect data point 0 to be downsampled in ([0, ts.
     *         downsampleRatio))
     */
    protected int getIndexInDownsample(final long millis, final TimeSelection ts) {
        // Number of 15-second samples, shifted to a zero-based index
        return (int) (((millis / MetricUtils.PERIOD) - 1) % ts.getDownsampleRatio());
    }

    /**
     * Adds a data point (possibly null), harvesting the previous downsample once
     * the cursor has wrapped.
     */
    @Override
    public void add(final IEventNode dp) {
        // Commit comes first so the previous point, which replaceMostRecent could still have
        // swapped, enters the running max before any harvest reads it.
        commitLastDataPointMaxIfNecessary();

        // Harvest is deferred to the first add of the next downsample, so after a downsample's
        // last point the accumulators still hold it and replaceMostRecent can amend it.
        if (cursor == 0 && wrapped) {
            harvest();
        }
        reallyAdd(dp);
        cursor++;
        // cursor is a char, so the downsample ratio must fit within 0 to 65535.
        if (cursor >= ts.getDownsampleRatio()) {
            cursor = 0;
            wrapped = true;
        }
    }

    /**
     * Commits the last data point to any accumulate downsamples that are using the
     * MAX method.
     * 
     * You should make sure you call this superclass method *before* you manipulate
     * the accumulated values.
     */
    protected void commitLastDataPointMaxIfNecessary() {
        for (T rdpf : fields) {
            // For fields downsampled as max, field2AccTotal holds a running max instead of a sum;
            // it starts at 0 and a missing point counts as 0, so it never goes below 0.
            if (MetricUtils.downsamplesAsMax(rdpf)) {
                int i = rdpf.ordinal();
                long value = MetricUtils.getValueOrZero(rdpf, lastDataPoint);
                field2AccTotal[i] = Math.max(field2AccTotal[i], value);
            }
        }
    }

    /**
     * Inserts the last injected data point into the downsamples Downsamples the
     * field with the appropriate method.
     * 
     * Only one require downsample method is supported at this time. (SUM except for
     * MAX metric which needs to MAX over each downsample).
     * 
     * @param lastInjectedDataPoint
     *            the last data point injected.
     */
    private void reallyAdd(final IEventNode lastInjectedDataPoint) {
        // Copy over newly injected datapoint for later use.
        this.lastDataPoint = lastInjectedDataPoint;

        // Think of this is as an injection of this.lastDataPoint into the downsamples.
        // (regardless of whether it is null or not).
        for (T field : fields) {
            int fieldOrdinal = field.ordinal();

            // Max fields skip the sum here; their value only reaches the accumulator through the
            // commit at the next add.
            if (MetricUtils.hasValue(field, lastInjectedDataPoint)) {
                // As long as it is not max downsampling we add over time.
                if (!MetricUtils.downsamplesAsMax(field)) {
                    // Downsamples that accumulate with summing method
                    field2AccTotal[fieldOrdinal] += MetricUtils.getValueNoCheck(field, lastInjectedDataPoint);
                }

                // Always add to the accumulating dataPresent
                setBit(fieldOrdinal, cursor);
            }
            else {
                clearBit(fieldOrdinal, cursor);
            }
        }
    }

    /**
     * Adds the passed in bitset to the bit set storage for this field index
     * specified.
     * 
     * Whenever you add a bitset you must increment the corresponding
     * field2NumBitsetsInserted so that we can later adjust the storage as necessary
     * to numDownsamples entries.
     * 
     * @param fieldOrdinal
     *            index
     * @param downSampleCollect
     *            bitset to insert
     */
    private void appendBitSet(final int fieldOrdinal, final BitSet downSampleCollect) {
        field2FinalBitSets[fieldOrdinal].append(downSampleCollect);
        field2NumBitSetsInserted[fieldOrdinal]++;
    }

    /**
     * Extracts data from the running accumulators, and inserts it into the CCBs.
     */
    protected void harvest() {
        for (T rdpf : fields) {
            int fieldOrdinal = rdpf.ordinal();

            // The shared Empty BitSet is appended for every empty downsample, so no stored entry
            // may be mutated afterward.
            if (bitSetIsEmpty(fieldOrdinal)) {
                this.harvestEmpty(rdpf);
                this.appendBitSet(fieldOrdinal, Downsample.Empty.getDataPresence());
            }
            else {
                // The live BitSet is passed on; clearBitSet later drops the reference instead of
                // clearing it, so the appended entry keeps its bits.
                BitSet accumulatedDataPresence = getCurrentDataPresence(fieldOrdinal);
                this.appendBitSet(fieldOrdinal, accumulatedDataPresence);

                long value = field2AccTotal[fieldOrdinal];
                field2AccTotal[fieldOrdinal] = 0;

                // The base class returns 0; MaxDownsamplingMetricBuffer returns and resets its own
                // accumulator.
                long max = getAndClearAccumulatedMax(rdpf);

                this.harvestReal(rdpf, value, max, accumulatedDataPresence);
            }

            // Presence returns to indeterminate for the next downsample whether or not this one
            // was empty.
            clearBitSet(fieldOrdinal);
        }
    }

    /**
     * Get and Clear the accumulatedMax just as the harvest() gives you the 'total'.
     * 
     * Implemented in subclasses if they have intermediate max values being written
     * to an instance variable.
     * 
     * @param rdpf
     *            the field whose max is requested
     * @return the accumulated max, always 0 here
     */
    protected long getAndClearAccumulatedMax(final T rdpf) {
        return 0L;
    }

    /**
     * This is the method you should override when you're hooking in the {@link Downsample}.
     * 
     * You will be passed the accumulated 'max' and 'total' values in the arguments.
     * 
     * @param rdpf
     *            the field being harvested
     * @param total
     *            the accumulated total
     * @param max
     *            from the getAndClearAccumulatedMax for your RDPF.
     * @param accumulatedDataPresence
     *            which data points were present in this downsample
     */
    protected void harvestReal(final T rdpf, final long total, final long max, final BitSet accumulatedDataPresence) {
        CompressedCircularBuffer dst = field2ccb[rdpf.ordinal()];
        // Only the total is stored here; max and presence are there for subclasses.
        dst.append(total);
    }

    /**
     * Called when a downsample has no data present for the field.
     * Appends null to the corresponding fields CCB.
     * 
     * Subclasses should add a call to the superclass implementation of this
     * method, so that the CCB gets a null appended where we need it.
     * 
     * @param rdpf
     *            the RawDataPointField representing the CCB to add null to
     */
    protected void harvestEmpty(final T rdpf) {
        field2ccb[rdpf.ordinal()].appendNull();
    }

    /**
     * For retroactive data collection, replace the most-recently stored data point
     * with the given data point.
     * 
     * @param dp
     *            data point to replace the most recent with.
     */
    @Override
    public void replaceMostRecent(final IEventNode dp) {
        // Recall the cursor was incremented after data point insertion.
        int whichByte = cursor - 1;

        // Cursor 0 means the last point filled position ratio - 1 of the still unharvested
        // downsample.
        if (whichByte < 0) {
            // Then we wrapped.
            whichByte = ts.getDownsampleRatio() - 1;
        }

        for (RawDataPointField rdpf : fields) {
            int fieldOrdinal = rdpf.ordinal();

            // The old point's value comes out through getValueOrZero, so a null previous point
            // subtracts nothing. Max fields need no correction because the old point is not yet
            // committed to the max.
            if (MetricUtils.hasValue(rdpf, dp)) {
                // Take old value out, put in new value.
                if (!MetricUtils.downsamplesAsMax(rdpf)) {
                    // Downsamples like sum
                    field2AccTotal[fieldOrdinal] -= MetricUtils.getValueOrZero(rdpf, lastDataPoint);
                    field2AccTotal[fieldOrdinal] += MetricUtils.getValueNoCheck(rdpf, dp);
                }

                this.setBit(fieldOrdinal, whichByte);
            }
            else {
                // Take Old value out
                if (!MetricUtils.downsamplesAsMax(rdpf)) {
                    // Downsamples like sum
                    field2AccTotal[fieldOrdinal] -= MetricUtils.getValueOrZero(rdpf, lastDataPoint);
                }
                this.clearBit(fieldOrdinal, whichByte);
            }
        }
        // Replace the old most recent with the new most recent.
        this.lastDataPoint = dp;
    }

    /**
     * Clears current set of data presence.
     * 
     * @param fieldOrdinal
     *            index for which to clear data presence.
     */
    private void clearBitSet(final int fieldOrdinal) {
        // Drops the reference rather than clearing, because the same BitSet may just have been
        // appended to the final bit sets.
        field2DataPresence[fieldOrdinal] = null;
        field2DataPresenceMode[fieldOrdinal] = 0; // Indeterminate
    }

    /**
     * Sets data presence for the specific data point that has been added to the
     * current one.
     * 
     * @param fieldOrdinal
     *            index for which we are recording presence.
     * 
     * @param bitIndex
     *            which point we are recording.
     */
    private void setBit(final int fieldOrdinal, final int bitIndex) {
        // The BitSet is allocated lazily: mode 1 means every point so far was present, -1 every
        // point absent, and none exists until a point contradicts the mode. Mode 1 with no BitSet
        // needs no action here.
        if (field2DataPresence[fieldOrdinal] != null) {
            field2DataPresence[fieldOrdinal].set(bitIndex);
        }
        else if (field2DataPresenceMode[fieldOrdinal] == 0) {
            // Indeterminate mode, start to establish mode.
            field2DataPresenceMode[fieldOrdinal] = 1;
        }
        else if (field2DataPresenceMode[fieldOrdinal] == -1) {
            // We've been assuming empty until now.
            field2DataPresence[fieldOrdinal] = new BitSet(ts.getDownsampleRatio());
            // Converting from all-absent needs only this one bit set.
            field2DataPresence[fieldOrdinal].set(bitIndex);
        }
    }

    /**
     * Records that the data point at the given index is missing.
     * 
     * @param fieldOrdinal
     *            index for which we are recording absence.
     * @param whichByte
     *            which point we are recording.
     */
    private void clearBit(final int fieldOrdinal, final int whichByte) {
        if (field2DataPresence[fieldOrdinal] != null) {
            field2DataPresence[fieldOrdinal].clear(whichByte);
        }
        else if (field2DataPresenceMode[fieldOrdinal] == 0) {
            // Indeterminate so we're now assuming missing...
            field2DataPresenceMode[fieldOrdinal] = -1;
        }
        else if (field2DataPresenceMode[fieldOrdinal] == 1) {
            // We haven't encountered any holes until now.
            field2DataPresence[fieldOrdinal] = new BitSet(ts.getDownsampleRatio());
            // Converting from all-present marks every earlier position and leaves this one clear.
            // Example: points 0 to 2 present and 3 missing give {0, 1, 2}.
            field2DataPresence[fieldOrdinal].set(0, whichByte);
        }
    }

    /**
     * Consults internal state of details to establish whether bit set should be
     * null.
     * 
     * @param fieldOrdinal
     *            index of the field being checked.
     * @return true if bitset is "empty" for our purposes.
     */
    private boolean bitSetIsEmpty(final int fieldOrdinal) {
        // An unallocated set in mode 0 counts as not empty.
        boolean mode1Case = field2DataPresence[fieldOrdinal] == null && field2DataPresenceMode[fieldOrdinal] == -1;

        if (mode1Case || (field2DataPresence[fieldOrdinal] != null && field2DataPresence[fieldOrdinal].isEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * Return the current bitset based on field2DataPresence and
     * field2DataPresenceMode.
     * 
     * @param fieldOrdinal
     *            index of the field being crawled.
     * 
     * @return bitset at the time. Either the coalesced struct, or the proper zeros
     *         or ones corresponding
     */
    private BitSet getCurrentDataPresence(final int fieldOrdinal) {
        if (field2DataPresence[fieldOrdinal] != null) {
            return field2DataPresence[fieldOrdinal];
        }

        if (field2DataPresenceMode[fieldOrdinal] == 1) {
            BitSet result = new BitSet(ts.getDownsampleRatio());
            // Mode 1 expands to every position; with ratio 4 this is {0, 1, 2, 3}.
            result.set(0, ts.getDownsampleRatio());
            return result;
        }

        // Reached for an unallocated set in mode 0 or -1; returns the shared Empty BitSet.
        return Downsample.Empty.getDataPresence();
    }

    /**
     * Clean up the buffer for stasis.
     */
    protected void cleanUpForStasis() {
        // Harvest any data that is remaining.
        this.harvestAnyRemainingData();

        // Manipulate the initial bitsets into descriptor sets.
        this.manipulateFinalBitSets();

        // Trim the CCBs to free up memory.
        this.trimCCBs(field2ccb);
    }

    /**
     * DownsamplingMetricBuffer always returns an (int or long based) List&lt;
     * {@link Downsample} &gt; from getValueSeries
     */
    @Override
    public IMetricBuffer<T> stasis() {
        // Must run before the sums are read, since it harvests the remaining data.
        cleanUpForStasis();

        boolean allFieldsAreInts = true;
        for (RawDataPointField rdpf : this.fields) {
            // A single field that does not fit forces long storage for all fields.
            if (!NumberUtils.fitsInInt(this.field2ccb[rdpf.ordinal()].rollingSum())) {
                allFieldsAreInts = false;
                break;
            }
        }

        if (allFieldsAreInts) {
            return new IntStasisMetricBuffer<T>(fields, field2ccb, field2FinalBitSets, ts);
        }
        else {
            return new LongStasisMetricBuffer<T>(fields, field2ccb, field2FinalBitSets, ts);
        }
    }

    /**
     * Trims each non-null CCB to the number of downsamples.
     * 
     * @param ccbArray
     *            the buffers to trim
     */
    protected void trimCCBs(final CompressedCircularBuffer[] ccbArray) {
        for (CompressedCircularBuffer ccb : ccbArray) {
            if (ccb != null) {
                ccb.trimToSize(ts.getNumDownsamples());
            }
        }
    }

    /**
     * Pushes the data still in the accumulators into the CCBs before we return
     * the final object.
     */
    protected void harvestAnyRemainingData() {
        // Pads the partial downsample with missing points up to the boundary; the extra add(null)
        // after the loop then triggers its harvest. With no point ever added, cursor is 0 and not
        // wrapped, so nothing is harvested.
        while (cursor != 0) {
            add(null);
        }
        // Adding at cursor == 0 harvests the last full downsample.
        add(null);
    }

    /**
     * Adjusts the final bit sets so that each holds exactly numDownsamples
     * entries: trims if equal, prepends zeroes if fewer, removes from the front
     * if more.
     */
    protected void manipulateFinalBitSets() {
        RawDataPointField[] allFields = fields;

        for (RawDataPointField rdpf : allFields) {
            int numBitsetsInserted = field2NumBitSetsInserted[rdpf.ordinal()];
            int numDownsamples = ts.getNumDownsamples();
            // Example with 10 downsamples: 7 inserted get 3 empty sets prepended, and 12 inserted
            // drop the 2 oldest, keeping the most recent.
            if (numBitsetsInserted == numDownsamples) {
                field2FinalBitSets[rdpf.ordinal()].trimToSize();
            }
            else if (numBitsetsInserted < numDownsamples) {
                // Prepend some zeroes
                field2FinalBitSets[rdpf.ordinal()].prependZeroes(numDownsamples - numBitsetsInserted);
            }
            else { // numBitsetsInserted > numDownsamples
                field2FinalBitSets[rdpf.ordinal()].removeFromFront(numBitsetsInserted - numDownsamples);
            }
        }

        // Runs after resizing so every field is compared at the same length.
        shareFinalBitSetsIfPossible();
    }

    /**
     * Shares the first field's bit sets with every other field whose bit sets
     * are equal, to reduce memory.
     */
    private void shareFinalBitSetsIfPossible() {
        int bitSetCount = ts.getNumDownsamples();
        // Needs at least one field. Only fields equal to the first one share; equal later fields
        // otherwise keep their own instances.
        BitSet[] aBitSets = field2FinalBitSets[0].getBitSets(bitSetCount);

        for (int i = 1; i < field2FinalBitSets.length; i++) {
            // After sharing, a change made through one field's RleBitSets affects every field
            // pointing to it.
            if (Arrays.equals(aBitSets, field2FinalBitSets[i].getBitSets(bitSetCount))) {
                // Pointing them to the same instance.
                field2FinalBitSets[i] = field2FinalBitSets[0];
            }
        }
    }

    @Override
    public boolean hasNonZeroData(final T field) {
        // Reflects only harvested downsamples; the running accumulators are not included.
        return field2ccb[field.ordinal()].rollingSum() != 0;
    }

    @Override
    public int getEntryCount(final T field) {
        return 1;
    }

    @Override
    public Number getNumericSum(final T field, final String dimensionKey) {
        // Sums and series are available only from the buffer returned by stasis().
        throw new UnsupportedOperationException("getNumericSum() before stasis.");
    }

    @Override
    public Number getNumericMax(final T field, final String dimensionKey) {
        throw new UnsupportedOperationException("getNumericMax() before stasis.");
    }

    @Override
    public List<Downsample> getValueSeries(final T field, final String dimensionKey) {
        throw new UnsupportedOperationException("getValueSeries() before stasis.");
    }

    @Override
    public List<Number> getAverageSeries(final T field, final String dimensionKey) {
        throw new UnsupportedOperationException("getAverageSeries() before stasis.");
    }

    @Override
    public List<Number> getMaxSeries(final T field, final String dimensionKey) {
        throw new UnsupportedOperationException("getMaxSeries() before stasis.");
    }

    @Override
    public List<Number> getTotalSeries(final T field, final String dimensionKey) {
        throw new UnsupportedOperationException("getTotalSeries() before stasis.");
    }

    @Override
    public Number getNumericSum(final List<T> fields, final String dimensionKey) {
        throw new UnsupportedOperationException("getNumericSum() before stasis.");
    }

    @Override
    public List<Downsample> getValueSeries(final List<T> fields, final String dimensionKey) {
        throw new UnsupportedOperationException("getValueSeries() before stasis.");
    }

    @Override
    public List<Number> getAverageSeries(final List<T> fields, final String dimensionKey) {
        throw new UnsupportedOperationException("getAverageSeries() before stasis.");
    }

    @Override
    public List<Number> getTotalSeries(final List<T> fields, final String dimensionKey) {
        throw new UnsupportedOperationException("getTotalSeries() before stasis.");
    }

}
