/*
 * Evaluates a weighted average of all y values at evenly spaced x positions from xmin to xmax.
 * Each data point is weighted by the Weighting against the current position.
 */
package com.zenlavio.factfinder.ui.charts.loadcurves;

import org.jfree.data.xy.XYDataset;

public class SparseWeightedAverageSmoother implements Smoother {
	private final Weighting weighting;
	private final int points;
	private final double xmin;
	private final double xmax;
	
	public SparseWeightedAverageSmoother(Weighting weighting, int points, double xmin, double xmax) {
		this.weighting = weighting;
		this.points = points;
		this.xmin = xmin;
		this.xmax = xmax;
	}
	
	public double[][] smooth(XYDataset dataset) {
		
		// With xmin 0, xmax 70 and 8 points, delta is 10 and the positions are 0, 10, ..., 70.
		final double delta = (xmax - xmin) / (points - 1);
		double x = xmin;

		final double[][] result = new double[2][points];
		int N = dataset.getItemCount(0);
		for (int j = 0; j < points; j++) {
			double numerator = 0;
			double denominator= 0;
			for (int i = 0; i < N; i++) {
				double xi = dataset.getXValue(0, i);
				double yi = dataset.getYValue(0, i);
				
				double neighborWeight = weighting.getWeight(xi, yi, x, yi);
				
				numerator += neighborWeight * yi;
				denominator += neighborWeight;			
			}
			result[0][j] = x;
			// If the weights sum to zero, this position's average is NaN.
			result[1][j] = numerator / denominator;
			
			x += delta;
		}
		
		return result;
	}
}
