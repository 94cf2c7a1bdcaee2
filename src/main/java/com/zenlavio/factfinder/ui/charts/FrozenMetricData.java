/*
 * Holds a fixed copy of a series' y values, taken at construction from another metric data (or
 * from a plain list wrapped in UnfrozenMetricData), with its time selection made historical, so
 * later changes to the source are not seen.
 */
package com.zenlavio.factfinder.ui.charts;

import com.zenlavio.factfinder.model.time.TimeSelection;

import java.util.List;

/** Metric data that does not update after it is created. */
public class FrozenMetricData extends AMetricData {

    private final double[] yData;

    public FrozenMetricData(final TimeSelection timeSelection, final List<Number> y) {
        this(timeSelection, new UnfrozenMetricData(null, y));
    }

    public FrozenMetricData(final TimeSelection timeSelection, final AMetricData metricData) {
        super(timeSelection.makeHistorical());
        yData = new double[metricData.getItemCount()];
        for (int i = 0; i < yData.length; i++) {
            yData[i] = metricData.getYValue(i);
        }
    }

    @Override
    public int getItemCount() {
        return yData.length;
    }

    @Override
    public double getYValue(final int i) {
        return yData[i];
    }

}
