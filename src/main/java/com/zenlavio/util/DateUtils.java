/*
 * Holds time-unit constants, locale-dependent date and time pattern strings, shared formatters
 * built from those patterns, and small converters from millisecond counts to text. Each pattern
 * getter compares the given Locale against a fixed set of Locale constants. When none matches, it
 * falls back to a 24-hour or day-month-year default. The combined getters join a time pattern, a
 * comma-and-two-space separator and a date pattern. The formatter fields are built once, when the
 * class is loaded, from those getters and the default locale at that moment, so a later change of
 * default locale does not affect them. The millisecond converters all truncate by integer
 * division.
 */
package com.zenlavio.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Useful time constants and some methods
 */
public class DateUtils {
	
	/**
	 * These are plain unit ratios. The millisecond spans below repeat the same numbers as
	 * literals, so changing one of these does not change them.
	 */
	public static final long MillisPerSecond = 1000;
	public static final long SecondsPerMinute = 60;
	public static final long MinutesPerHour = 60;
	public static final long HoursPerDay = 24;
	public static final long DaysPerWeek = 7;
	
	/**
	 * Worked out, one minute is 60,000 ms, one hour 3,600,000, one day 86,400,000 and one week
	 * 604,800,000. The first product is computed in int and then widened to long, and it fits
	 * easily.
	 */
	public static final long OneMinuteInMillis = 1000 * 60;
	public static final long OneHourInMillis = OneMinuteInMillis * 60;
	public static final long OneDayInMillis = OneHourInMillis * 24;
	public static final long OneWeekInMillis = OneDayInMillis * 7;
	
	/**
	 * Shared DateFormat instances for formatting dates and times
	 */
	public static final DateFormat DATE_SHORT = DateFormat.getDateInstance(DateFormat.SHORT);
	public static final DateFormat DATE_MEDIUM = DateFormat.getDateInstance(DateFormat.MEDIUM);
	public static final DateFormat DATE_LONG = DateFormat.getDateInstance(DateFormat.LONG);
	public static final DateFormat DATE_FULL = DateFormat.getDateInstance(DateFormat.FULL);

	public static final DateFormat TIME_SHORT = DateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * Unlike the JDK style instances around it, the patterns with a zone, milliseconds or a fixed
	 * layout come from this class's own getters. They are evaluated here with the locale that is
	 * the default when the class is loaded.
	 */
	public static final DateFormat TIME_SHORT_TZ = new SimpleDateFormat(getShortTimeTzFormatString(Locale.getDefault()));
	public static final DateFormat TIME_MEDIUM = DateFormat.getTimeInstance(DateFormat.MEDIUM);
	public static final DateFormat TIME_MEDIUM_MS = new SimpleDateFormat(getMediumTimeMsFormatString(Locale.getDefault()));
	public static final DateFormat TIME_LONG = DateFormat.getTimeInstance(DateFormat.LONG);
	public static final DateFormat TIME_LONG_MS = new SimpleDateFormat(getLongTimeMsFormatString(Locale.getDefault()));
	public static final DateFormat TIME_FULL = DateFormat.getTimeInstance(DateFormat.FULL);
	/**
	 * This is a fixed 24-hour pattern, the same under every locale, such as 13:05:09, or
	 * 13:05:09.042 with milliseconds.
	 */
	public static final DateFormat TIME_TABLE = new SimpleDateFormat("HH:mm:ss");
	public static final DateFormat TIME_TABLE_MS = new SimpleDateFormat("HH:mm:ss.SSS");
	
	/**
	 * Despite the SHORT name, this pairs a MEDIUM date with a SHORT time.
	 */
	public static final DateFormat DATE_TIME_SHORT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	public static final DateFormat DATE_TIME_MEDIUM = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
	public static final DateFormat DATE_TIME_LONG = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
	/**
	 * These initializers call getters that append TIME_DATE_SEP, which is declared further down.
	 * That works because it is a compile-time constant and gets inlined. With a non-constant
	 * initializer it would still be null when these run, and "null" would be appended.
	 */
	public static final DateFormat TIME_DATE_SHORT = new SimpleDateFormat(getShortTimeDateFormatString(Locale.getDefault()));
	public static final DateFormat TIME_DATE_SHORT_TZ = new SimpleDateFormat(getShortTimeTzDateFormatString(Locale.getDefault()));
	public static final DateFormat TIME_DATE_MEDIUM = new SimpleDateFormat(getMediumTimeDateFormatString(Locale.getDefault()));
	public static final DateFormat TIME_DATE_MEDIUM_MS = new SimpleDateFormat(getMediumTimeMsDateFormatString(Locale.getDefault()));
	public static final DateFormat TIME_DATE_LONG = new SimpleDateFormat(getLongTimeDateFormatString(Locale.getDefault()));
	public static final DateFormat TIME_DATE_LONG_MS = new SimpleDateFormat(getLongTimeMsDateFormatString(Locale.getDefault()));
	/**
	 * This is the comma and two spaces placed between the time part and the date part of every
	 * combined pattern.
	 */
	protected static final String TIME_DATE_SEP = ",  ";
	
