/*
 * Fits an ordinary least-squares line to series 0 and returns it as two points at the x of the
 * first and last items.
 */
package com.zenlavio.factfinder.ui.charts.loadcurves;

import org.jfree.data.xy.XYDataset;

public class LinearSmoother implements Smoother {
	public double[][] smooth(XYDataset dataset) {
		int length = dataset.getItemCount(0);
		// With fewer than two points no line is fitted, and the result is a single row holding two
		// zeros.
		if (length < 2) {
			return new double[][] { { 0, 0 } };
		}
		
		// Compute means
		double xbar = 0;
		double ybar = 0;
		for (int i = 0; i < length; i++) {
			double xi = dataset.getXValue(0, i);
			double yi = dataset.getYValue(0, i);
			xbar += xi;
			ybar += yi;
		}
		xbar /= length;
		ybar /= length;
 
		// Compute variances
		double varx = 0;
		double cov = 0;
		for (int i = 0; i < length; i++) {
			double xi = dataset.getXValue(0, i);
			double yi = dataset.getYValue(0, i);
			varx += (xi - xbar) * (xi - xbar);
			cov += (xi - xbar) * (yi - ybar);
		}

		// For the points (0,1) and (2,5): xbar is 1 and ybar is 3, varx is 2 and cov is 4, so the
		// slope is 2 and the offset is 1. If all x values are equal, varx is zero.
		double slope = cov / varx;
		double offset = ybar - slope * xbar;
	
		double startx = dataset.getXValue(0, 0);
		double endx = dataset.getXValue(0, length-1);
		
		return new double[][] {
			{ startx, endx },
			{ offset + slope * startx, offset + slope * endx }
		};
	}
}
