package com.zenlavio.factfinder.model.util;

/**
 * Estimates the clock offset between the Collector MS and a monitored machine, in milliseconds. A
 * positive value means FactFinder's clock is ahead. Implementations may ignore the timestamp
 * arguments and return the overall estimate.
 */
public interface IClockDiffCalculator {
	
	/**
	 * Returns the best estimate for current clock difference
	 * between Collector MS and the monitored machine
	 * 
	 * @return The number of milliseconds that FactFinder's clock is ahead 
	 * of the monitored machine
	 */
	public long getClockDifference();
	
	
	/**
	 * Determine if there is enough data to show the clock difference
	 * Note that being 0 is not the same as there being no data.
	 * @return
	 * 		true if there is data 
	 */
	public boolean hasData();
	
	/**
	 * For displaying to user
	 */
	public String getClockDifferenceString();
	

	/**
	 * Returns the best estimate for clock difference at the 
	 * time of the given FactFinder timestamp (if known)
	 * 
	 * @param timestamp
	 * 		Global timestamp relative to Collector MS
	 * @return
	 * 		Returns the best estimate for clock difference at the 
	 *		time of the given FactFinder timestamp (if known).
	 */
	public long getClockDifferenceFromFFTimestamp(long timestamp);
	
	
	/**
	 * Returns the best estimate for the approximate clock difference at the 
	 * time of the given collector timestamp
	 * 
	 * @param timestamp
	 * 		Timestamp relative to the collector
	 * @return
	 * 		Returns the best estimate for clock difference at the 
	 *		time of the given collector timestamp.
	 */
	public long getClockDifferenceFromCollectorTimestamp(long timestamp);

}
