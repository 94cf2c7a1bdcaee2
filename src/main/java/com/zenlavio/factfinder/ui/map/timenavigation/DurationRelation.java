/*
 * Places a window of a given length relative to a point in time, ending at it, starting at it, or
 * centred on it, with the two static methods giving the window's ends.
 */
package com.zenlavio.factfinder.ui.map.timenavigation;

import com.zenlavio.util.io.XstreamSerializable;

public enum DurationRelation implements XstreamSerializable {

	BEFORE ("Before"), AFTER("After"), AROUND("Around");

	private final String description;

	DurationRelation(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}

	/**
	 * Get the left time. Defaults to the time itself.
	 */
	public static long getLeftTime(long plainTime, long duration, DurationRelation rel) 
	{
		long leftTime = plainTime; // default;
		// A null relation makes the switch throw NullPointerException.
		switch (rel) {

			case BEFORE: 
				leftTime = plainTime - duration; 
				break;
			case AFTER: 		
				leftTime = plainTime; 
				break;
			case AROUND: 
				// For plainTime 10000 and duration 3001, AROUND gives 8500 to 11500; integer
				// halving drops one millisecond from odd durations.
				leftTime = plainTime - duration/2; 
				break;
		}
		return leftTime;
	}

	/**
	 * Get the right time. Defaults to include the specified duration.
	 */
	public static long getRightTime(long plainTime, long duration, DurationRelation rel) 
	{
		long rightTime = plainTime + duration; // default;
		switch (rel) {

			case BEFORE: 
				rightTime = plainTime; 
				break;
			case AFTER: 		
				rightTime = plainTime+duration; 
				break;
			case AROUND: 
				rightTime = plainTime + duration/2; 
				break;
		}
		return rightTime;
	}
}
