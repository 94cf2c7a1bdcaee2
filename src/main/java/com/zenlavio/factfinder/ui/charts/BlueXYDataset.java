/*
 * Adapts AMetricData objects to JFreeChart's XY dataset, with one series for each added object in
 * the order they were added. Keys are the series indexes, x comes from each metric's time values
 * and y comes directly from the metric. Every per-series accessor rejects an out-of-range series
 * index with IllegalArgumentException.
 */
package com.zenlavio.factfinder.ui.charts;

import java.util.ArrayList;

import org.jfree.data.DomainOrder;
import org.jfree.data.xy.AbstractXYDataset;

/**
 * The reason of that class is to create XY Dataset
 * based on {@code AMetricData}.
 */
public class BlueXYDataset extends AbstractXYDataset {

    private final ArrayList<AMetricData> data = new ArrayList<AMetricData>(1);

    /**
     * No change event is fired here, so a plot already showing this dataset is not told about the
     * new series.
     */
    public void addMetricData(AMetricData metricData) {
        data.add(metricData);
    }

    @Override
    public DomainOrder getDomainOrder() {
        // Ascending holds because getXValue grows with the item index whenever the downsample
        // ratio is positive.
        return DomainOrder.ASCENDING;
    }

    @Override
    public int getSeriesCount() {
        return data.size();
    }

    @Override
    public Comparable getSeriesKey(int series) {
        if (series < 0 || series >= getSeriesCount()) {
            throw new IllegalArgumentException("Series index out of bounds");
        }
        // The key is the boxed index, so the keys run 0, 1, 2 and so on.
        return series;
    }

    @Override
    public int getItemCount(int series) {
        if (series < 0 || series >= getSeriesCount()) {
            throw new IllegalArgumentException("Series index out of bounds, index=" + series + " seriesCount=" + getSeriesCount());
        }
        return data.get(series).getItemCount();
    }

    @Override
    public Number getX(int series, int item) {
        if (series < 0 || series >= getSeriesCount()) {
            throw new IllegalArgumentException("Series index out of bounds");
        }
        // Only the series is checked; the valid item range is left to the metric data.
        return data.get(series).getXValue(item);
    }

    @Override
    public Number getY(int series, int item) {
        if (series < 0 || series >= getSeriesCount()) {
            throw new IllegalArgumentException("Series index out of bounds");
        }
        return data.get(series).getYValue(item);
    }
}