	public static String getShortTimeFormatString(Locale loc) {
		String pattern = null;
		// Locales are matched by reference with ==, so only the instances held in the Locale
		// constants are certain to hit a branch. Any other Locale, even one for the same language
		// and country, may fall to the default.
		if (loc == Locale.US || loc == Locale.CANADA) {
			pattern = "h:mm a";
		} else if (loc == Locale.UK || loc == Locale.FRANCE || loc == Locale.GERMANY) {
			pattern = "HH:mm";
		} else if (loc == Locale.ITALY) {
			pattern = "HH.mm";
		} else if (loc == Locale.JAPAN){
			pattern = "HH:mm";
		} else if (loc == Locale.KOREA) {
			// Korea, China and Taiwan put the am/pm marker first, and China's pattern has no space
			// after it.
			pattern = "a h:mm";
		} else if (loc == Locale.CHINA) {
			pattern = "ah:mm";
		} else if (loc == Locale.TAIWAN) {
			pattern = "a h:mm";
		} else {
			pattern = "HH:mm";
		}
		return pattern;
	}
	
	public static String getShortTimeTzFormatString(Locale loc) {
		String pattern = null;
		if (loc == Locale.US) {
			pattern = "h:mm a z";
		} else if (loc == Locale.CANADA) {
			// Canada puts the zone before the am/pm marker, unlike the US branch.
			pattern = "h:mm z a";
		} else if (loc == Locale.UK || loc == Locale.FRANCE || loc == Locale.GERMANY) {
			pattern = "HH:mm z";
		} else if (loc == Locale.ITALY) {
			pattern = "HH.mm z";
		} else if (loc == Locale.JAPAN){
			pattern = "HH:mm z";
		} else if (loc == Locale.KOREA) {
			pattern = "a h:mm z";
		} else if (loc == Locale.CHINA) {
			pattern = "ah:mm z";
		} else if (loc == Locale.TAIWAN) {
			pattern = "a h:mm z";
		} else {
			pattern = "HH:mm z";
		}
		return pattern;
	}
	
	public static String getMediumTimeFormatString(Locale loc) {
		String pattern = null;
		if (loc == Locale.US || loc == Locale.CANADA) {
			pattern = "h:mm:ss a";
		} else if (loc == Locale.UK || loc == Locale.FRANCE || loc == Locale.GERMANY) {
			pattern = "HH:mm:ss";
		} else if (loc == Locale.ITALY) {
			pattern = "HH.mm.ss";
		}
		else if (loc == Locale.JAPAN){
			pattern = "HH:mm:ss";
		} else if (loc == Locale.KOREA) {
			pattern = "a h:mm:ss";
		} else if (loc == Locale.CHINA) {
			// China switches to 24-hour time in the medium pattern, though its short pattern is
			// 12-hour with a marker.
			pattern = "HH:mm:ss";
		} else if (loc == Locale.TAIWAN) {
			// Taiwan uses zero-padded hh here, while its short pattern uses h.
			pattern = "a hh:mm:ss";
		} else {
			pattern = "HH:mm:ss";
		}
		return pattern;
	}
	
	public static String getMediumTimeMsFormatString(Locale loc) {
		String pattern = null;
		if (loc == Locale.US || loc == Locale.CANADA) {
			pattern = "h:mm:ss.SSS a";
		} else if (loc == Locale.UK || loc == Locale.FRANCE || loc == Locale.GERMANY) {
			pattern = "HH:mm:ss.SSS";
		} else if (loc == Locale.ITALY) {
			pattern = "HH.mm.ss.SSS";
		} else if (loc == Locale.JAPAN){
			pattern = "HH:mm:ss.SSS";
		} else if (loc == Locale.KOREA) {
			pattern = "a h:mm:ss.SSS";
		} else if (loc == Locale.CHINA) {
			pattern = "HH:mm:ss.SSS";
		} else if (loc == Locale.TAIWAN) {
			pattern = "a hh:mm:ss.SSS";
		} else {
			pattern = "HH:mm:ss.SSS";
		}
		return pattern;
	}
	
