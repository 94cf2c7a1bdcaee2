/*
 * Weights a reference point by the tricube of its x-distance over span and ignores both y values;
 * distance span/2 gives 0.875^3 ≈ 0.67.
 */
package com.zenlavio.factfinder.ui.charts.loadcurves;

public class TricubeWeighting implements Weighting {

    private double span;

    public TricubeWeighting(double span) {
        this.span = span;
    }

    @Override
    public double getWeight(double x, double y, double X, double Y) {
        return Math.max(0,
                Math.pow(1 - Math.pow(Math.abs(x - X) / span, 3), 3));
    }
}
