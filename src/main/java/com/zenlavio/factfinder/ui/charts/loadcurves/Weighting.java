package com.zenlavio.factfinder.ui.charts.loadcurves;

/**
 * Kernel that weights reference points in a local regression. Implementations may ignore any of
 * the four arguments.
 */
public interface Weighting {
    /**
     * Return the weight of the reference point (X,Y) in the regression for the
     * point (x,y).
     *
     * @param x
     *            The covariate for the point whose value is being estimated
     * @param y
     *            The dependent variable for the point whose value is being
     *            estimated
     * @param X
     *            The covariate for the reference point
     * @param Y
     *            The dependent variable for the reference point
     */
    double getWeight(double x, double y, double X, double Y);
}