	public static String getLongTimeFormatString(Locale loc) {
		String pattern = null;
		// The long time pattern adds the zone z for every locale except Korea, China and Taiwan,
		// which return the same pattern as the medium getter.
		if (loc == Locale.US) {
			pattern = "h:mm:ss a z";
		} else if (loc == Locale.CANADA) {
			pattern = "h:mm:ss z a";
		} else if (loc == Locale.UK || loc == Locale.FRANCE || loc == Locale.GERMANY) {
			pattern = "HH:mm:ss z";
		} else if (loc == Locale.ITALY) {
			pattern = "HH.mm.ss z";
		} else if (loc == Locale.JAPAN){
			pattern = "HH:mm:ss z";
		} else if (loc == Locale.KOREA) {
			pattern = "a h:mm:ss";
		} else if (loc == Locale.CHINA) {
			pattern = "HH:mm:ss";
		} else if (loc == Locale.TAIWAN) {
			pattern = "a hh:mm:ss";
		} else {
			pattern = "HH:mm:ss z";
		}
		return pattern;
	}
	
	/**
	 * This has the same shape as the long pattern, with .SSS milliseconds after the seconds.
	 * Korea, China and Taiwan again have no zone field.
	 */
	public static String getLongTimeMsFormatString(Locale loc) {
		String pattern = null;
		if (loc == Locale.US) {
			pattern = "h:mm:ss.SSS a z";
		} else if (loc == Locale.CANADA) {
			pattern = "h:mm:ss.SSS z a";
		} else if (loc == Locale.UK || loc == Locale.FRANCE || loc == Locale.GERMANY) {
			pattern = "HH:mm:ss.SSS z";
		} else if (loc == Locale.ITALY) {
			pattern = "HH.mm.ss.SSS z";
		} else if (loc == Locale.JAPAN){
			pattern = "HH:mm:ss.SSS z";
		} else if (loc == Locale.KOREA) {
			pattern = "a h:mm:ss.SSS";
		} else if (loc == Locale.CHINA) {
			pattern = "HH:mm:ss.SSS";
		} else if (loc == Locale.TAIWAN) {
			pattern = "a hh:mm:ss.SSS";
		} else {
			pattern = "HH:mm:ss.SSS z";
		}
		return pattern;
	}
	
	public static String getMediumDateFormatString(Locale loc) {
		String pattern = null;
		// Medium dates mostly use an abbreviated month name. Germany, Japan, Korea, China and
		// Taiwan use numeric months, and the single M in the last three leaves months below 10
		// unpadded.
		if (loc == Locale.US) {
			pattern = "MMM dd, yyyy";
		} else if (loc == Locale.CANADA || loc == Locale.UK) {
			pattern = "dd-MMM-yyyy";
		} else if (loc == Locale.FRANCE) {
			pattern = "dd MMM. yyyy";
		} else if (loc == Locale.GERMANY) {
			pattern = "dd.MM.yyyy";
		} else if (loc == Locale.ITALY) {
			pattern = "dd-MMM-yyyy";
		} else if (loc == Locale.JAPAN) {
			pattern = "yyyy/MM/dd";
		} else if (loc == Locale.KOREA) {
			pattern = "yyyy. M. dd";
		} else if (loc == Locale.CHINA) {
			pattern = "yyyy-M-dd";
		} else if (loc == Locale.TAIWAN) {
			pattern = "yyyy/M/dd";
		} else {
			pattern = "dd-MMM-yyyy";
		}
		return pattern;
	}
	
	public static String getLongDateFormatString(Locale loc) {
		String pattern = null;
		// Long dates spell the month in full for the European and North American locales. Japan,
		// Korea, China and Taiwan return the same numeric pattern as their medium date.
		if (loc == Locale.US) {
			pattern = "MMMM dd, yyyy";
		} else if (loc == Locale.CANADA) {
			pattern = "MMMM dd, yyyy";
		} else if (loc == Locale.UK) {
			pattern = "dd MMMM yyyy";
		} else if (loc == Locale.FRANCE) {
			pattern = "dd MMMM yyyy";
		} else if (loc == Locale.GERMANY) {
			pattern = "dd. MMMM yyyy";
		} else if (loc == Locale.ITALY) {
			pattern = "dd MMMM yyyy";
		} else if (loc == Locale.JAPAN) {
			pattern = "yyyy/MM/dd";
		} else if (loc == Locale.KOREA) {
			pattern = "yyyy. M. dd";
		} else if (loc == Locale.CHINA) {
			pattern = "yyyy-M-dd";
		} else if (loc == Locale.TAIWAN) {
			pattern = "yyyy/M/dd";
		} else {
			pattern = "dd MMMM yyyy";
		}
		return pattern;
	}
	
	
	/**
	 * This joins the short time, the separator and the medium date, with the time always first.
	 * For Locale.US the result is "h:mm a,  MMM dd, yyyy".
	 */
	public static String getShortTimeDateFormatString(Locale loc) {
		StringBuilder pattern = new StringBuilder();
		pattern.append(getShortTimeFormatString(loc));
		pattern.append(TIME_DATE_SEP);
		pattern.append(getMediumDateFormatString(loc));
		return pattern.toString();
	}

