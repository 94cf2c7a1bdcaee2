/*
 * Widens the left-hand range-axis space of an XY plot to a configurable minimum whenever its range
 * axis is visible. The static helper instead gives any XYPlot a fixed left range-axis space of a
 * given width.
 */
package com.zenlavio.factfinder.ui.charts;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * XYPlot that ensures common width range axis.
 */
public class BlueXYPlot extends XYPlot
{
	public static final double COMMON_RANGE_AXIS_WIDTH = 70.0;

	/**
	 * Minimum left range-axis width; the default 0 leaves JFreeChart's computed space unchanged,
	 * since ensureAtLeast only ever grows a side.
	 */
	private double minRangeAxisWidth = 0.0;

	public BlueXYPlot(){
		super();
	}

	@SuppressWarnings( "deprecation" )
	public BlueXYPlot(
		final XYDataset dataset,
		final ValueAxis domainAxis,
		final ValueAxis rangeAxis,
		final XYItemRenderer renderer)
	{
		super(dataset, domainAxis, rangeAxis, renderer);
	}

	@Override
	protected AxisSpace calculateRangeAxisSpace(
		final Graphics2D g2,
		final Rectangle2D plotArea,
		final AxisSpace space)
	{
		final AxisSpace rangeAxisSpace = super.calculateRangeAxisSpace(g2, plotArea, space);

		final ValueAxis rangeAxis = getRangeAxis();
		if (rangeAxisSpace != null && rangeAxis != null && rangeAxis.isVisible()) {
			// Only the left edge is raised: a computed width of 45 with a minimum of 70 becomes
			// 70, while 90 stays 90.
			rangeAxisSpace.ensureAtLeast(minRangeAxisWidth, RectangleEdge.LEFT);
		}

		return rangeAxisSpace;
	}

	public double getMinRangeAxisWidth(){
		return minRangeAxisWidth;
	}

	public void setMinRangeAxisWidth(final double minRangeAxisWidth){
		this.minRangeAxisWidth = minRangeAxisWidth;
	}

	public static void setRangeAxisWidth(final XYPlot plot, final double width){
		final AxisSpace space = new AxisSpace();
		// A fixed range-axis space makes the plot use this space instead of calculating its own;
		// the other three edges stay at zero.
		space.ensureAtLeast(width, RectangleEdge.LEFT);
		plot.setFixedRangeAxisSpace(space);
	}
}
