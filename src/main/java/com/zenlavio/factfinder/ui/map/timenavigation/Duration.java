/*
 * Lists fixed time spans from one second to seven days, each with a label, a short code and a
 * length in milliseconds. The constants are declared in ascending order, and both lookups depend
 * on it: calculateDuration walks down from the longest and getBestModelDuration walks up from the
 * shortest.
 */
package com.zenlavio.factfinder.ui.map.timenavigation;

import com.zenlavio.factfinder.model.time.TimeSelection;

/**
 * An enumeration for selecting a time duration.
 */
public enum Duration {

	ONE_SECOND("1 second", "1s", 1000), 
	/**
	 * Each constant builds on an earlier one's ms, which is already set because enum constants are
	 * created in declaration order.
	 */
	FIFTEEN_SECONDS("15 seconds", "15s", 15 * ONE_SECOND.ms ),
	THIRTY_SECONDS("30 seconds", "30s", 30 * ONE_SECOND.ms ), 	
	
	ONE_MINUTE("1 minute", "1m", 60 * ONE_SECOND.ms ), 
	FIVE_MINUTES("5 minutes", "5m", 5 * ONE_MINUTE.ms ),
	TEN_MINUTES ("10 minutes", "10m", 10 * ONE_MINUTE.ms ), 
	TWENTY_MINUTES ("20 minutes", "20m", 20 * ONE_MINUTE.ms ), 
	THIRTY_MINUTES ("30 minutes", "30m", 30 * ONE_MINUTE.ms ), 
	
	ONE_HOUR("1 hour", "1h", 60 * ONE_MINUTE.ms ), 
	TWO_HOURS("2 hours", "2h", 2 * ONE_HOUR.ms ), 
	THREE_HOURS("3 hours", "3h", 3 * ONE_HOUR.ms ), 
	FOUR_HOURS("4 hours", "4h", 4 * ONE_HOUR.ms ), 
	EIGHT_HOURS("8 hours", "8h", 8 * ONE_HOUR.ms ), 
	TWELVE_HOURS("12 hours", "12h", 12 * ONE_HOUR.ms ), 
	
	ONE_DAY("24 hours (1 day)", "24h", 24 * ONE_HOUR.ms ), 
	THIRTYSIX_HOURS ("36 hours", "36h", 36 * ONE_HOUR.ms ), 
	FORTYEIGHT_HOURS ("48 hours (2 days)", "48h", 48 * ONE_HOUR.ms ), 
	SIXTY_HOURS("60 hours", "60h", 60 * ONE_HOUR.ms ), 
	SEVENTYTWO_HOURS ("72 hours (3 days)", "72h", 72 * ONE_HOUR.ms ), 
	
	FOUR_DAYS ("4 days", "4d", 4*ONE_DAY.ms), 
	FIVE_DAYS ("5 days", "5d", 5*ONE_DAY.ms),
	SIX_DAYS ("6 days", "6d", 6*ONE_DAY.ms), 
	SEVEN_DAYS ("7 days", "7d", 7*ONE_DAY.ms);

	private final String description;
	private final int ms;
	private final String abbreviation;

	Duration(String description, String abbreviation, int ms) {
		this.description = description;
		this.abbreviation = abbreviation;
		this.ms = ms;
	}

	@Override
	public String toString() {
		return description;
	}

	public int getMS() {
		return ms;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public int getTicks() {
		// Counts 15-second steps, so FIVE_MINUTES gives 300000 / 15000 = 20 and ONE_SECOND rounds
		// down to 0.
		return ms / (15 * 1000);
	}

	public static Duration calculateDuration(TimeSelection ts) {
		return calculateDuration(ts.getTimeWidth());
	}

	public static Duration calculateDuration(long duration) {
		Duration[] vals = Duration.values();
		// Returns the longest span not exceeding the input: 45 minutes (2700000 ms) passes over
		// every longer constant and stops at THIRTY_MINUTES; anything under 1000 ms matches none
		// and throws.
		for (int d = vals.length - 1; d >= 0; d--) {
			if (duration >= vals[d].ms) {
				return vals[d];
			}
		}
		throw new IllegalStateException("Unable to calculate duration for duration " + duration);
	}

	/**
	 * Get a pretty good duration for this magnitude of duration. We use
	 * the minimum of ten minutes.
	 */
	public static Duration getBestModelDuration(long ms) 
	{
		Duration[] d = Duration.values();
		for (int i = 0; i < d.length; i++) {
			// Picks the shortest span that is at least ten minutes and covers the input: 90
			// minutes gives TWO_HOURS, 1 minute gives TEN_MINUTES, and more than seven days
			// throws.
			if ((d[i].getMS() >= TEN_MINUTES.getMS()) && d[i].ms >= ms) {
				return d[i];
			}
		}
		throw new IllegalStateException("Unable to calculate duration for ms " + ms);
	}

}
