package com.zenlavio.factfinder.model.util;

import com.zenlavio.util.io.BlueSerializable;

import java.util.Arrays;

/**
 * Class that keeps track of some number of ping samples (FF send time, FF receive time
 * and collector time) used to estimate the clock difference between an FF Agent and the
 * FF MS. We keep track of the samples by keeping them in circular buffers. If more samples
 * are added than there are spaces in the buffers, they will start to overwrite the oldest values.
 * 
 * The estimate is taken from the sample with the lowest non-negative round trip latency.
 */
public class PingClockDiffCalculator implements BlueSerializable, IClockDiffCalculator {
    public static final long serialVersionUID =  4605512207412458671L;
   
    //The number of diff values before the given CO timestamp value's index that we should look at to find the 
    // best clock diff
    public static final int LookBehind = 40;
    
    /**
     * Sentinel for unused slots, checked on ffRecvs and on the searched array.
     */
    public static final long NO_DATA = Long.MAX_VALUE;

    // Circular buffers for clock difference data.  They are set as Long.MAX_VALUE by default.
    private final long[] ffSends;
    private final long[] ffRecvs;
    private final long[] coTimes;
    
    // Index into the circular buffers where the next value will be added. 
    private int head = 0;
    
    /**
     * Set on the first add. getClockDifferenceString does not consult it, so with no samples it
     * formats 0 as in sync.
     */
    private boolean hasData = false;
    
    /**
     * Construct an object that can calculate and store clock difference values
     * @param intervalSize number of samples to keep (capped at ClockDiffCalculator.MAX_NUM_SLOTS) 
     */
    public PingClockDiffCalculator(int intervalSize) {
        // intervalSize must be at least 1, or add fails on the first sample. Timestamp lookups
        // also need at least LookBehind slots, so the index arithmetic below stays non-negative.
        int numValues = Math.min(intervalSize, ClockDiffCalculator.MAX_NUM_SLOTS);
        
        ffSends = new long[numValues];
        ffRecvs = new long[numValues];
        coTimes = new long[numValues];
        
        Arrays.fill(ffSends, NO_DATA);
        Arrays.fill(ffRecvs, NO_DATA);
        Arrays.fill(coTimes, NO_DATA);
    }

    /**
     * Calculates the best estimate of difference between the clocks of the fact finder 
     * server and a fact finder agent, using all stored samples.
     */
    @Override
    public long getClockDifference() {    	
    	// Starting at head walks the whole buffer from the oldest slot to the newest.
    	return findBestClockDifferenceBetween(head, ffSends.length);
    }
    
    /**
     * Calculates a clock difference from the 'numEntriesFromIndex' entries starting at the given index,
     * using the sample with the lowest latency. Returns 0 if there is no usable sample.
     */
    private long findBestClockDifferenceBetween(int trailingIndex, int numEntriesFromIndex) {
    	int bestIndex = -1;
    	
    	for ( int i=trailingIndex; i<trailingIndex+numEntriesFromIndex; i++) {
    		// Adding the length maps the negative starts produced by closestIndex - LookBehind
    		// back into the buffer. This holds only while the start is no lower than -length.
    		int indexToUse = (i+ffRecvs.length) % ffRecvs.length;
    		
    		if ( ffRecvs[indexToUse] == NO_DATA ) // has not yet received value
    			continue;
    		
    		long latency = latencyAt( indexToUse );
    		// A receive time before its send time cannot give a midpoint estimate, so the sample
    		// is skipped.
    		if ( latency < 0 ) // received value before send value
    			continue;
    		
    		// <= lets a later-visited sample win ties on latency.
    		if ( bestIndex == -1 || latency <= latencyAt( bestIndex ) ) {
    			bestIndex = indexToUse;
    		}
    	}
    	// 0 means no usable sample, and callers cannot tell it apart from clocks in exact sync.
    	if ( bestIndex == -1 )
    		return 0;
    	else {
    		// Assumes co was taken halfway through the round trip. For example, send 1000, recv
    		// 1040 and co 500 give 1020 - 500 = 520.
    		long estimatedFFTimeWhenCOSet = (ffRecvs[bestIndex]+ffSends[bestIndex])/2;
    		return estimatedFFTimeWhenCOSet - coTimes[bestIndex];
    	}
    	
    }

	@Override
	public long getClockDifferenceFromCollectorTimestamp(long timestamp) {
		// -1 only when no slot holds a collector time.
		int closestIndex = findIndexOfCollectorTimestamp(timestamp);
    	
    	if ( closestIndex == -1 )
    		return 0;
    	else
    		return findBestClockDifferenceBetween(closestIndex-LookBehind+1, LookBehind);
	}
	
	@Override
	public long getClockDifferenceFromFFTimestamp(long timestamp) {
		// FF timestamps are matched against receive times.
		int closestIndex = findIndexOfFFTimestamp(timestamp);
    	
    	if ( closestIndex == -1 )
    		return 0;
    	else
    		return findBestClockDifferenceBetween(closestIndex-LookBehind+1, LookBehind);
	}
	
	/**
	 * Returns index of the closest timestamp to the one given
	 */
	private int findIndexOfCollectorTimestamp( long timestamp) {
		return findIndexOfTimestampFrom( timestamp, coTimes );
	}
	
	/** 
	 * Returns index of the closest timestamp to the one given
	 */
	private int findIndexOfFFTimestamp( long timestamp) {
		return findIndexOfTimestampFrom( timestamp, ffRecvs );		
	}
	
	private int findIndexOfTimestampFrom( long timestamp, long timestamps[] ) {
		int closestIndex = -1;
    	
    	// The strict < keeps the oldest slot when two are equally close.
    	for (int i=head; i<head+timestamps.length; i++) {
    		int indexToConsider = ( i + timestamps.length ) % timestamps.length;
    		
    		if ( timestamps[indexToConsider] == NO_DATA ) // has not yet received value
    			continue;

    		if ( closestIndex == -1 || 
    				  Math.abs(timestamp - timestamps[indexToConsider]) < Math.abs(timestamp-timestamps[closestIndex])) {
    			closestIndex = indexToConsider;
    		} 
    	}
    	return closestIndex;	
	}
	
	private long latencyAt( int index ) {
		return ffRecvs[index] - ffSends[index];
	}
	
	@Override
	public boolean hasData() {
		return hasData;
	}
	
    @Override
    public String getClockDifferenceString() {
    	
        return ClockDiffCalculator.computeClockDifferenceString( getClockDifference() );
    }
    
    /**
     * All three arrays share head, so one sample always occupies the same slot in each.
     */
    public void add(long send, long recv, long co) {
    	ffSends[head] = send;
        ffRecvs[head] = recv;
        coTimes[head] = co;
        head = ( head+1 ) % ffRecvs.length; // Advance circular buffer's pointer  
        hasData = true;
    }
  
}
