/*
 * Shows a JFreeChart time-series line chart titled CPU inside a white panel, styled with the
 * application's fonts and colors. The constructor builds the dataset and chart, applies a
 * StandardChartTheme and plot settings, and wraps the result in a zoomable ChartPanel. main opens
 * the panel in its own frame.
 */
package com.zenlavio.factfinder.ui.admin.health;

import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Date;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.RefineryUtilities;

public class MsCpuChartPanel extends ColoredPanel
{
  public MsCpuChartPanel()
  {
    super(Color.WHITE);
    setLayout(new BorderLayout());
    
    JFreeChart chart = createChart(createDataset());
    // The theme is applied after the chart exists, so it restyles the existing title, axes and
    // plot with the BlueFonts fonts set here.
    StandardChartTheme theme = (StandardChartTheme) StandardChartTheme.createJFreeTheme();
    theme.setTitlePaint(ZenlaVioColors.DARK_BLUE);
    theme.setAxisLabelPaint(ZenlaVioColors.DARK_BLUE);
    theme.setExtraLargeFont(BlueFonts.LARGE_THIN_HEADING_FONT);
    theme.setLargeFont(BlueFonts.LARGE_THIN_HEADING_FONT2);
    theme.setRegularFont(BlueFonts.HEADING_FONT);
    theme.setSmallFont(BlueFonts.BODYTEXT_FONT);
    theme.setPlotBackgroundPaint(Color.WHITE);
    // A zero axis offset draws the axes flush against the plot area.
    theme.setAxisOffset(new RectangleInsets(0, 0, 0, 0));
    theme.apply(chart);
    XYPlot plot = (XYPlot) chart.getPlot();
    plot.setDomainCrosshairVisible(true);
    plot.setDomainCrosshairPaint(ZenlaVioColors.BLUE);
    plot.setDomainGridlinesVisible(true);
    plot.setRangeCrosshairVisible(true);
    plot.setRangeCrosshairPaint(ZenlaVioColors.BLUE);
    plot.setRangeGridlinesVisible(true);
    plot.setDomainGridlinePaint(ZenlaVioColors.LIGHT_GRAY_C0);
    plot.setRangeGridlinePaint(ZenlaVioColors.LIGHT_GRAY_C0);
    ChartPanel chartPanel = new ChartPanel(chart);
    chartPanel.setPreferredSize(new Dimension(600, 400));
    // Mouse-drag zooming is enabled, and the zoom rectangle is drawn as an outline rather than
    // filled.
    chartPanel.setMouseZoomable(true, false);
    add(chartPanel);
  }
  
  private XYDataset createDataset()
  {
    // Four points one minute apart: Date(1000 * 120) is 120000 ms, two minutes after the epoch, so
    // the series runs from minute 2 to minute 5 with values 21, 93, 40 and 11.
    TimeSeries s1 = new TimeSeries("Test");
    s1.add(new Minute(new Date(1000 * 120)), 21.0d);
    s1.add(new Minute(new Date(1000 * 180)), 93.0d);
    s1.add(new Minute(new Date(1000 * 240)), 40.0d);
    s1.add(new Minute(new Date(1000 * 300)), 11.0d);
    
    TimeSeriesCollection dataset = new TimeSeriesCollection();
    dataset.addSeries(s1);
    return dataset;
  }
  
  private JFreeChart createChart(XYDataset dataset)
  {
    // The flags after the dataset turn off the legend, turn on tooltips and turn off URLs.
    return ChartFactory.createTimeSeriesChart("CPU", "Time", "Percent", dataset, false, true, false);
  }
  
  public static void main(String[] args)
  {
    // BlueFonts is initialised before the panel is built because the constructor reads its font
    // fields.
    BlueFonts.init(false, false);
    
    JFrame frame = new JFrame("JFreeChart Test");
    RefineryUtilities.centerFrameOnScreen(frame);
    frame.setContentPane(new MsCpuChartPanel());
    frame.pack();
    frame.setVisible(true);
  }
}