	public static String getShortTimeTzDateFormatString(Locale loc) {
		StringBuilder pattern = new StringBuilder();
		pattern.append(getShortTimeTzFormatString(loc));
		pattern.append(TIME_DATE_SEP);
		pattern.append(getMediumDateFormatString(loc));
		return pattern.toString();
	}

	public static String getMediumTimeDateFormatString(Locale loc) {
		StringBuilder pattern = new StringBuilder();
		pattern.append(getMediumTimeFormatString(loc));
		pattern.append(TIME_DATE_SEP);
		pattern.append(getMediumDateFormatString(loc));
		return pattern.toString();
	}

	public static String getMediumTimeMsDateFormatString(Locale loc) {
		StringBuilder pattern = new StringBuilder();
		pattern.append(getMediumTimeMsFormatString(loc));
		pattern.append(TIME_DATE_SEP);
		pattern.append(getMediumDateFormatString(loc));
		return pattern.toString();
	}

	/**
	 * The long combinations pair the long time pattern with the long date. For Locale.UK the
	 * result is "HH:mm:ss z,  dd MMMM yyyy".
	 */
	public static String getLongTimeDateFormatString(Locale loc) {
		StringBuilder pattern = new StringBuilder();
		pattern.append(getLongTimeFormatString(loc));
		pattern.append(TIME_DATE_SEP);
		pattern.append(getLongDateFormatString(loc));
		return pattern.toString();
	}

	public static String getLongTimeMsDateFormatString(Locale loc) {
		StringBuilder pattern = new StringBuilder();
		pattern.append(getLongTimeMsFormatString(loc));
		pattern.append(TIME_DATE_SEP);
		pattern.append(getLongDateFormatString(loc));
		return pattern.toString();
	}
	
	/**
	 * This counts whole hours by truncating division, so 5,400,000 ms (1.5 h) gives 1 and
	 * 3,599,999 gives 0. Negative counts truncate toward zero, so -5,400,000 gives -1.
	 */
	public static long toHourCount(long millis) {
		return (millis / 1000 / 60 / 60);
	}

	/**
	 * This formats minutes:seconds with the seconds padded to two digits and leftover milliseconds
	 * dropped. Minutes are not wrapped into hours, so 125,000 ms gives "2:05" and 3,725,000 gives
	 * "62:05".
	 */
	public static String millisToMinutesPlusSeconds(long millis) {
		long totalSeconds = millis / 1000;
		return totalSeconds / 60 + ":" + ((totalSeconds % 60 < 10) ? "0" : "") + (totalSeconds % 60);
	}

	/**
	 * This and the next three methods return the count of whole units as text, truncated. For
	 * example, millisToMinutes turns 119,999 ms into "1".
	 */
	public static String millisToSeconds(long millis) {
		return String.valueOf(millis / 1000);
	}

	public static String millisToMinutes(long millis) {
		return String.valueOf(millis / OneMinuteInMillis);
	}

	public static String millisToHours(long millis) {
		return String.valueOf(millis / OneHourInMillis);
	}

	public static String millisToDays(long millis) {
		return String.valueOf(millis / OneDayInMillis);
	}

	/**
	 * This picks one unit by size after dropping the sign: seconds under 60,000 ms, minutes under
	 * one hour, hours under four days (345,600,000 ms), otherwise days. So 90 hours gives "90h"
	 * and 100 hours (360,000,000 ms) gives "4d".
	 */
	public static String millisToNearestUnit(long millis) {
		millis = Math.abs(millis);
		if (millis < OneMinuteInMillis) {
			return millisToSeconds(millis) + "s";
		} else if (millis < OneHourInMillis) {
			return millisToMinutes(millis) + "m";
		} else if (millis < 4 * OneDayInMillis) {
			return millisToHours(millis) + "h";
		} else {
			return millisToDays(millis) + "d";
		}
	}

	/**
	 * This truncates to a multiple of 3,600,000 ms counted from zero, with no time-zone offset, so
	 * 5,400,000 gives 3,600,000. Negative inputs move toward zero, that is, upward.
	 */
	public static long roundDownToHour(long millis) {
		return toHourCount(millis) * OneHourInMillis;
	}
}
