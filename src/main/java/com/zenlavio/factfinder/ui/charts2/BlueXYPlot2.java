/*
 * Extends XYPlot with a stored minimum range-axis width, available through a getter and a setter,
 * and adds a static helper that fixes the space a plot reserves for its range axis.
 */
package com.zenlavio.factfinder.ui.charts2;

import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

public class BlueXYPlot2 extends XYPlot
{
    public final static double COMMON_RANGE_AXIS_WIDTH = 70d;
    private double minRangeAxisWidth = 0d;

    public BlueXYPlot2()
    {
        super();
    }

    public BlueXYPlot2(XYDataset dataset, ValueAxis domainAxis, ValueAxis rangeAxis, XYItemRenderer renderer)
    {
        super ( dataset, domainAxis, rangeAxis, renderer );
    }

    public double getMinRangeAxisWidth()
    {
        return minRangeAxisWidth;
    }

    public void setMinRangeAxisWidth( double minRangeAxisWidth )
    {
        this.minRangeAxisWidth = minRangeAxisWidth;
    }

    public static void setRangeAxisWidth(XYPlot plot, double axisWidth)
    {
        AxisSpace space = new AxisSpace();
        // Reserves at least axisWidth on the left edge; with COMMON_RANGE_AXIS_WIDTH, each plot's
        // data area starts at the same offset.
        space.ensureAtLeast( axisWidth, RectangleEdge.LEFT );
        // A fixed space replaces the width JFreeChart would otherwise measure from the axis labels
        // on each draw.
        plot.setFixedRangeAxisSpace( space );
    }
}
