package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * A simple single-clickable chart.
 */
public abstract class AClickableChart extends JComponent implements IBlueSingleClick, IBlueSelection {
	private final BlueChartPanel chart;

	/**
	 * The chart fills the whole component, so this component's size and clicks belong to the
	 * chart.
	 */
	public AClickableChart(BlueChartPanel chart) {
		this.chart = chart;
		setLayout(new BorderLayout());
		add(chart, BorderLayout.CENTER);
	}

	/**
	 * For external access to the chart for normal actions.
	 *
	 * @return The chart panel.
	 */
	public BlueChartPanel getChart() {
		return chart;
	}

	/**
	 * By default, selection does nothing.
	 */
	@Override
	public void selectionAction(ABlueAppMap aBlueAppMap) {
	}
}
