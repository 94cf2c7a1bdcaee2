/*
 * Builds a white bordered panel holding a CPU/Memory line chart with a legend. LineChartBuilder2
 * creates the chart from a BlueChartConfig, which is kept for later access. createChartWithTitle
 * separately wraps a given chart panel in a fixed-size layout with a series-colored title and a
 * utilization subtitle.
 */
package com.zenlavio.factfinder.ui.admin.health;

import com.zenlavio.factfinder.ui.charts.ChartColorHelper;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.charts2.BlueChart;
import com.zenlavio.factfinder.ui.charts2.BlueChartConfig;
import com.zenlavio.factfinder.ui.charts2.BlueChartPanel2;
import com.zenlavio.factfinder.ui.charts2.LineChartBuilder2;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

public class MsCpuChartPanel2 extends ColoredPanel
{
  public static final double RangeMinimumSize = 2.0d;

  /**
   * Fixed pixel size that createChartWithTitle gives the chart.
   */
  protected static final int MACHINE_SUMMARY_CHART_HEIGHT = 125;
  protected static final int MACHINE_SUMMARY_CHART_WIDTH = 158;

  private BlueChart cpuMemChart;
  private BlueChartConfig chartParameters;

  public MsCpuChartPanel2()
  {
    super(Color.WHITE);

    setLayout(new BorderLayout());
    setBorder(new LineBorder(ZenlaVioColors.LIGHT_GRAY_D0));


    // The config is filled in before createChart reads it.
    chartParameters = new BlueChartConfig();
    chartParameters.borderColor = ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_COLOR;
    chartParameters.title = "CPU/Memory";
    chartParameters.includeLegend = true;
    cpuMemChart = LineChartBuilder2.createChart(chartParameters);

    BlueChartPanel2 cpuMemPanel = new BlueChartPanel2(cpuMemChart);
    cpuMemPanel.setMinimumDrawHeight(100);
    cpuMemPanel.setMinimumDrawWidth(100);
    add(cpuMemPanel);
  }

	public BlueChart getCpuMemChart()
	{
		return cpuMemChart;
	}

	public JComponent createChartWithTitle(JComponent chart)
	{
		JPanel outerPanel = new ColoredPanel(Color.WHITE);
		// No insets or gaps, and two columns with 5 pixels between them; the title rows span both
		// columns.
		outerPanel.setLayout(new MigLayout("ins 0, gap 0 0", "[]5[]"));

		// A component that is not a BlueChartPanel2 is never added, which leaves an empty panel
		// that still gets the magnifier cursor.
		if (chart instanceof BlueChartPanel2) {
			BlueChartPanel2 chartPanel = (BlueChartPanel2)chart;

			// Title colored per series: CPU is series 0, Memory is series 1
			String title = "<html>" + ChartColorHelper.getHtmlColor(
					0,  "CPU") + "/"
					+ ChartColorHelper.getHtmlColor(
							1, "Memory");

			JLabel chartTitle = new JLabel(title);
			chartTitle.setFont(chartTitle.getFont().deriveFont(Font.BOLD, 11.0f));
			outerPanel.add(chartTitle, "span, gapleft 40 ,wrap");

			JLabel sub = new JLabel("(% Utilization)");
			sub.setFont(sub.getFont().deriveFont(9.0f));
			outerPanel.add(sub, "span, gapleft 40 ,wrap");

			// The trailing ! makes 158 by 125 the minimum, preferred and maximum size.
			outerPanel.add(chart, "span 2, w "+MACHINE_SUMMARY_CHART_WIDTH
					+ "!, h "+MACHINE_SUMMARY_CHART_HEIGHT+"!");
		}

		outerPanel.setCursor(
			LineChartBuilder.getMagnifierCursor());
		return outerPanel;
	}

	public BlueChartConfig getChartParameters()
	{
		return chartParameters;
	}

}
