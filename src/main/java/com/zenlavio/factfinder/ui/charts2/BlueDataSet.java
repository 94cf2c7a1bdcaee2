/*
 * Exposes a list of BlueTimeSeries to JFreeChart as an XY dataset, where each series index is the
 * order in which series were added. Item counts, x values and y values are taken from the matching
 * series. Ascending domain order holds as long as tickInterval is positive, because each series
 * computes x values that grow with the item index.
 */
package com.zenlavio.factfinder.ui.charts2;

import java.util.ArrayList;

import org.jfree.data.DomainOrder;
import org.jfree.data.xy.AbstractXYDataset;

public class BlueDataSet extends AbstractXYDataset
{
    /**
     * The initial capacity is one series, but the list grows as more are added.
     */
    private final ArrayList<BlueTimeSeries> data = new ArrayList<BlueTimeSeries>(1);

    public void addData(BlueTimeSeries values)
    {
    	data.add(values);
    }

    public DomainOrder getDomainOrder()
    {
        return DomainOrder.ASCENDING;
    }

    public int getSeriesCount()
    {
        return data.size();
    }

    public Comparable getSeriesKey(int series)
    {
        if ((series < 0) || (series >= getSeriesCount()))
        {
            throw new IllegalArgumentException("Series index out of bounds");
        }
        // The key is the series label, or its index as an Integer when it has no label.
        String label = data.get(series).getLabel();
        if (label != null)
        	return label;
        return series;
    }

    public int getItemCount(int series)
    {
        if ((series < 0) || (series >= getSeriesCount()))
        {
            throw new IllegalArgumentException("Series index out of bounds, index=" + series + " seriesCount=" + getSeriesCount());
        }
        return data.get(series).getItemCount();
    }

    public Number getX(int series, int item)
    {
        if ((series < 0) || (series >= getSeriesCount()))
        {
            throw new IllegalArgumentException("Series index out of bounds");
        }
        // Only the series index is checked here; an item index out of range fails inside the
        // series list.
        return data.get(series).getXValue(item);
    }

    public Number getY(int series, int item)
    {
        if ((series < 0) || (series >= getSeriesCount()))
        {
            throw new IllegalArgumentException("Series index out of bounds");
        }
        return data.get(series).getYValue(item);
    }
    
}
