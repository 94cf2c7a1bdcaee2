package com.zenlavio.factfinder.model.metric.raw.downsample;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.io.BlueSerializable;

import java.util.BitSet;

/**
 * Value, active percentage, and max value for a series of data points.
 * 
 * We need BOTH total and max as Number so that we can support Long and Double
 * for these values.
 * 
 */
public abstract class Downsample implements BlueSerializable {
    /** Serial Version UID. */
    public static final long serialVersionUID = 7618065985372171599L;

    /** An empty downsample (no set bits, 0 sum or max). */
    public static final EmptyDownsample Empty = new EmptyDownsample();

    /** Which data points are set in this downsample out of the whole range. */
    protected BitSet dataPresent;

    /**
     * Constructor.
     * 
     * @param dataPresent
     *            Which data points are set.
     */
    public Downsample(final BitSet dataPresent) {
        this.dataPresent = dataPresent;
    }

    /**
     * Return set bit count.
     * 
     * @return set bit count.
     */
    public int cardinality() {
        return dataPresent.cardinality();
    }

    /**
     * Return which data points are present in the downsampling.
     * 
     * @return which data points are present.
     */
    public BitSet getDataPresence() {
        return dataPresent;
    }

    /**
     * Determines whether this downsample is empty.
     * 
     * @return whether downsample is empty.
     */
    public abstract boolean isEmpty();

    /**
     * Whether this downsample is double type.
     * 
     * @return whether this downsample is double type.
     */
    protected abstract boolean isDouble();

    /**
     * Whether downsamples this to a max only.
     * 
     * @return whether downsamples this to a max only.
     */
    protected abstract boolean isMax();

    /**
     * Gets max.
     * 
     * @return max
     */
    public abstract Number getMax();

    /**
     * Gets total.
     * 
     * @return total
     */
    public abstract Number getTotal();

    /**
     * Gets total as a primitive long.
     * 
     * @return total
     */
    public abstract long getTotalAslong();

    /**
     * Gets total as a primitive double.
     * 
     * @return total
     */
    public abstract double getTotalAsdouble();

    /**
     * Gets maximum.
     * 
     * @return maximum
     */
    public abstract double getMaxAsdouble();

    /**
     * Adds to this {@link Downsample} while coalescing the return type, could
     * result in a Long, Double, or other.
     * 
     * @param that
     *            that one
     * @return add result
     */
    public abstract Downsample add(Downsample that);

    /**
     * Divides the total of this downsample by the total of the given one.
     * 
     * @param that
     *            the denominator
     * @return a {@link DoubleDS} holding the ratio, or {@link #Empty} if either
     *         side is empty
     */
    public Downsample divideBy(final Downsample that) {
        // Identity comparison with the shared Empty instance; it holds after deserialization only
        // because EmptyDownsample.readResolve returns that same instance.
        if (this == Empty || that == Empty) {
            // Special case.
            return Empty;
        }

        // May be replaced by a union below; this downsample's own presence BitSet is never
        // modified here.
        BitSet aDataPresent = this.dataPresent;

        // SPARSIFY OBSERVATION: If this is being called, they BitSets should be the same
        // Verify that assumption here
        if (!this.dataPresent.equals(that.dataPresent)) {
            Globals.Log.warn("Trying to divide downsamples with unequal bitsets: " + this.dataPresent + ", " + that.dataPresent);
            // Cloned before the union so that this downsample's presence bits stay unchanged.
            aDataPresent = (BitSet) aDataPresent.clone();
            aDataPresent.or(that.dataPresent);
        }

        double avg, tot;
        // The zero test uses the double view, so a DoubleDS denominator such as 0.4 is divided by.
        if (that.getTotalAsdouble() == 0) {
            // Check for divide-by-zero if denominator is zero.
            if (this.getTotalAslong() > 0) {
                // Warns only when the numerator's long total is positive; a zero or negative
                // numerator over a zero denominator gives 0.0 silently.
                Globals.Log.warn(String.format("Found a Metric with Numerator=%d and Denominator=%d.", getTotalAslong(), that.getTotalAslong()));
            }
            avg = tot = 0.0;
        }
        else {
            avg = (this.getTotalAsdouble() / that.getTotalAsdouble());
            // Total is scaled by the set bit count so that getAverageAsDouble gives the ratio
            // back. Example: totals 30 and 10 with 4 set bits give avg 3.0 and tot 12.0, and 12.0
            // / 4 = 3.0.
            tot = avg * aDataPresent.cardinality();
        }

        return new DoubleDS(tot, avg, aDataPresent);
    }

