/*
 * Collects DatasetBuilder instances through chained calls and turns them into JFreeChart line
 * charts, sparklines, report charts or a details panel. Every output path starts in getChart. It
 * clones one of two prebuilt template charts, either a fixed 0–100 range or an auto range, and
 * picks the template and plot background from the first usable builder. It then pours every usable
 * builder's metric data into one shared dataset. The showOptionalData flag decides throughout
 * whether optional builders count, both for the plotted data and for the renderer. build wraps the
 * chart in a BlueChartPanel styled by the border, background and magnify settings, or falls back
 * to a message or blank panel when no chart results.
 */
package com.zenlavio.factfinder.ui.charts;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.Labeler;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.SneakyThrow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.RangeType;
import org.jfree.ui.RectangleInsets;

/**
 * Build a line chart from a data set.
 */
public class LineChartBuilder {

   /**
    * Flags that choose which "No graph available." message build shows when no chart can be made;
    * build checks the collector flag first, then serverRWDataIsMissing.
    */
   public static class ApologeticParams {

      public final boolean noCollectorExistsForReadWaitData;
      public final boolean isALink;
      public final boolean serverRWDataIsMissing;

      public ApologeticParams(boolean noCollectorExistsForReadWaitData, boolean isALink, boolean serverRWDataIsMissing) {
         this.noCollectorExistsForReadWaitData = noCollectorExistsForReadWaitData;
         this.isALink = isALink;
         this.serverRWDataIsMissing = serverRWDataIsMissing;
      }
      
   }

   /**
    * Light gray background for approximated regions.
    */
   public static final Color BackgroundColorGray = ZenlaVioColors.LIGHT_GRAY_F0;

   /**
    * White background for regular regions.
    */
   public static final Color BackgroundColorWhite = Color.WHITE;

   /**
    * MIN's value used for determining autorange for data which ranges from 0
    * upwards.
    *
    */
   public static final double RangeMinimumSize = 2;
   /**
    * Template charts made once in the static block near the end of the class; getChart only ever
    * works on clones of them taken through cloneChart.
    */
   private static final JFreeChart zeroToHundredChart;
   private static final JFreeChart regularChart;
   /**
    * Builders in the order they were added. addData drops nulls and builders without metric data,
    * but faultInOneDatasetBuilder can add an empty one, so readers still skip nulls and recheck
    * hasMetricData.
    */
   private final ArrayList<DatasetBuilder> datasetBuilders = new ArrayList<DatasetBuilder>();

   /**
    * Entry point for a fluent chain, for example start().data(metric, mdi).magnify().chart().
    */
   public static LineChartBuilder start() {
      return new LineChartBuilder();
   }

   private ApologeticParams apologeticParams;
   private boolean magnify = false;
   private Color borderColor = BackgroundColorWhite;
   private String chartDetailsPanelTitle;
   private Dimension popupDimension;
   private boolean showOptionalData;

   /**
    * Null means the colors are derived. The plot background then comes from data approximation,
    * the chart background from borderColor and the panel background is white. A non-null value
    * overrides all three.
    */
   private Color background = null;

   /**
    * A null collection is ignored; each element passes through the single-builder addData and its
    * filter.
    */
   public LineChartBuilder addData(Collection<DatasetBuilder> datasets) {

      if (datasets != null) {
         for (DatasetBuilder datasetBuilder : datasets) {
            addData(datasetBuilder);
         }
      }

      return this;
   }

   /**
    * Silently drops null builders and builders whose hasMetricData is false.
    */
   public LineChartBuilder addData(DatasetBuilder datasetBuilder) {

      if (datasetBuilder != null && datasetBuilder.hasMetricData()) {
         datasetBuilders.add(datasetBuilder);
      }

      return this;
   }

   public LineChartBuilder data(MetricField m, String seriesName) {
      return data(m.metric, m.mdi, seriesName);
   }

   /**
    * A default DatasetBuilder is created only when the list is empty; otherwise the metric goes
    * into the first non-null builder already present, not into a new one.
    */
   public LineChartBuilder data(IMetric metric, MetricDisplayInformation mdi) {
      faultInOneDatasetBuilder();
      getFirstDatasetBuilder().data(metric, mdi);
      return this;
   }

   public LineChartBuilder data(IMetric metric, MetricDisplayInformation mdi, String seriesName) {
      faultInOneDatasetBuilder();
      getFirstDatasetBuilder().data(metric, mdi, seriesName);
      return this;
   }

