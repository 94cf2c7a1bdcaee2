/*
 * Holds a start time and a duration in milliseconds plus a link to a root instance. Instances sort
 * by ascending duration and print as the formatted start time.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.util.DateUtils;

import java.util.Date;

public class TimeStuff implements Comparable<TimeStuff> {

    public long start;
    public long duration;
    public TimeStuff rootTimeStuff;

    @Override
    public int compareTo(TimeStuff that) {
        // Long.compare avoids the overflow that subtracting two long durations could cause.
        return Long.compare(this.duration, that.duration);
    }

    @Override
    public String toString() {
        return DateUtils.TIME_TABLE_MS.format(new Date(start));
    }
}