    /**
     * Gets the average from the downsample, this is ratio for LongDS and Double for
     * DoubleDS.
     * 
     * @return average
     */
    public Double getAverageAsDouble() {
        // The average is over present points, not the whole range. Example: total 90 with 3 of 4
        // bits set gives 30.0.
        int numSetBits = dataPresent.cardinality();

        // Null rather than 0 signals that no point contributed, so a missing value stays distinct
        // from a real average of 0.
        if (isEmpty() || numSetBits == 0) {
            return null;
        }

        return (this.getTotalAsdouble() / numSetBits);
    }

    /**
     * Specialized version of the abstract class where long primitives are used for
     * total and max.
     */
    public static class LongDS extends Downsample {
        /** Serial Version UID. */
        public static final long serialVersionUID = -8449612438201008843L;

        /** Total. */
        private long total;

        /** Max. */
        private long max;

        /**
         * Constructor.
         * 
         * @param total
         *            total
         * 
         * @param max
         *            max
         * @param dataPresent
         *            which data points are present
         */
        public LongDS(final long total, final long max, final BitSet dataPresent) {
            super(dataPresent);
            this.total = total;
            this.max = max;
        }

        @Override
        public Number getTotal() {
            return this.total;
        }

        @Override
        public long getTotalAslong() {
            return this.total;
        }

        @Override
        public double getTotalAsdouble() {
            return (double) this.total;
        }

        @Override
        public Number getMax() {
            return this.max;
        }

        @Override
        public double getMaxAsdouble() {
            return (double) this.max;
        }

        @Override
        public Downsample add(final Downsample that) {
            if (that.isEmpty()) {
                // nothing to add
                return this;
            }
            else if (that.isDouble()) {
                // Delegates so that mixing long and double always produces a new DoubleDS; this
                // LongDS is left unchanged on that path.
                return that.add(this);
            }
            else if (that.isMax()) {
                throw new UnsupportedOperationException("Trying to add() max to non-max: " + getClass().getSimpleName());
            }

            // Reached only when the other side is neither empty, double nor max, which among these
            // classes leaves LongDS.
            LongDS lds = (LongDS) that;
            // Like DoubleDS and MaxDS, this builds a new instance over a cloned BitSet, so neither
            // operand changes.
            Downsample copy = new LongDS(this.total + lds.total, this.max + lds.max, (BitSet) dataPresent.clone());
            copy.dataPresent.or(that.dataPresent);
            return copy;
        }

        @Override
        protected boolean isDouble() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean isMax() {
            return false;
        }
    }

    /**
     * Double version.
     */
    public static class DoubleDS extends Downsample {
        /** Serial Version UID. */
        public static final long serialVersionUID = -8387304898534493366L;

        /** Total. */
        private final double total;

        /** Max. */
        private final double max;

        /**
         * Constructor.
         * 
         * @param total
         *            total
         * @param max
         *            max
         * @param dataPresent
         *            which data points are present
         */
        public DoubleDS(final double total, final double max, final BitSet dataPresent) {
            super(dataPresent);
            this.total = total;
            this.max = max;
        }

        @Override
        public Number getTotal() {
            return this.total;
        }

        @Override
        public long getTotalAslong() {
            return (long) this.total;
        }

        @Override
        public double getTotalAsdouble() {
            return this.total;
        }

        @Override
        public Number getMax() {
            return this.max;
        }

        @Override
        public double getMaxAsdouble() {
            return this.max;
        }

        @Override
        protected boolean isDouble() {
            return true;
        }