   /**
    * Marks the first builder frozen, after creating an empty default builder if the list is empty.
    */
   public LineChartBuilder frozen() {
      faultInOneDatasetBuilder();
      getFirstDatasetBuilder().frozen();
      return this;
   }

   public LineChartBuilder borderColor(Color color) {
      borderColor = color;
      return this;
   }

   public LineChartBuilder apology(ApologeticParams apologeticParams) {
      this.apologeticParams = apologeticParams;
      return this;
   }

   public LineChartBuilder magnify() {
      magnify = true;
      return this;
   }

   /**
    * Turns on the magnifier click-through and stores a popup size, which this class only exposes
    * through getPopupDimension.
    */
   public LineChartBuilder magnify(Dimension dim) {
      magnify();
      popupDimension = dim;
      return this;
   }

   public Dimension getPopupDimension() {
      return this.popupDimension;
   }

   /**
    * Falls back to a label formatted from the first builder's display information, so without an
    * explicit title at least one non-null builder must be present.
    */
   public String getChartDetailsPanelTitle() {
      if (this.chartDetailsPanelTitle == null) {
         return Labeler.formatSimple(getFirstDatasetBuilder().getMetricDisplayInformation());
      } else {
         return chartDetailsPanelTitle;
      }
   }

   public LineChartBuilder setChartDetailsPanelTitle(String chartDetailsPanelTitle) {
      this.chartDetailsPanelTitle = chartDetailsPanelTitle;
      return this;
   }

   public LineChartBuilder setChartDetailsPanelTitle(MetricDisplayInformation mdi) {
      return setChartDetailsPanelTitle(Labeler.formatSimple(mdi));
   }

   /**
    * With optional datasets included, the result is BlueCollections.unmodifiableList of the
    * internal list. Otherwise it is a fresh list of the non-null, non-optional builders in their
    * original order.
    */
   public List<DatasetBuilder> getDatasetBuilders(boolean includeOptionalDatasets) {

      if (includeOptionalDatasets) {
         return BlueCollections.unmodifiableList(datasetBuilders);
      }

      List<DatasetBuilder> ret = new ArrayList<DatasetBuilder>();
      for (DatasetBuilder builder : datasetBuilders) {
         if (builder != null && !builder.isOptional()) {
            ret.add(builder);
         }
      }

      return ret;
   }

   /**
    * Returns the earliest non-null entry, or null when the list is empty or holds only nulls.
    */
   public DatasetBuilder getFirstDatasetBuilder() {

      for (int i = 0; i < datasetBuilders.size(); ++i) {
         if (datasetBuilders.get(i) != null) {
            return datasetBuilders.get(i);
         }
      }

      return null;
   }

   private void faultInOneDatasetBuilder() {

      if (datasetBuilders.isEmpty()) {
         datasetBuilders.add(new DatasetBuilder());
      }
   }

   public boolean isEmpty() {
      return datasetBuilders.isEmpty();
   }

   /**
    * Builds a full chart only to learn whether anything is chartable. With no data the result is
    * an empty JPanel; otherwise the composite panel receives this builder and the first builder's
    * context name.
    */
   public JPanel chartDetailsPanel(boolean interactiveTimeSelection) {
      if (getChart() == null) {
         return new JPanel();
      } else {
         return new CompositeChartDetailsPanel(this, getFirstDatasetBuilder().getContextName(), interactiveTimeSelection);
      }
   }

   /**
    * Stops at the first optional builder; the answer does not depend on showOptionalData.
    */
   public boolean hasOptionalData() {

      boolean hasOptionalData = false;
      for (DatasetBuilder builder : datasetBuilders) {
         if (builder.isOptional()) {
            hasOptionalData = true;
            break;
         }
      }

      return hasOptionalData;
   }

   /**
    * Build a line chart and return it enclosed in a panel.
    */
   public JPanel chart() {
      return build(false);
   }

   /**
    * Build a sparkline chart and return it enclosed in a panel.
    */
   public BlueChartPanel spark() {
      // In spark mode build creates a placeholder chart when there is no data, so it always
      // reaches the BlueChartPanel branch and this cast holds.
      return (BlueChartPanel) build(true);
   }

