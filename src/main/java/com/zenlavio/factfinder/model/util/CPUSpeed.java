/*
 * Holds an immutable processor clock speed in MHz with a flag marking it as an estimate; toString
 * gives, for example, 2400 MHz (Estimate) when the flag is set.
 */
package com.zenlavio.factfinder.model.util;

import com.zenlavio.util.io.BlueSerializable;

public class CPUSpeed implements BlueSerializable {
    public static final long serialVersionUID = -4763872741006502044L;

    private final int mhz;
    private final boolean isEstimate;
    
    public CPUSpeed(final int mhz, final boolean isEstimate) {
        this.mhz = mhz;
        this.isEstimate = isEstimate;
    }
    
    public int getMHz() {
        return mhz;
    }
    
    public boolean isEstimate() {
        return isEstimate;
    }
    
    @Override
    public String toString() {
        return Integer.valueOf(mhz) + " MHz" + (isEstimate ? " (Estimate)" : "");
    }
    
}
