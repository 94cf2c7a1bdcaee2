/*
 * Draws line series with round point shapes and hides those shapes unless showShapes is set,
 * except for points with no drawable neighbour, which would otherwise not appear. The constructor
 * sets shape, stroke and paint for each series from the builder list. Series numbers count only
 * builders that are non-null and have metric data.
 */
package com.zenlavio.factfinder.ui.charts;

import java.awt.BasicStroke;
import java.awt.geom.Ellipse2D;
import java.util.List;

import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * The reason of that class is to provide a possibility to make dots (shapes)
 * displaying at data points invisible.
 */
public class BlueLineAndShapeRenderer extends XYLineAndShapeRenderer {

    private final boolean showShapes;

    public BlueLineAndShapeRenderer(List<DatasetBuilder> getBuilders, float size, boolean showShapes) {
        super(true, true);
        this.showShapes = showShapes;
        float hs = size / 2.0f;
        size = hs * 2.0f;
        setUseFillPaint(false);
        int series = 0;
        for (int bNumber = 0; bNumber < getBuilders.size(); bNumber++) {
            DatasetBuilder b = getBuilders.get(bNumber);
            if (b == null || !b.hasMetricData()) {
                continue;
            }
            // The ellipse is centred on the data point: a size of 6 gives a box starting at -3,-3
            // with width 6.
            setSeriesShape(series, new Ellipse2D.Float(-hs, -hs, size, size));
            if (b.getStroke() != null) {
                setSeriesStroke(series, b.getStroke());
            }
            else {
                // Without a builder stroke, the line is as wide as the shape and has round caps
                // and joins.
                setSeriesStroke(series, new BasicStroke(size, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            }
            if (b.getColor() != null) {
                setSeriesPaint(series, b.getColor());
            }
            else {
                // The fallback palette colour is chosen by series number, not by builder position.
                setSeriesPaint(series, ChartColorHelper.getSparklineChartColor(series));
            }
            // Only used builders advance this counter, so with builders [a, null, c] builder c
            // gets series 1.
            series++;
        }
    }

    @Override
    public boolean getItemShapeFilled(int series, int item) {
        return showShapes || isItemIsolated(series, item);
    }

    @Override
    public boolean getItemShapeVisible(int series, int item) {
        return showShapes || isItemIsolated(series, item);
    }

    // A point without neighbours draws no line, so it needs a shape to be seen.
    private boolean isItemIsolated(int series, int item) {
        // Uses the plot's first dataset, so the renderer must already be attached to a plot.
        XYDataset dataset = getPlot().getDataset();
        // Neighbours beyond either end of the series, or with a NaN y value, count as missing. For
        // example, item 0 with a NaN at item 1 is isolated and keeps its shape.
        return isNull(dataset, series, item - 1) && isNull(dataset, series, item + 1);
    }

    private boolean isNull(XYDataset dataset, int series, int item) {
        if (item < 0 || item >= dataset.getItemCount(series)) {
            return true;
        }
        return Double.isNaN(dataset.getYValue(series, item));
    }
}
