package com.zenlavio.ms.server.license;

import com.zenlavio.util.io.XstreamSerializable;

/**
 * Represents the configuration for automatically tracing transactions.
 *
 */
public class AutoTraceConfig implements XstreamSerializable {

    /**
     * The serialization version id.
     */
    public static final long serialVersionUID = -1369017506098503648L;

    /**
     * Default threshold amount that determines when an execution is "slow" for the default autotrace configuration.
     */
    public static final long DefaultSlownessThresholdMillis = 100;

    /**
     * The default for the amount of slow transactions to autotrace.
     */
    public static final long DefaultCapNumSlowTxs = 100L;

    /**
     * The default for the amount of erroring transactions to autotrace.
     */
    public static final long DefaultCapNumErrors = 50L;

    /**
     * Whether the autotrace service is turned on at all.
     */
    private final boolean autoTraceOn;

    /**
     * The threshold amount that determines when an execution is "slow".
     */
    private final long slowTimeThresholdMillis;

    /**
     * The number of slow transactions we want to record.
     */
    private final long capNumSlowTx;

    /**
     * The number of erroring transactions we want to record.
     */
    private final long capNumErrors;

    /**
     * A copy constructor.
     *
     * @param atc another autotrace configuration.
     */
    public AutoTraceConfig( AutoTraceConfig atc ) {
        // Every field is a primitive, so copying them field by field makes a fully independent
        // copy.
        this.autoTraceOn = atc.autoTraceOn;
        this.slowTimeThresholdMillis = atc.slowTimeThresholdMillis;
        this.capNumSlowTx = atc.capNumSlowTx;
        this.capNumErrors = atc.capNumErrors;
    }

    /**
     * Constructor.
     *
     * @param autoTraceOn            Whether the autotrace service is turned on at all.
     * @param slowTimeThresholdMillis The threshold amount that determines when an execution is "slow".
     * @param capNumSlowTx             The number of slow transactions we want to record.
     * @param capNumErrors           The number of erroring transactions we want to record.
     */
    public AutoTraceConfig( boolean autoTraceOn, long slowTimeThresholdMillis, long capNumSlowTx, long capNumErrors ) {
        this.autoTraceOn = autoTraceOn;
        this.slowTimeThresholdMillis = slowTimeThresholdMillis;
        this.capNumSlowTx = capNumSlowTx;
        this.capNumErrors = capNumErrors;
    }

    /**
     * Constructor.  Creates an AutoTraceConfig with default configuration.  The default configs
     * are autotrace on, a slow transaction threshold of 100 milliseconds, 100 traces of slow transactions,
     * 50 traces of erroring transactions.
     */
    public AutoTraceConfig() {
        // Gives the same values as the Default constants, with autotrace turned on.
        this.autoTraceOn = true;
        this.slowTimeThresholdMillis = DefaultSlownessThresholdMillis;
        this.capNumSlowTx = DefaultCapNumSlowTxs;
        this.capNumErrors = DefaultCapNumErrors;
    }

    // accessors

    /**
     * Returns whether the autotrace service is turned on at all.
     *
     * @return true if the service is on, or false otherwise.
     */
    public boolean isAutoTraceOn() {
        return this.autoTraceOn;
    }

    /**
     * Returns the threshold amount that determines when an execution is "slow".
     *
     * @return the threshold amount in milliseconds.
     */
    public long getSlowTimeThresholdMillis() {
        return this.slowTimeThresholdMillis;
    }

    /**
     * Returns the number of slow transactions we want to record.
     *
     * @return the number of traces to record of slow transactions.
     */
    public long getCapNumSlowTx() {
        return this.capNumSlowTx;
    }

    /**
     * Returns the number of erroring transactions we want to record.
     *
     * @return the number of traces to record of erroring transactions.
     */
    public long getCapNumErrors() {
        return this.capNumErrors;
    }


    // hashcodes and equality

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // autoTraceOn is left out, so configs differing only in that flag hash the same. This
        // stays consistent with equals. For the defaults, 100 * 100 * 50 = 500000. Any zero field
        // gives a hash of 0.
        return (int) (this.slowTimeThresholdMillis * this.capNumSlowTx * this.capNumErrors);
    }

    /**
     * Returns true if this configuration is valid.
     *
     * @return true if the caps are non-negative and the slowness threshold is at least one millisecond.
     */
    public boolean isAcceptable() {
        // A cap of zero is acceptable but a threshold of zero is not. The constructors do not
        // check this, so callers must.
        return capNumErrors >= 0 && capNumSlowTx >= 0 && slowTimeThresholdMillis >= 1;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals( Object o ) {
        // instanceof is false for null, so equals(null) returns false. The compare-and-set checks
        // in the license configuration depend on this.
        if ( !( o instanceof AutoTraceConfig ) ) return false;
        AutoTraceConfig atc = (AutoTraceConfig) o;
        return this.autoTraceOn == atc.autoTraceOn &&
                this.slowTimeThresholdMillis == atc.slowTimeThresholdMillis &&
                this.capNumSlowTx == atc.capNumSlowTx &&
                this.capNumErrors == atc.capNumErrors;
    }


}
