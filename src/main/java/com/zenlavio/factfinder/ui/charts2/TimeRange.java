/*
 * Plain holder of a start time and an end time as public longs.
 */
package com.zenlavio.factfinder.ui.charts2;

public class TimeRange {
    public long startTime;
    public long endTime;

    public TimeRange() {
    }

    public TimeRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
