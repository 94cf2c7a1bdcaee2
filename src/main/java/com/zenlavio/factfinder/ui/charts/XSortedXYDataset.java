/*
 * Presents one x/y series in ascending x order without reordering the data itself. The constructor
 * stores the 2xN array as series 0 of a DefaultXYDataset, then sorts an array of Index objects
 * that point back at the original items. Every item lookup goes through that sorted array. Item
 * counts, series keys, listeners and groups pass straight to the underlying dataset.
 */
package com.zenlavio.factfinder.ui.charts;

import java.util.Arrays;

import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;

public class XSortedXYDataset implements XYDataset {
	private XYDataset underlying;
	/**
	 * indices[k] refers to the original item with the k-th smallest x, and the array is not
	 * changed after construction.
	 */
	private Index[] indices;
	
	public XSortedXYDataset(double[][] data) {
		DefaultXYDataset underlyingXY = new DefaultXYDataset();
		underlyingXY.addSeries(0, data);
		this.underlying = underlyingXY;
		
		// data must be two rows of equal length, with x first and y second, as DefaultXYDataset
		// requires. An empty row gives an empty dataset.
		int N = data[0].length;
		indices = new Index[N];
		for (int i = 0; i < N; i++) {
			indices[i] = new Index(i, underlying, 0);
		}
		
		// Order the indices by ascending x value
		Arrays.sort(indices);
	}
	
	public DomainOrder getDomainOrder() {
		return DomainOrder.ASCENDING;
	}

	public int getItemCount(int series) {
		return underlying.getItemCount(series);
	}

	public Number getX(int series, int item) {
		assert series == 0;
		// item is a position in sorted order, not in the original array. For x values {3,1,2},
		// item 0 maps to original index 1 and returns x = 1.
		return indices[item].getXValue();
	}

	public double getXValue(int series, int item) {
		assert series == 0;
		return indices[item].getXValue();
	}

	public Number getY(int series, int item) {
		assert series == 0;
		return indices[item].getYValue();
	}

	public double getYValue(int series, int item) {
		assert series == 0;
		return indices[item].getYValue();
	}

	public int getSeriesCount() {
		return 1;
	}

	public Comparable getSeriesKey(int series) {
		assert series == 0;
		return underlying.getSeriesKey(series);
	}

	public int indexOf(Comparable seriesKey) {
		return underlying.indexOf(seriesKey);
	}

	public void addChangeListener(DatasetChangeListener listener) {
		underlying.addChangeListener(listener);
	}

	public DatasetGroup getGroup() {
		return underlying.getGroup();
	}

	public void removeChangeListener(DatasetChangeListener listener) {
		underlying.removeChangeListener(listener);
	}

	public void setGroup(DatasetGroup group) {
		underlying.setGroup(group);
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("[ ");
		for (int i=0; i<underlying.getItemCount(0); i++) {
			buf.append("(");
			buf.append(getXValue(0, i));
			buf.append(" ");
			buf.append(getYValue(0, i));
			buf.append(") ");
		}
		buf.append("] ");
		return buf.toString();
	}
	
	private static class Index implements Comparable<Index> {
		public Index(int i, XYDataset underlying, int series) {
			this.i = i;
			this.underlying = underlying;
			this.series = series;
		}
		public final int i;
		public final XYDataset underlying;
		public final int series;
		
		public double getXValue() {
			return underlying.getXValue(series, i);
		}
		
		public double getYValue() {
			return underlying.getYValue(series, i);
		}
		
		public int compareTo(Index other) {
			// Double.compare orders NaN after every other value and -0.0 before 0.0. Arrays.sort
			// on objects is stable, so items with equal x keep their original order.
			return Double.compare(underlying.getXValue(series, i), other.underlying.getXValue(other.series, other.i));
		}
	}
}
