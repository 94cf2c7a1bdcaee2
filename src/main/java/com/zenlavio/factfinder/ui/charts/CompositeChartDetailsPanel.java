/*
 * Builds a detail panel that plots several metric series on one frozen chart and shows, beside it,
 * the time and each series' value at the data point nearest the mouse. The constructor sizes the
 * chart, then configureMainPanel fills mainPanel with one label row per dataset builder plus the
 * chart, and wires mouse listeners that call drawCrosshairsAtX. seriesValueLabels, datasetBuilders
 * and the overlay are all indexed by series, so they must stay in the same order as the plot's
 * dataset. Optional panels switch load metrics between per-second and per-15-second values, or
 * rebuild the chart to show or hide optional series.
 */
package com.zenlavio.factfinder.ui.charts;

import com.zenlavio.factfinder.GlobalUIConfiguration;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.units.UnitConverter;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.Labeler;
import com.zenlavio.util.NumberUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.panel.AbstractOverlay;
import org.jfree.chart.panel.Overlay;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.SeriesChangeEvent;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * <p> This panel displays several metrics on one chart. </p>
 */
public class CompositeChartDetailsPanel extends ChartDetailsPanel {
    /**
     * One value label per dataset builder, in series order; refilled by configureMainPanel and
     * written by drawCrosshairsAtX.
     */
    private final ArrayList<JLabel> seriesValueLabels = new ArrayList<JLabel>(1);
    private CurrentDataPointOverlay currentDataPointOverlay;
    private final int chartHeight;
    private final int chartWidth;
    /**
     * Unit suffix set by the load scaling toggle; while null, each value label uses its metric's
     * own short unit name.
     */
    private String loadUnits;
    private ChartPanel newChartPanel;
    private List<DatasetBuilder> datasetBuilders;
    private JPanel mainPanel;

    /**
     * Chart size comes from the builder's popup dimension, or from the CHART_HEIGHT and
     * CHART_WIDTH defaults when it has none. When title is null, "skip, " is prefixed to the
     * layout constraint so mainPanel moves past the next cell.
     */
    public CompositeChartDetailsPanel(final LineChartBuilder builder, String title,
            final boolean withLoadScaling) {
        super(title);
        Dimension popupDimension = builder.getPopupDimension();
        if (popupDimension == null) {
            chartHeight = CHART_HEIGHT;
            chartWidth = CHART_WIDTH;
        } else {
            chartHeight = popupDimension.height;
            chartWidth = popupDimension.width;
        }
        mainPanel = new JPanel();
        add(mainPanel, (title == null ? "skip, " : "") + "grow");
        setShowingTimeWidthInfo(true);
        // Runs before the optional panels because it sets datasetBuilders and returns the plot
        // that the load scaling panel changes.
        final XYPlot plot = configureMainPanel(builder);

        if (withLoadScaling) {
            addLoadScalingPanel(datasetBuilders, plot);
        }
        if (builder.hasOptionalData()) {
            addMaxRTTogglePanel(builder);
        }

        // Places the crosshair at x = 200, the minimum chart width, so the labels show values
        // before the mouse first enters the chart.
        drawCrosshairsAtX(new Point(this.getMinChartWidth(), 0));
    }

