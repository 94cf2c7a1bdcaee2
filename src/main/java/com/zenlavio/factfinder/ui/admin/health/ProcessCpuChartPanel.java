/*
 * Wraps a single line chart in a white panel with a light grey border. The chart is set to a
 * zero-to-hundred scale, no legend and the title "CPU". The adapter replaces its plot's dataset on
 * each refresh through getProcessCpuChart.
 */
package com.zenlavio.factfinder.ui.admin.health;

import com.zenlavio.factfinder.ui.charts2.BlueChart;
import com.zenlavio.factfinder.ui.charts2.BlueChartConfig;
import com.zenlavio.factfinder.ui.charts2.BlueChartPanel2;
import com.zenlavio.factfinder.ui.charts2.LineChartBuilder2;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.border.LineBorder;

public class ProcessCpuChartPanel extends ColoredPanel {
	private BlueChartConfig chartParameters;
	private BlueChart processCpuChart;

	public ProcessCpuChartPanel() {
		super(Color.WHITE);
		setLayout(new BorderLayout());
		setBorder(new LineBorder(ZenlaVioColors.LIGHT_GRAY_D0));

		BlueChartConfig config = new BlueChartConfig();
		config.isZeroToHundred = true;
		config.includeLegend = false;
		config.borderColor = ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_COLOR;
		config.title = "CPU";
		// The chart is kept in a field so callers can swap its dataset instead of rebuilding the
		// chart.
		processCpuChart = LineChartBuilder2.createChart(config);
		BlueChartPanel2 chartPanel = new BlueChartPanel2(processCpuChart);
		chartPanel.setMinimumDrawHeight(100);
		chartPanel.setMinimumDrawWidth(100);

		add(chartPanel);
	}

	public BlueChart getProcessCpuChart() {
		return processCpuChart;
	}

}