   /**
    * Copies the visible builders, each passed through cloneFrozenIfNecessary, into a fresh
    * builder, so later additions to this builder do not reach the returned panel. Only
    * showOptionalData is carried over; border, background and magnify keep their defaults. If
    * chart() yields no ChartPanel because nothing is chartable, spark() supplies one.
    */
   public ChartPanel createFrozenChartPanel() {

      final LineChartBuilder builder = new LineChartBuilder();
      builder.showOptionalData(showOptionalData);

      for (DatasetBuilder datasetBuilder : datasetBuilders) {

         if (showOptionalData || !datasetBuilder.isOptional()) {
            builder.addData(datasetBuilder.cloneFrozenIfNecessary());
         }
      }

      JPanel panel = builder.chart();
      ChartPanel chartPanel = panel instanceof ChartPanel ? (ChartPanel) panel : builder.spark();
      chartPanel.setBorder(null);
      return chartPanel;
   }

   /**
    * Print variant in which axis font and line stroke scale with dpi. At 300 dpi the font is
    * (int)(300/15)=20 and the stroke 300/75=4; at 72 dpi they become 4 and 0.96. Tick labels are
    * shown, and the minimum range axis width drops to 0.
    */
   public JFreeChart reportChart(float dpi) {

      JFreeChart chart = getChart();
      if (chart != null) {

         final XYPlot plot = chart.getXYPlot();
         {
            final int legendFontDivisor = 15;
            configurePlot(plot, (int) (dpi / legendFontDivisor), true);

            if (plot instanceof BlueXYPlot) {
               ((BlueXYPlot) plot).setMinRangeAxisWidth(0);
            }
         }
         {
            final int strokeDivisor = 75;
            plot.setRenderer(getRenderer(dpi / strokeDivisor));
            plot.setInsets(new RectangleInsets(4, 4, 4, 8));
         }
         chart.setPadding(RectangleInsets.ZERO_INSETS);

         chart.setBorderVisible(false);
      }

      return chart;

   }

   /**
    * Print sparkline with axes hidden, outline and title removed, a stroke of 1 and no insets or
    * padding.
    */
   public JFreeChart reportSpark() {

      JFreeChart chart = getChart();
      if (chart != null) {
         final XYPlot plot = chart.getXYPlot();
         {
            configurePlot(plot, null, false);
            plot.setOutlineVisible(false);
         }
         {
            plot.setRenderer(getRenderer(1));
            plot.setInsets(RectangleInsets.ZERO_INSETS);
         }
         chart.setPadding(RectangleInsets.ZERO_INSETS);

         chart.setBorderVisible(false);
         chart.setTitle((TextTitle) null);
      }

      return chart;
   }

   /**
    * Three outcomes are possible. A styled BlueChartPanel results when a chart exists, which spark
    * mode always ensures. Failing that, a wrapped-text apology panel appears when apology
    * parameters were set, and otherwise a blank white panel with a line border.
    */
   private JPanel build(boolean spark) {

      JFreeChart chart = getChart();

      if (spark && chart == null) {
         // An empty placeholder plot with no dataset, which keeps spark mode returning a chart
         // panel even without data.
         BlueXYPlot plot = new BlueXYPlot();
         plot.setMinRangeAxisWidth(70);

         chart = new JFreeChart(plot);
      }

      if (chart != null) {
         final XYPlot plot = chart.getXYPlot();
         {
            // Numbers and axes are shown only in the full chart; in a sparkline both axes are
            // hidden.
            configurePlot(plot, null, !spark);
            plot.setRenderer(getRenderer(2));
         }
         chart.setBorderVisible(true);
         chart.setBorderPaint(borderColor);
         // The chart background follows the explicit background or else the border color, while
         // the panel below defaults to white.
         chart.setBackgroundPaint(background != null ? background : borderColor);

         final BlueChartPanel chartPanel = new BlueChartPanel(chart, this);
         {
            chartPanel.setBackground(background != null ? background : BackgroundColorWhite);
            chartPanel.setPreferredSize(new Dimension(40, 12));
            chartPanel.setOpaque(false);
         }
         if (spark) {
            chart.setTitle((TextTitle) null);
         } else {
            chartPanel.setBorder(BorderFactory.createMatteBorder(6, 2, 2, 2, borderColor));
         }
         if (magnify) {
            // A left click opens this same panel in a resizable details view; other buttons are
            // ignored.
            chartPanel.setCursor(getMagnifierCursor());
            chartPanel.addMouseListener(new MouseAdapter() {

               @Override
               public void mouseClicked(final MouseEvent e) {
                  if (SwingUtilities.isLeftMouseButton(e)) {
                     ChartDetailsPanel.showResizeable(chartPanel, chartPanel);
                  }
               }
            });
         }
         return chartPanel;
      } else if (apologeticParams != null) {
         final String baseMessage = "No graph available.";
         String message;
         // The first two branches differ only by isALink. serverRWDataIsMissing is consulted only
         // when the no-collector flag is false, and the last message applies when no flag is set.
         if (apologeticParams.noCollectorExistsForReadWaitData && !apologeticParams.isALink) {
            message = baseMessage + "  A collector is not installed on this machine.  A collector is required to collect this metric.";
         } else if (apologeticParams.noCollectorExistsForReadWaitData && apologeticParams.isALink) {
            message = baseMessage + "  A collector is not installed on this link's client machine.  A collector is required to collect this metric.";
         } else if (apologeticParams.serverRWDataIsMissing) {
            message = baseMessage + "  There are no connected clients with collectors.";
         } else {
            message = baseMessage + "  There are no connections established.";
         }
         // The leading newline moves the message one line below the top margin.
         JTextArea messageTextArea = new JTextArea("\n" + message);
         messageTextArea.setLineWrap(true);
         messageTextArea.setWrapStyleWord(true);
         messageTextArea.setEditable(false);
         messageTextArea.setBackground(BackgroundColorWhite);
         messageTextArea.setForeground(ZenlaVioColors.GRAY);
         messageTextArea.setMargin(new Insets(5, 5, 5, 5));
         final JPanel messagePanel = new JPanel(new BorderLayout());
         messagePanel.add(messageTextArea, BorderLayout.CENTER);
         return messagePanel;
      } else {
         final JPanel chartPanel = new JPanel();
         chartPanel.setBackground(LineChartBuilder.BackgroundColorWhite);
         chartPanel.setBorder(BorderFactory.createLineBorder(borderColor));

         return chartPanel;
      }
   }

