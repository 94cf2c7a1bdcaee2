package com.zenlavio.factfinder.ui.charts2;

/**
 * Holds an X/Y value for a data point.
 * Properties are public by design.
 */
public class BlueDataPoint
{
    /**
     * Not read by BlueTimeSeries.getXValue, which derives X from the index.
     */
    public double xValue; // usually a datetime
    public double yValue;
    
    public BlueDataPoint(double x, double y)
    {
        xValue = x;
        yValue = y;
    }
}
