/*
 * Abstract source of chart points: subclasses supply y values and the item count, and x values are
 * timestamps derived from the shared time selection.
 */
package com.zenlavio.factfinder.ui.charts;

import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.time.TimeSelection;

/**
 * Provides a standard interface for providing data to charts.
 */
public abstract class AMetricData {

    private final TimeSelection timeSelection;

    public AMetricData(TimeSelection timeSelection) {
        this.timeSelection = timeSelection;
    }

    public abstract double getYValue(int index);

    public abstract int getItemCount();

    public TimeSelection getTimeSelection() {
        return timeSelection;
    }

    public double getXValue(int index) {
        return getTimeValue(timeSelection, index);
    }

    /**
     * Static, so a timestamp can be computed from a time selection without an instance.
     */
    public static long getTimeValue(TimeSelection timeSelection, int indexInM) {
        // The left time is rounded down to a period multiple, then the point is placed index+1
        // buckets later. For example, with a period of 15000, a ratio of 4 and a left time of
        // 100000, index 0 gives 90000 + 60000 = 150000.
        return getLeftTimeForCharts(timeSelection) + (indexInM + 1) * timeSelection.getDownsampleRatio() * MetricUtils.PERIOD;
    }

    private static long getLeftTimeForCharts(TimeSelection t) {
        long lt = normalize(t.getLeftTime());
        return lt;
    }

    // Rounds down to a multiple of the 15 second sample interval.
    private static long normalize(long from) {
        return from / MetricUtils.PERIOD * MetricUtils.PERIOD;

    }

}
