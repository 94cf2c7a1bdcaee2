package com.zenlavio.factfinder.ui.charts.loadcurves;

import org.jfree.data.xy.XYDataset;

/**
 * Implementations shown read series 0 only. Row 0 of the result is x and row 1 is y.
 */
public interface Smoother {
	/**
	 * Given an increasing x xyseries, return a 2xN dataset of smoothed points.
	 */
	public double[][] smooth(XYDataset dataset);
}
