package com.zenlavio.factfinder.model.util;

import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.util.DurationUtils;
import com.zenlavio.util.NumberUtils;
import com.zenlavio.util.io.BlueSerializable;

import java.util.Arrays;

/**
 * Class that keeps track of some number of samples of the clock difference between
 * an FF Agent and the FF MS. We keep track of the samples by keeping them in a circular
 * buffer. If more samples are added than there are spaces in the buffer, they will start
 * to overwrite the oldest values.
 * 
 * Some difference values may be incorrect and we attempt to throw them away by choosing
 * the minimum value for the samples we have.
 */
public class ClockDiffCalculator implements BlueSerializable, IClockDiffCalculator {
    public static final long serialVersionUID =  1671859281918261794L;

    /**
     * Capacity cap for this buffer and for PingClockDiffCalculator's buffers, equal to the tick
     * count of Duration.SEVEN_DAYS.
     */
    public static final int MAX_NUM_SLOTS = Duration.SEVEN_DAYS.getTicks() ; 
    
    // Circular buffer for clock difference values.  They are set as Long.MAX_VALUE by default. 
    private long[] diffsBuffer;
    
    // Index into the circular buffer where the next value will be added. 
    private int head = 0;
    
    /**
     * Kept separately from the buffer because 0 is a valid difference, so slot contents cannot
     * show whether anything was added.
     */
    private boolean hasValues = false;

    /**
     * Construct an object that can calculate and store clock difference values
     * @param intervalSize number of values to keep (capped at MAX_NUM_SLOTS) 
     */
    public ClockDiffCalculator(int intervalSize) {
        // intervalSize must be at least 1. A zero-length buffer fails on the first addDiff and a
        // negative size fails here.
        int numValues = Math.min(intervalSize, MAX_NUM_SLOTS);
        
        long[] diffs = new long[numValues];
        // MAX_VALUE marks unused slots so they never win the minimum while real samples exist.
        Arrays.fill(diffs, Long.MAX_VALUE);
        
        diffsBuffer = diffs;
        head = 0;
    }

    /**
     * Adds the difference between the given values as an element of the circular buffer   
     * @param a First value to compare  
     * @param b Second value to compare
     */
    public void addDiff(long a, long b) {
        // Stores b - a; once the buffer is full, this overwrites the oldest sample.
        diffsBuffer[head] = b - a;
       
        // Advance circular buffer's pointer  
        head=(head+1) % diffsBuffer.length;
        
        hasValues = true;
    }

    /**
     * Calculates the best estimate of difference between the clocks of the fact finder 
     * server and a fact finder agent. This is the smallest value in our list.
     */
    @Override
    public long getClockDifference() {
    	// With no samples every slot is Long.MAX_VALUE and that is what this returns, so check
    	// hasData first.
    	return NumberUtils.min(diffsBuffer);
    }
    
    @Override
    public boolean hasData() {
    	return hasValues;
    }
    
    @Override
    public String getClockDifferenceString() {    	
    	if ( !hasValues )
    		return null;
    	
        return computeClockDifferenceString( getClockDifference() );
    }
    
    /**
     * Differences under 1000 in absolute value count as in sync. For example, -2500 gives the
     * duration string for 2500 followed by " ahead of the FactFinder MS".
     */
    public static String computeClockDifferenceString( long ffMinusAgent ) {
    	long abs = Math.abs( ffMinusAgent );

        if (abs < 1000)
            return "In sync with FactFinder";
        
        return DurationUtils.getDurationString( abs ) + 
               ( ffMinusAgent < 0 ? " ahead of" : " behind") +
               " the FactFinder MS";
    }
    
    /**
     * Get an array of all the saved diff values.  
     */
    public long[] getDiffs() {
        // Returns the live buffer, so writes through it change later estimates.
        return diffsBuffer;
    }

	@Override
	public long getClockDifferenceFromFFTimestamp(long timestamp) {
		// No per-timestamp history is kept; return the overall estimate 
		return getClockDifference();
	}

	@Override
	public long getClockDifferenceFromCollectorTimestamp(long timestamp) {
		// No per-timestamp history is kept; return the overall estimate 
		return getClockDifference();
	}
    
}
