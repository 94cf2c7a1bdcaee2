/*
 * Turns two metrics sampled at the same times into a scatter chart of one against the other, such
 * as load against average response time. Times where either value is NaN are dropped, and the
 * remaining samples form series 0 in sample order. With at least eight samples, a smoothed curve
 * is added as series 1. It comes either from a weighted-average smoother or from a least-squares
 * line. The custom renderer draws shapes only for series 0 and a line only for series 1.
 * createLoadCurveChartAndTime also returns the times of the kept samples, aligned with series 0.
 */
package com.zenlavio.factfinder.ui.charts.loadcurves;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.charts.AMetricData;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.BlueXYPlot;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.charts.XSortedXYDataset;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.ms.server.Globals;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;

/**
 * Use this class to create a panel that displays a 2-dimensional cursor graph, given the
 * two axises.
 */
public class LoadCurveGenerator {
	/**
	 * Pairs a chart panel with the sample times of its series 0. Entry i of the time list is the
	 * time of item i.
	 */
	public static class LoadCurveChartAndTime {
		private final LoadCurveChartPanel chartPanel;
		private final ArrayList<Double> timevalues;

		public LoadCurveChartAndTime(LoadCurveChartPanel chartPanel, ArrayList<Double> timevalues) {
			this.chartPanel = chartPanel;
			this.timevalues = timevalues;
		}

		public LoadCurveChartPanel getChartPanel() {
			return this.chartPanel;
		}

		public List<Double> getTimeValues() {
			return this.timevalues;
		}
	}

	/**
	 * Keeps the generator that built it, so holders of the panel can reach that generator again.
	 */
	public static class LoadCurveChartPanel extends BlueChartPanel {
		private final LoadCurveGenerator loadCurveGenerator;

		public LoadCurveChartPanel(JFreeChart chart, LoadCurveGenerator loadCurveGenerator) {
			super(chart, null);

			this.loadCurveGenerator = loadCurveGenerator;
			setBackground(LineChartBuilder.BackgroundColorWhite);
		}

		public LoadCurveGenerator getLoadCurveGenerator() {
			return this.loadCurveGenerator;
		}
	}

	private static final int SPLINE_WIDTH = 2;
	/**
	 * The minimum number of kept samples before a smoothed curve is added. It is also the number
	 * of points on that curve when the curvy option is on.
	 */
	private static final int LOAD_CURVE_POINTS = 8;
	
	/**
	 * Read once at class initialization into a static final field, so later changes to the setting
	 * are not seen. The default is true.
	 */
	private static final boolean useCurvyLoadCurves = Globals.getConfigBoolean("zenlavio.factfinder.ui.charts.useCurvyLoadCurves", true);
	public static final String UseCurvyLoadCurvesProperty = "zenlavio.factfinder.ui.charts.useCurvyLoadCurves";

	private final DatasetBuilder xBuilder;
	private final DatasetBuilder yBuilder;
	private final String contextName;

	/**
	 * Both builders read the same metric with different display information, so the x and y
	 * samples share their times.
	 */
	public static JPanel create(IMetric metric, MetricDisplayInformation xMetricInfo, MetricDisplayInformation yMetricInfo, String contextName) {
		DatasetBuilder x = DatasetBuilder.start().data(metric, xMetricInfo);
		DatasetBuilder y = DatasetBuilder.start().data(metric, yMetricInfo);

		return new LoadCurveGenerator(x, y, contextName).createChartPanel();
	}

	public static JFreeChart createChart(IMetric metric, MetricDisplayInformation xMetricInfo, MetricDisplayInformation yMetricInfo) {
		DatasetBuilder x = DatasetBuilder.start().data(metric, xMetricInfo);
		DatasetBuilder y = DatasetBuilder.start().data(metric, yMetricInfo);

		// No context name is needed when only the chart is built.
		return new LoadCurveGenerator(x, y, null).createChart();
	}

	public LoadCurveGenerator(DatasetBuilder xBuilder, DatasetBuilder yBuilder, String contextName) {
		this.xBuilder = xBuilder;
		this.yBuilder = yBuilder;
		this.contextName = contextName;
	}

	public String getContextName() {
		return contextName;
	}

	public TimeSelection getTimeSelection() {
		return xBuilder.getTimeSelection();
	}

	/**
	 * Create the chart, and the actual time values in each itereation.
	 */
	public LoadCurveChartAndTime createLoadCurveChartAndTime() {
		// The metric data is fetched once, and the same objects go to createChart and to the time
		// loop, so both see identical samples.
		AMetricData xUnfiltered = xBuilder.getMetricData();
		AMetricData yUnfiltered = yBuilder.getMetricData();

		JFreeChart chart = createChart(xUnfiltered, yUnfiltered);
		if (chart == null) {
			// Null when either metric has no data.
			return null;
		}

		ArrayList<Double> timevalues = new ArrayList<>();
		for (int i = 0; i < xUnfiltered.getItemCount(); i++) {
			double xValue = xUnfiltered.getYValue(i);
			double yValue = yUnfiltered.getYValue(i);

			// Only keep times for which both values are present, as in the chart
			if (Double.isNaN(xValue) || Double.isNaN(yValue)) {
				continue;
			}

			// The x value of the metric data is what the details panel shows as the time. It is
			// collected with the same NaN rule and order as createChart, which keeps this list
			// aligned with series 0.
			timevalues.add(xUnfiltered.getXValue(i));
		}

		return new LoadCurveChartAndTime(new LoadCurveChartPanel(chart, this), timevalues);
	}

