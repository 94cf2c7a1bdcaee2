/*
 * Holds the y values of one series; x values are not stored but computed from the item position as
 * timeRange.startTime + (index + 1) * tickInterval. The x passed to addDataPoint is kept in the
 * data point but is never read back.
 */
package com.zenlavio.factfinder.ui.charts2;

import java.util.ArrayList;
import java.util.List;

public class BlueTimeSeries
{
	public List<BlueDataPoint> data = new ArrayList<BlueDataPoint>();
	public String label;
	public TimeRange timeRange;
	public long tickInterval;	
	
	public BlueTimeSeries(TimeRange timeRange)
	{
		this(timeRange, null);
	}

	public BlueTimeSeries(TimeRange timeRange, String label)
	{
		this.label = label;
		this.timeRange = timeRange;
		this.tickInterval = 15000; // 15 seconds.
	}
		
	public void addDataPoint(double x, double y)
	{
		data.add(new BlueDataPoint(x, y));
	}
	
	public double getYValue(int index)
	{
		return data.get(index).yValue;
	}
	
	public TimeRange getTimeRange()
	{
		return timeRange;
	}

	public double getXValue(int index)
	{
		return getTimeValue(timeRange, index);
	}

	public long getTimeValue(TimeRange timeRange, int index)
	{
		// With startTime 0 and the default tick, index 0 gives 15000 and index 2 gives 45000.
		return timeRange.startTime + (index + 1) * tickInterval;
	}
	
	public int getItemCount()
	{
		return data.size();
	}

	public String getLabel()
	{
		return this.label;
	}
}
