/*
 * Builds a details view around the load curve chart, with labels for time, load and average
 * response time above the chart. Mouse listeners track the data point nearest the cursor. On each
 * move the cursor is mapped to data coordinates and the closest point of series 0 is found. The
 * crosshair, the three labels and a square marker then move to that point, and leaving the chart
 * clears them all. The time label relies on the generator's time list matching series 0 item by
 * item.
 */
package com.zenlavio.factfinder.ui.charts.loadcurves;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.charts.ChartDetailsPanel;
import com.zenlavio.util.NumberUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.panel.AbstractOverlay;
import org.jfree.chart.panel.Overlay;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

public class LoadCurveDetailsPanel extends ChartDetailsPanel {
	/**
	 * Holds the pixel position of the highlighted point, or null when no point is shown.
	 */
	private final CurrentDataPointOverlay currentDataPointOverlay;
	private final JLabel xValueLabel;
	private final JLabel yValueLabel;
	
	public LoadCurveDetailsPanel(final LoadCurveGenerator generator) {
		super(generator.getContextName());

		this.currentDataPointOverlay = new CurrentDataPointOverlay();
		this.xValueLabel = new JLabel();
		this.yValueLabel = new JLabel();

		setShowingTimeWidthInfo(true);
		
		// The first column is fixed at 40 pixels for the captions, and the second column holds the
		// values and the chart.
		JPanel panel = new JPanel(new MigLayout("gap 0 0, fill", "[40!][]", getMainPanelRowConstraints(3)));
		panel.setBackground(Color.WHITE);
		panel.add(new JLabel("Time:"), "right");
		panel.add(getTimeValueLabel(), "left, grow, wrap");
		panel.add(new JLabel(MetricDisplayInformation.MetricType.Load.getShortName() + ":"), "right");
		panel.add(xValueLabel, "left, grow, wrap");
		panel.add(new JLabel(MetricDisplayInformation.MetricType.AverageResponseTime.getShortName() + ":"), "right");
		panel.add(yValueLabel, "left, grow, wrap");

		// The chart and its time list come from one call, so both are filtered the same way.
		final LoadCurveGenerator.LoadCurveChartAndTime chartAndTime = generator.createLoadCurveChartAndTime();

		final List<Double> timevalues = chartAndTime.getTimeValues();

		final LoadCurveGenerator.LoadCurveChartPanel chartPanel = chartAndTime.getChartPanel();
		final JFreeChart chart = chartPanel.getChart();
		chart.setBackgroundPaint(Color.WHITE);
		chart.setBorderPaint(Color.WHITE);

		final XYPlot plot = chart.getXYPlot();
		final ValueAxis domainAxis = plot.getDomainAxis();
		final ValueAxis rangeAxis = plot.getRangeAxis();
		// Both axis labels use a 9-point version of the domain axis label font.
		final Font smallerFont = domainAxis.getLabelFont().deriveFont(9f);
		domainAxis.setLabel(MetricDisplayInformation.MetricType.Load.getLongUnitsName());
		domainAxis.setLabelFont(smallerFont);
		rangeAxis.setLabel(MetricDisplayInformation.MetricType.AverageResponseTime.getLongName() + " in " + MetricDisplayInformation.MetricType.AverageResponseTime.getShortUnitsName());
		rangeAxis.setLabelFont(smallerFont);
		// The chart is at least 200 wide with a preferred width of 330, and at least 200 high with
		// a preferred height of 229. It spans both columns.
		panel.add(chartPanel, "w 200:330:, h 200:229:, grow, span");

		addTimeWidthInfo(panel, generator.getTimeSelection());

		add(panel, "grow");
		
		chartPanel.addOverlay(crosshairOverlay);
		chartPanel.addOverlay(currentDataPointOverlay);
		
		chartPanel.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent event) {
				// A mouse position with no data area is ignored.
				Rectangle2D dataArea = chartPanel.getScreenDataArea(event.getX(), event.getY());
				if (dataArea == null) {
					return;
				}

				XYPlot plot = chartPanel.getChart().getXYPlot();
				ValueAxis domainAxis = plot.getDomainAxis();
				ValueAxis rangeAxis = plot.getRangeAxis();
				RectangleEdge domainAxisEdge = plot.getDomainAxisEdge();
				RectangleEdge rangeAxisEdge = plot.getRangeAxisEdge();

				// Converts the pixel position to data units so it can be compared with item
				// values.
				double x = domainAxis.java2DToValue(event.getX(), dataArea, domainAxisEdge);
				double y = rangeAxis.java2DToValue(event.getY(), dataArea, rangeAxisEdge);

				double closest = Double.MAX_VALUE;
				double closestX = Double.MAX_VALUE;
				double closestY = Double.MAX_VALUE;
				double closestTime = Double.MAX_VALUE;
				XYDataset dataset = plot.getDataset();
				// Only series 0 has matching time values.
				for (int seriesIndex = 0; seriesIndex < Math.min(1, dataset.getSeriesCount()); seriesIndex++) {
					// Series 0 keeps the original sample order, so itemIndex also indexes
					// timevalues.
					for (int itemIndex = 0; itemIndex < dataset.getItemCount(seriesIndex); itemIndex++) {
						final double itemX = dataset.getXValue(seriesIndex, itemIndex);
						final double itemY = dataset.getYValue(seriesIndex, itemIndex);
						// Each offset is divided by its axis upper bound, so load and response
						// time weigh alike. With bounds 100 and 2000, cursor (50,1000) and item
						// (40,1200) give offsets 0.1 and -0.1, and a squared distance of 0.02.
						final double normX = (x - itemX) / domainAxis.getUpperBound();
						final double normY = (y - itemY) / rangeAxis.getUpperBound();
						final double squaredDistance = normX * normX + normY * normY;
						if (squaredDistance < closest) {
							closest = squaredDistance;
							closestX = itemX;
							closestY = itemY;
							closestTime = timevalues.get(itemIndex);
						}
					}
				}

				if (closest == Double.MAX_VALUE) {
					// no points
					return;
				}

				setCrosshairLocation(closestX, closestY);
				updateTimeValueLabel(closestTime);
				setValueLabel(xValueLabel, closestX, MetricDisplayInformation.MetricType.Load.getShortUnitsName());
				setValueLabel(yValueLabel, closestY, MetricDisplayInformation.MetricType.AverageResponseTime.getShortUnitsName());

				// The marker snaps to the found item, converted back to screen pixels, rather than
				// following the cursor.
				currentDataPointOverlay.setValue(new Point2D.Double(domainAxis.valueToJava2D(closestX, dataArea, domainAxisEdge),
						rangeAxis.valueToJava2D(closestY, dataArea, rangeAxisEdge)));
			}
		});

		chartPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent event) {
				// Clears all hover state so that nothing stale stays shown after the cursor
				// leaves.
				clearCrosshairs();
				currentDataPointOverlay.clearValue();
				updateTimeValueLabel(null);
				xValueLabel.setText(null);
				yValueLabel.setText(null);
			}
		});
	}
	
	private static void setValueLabel(JLabel label, double value, String desc) {
		// The html prefix makes Swing render the formatted value and its units in bold.
		String msg = "<html><b>" + NumberUtils.getFullDetailsFormat(value) + " ";
		label.setText(msg + desc);
	}
	
	/**
	 * Paints a filled 8-pixel square centred on the stored point, and paints nothing while the
	 * point is null.
	 */
	private static class CurrentDataPointOverlay extends AbstractOverlay implements Overlay {
		private static final float SHAPE_DIAMETER = 8f;

		private java.awt.geom.Point2D.Double point;
		
		public CurrentDataPointOverlay() {
			this.point = null;
		}

		public void setValue(java.awt.geom.Point2D.Double point) {
			this.point = point;
		}

		public void clearValue() {
			this.point = null;
		}

		@Override
		public void paintOverlay(Graphics2D g2, ChartPanel chartPanel) {
			if (point != null) {
				Rectangle2D.Float rect = new Rectangle2D.Float(
					(float) point.getX() - (SHAPE_DIAMETER / 2),
					(float) point.getY() - (SHAPE_DIAMETER / 2),
					SHAPE_DIAMETER,
					SHAPE_DIAMETER
				);

				g2.setPaint(OVERLAY_COLOR);
				g2.fill(rect);
			}
		}
	}
}