	public JPanel createChartPanel() {
		JFreeChart chart = createChart();
		// Without data, an empty panel is returned instead of a chart.
		return (chart == null)
			? new JPanel()
			: new LoadCurveChartPanel(chart, this);
	}

	public JFreeChart createChart() {
		return createChart(xBuilder.getMetricData(), yBuilder.getMetricData());
	}

	private JFreeChart createChart(AMetricData xUnfiltered, AMetricData yUnfiltered) {
		if (xUnfiltered == null || yUnfiltered == null) {
			return null;
		}

		ArrayList<Double> xvalues = new ArrayList<>();
		ArrayList<Double> yvalues = new ArrayList<>();
		// yUnfiltered must have at least as many items as xUnfiltered, at the same indices. The y
		// values of the two metric data objects become the chart's x and y.
		for (int i = 0; i < xUnfiltered.getItemCount(); i++) {
			double xValue = xUnfiltered.getYValue(i);
			double yValue = yUnfiltered.getYValue(i);

			if (Double.isNaN(xValue) || Double.isNaN(yValue)) {
				continue;
			}

			xvalues.add(xValue);
			yvalues.add(yValue);
		}

		int N = xvalues.size();
		// Row 0 holds x and row 1 holds y, the layout DefaultXYDataset expects.
		double[][] data = new double[2][N];

		for (int i = 0; i < N; i++) {
			data[0][i] = xvalues.get(i);
			data[1][i] = yvalues.get(i);
		}

		DefaultXYDataset defaultDataset = new DefaultXYDataset();
		// Series 0 stays in sample order, not sorted, so its item indices match the time list.
		defaultDataset.addSeries(0, data);

		if (N >= LOAD_CURVE_POINTS) {
			// The smoothers read a view sorted by x, so the first and last items give the x
			// extremes.
			XSortedXYDataset ds = new XSortedXYDataset(data);
	
			Smoother smoother;
			
			if (useCurvyLoadCurves) {
				int K = LOAD_CURVE_POINTS;
				double min = ds.getXValue(0, 0);
				double max = ds.getXValue(0, N-1);
			
				// For x from 0 to 80 with K = 8, the value passed is 2 * 80 / 8 = 20. The smoother
				// then evaluates 8 evenly spaced x positions from 0 to 80.
				Weighting weighting = new TricubeWeighting(2 * (max - min) / K);
				smoother = new SparseWeightedAverageSmoother(weighting, K, min, max);
			} else {
				smoother = new LinearSmoother();
			}

			double[][] d = smoother.smooth(ds);
			// The smoothed points become series 1, the only series drawn as a line.
			defaultDataset.addSeries(1, d);
		}

		XYDataset dataset = defaultDataset;

		NumberAxis xAxis = new NumberAxis("");
		NumberAxis yAxis = new NumberAxis("");

		BlueXYPlot plot = new BlueXYPlot(dataset, xAxis, yAxis, null);
		plot.setOrientation(PlotOrientation.VERTICAL);
		plot.setMinRangeAxisWidth(70);
		plot.setBackgroundPaint(LineChartBuilder.BackgroundColorWhite);
		plot.setDomainGridlinePaint(XYPlot.DEFAULT_GRIDLINE_PAINT);
		plot.setRangeGridlinePaint(XYPlot.DEFAULT_GRIDLINE_PAINT);
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinesVisible(false);
		plot.setDomainCrosshairVisible(false);
		plot.setRangeCrosshairVisible(false);
		
		plot.setRenderer(new XYSplineRenderer() {
			{
				// Data points are dark gray-blue. The smoothed curve gets its own color and a
				// 2-pixel stroke with square caps and mitred joins.
				setSeriesPaint(0, ZenlaVioColors.DARK_GRAY_BLUE);
				setSeriesPaint(1, ZenlaVioColors.LOAD_CURVE_SPLINE_COLOR);
				setSeriesStroke(1, new BasicStroke(SPLINE_WIDTH, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
			}
			
			// Only the data points get shapes
			public boolean getItemShapeVisible(int series, int item) {
				return series == 0;
			}
			
			// Only the smoothed series is drawn as a line
			protected void drawPrimaryLineAsPath(XYItemRendererState state, Graphics2D g2, XYPlot plot, XYDataset dataset, int pass, int series, int item, ValueAxis domainAxis, ValueAxis rangeAxis, Rectangle2D dataArea) {
				if (series == 1) {
					super.drawPrimaryLineAsPath(state, g2, plot, dataset, pass, series, item, domainAxis, rangeAxis, dataArea);
				}
			}
		});

		configureNumberAxis(xAxis);
		configureNumberAxis(yAxis);

		// The final false argument leaves the chart without a legend.
		JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		chart.setBorderVisible(true);
		chart.setBorderPaint(LineChartBuilder.BackgroundColorWhite);
		chart.setBackgroundPaint(LineChartBuilder.BackgroundColorWhite);

		return chart;
	}

	private void configureNumberAxis(NumberAxis axis) {
		// Integer tick units and an integer format keep the tick labels whole numbers.
		axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		axis.setNumberFormatOverride(NumberFormat.getIntegerInstance());
		axis.setTickLabelsVisible(true);
		axis.setTickMarksVisible(true);
		axis.setNegativeArrowVisible(false);
		axis.setPositiveArrowVisible(false);
		axis.setAxisLineVisible(true);
		// The auto range spans at least 2 units, so a flat series still gets a visible range.
		axis.setAutoRangeMinimumSize(2);
		axis.setLowerBound(0);
		axis.setVisible(true);
	}
}
