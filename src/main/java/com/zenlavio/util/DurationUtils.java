/*
 * Turns a millisecond count into text built from the largest nonzero unit and the one below it.
 * Only days and hours get a plural s.
 */
package com.zenlavio.util;

public class DurationUtils {

	private static final long OneSecond = 1000;
	private static final long OneMinute = OneSecond * 60;
	private static final long OneHour = OneMinute * 60;
	private static final long OneDay = OneHour * 24;

	public static String getDurationString(long milliseconds) {
		long days = (milliseconds / OneDay);
		long hours = (milliseconds % OneDay) / OneHour;
		long minutes = ((milliseconds % OneDay) % OneHour)/OneMinute;
		long seconds = (((milliseconds % OneDay) % OneHour)%OneMinute)/OneSecond;

		// Lower units are dropped once a larger one is nonzero. For example, 90,061,000 gives "1
		// day 1 hour" and 3,725,000 gives "1 hour 2 min", losing the 5 seconds.
		if (days > 0) {
			return day(days) + " " + hour(hours);
		}

		if (hours > 0) {
			return hour(hours) + " " + minute(minutes);
		}

		if (minutes > 0) {
			return minute(minutes) + " " + second(seconds);
		}

		return second(seconds);
	}

	private static String day(long days) {
		return days + " day" + pluralize(days);
	}

	private static String hour(long hours) {
		return hours + " hour" + pluralize(hours);
	}

	private static String minute(long minutes) {
		return minutes + " min";
	}

	private static String second(long seconds) {
		return seconds + " sec";
	}

	private static String pluralize(long amount) {
		return amount == 1 ? "" : "s";
	}
}