   /**
    * Walks the builders in order, using only non-null ones that are visible under showOptionalData
    * and have metric data. The first such builder alone chooses the template and background; later
    * ones only add series. With showOptionalData false and builders [null, optional A, approximate
    * B, C], B makes the chart with a gray background and both B and C are plotted. Returns null
    * when none qualify.
    */
   private JFreeChart getChart() {

      // A new dataset on each call, so repeated builds do not pile up series from earlier calls.
      final BlueXYDataset blueXYDataset = new BlueXYDataset();
      JFreeChart chart = null;

      for (int i = 0; i < datasetBuilders.size(); ++i) {
         final DatasetBuilder datasetBuilder = datasetBuilders.get(i);

         if (datasetBuilder != null && (showOptionalData || !datasetBuilders.get(i).isOptional())) {
            if (datasetBuilder.hasMetricData()) {
               if (chart == null) {
                  final boolean zeroToHundred = datasetBuilder.getMetricDisplayInformation().isZeroToHundred();
                  final Color backgroundColor = background != null ? background
                        : (datasetBuilder.isDataApproximate() ? BackgroundColorGray : BackgroundColorWhite);

                  chart = cloneChart(zeroToHundred ? zeroToHundredChart : regularChart);
                  chart.getPlot().setBackgroundPaint(backgroundColor);
                  chart.getXYPlot().setDataset(blueXYDataset);
               }

               blueXYDataset.addMetricData(datasetBuilder.getMetricData());
            }
         }
      }

      return chart;
   }
   private static final String MagnifierCursorResource = "/com/zenlavio/factfinder/ui/resource/magnifier_32x32.gif";
   private static final Cursor magnifierCursor;

   static {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      // Hotspot (8,8) within the 32x32 image; created once at class initialization and shared by
      // every magnifying panel.
      magnifierCursor = toolkit.createCustomCursor(toolkit.getImage(LineChartBuilder.class.getResource(MagnifierCursorResource)),
            new Point(8, 8), "magnifierCursor");
   }

   public static Cursor getMagnifierCursor() {
      return magnifierCursor;
   }

   /**
    * Configure the plot resources that care if it's displayed as a line chart
    * or a sparkline.
    *
    * If axesTextSize is null, a default size of 16 is used.
    */
   private static void configurePlot(XYPlot plot, Integer axesTextSize, boolean showNumbers) {

      // Gridlines and crosshairs are turned off in both modes; only axis visibility and tick
      // labels depend on showNumbers.
      if (axesTextSize == null) {
         axesTextSize = 16;
      }

      final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, axesTextSize);