    /**
     * Builds or rebuilds the whole main panel: it applies the global show-max-RT setting to the
     * builder, creates a new frozen chart panel and replaces every label, which is why the max RT
     * toggle can call it again. The row constraints cover one time row plus one row per dataset.
     */
    private XYPlot configureMainPanel(final LineChartBuilder builder) {
        builder.showOptionalData(GlobalUIConfiguration.getConfiguration().getShowMaxRT());
        newChartPanel = builder.createFrozenChartPanel();

        datasetBuilders = builder.getDatasetBuilders(builder.isShowOptionalData());
        currentDataPointOverlay = new CurrentDataPointOverlay(this.datasetBuilders.size());
        mainPanel.removeAll();
        mainPanel.setLayout(
                new MigLayout("gap 0 0, fill", "[][fill]", getMainPanelRowConstraints(datasetBuilders.size() + 1)));
        mainPanel.setBackground(Color.WHITE);
        DatasetBuilder firstDatasetBuilder = builder.getFirstDatasetBuilder();
        mainPanel.add((buildBoldLabel("Time:")), "right");
        mainPanel.add(getTimeValueLabel(), "left, grow, wrap");
        // Cleared so that a rebuild does not keep labels for series of the previous chart.
        seriesValueLabels.clear();
        for (int i = 0; i < datasetBuilders.size(); i++) {
            final JLabel label = buildBoldLabel(datasetBuilders.get(i).getDataName() + ":");
            // Label colour rules: a builder with no colour gets the sparkline palette colour for
            // its index; filler colours map to the filler text colour; a colour that is the same
            // object as a palette entry maps to that entry's dark variant; any other colour is
            // used as is.
            if (datasetBuilders.get(i).getColor() == null) {
                label.setForeground(ChartColorHelper.getSparklineChartColor(i));
            } else {
                Color color = datasetBuilders.get(i).getColor();
                if (color == ZenlaVioColors.FILLER_COLOR || color == ZenlaVioColors.FILLER_COLOR_LIGHT) {
                    color = ZenlaVioColors.FILLER_COLOR_TEXT;
                } else {
                    for (int j = 0; j < ChartColorHelper.COLOR_PALETTE_SIZE; j++) {
                        if (color == ChartColorHelper.getColor(j)) {
                            color = ChartColorHelper.getDarkColor(j);
                            break;
                        }
                    }
                }
                label.setForeground(color);
            }
            mainPanel.add(label, "wmax 55%, right");
            final JLabel seriesValueLabel = buildLabel();
            seriesValueLabels.add(seriesValueLabel);
            mainPanel.add(seriesValueLabel, "left, grow, wrap");
        }

        newChartPanel.getChart().setBackgroundPaint(Color.white);
        newChartPanel.getChart().setBorderPaint(Color.white);

        XYPlot xyPlot = newChartPanel.getChart().getXYPlot();
        ValueAxis domainAxis = xyPlot.getDomainAxis();
        ValueAxis rangeAxis = xyPlot.getRangeAxis();
        Font axisLabelFont = domainAxis.getLabelFont().deriveFont(9.0f);
        domainAxis.setLabel("Time");
        domainAxis.setLabelFont(axisLabelFont);
        // With a single series the range axis can carry that metric's short name; with several
        // series it stays as built.
        if (datasetBuilders.size() == 1) {
            rangeAxis.setLabel(firstDatasetBuilder.getMetricDisplayInformation().getShortName());
            rangeAxis.setLabelFont(axisLabelFont);
        }

        // The renderer is replaced, with the dataset builders and a 2.0 line width, only when the
        // chart already uses this renderer type.
        if (xyPlot.getRenderer() instanceof BlueLineAndShapeRenderer) {
            xyPlot.setRenderer(new BlueLineAndShapeRenderer(datasetBuilders, 2.0f, true));
        }
        // The crosshair overlay is added first, so the point markers are painted after it.
        newChartPanel.addOverlay(crosshairOverlay);
        newChartPanel.addOverlay(currentDataPointOverlay);
        // The size constraint has the form min:preferred: with an empty maximum, e.g. "w 200:600:"
        // for a 600 wide popup, so the chart can grow without a cap.
        mainPanel.add(newChartPanel, "w " + getMinChartWidth() + ":" + getPreferredChartWidth() + ":" + ", h "
                + getMinChartHeight() + ":" + getPreferredChartHeight() + ":" + ", grow, span, wrap");
        addTimeWidthInfo(mainPanel, firstDatasetBuilder.getTimeSelection());

        newChartPanel.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(final MouseEvent e) {
                drawCrosshairsAtX(e.getPoint());
                super.mouseMoved(e);
            }
        });
        // On exit the crosshair moves to the panel's right edge, which selects the data point
        // nearest the right end of the domain.
        newChartPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(final MouseEvent e) {
                drawCrosshairsAtX(new Point(newChartPanel.getWidth(), 0));
            }
        });
        return xyPlot;
    }

    protected int getMinChartHeight() {
        return 200;
    }

    protected int getMinChartWidth() {
        return 200;
    }

    protected int getPreferredChartHeight() {
        return chartHeight;
    }

    protected int getPreferredChartWidth() {
        return chartWidth;
    }

    /**
     * Returns at once unless the first builder's metric is a load type. Otherwise it replaces the
     * plot's dataset with one whose series wrap each builder's data in ScalingMetricData, and adds
     * radio buttons that switch all of them between per-second and per-15-second values.
     */
    private void addLoadScalingPanel(final List<DatasetBuilder> datasetBuilders, final XYPlot plot) {
        MetricDisplayInformation type = datasetBuilders.get(0).getMetricDisplayInformation();
        if (!type.equals(MetricDisplayInformation.MetricType.Load)
                && !type.equals(MetricDisplayInformation.MetricType.LoadFrontEnd)
                && !type.equals(MetricDisplayInformation.MetricType.LoadBackEnd)
                && !type.equals(MetricDisplayInformation.MetricType.LoadRequest)) {
            return;
        }
        // Multiplies by 15 to turn a per-second rate into a per-15-second count, e.g. 2.5 becomes
        // 37.5; null stays null so gaps stay gaps.
        UnitConverter converter = new UnitConverter() {
            @Override
            public Number convert(final Number from) {
                return from == null ? null : NumberUtils.valueOf(from.doubleValue() * 15);
            }
        };

        final JRadioButton defaultRadionButton = new JRadioButton("Responses/sec");
        final JRadioButton fifteenSecondRadioButton = new JRadioButton("Responses/15sec");
        ButtonGroup group = new ButtonGroup();
        group.add(defaultRadionButton);
        group.add(fifteenSecondRadioButton);
        defaultRadionButton.setSelected(true);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(buildLabel("Display Value:"));
        panel.add(defaultRadionButton);
        panel.add(fifteenSecondRadioButton);

        // Series are added in builder order, so index j in the listener matches series j of the
        // dataset and of the value labels.
        final List<ScalingMetricData> scalingMetricData = new ArrayList<ScalingMetricData>();
        final BlueXYDataset dataset = new BlueXYDataset();
        for (int i = 0; i < datasetBuilders.size(); i++) {
            scalingMetricData.add(new ScalingMetricData(datasetBuilders.get(i).getMetricData(), converter));
            dataset.addMetricData(scalingMetricData.get(i));
            plot.setDataset(dataset);
        }

        // Both buttons share this listener; it reads which button is selected instead of the event
        // source, fires a change event so the chart redraws, sets the unit suffix that
        // drawCrosshairsAtX appends, and retitles the enclosing internal frame.
        final ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                boolean scaling = fifteenSecondRadioButton.isSelected();
                for (int j = 0; j < datasetBuilders.size(); j++) {
                    scalingMetricData.get(j).setScaling(scaling);
                    dataset.seriesChanged(new SeriesChangeEvent(dataset));
                }
                if (scaling) {
                    loadUnits = "Resp/15s";
                } else {
                    loadUnits = "Resp/s";
                }
                String title = scaling ? type.getShortName() + " (Responses/15sec)" : Labeler.formatSimple(type);
                BlueSwingUtilities.getInternalFrameAncestor(CompositeChartDetailsPanel.this).setTitle(title);
            }
        };

        defaultRadionButton.addActionListener(listener);
        fifteenSecondRadioButton.addActionListener(listener);
        this.add(panel);
    }

    /**
     * The checkbox starts from the global show-max-RT setting and writes it back, then rebuilds
     * the main panel so the builder's optional series are included or dropped; the revalidate lays
     * out the replaced components.
     */
    private void addMaxRTTogglePanel(final LineChartBuilder chartBuilder) {
        boolean showMaxRT = GlobalUIConfiguration.getConfiguration().getShowMaxRT();
        final JCheckBox cb = new JCheckBox("Show Max Response Time", showMaxRT);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(cb);

        cb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                GlobalUIConfiguration.getConfiguration().setShowMaxRT(cb.isSelected());
                configureMainPanel(chartBuilder);
                BlueSwingUtilities.reallyReallyRevalidate(CompositeChartDetailsPanel.this);
            }
        });
        this.add(panel);
    }

    /**
     * Maps a screen x to a domain value, finds the nearest x among the non-NaN points of every
     * series, then updates the time label, each series' value label and the marker overlay for
     * that item index. It returns early when no data area is found or when every y value is NaN.
     */
    public void drawCrosshairsAtX(Point location) {
        Rectangle2D dataArea = newChartPanel.getScreenDataArea(location.x, location.y);
        if (dataArea == null) {
            return;
        }
        XYPlot plot = newChartPanel.getChart().getXYPlot();
        // Determine the closest x point on some series to where the mouse is currently.
        ValueAxis domainAxis = plot.getDomainAxis();
        ValueAxis rangeAxis = plot.getRangeAxis();
        RectangleEdge domainAxisEdge = plot.getDomainAxisEdge();
        RectangleEdge rangeAxisEdge = plot.getRangeAxisEdge();
        double x = domainAxis.java2DToValue(location.x, dataArea, domainAxisEdge);
        // MAX_VALUE means nothing has been found; it is still there after the loop only if every y
        // value is NaN.
        double closestX = Double.MAX_VALUE;
        double minDistance = Double.MAX_VALUE;
        int closestItem = -1;
        XYDataset dataset = plot.getDataset();
        // Example: points at x 0, 10 and 20 with the mouse at 13 give distances 13, 3 and 7, so
        // closestX is 10 and closestItem is 1. Because the comparison is strict, on a tie the
        // first series scanned wins.
        for (int seriesIndex = 0; seriesIndex < dataset.getSeriesCount(); seriesIndex++) {
            for (int item = 0; item < dataset.getItemCount(seriesIndex); item++) {
                if (!Double.isNaN(dataset.getYValue(seriesIndex, item))) {
                    double currentX = dataset.getXValue(seriesIndex, item);
                    double distance = Math.abs(currentX - x);
                    if (distance < minDistance) {
                        minDistance = distance;
                        closestX = currentX;
                        closestItem = item;
                    }
                }
            }
        }
        if (closestX == Double.MAX_VALUE) {
            return;
        }

        updateTimeValueLabel(closestX);
        currentDataPointOverlay.clearValues();

        // The item index found above is read in every series, so all series are assumed to share x
        // positions at each index.
        for (int series = 0; series < dataset.getSeriesCount(); series++) {
            double y = dataset.getYValue(series, closestItem);
            if (Double.isNaN(y)) {
                seriesValueLabels.get(series).setText("");
                continue;
            }

            // The horizontal crosshair gets a y value only when there is exactly one series; with
            // several it gets null.
            setCrosshairLocation(closestX, (dataset.getSeriesCount() == 1 ? y : null));
            String defaultUnitAbbreviation = datasetBuilders.get(series).getMetricDisplayInformation()
                    .getShortUnitsName();
            String text = "<html><b>" + NumberUtils.getFullDetailsFormat(y);

            // Once chosen, the load scaling unit overrides each metric's own unit.
            if (loadUnits != null) {
                text += " " + loadUnits;
            } else if (defaultUnitAbbreviation != null) {
                text += " " + defaultUnitAbbreviation;
            }

            seriesValueLabels.get(series).setText(text);
            // Stores the point in screen coordinates, together with the builder's colour, for the
            // overlay to paint.
            currentDataPointOverlay.setValue(series,
                    new Point2D.Double(domainAxis.valueToJava2D(closestX, dataArea, domainAxisEdge),
                            rangeAxis.valueToJava2D(y, dataArea, rangeAxisEdge)),
                    datasetBuilders.get(series).getColor());
        }
    }

    /**
     * Paints a small filled square in its series colour at each stored screen point. The points
     * are map keys, so when two series land on the same coordinates only the colour stored last is
     * kept.
     */
    private static class CurrentDataPointOverlay extends AbstractOverlay implements Overlay {
        private static final float SHAPE_DIAMETER = 8;
        private final Map<Point2D.Double, Color> list = new HashMap<Point2D.Double, Color>();

        public CurrentDataPointOverlay(final int length) {}

        public void setValue(final int series, final Point2D.Double value, final Color color) {
            list.put(value, color);
        }

        public void clearValues() {
            list.clear();
        }

        /**
         * Paints the overlay on a chart.
         *
         * @param g2 the graphics device.
         * @param chartPanel the chart panel.
         */
        @Override
        public void paintOverlay(final Graphics2D g2, final ChartPanel chartPanel) {
            for (Map.Entry<Point2D.Double, Color> entry : list.entrySet()) {
                Point2D.Double dataPoint = entry.getKey();
                // Null keys and points at the origin are skipped.
                if (dataPoint == null || (dataPoint.x == 0 && dataPoint.y == 0)) {
                    continue;
                }
                Rectangle2D.Float shape = new Rectangle2D.Float((float) dataPoint.getX() - SHAPE_DIAMETER / 2,
                        (float) dataPoint.getY() - SHAPE_DIAMETER / 2, SHAPE_DIAMETER, SHAPE_DIAMETER);
                g2.setPaint(entry.getValue());
                g2.fill(shape);
            }
        }
    }

}
