package com.zenlavio.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utilities for managing command line options */
public class CommandLineUtils {
  /** Uses parseDate() to parse a date that represents an inclusive start boundary. */
  public static Date parseStartDate(String dateOption) {
    return parseDate(dateOption, false);
  }

  /** Uses parseDate() to parse a date that represents an end boundary. A plain date is moved forward one day, so from 1/1/15 to 1/2/18 includes the values put in on 1/2/18. */
  public static Date parseEndDate(String dateOption) {
    return parseDate(dateOption, true);
  }

  /**
   * The groups are year, month, day, hour, minute, and trailing zone text. Seconds are matched but
   * discarded.
   */
  final static Pattern ISO_8601_PATTERN = Pattern.compile("^(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})[-@T: ](\\d{1,2}):(\\d{2})(?::\\d{2})?\\s*(.*)$");

  final static Pattern RFC_822_PATTERN = Pattern.compile("^(?:[A-Za-z]+,\\s+)?(\\d{1,2})\\s+([A-Za-z]{3,})\\s+(\\d{4})\\s+(\\d{1,2}):(\\d{2})(?::\\d{2})?\\s*(.*)$");

  final static Pattern JAVA_MILLISECONDS = Pattern.compile("^(\\d+)$");

  /** Parses a date that may be ISO-8601 format (2006-01-02@15:04, 2006/01/02@15:04, 2006-01-02T15:04:05 2006-01-02 15:04:05, 2006/01/02 15:04:05), Unix time as milliseconds, or RFC-822 (Mon, 02 Jan 2006 15:04)  */
  public static Date parseDateAndTime(String dateAndTimeOption) {
    // Any all-digit string is taken as epoch milliseconds first, so "20150102" is a millisecond
    // count, not a date.
    Matcher m = JAVA_MILLISECONDS.matcher(dateAndTimeOption);
    if (m.matches()) {
      return new Date(Long.parseLong(m.group(1)));
    }

    Calendar cal = new GregorianCalendar();
    // Non-lenient, so out-of-range fields such as month 13 make getTime throw. That is caught
    // below and returned as null.
    cal.setLenient(false);
    // The calendar starts at the current time. Seconds and milliseconds are zeroed because the
    // patterns never set them.
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);

    String extra;
    m = ISO_8601_PATTERN.matcher(dateAndTimeOption);
    if (m.matches()) {
      cal.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
      cal.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
      cal.set(Calendar.DATE, Integer.parseInt(m.group(3)));
      cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
      cal.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
      extra = m.group(6);
    } else {
      m = RFC_822_PATTERN.matcher(dateAndTimeOption);
      if (m.matches()) {
        try {
          cal.set(Calendar.YEAR, Integer.parseInt(m.group(3)));
          // Month names are parsed in the default locale. getMonth is zero-based, like
          // Calendar.MONTH.
          Date monthAsDate = new SimpleDateFormat("MMM").parse(m.group(2));
          cal.set(Calendar.MONTH, monthAsDate.getMonth());
          cal.set(Calendar.DATE, Integer.parseInt(m.group(1)));
          cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
          cal.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
          extra = m.group(6);
        } catch (ParseException pe) {
          return null;
        }
      } else {
        return null;
      }
    }

    if (!extra.isEmpty()) {
      TimeZone tz = null;
      if ((extra.toLowerCase().equals("am")) || (extra.toLowerCase().equals("pm"))) {
        return null;  // no 12-hour time formats 
      } else if (extra.charAt(0) == '-' || extra.charAt(0) == '+') {
        // An offset such as "+0530" becomes "GMT+0530".
        tz = TimeZone.getTimeZone("GMT" + m.group(6));
      } else if (extra.substring(1).equals("DT")) {
        switch (extra.charAt(0)) {
          case 'E': tz = TimeZone.getTimeZone("GMT-0400");
            break;

          case 'C': tz = TimeZone.getTimeZone("GMT-0500");
            break;

          case 'M': tz = TimeZone.getTimeZone("GMT-0600");
            break;

          case 'P': tz = TimeZone.getTimeZone("GMT-0700");
            break;

          default: tz = TimeZone.getTimeZone(extra);
            break;
        }
      } else if (extra.startsWith(":")) {
        tz = null;
      } else {
        tz = TimeZone.getTimeZone(extra);
      }
      if (tz != null) {
        cal.setTimeZone(tz);
      }
    }

    try {
      return cal.getTime();
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** Parses option that may be in the form yyyy/mm/dd or be a Java date string representing either a unix time in milliseconds, or yyyy-mm-dd@hh:mm. */
  public static Date parseDate(String dateOption, boolean exclusive) {
    Date date;
    date = parseDateAndTime(dateOption);
    if (date != null) {
      return date;
    }

    // Used only after every timestamp form fails. The date is parsed at midnight in the default
    // time zone.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    try {
      ParsePosition pos = new ParsePosition(0);
      date = dateFormat.parse(dateOption, pos);
      if (date == null || !dateOption.substring(pos.getIndex()).trim().isEmpty()) {
        throw new ParseException(dateOption, pos.getIndex());
      }
      if (!exclusive) {
        return date;
      } else {
        // An end bound moves forward 24 hours so that the whole named day is included.
        return new Date(date.getTime() + DateUtils.OneDayInMillis);
      }
    } catch (ParseException pe) {
      System.out.println("Cannot parse \"" + dateOption + "\" as a date in the form yyyy/mm/dd.");
      return null;
    }
  }
}