      plot.setDomainGridlinePaint(XYPlot.DEFAULT_GRIDLINE_PAINT);
      plot.setRangeGridlinePaint(XYPlot.DEFAULT_GRIDLINE_PAINT);
      plot.setDomainGridlinesVisible(false);
      plot.setRangeGridlinesVisible(false);
      plot.setDomainCrosshairVisible(false);
      plot.setRangeCrosshairVisible(false);

      configureAxis(plot.getDomainAxis(), showNumbers, font);
      configureAxis(plot.getRangeAxis(), showNumbers, font);
   }

   /**
    * A null axis is skipped. With showNumbers false the whole axis is hidden, not only its labels.
    */
   private static void configureAxis(ValueAxis axis, boolean showNumbers, Font font) {
      if (axis != null) {
         axis.setTickLabelsVisible(showNumbers);
         axis.setTickMarksVisible(showNumbers);
         axis.setTickLabelFont(font);
         axis.setNegativeArrowVisible(false);
         axis.setPositiveArrowVisible(false);
         axis.setAxisLineVisible(showNumbers);
         axis.setVisible(showNumbers);
      }
   }

   // If zero to hundred, put it so
   private static void configureZeroToHundred(XYPlot plot, boolean zero2hundred) {

      // Assumes the range axis is a NumberAxis, as createChart sets it up.
      NumberAxis axis = (NumberAxis) plot.getRangeAxis();

      if (zero2hundred) {

         // A fixed range with a tick unit of 50 gives the labels 0, 50 and 100, formatted as
         // integers.
         axis.setRange(0, 100);
         axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
         axis.setTickUnit(new NumberTickUnit(50));
         axis.setNumberFormatOverride(NumberFormat.getIntegerInstance());

      } else {

         // Auto range includes zero and has a min size to ensure axis is
         // readable.
         axis.setAutoRangeIncludesZero(true);
         axis.setAutoRangeMinimumSize(RangeMinimumSize);

         axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
         // The positive range type keeps the axis at zero or above; with the minimum size of 2, an
         // all-zero series still gets a 0 to 2 axis.
         axis.setRangeType(RangeType.POSITIVE);
         axis.setNumberFormatOverride(NumberFormat.getIntegerInstance());
      }
   }

   /**
    * The renderer receives the builders chosen by the same showOptionalData rule that getChart
    * applies.
    */
   private XYItemRenderer getRenderer(float stroke) {
      return new BlueLineAndShapeRenderer(getDatasetBuilders(showOptionalData), stroke, false);
   }

   /**
    * Template with a date domain, numeric range, empty title and no legend; the range axis is set
    * for 0–100 or auto range.
    */
   private static JFreeChart createChart(boolean zeroToHundred) {
      final BlueXYPlot plot = new BlueXYPlot(null, new DateAxis(null), new NumberAxis(null), null);
      plot.setMinRangeAxisWidth(70);

      configureZeroToHundred(plot, zeroToHundred);

      final JFreeChart chart = new JFreeChart("", null, plot, false);
      chart.setBackgroundPaint(BackgroundColorWhite);

      return chart;
   }

   /**
    * A clone failure is logged and rethrown unchecked through SneakyThrow rather than declared.
    */
   private static JFreeChart cloneChart(JFreeChart original) {

      JFreeChart cloned = null;

      try {
         cloned = (JFreeChart) original.clone();
      } catch (CloneNotSupportedException e) {
         Globals.Log.error("Error copying chart: " + e);
         SneakyThrow.sneakyThrow(e);
      }

      // Never gets here but it's nice to know it won't return null.
      return cloned;
   }

   static {
      // Static initializers run in textual order, so this runs after the cursor block above; both
      // templates exist before any instance builds a chart.
      zeroToHundredChart = createChart(true);
      regularChart = createChart(false);
   }

   /**
    * Read by getChart, getRenderer and createFrozenChartPanel, so set it before building.
    */
   public LineChartBuilder showOptionalData(boolean show) {
      this.showOptionalData = show;
      return this;
   }

   public boolean isShowOptionalData() {
      return showOptionalData;
   }

   /**
    * Unlike the other setters this one returns nothing, so it cannot be chained.
    */
   public void setBackground(Color c) {
      background = c;
   }

   /**
    *
    * Returns <code>this</code> so that we can chain calls.
    */
   public LineChartBuilder noSortingNumber() {
      // Affects only builders present now; builders added afterwards keep their sorting number.
      for (int i = 0; i < datasetBuilders.size(); ++i) {
         DatasetBuilder b = datasetBuilders.get(i);
         if (b != null) {
            b.noSortingNumber();
         }
      }

      return this;
   }
}