        @Override
        public Downsample add(final Downsample that) {
            if (that.isEmpty()) {
                // nothing to add
                return this;
            }
            else if (that.isMax()) {
                throw new UnsupportedOperationException("Trying to add() max to non-max: " + getClass().getSimpleName());
            }

            // Builds a new instance over a cloned BitSet, so neither operand changes; a LongDS
            // operand contributes through its double views.
            Downsample copy = new DoubleDS(that.getTotalAsdouble() + this.total, that.getMaxAsdouble() + this.max, (BitSet) dataPresent.clone());
            copy.dataPresent.or(that.dataPresent);

            return copy;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean isMax() {
            return false;
        }
    }

    /**
     * Specialized version that has only a max value
     */
    public static class MaxDS extends Downsample {
        /** Serial Version UID. */
        public static final long serialVersionUID = -2894744280777172790L;

        /** Max. */
        private final long max;

        /**
         * Constructor.
         * 
         * @param max
         *            max
         * @param dataPresent
         *            which data points are present
         */
        public MaxDS(final long max, final BitSet dataPresent) {
            super(dataPresent);
            this.max = max;
        }

        /**
         * Returns the max itself rather than dividing by the number of set bits.
         */
        @Override
        public Double getAverageAsDouble() {
            // A max downsample has no per-point average, so the max stands in for it, even when no
            // bits are set.
            return (double) this.max;
        }

        @Override
        public Downsample add(final Downsample that) {
            if (that.isEmpty()) {
                // nothing to add
                return this;
            }
            else if (!that.isMax()) {
                // Max and non-max values are never mixed; only an empty downsample may be added to
                // a MaxDS.
                throw new UnsupportedOperationException("Trying to add() max to non-max: " + that.getClass().getSimpleName());
            }

            MaxDS maxMds = (MaxDS) that;

            // Return max
            Downsample copy = new MaxDS(Math.max(maxMds.max, this.max), (BitSet) dataPresent.clone());
            // The union is applied to the clone, leaving both operands' BitSets unchanged.
            copy.dataPresent.or(that.dataPresent);
            return copy;
        }

        @Override
        public Number getMax() {
            return this.max;
        }

        @Override
        public double getMaxAsdouble() {
            return this.max;
        }

        @Override
        public Number getTotal() {
            // All total views return the max, so total-based callers such as divideBy and toString
            // see the max.
            return this.max;
        }

        @Override
        public long getTotalAslong() {
            return this.max;
        }

        @Override
        public double getTotalAsdouble() {
            return this.max;
        }

        @Override
        protected boolean isDouble() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean isMax() {
            return true;
        }
    }

    /**
     * EmptyDownsample.
     */
    public static class EmptyDownsample extends Downsample {
        /** Serial Version UID. */
        public static final long serialVersionUID = 4363386197545554561L;

        /**
         * Hidden constructor.
         */
        private EmptyDownsample() {
            // This BitSet is shared by every use of Empty, including each empty harvest, so it
            // must never be mutated.
            super(new BitSet());
        }

        @Override
        public Number getTotal() {
            return 0;
        }

        @Override
        public long getTotalAslong() {
            return 0L;
        }

        @Override
        public double getTotalAsdouble() {
            return 0.0d;
        }

        @Override
        public Number getMax() {
            // Returns null here while getMaxAsdouble returns 0.0; callers of getMax must handle
            // null.
            return null;
        }

        @Override
        public double getMaxAsdouble() {
            return 0.0d;
        }

        @Override
        public Downsample add(final Downsample that) {
            // Returns the argument itself, not a copy.
            return that;
        }

        @Override
        public boolean isDouble() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public boolean isMax() {
            return false;
        }

        @Override
        public Double getAverageAsDouble() {
            return null;
        }

        /**
         * Only one instance.
         * 
         * @return only one instance returned.
         */
        public Object readResolve() {
            // Keeps Empty a singleton across serialization so that the == Empty checks keep
            // working.
            return Downsample.Empty;
        }
    }

    @Override
    public String toString() {
        // BitSet.size() is the allocated capacity in bits, which can exceed the number of points
        // in the range.
        return String.format("%s Total=%d SetBits=%d of %d", getClass().getSimpleName(), getTotalAslong(), cardinality(),
                dataPresent.size());
    }
}
