/*
 * Adapts a plain list of numbers to metric data over a time selection, and reads null entries as
 * NaN.
 */
package com.zenlavio.factfinder.ui.charts;

import com.zenlavio.factfinder.model.time.TimeSelection;

import java.util.List;

public class UnfrozenMetricData extends AMetricData {
	private final List<Number> data;
	
	public UnfrozenMetricData(TimeSelection time, List<Number> data) {
		super(time);
		this.data = data;
	}
	
	@Override
	public int getItemCount() {
		return data.size();
	}

	@Override
	public double getYValue(int elem) {
		Number number = data.get(elem);
		// NaN marks a gap, and callers drop such gaps with Double.isNaN.
		return ((number == null) ? Double.NaN : number.doubleValue());
	}
}
