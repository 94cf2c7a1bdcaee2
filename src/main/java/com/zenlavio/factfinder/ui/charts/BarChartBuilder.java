package com.zenlavio.factfinder.ui.charts;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.NumberUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.ui.TextAnchor;

/**
 * This class creates charts that give a quick overview through a horizontal graph showing a metric
 * for multiple similar components such that they can be easily compared.
 * <p>
 * Charts are comprised of a {@link CategoryDataset} and a {@link JFreeChart} instance.
 */
public class BarChartBuilder {

    /** The dataset of the chart. */
    private DefaultCategoryDataset dataset;

    /** The actual chart. **/
    private BarChart chart;

    /** The panel. **/
    private BarChartPanel panel;

    /**
     * The basic color of the bar graph, defaults on light gray.
     */
    private static final Color BAR_COLOR = ZenlaVioColors.LIGHT_COOL_GRAY;

    /** Indicator to use the default color versus the color palette. */
    private boolean useDefaultBarColor = true;

    /** Allows bars to have a different default color. */
    private Color defaultBarColor = BAR_COLOR;

    /**
     * Represents each data that is going to go into the chart.
     */
    public static class BarChartDataElement implements Comparable<BarChartDataElement> {
        private final String displayName;
        private final String units;
        private final String toolTip;
        private final Number value;

        /** Used for drill-down information. */
        private DatasetBuilder data;

        /** An override on comparisons to ensure deterministic sorting even if there are identical second keys. */
        private final int identifier;

        public BarChartDataElement(String displayName, String units, String toolTip, Number value, int identifier) {
            this.displayName = displayName;
            this.units = units;
            this.toolTip = toolTip;
            this.value = value;
            this.identifier = identifier;
        }

        public BarChartDataElement(String displayName, String units, Number value, int identifier) {
            // The tooltip defaults to the display name.
            this(displayName, units, displayName, value, identifier);
        }

        public BarChartDataElement(String displayName, String units, Number value, DatasetBuilder data, int identifier) {
            this(displayName, units, value, identifier);
            this.data = data;
        }

        /**
         * Sorted by value first, if equal, then by name (useful when the values are all zeros).
         */
        @Override
        public int compareTo(BarChartDataElement o) {
            if (getValue() == null) {
                if (o.getValue() == null) {
                    return compareNames(o);
                }
                else {
                    return -1;
                }
            }
            else if (o.getValue() == null) {
                return 1;
            }

            // 0.0 and -0.0 count as equal here and fall through to name order.
            if (!(getValue().doubleValue() == o.getValue().doubleValue())) {
                // Arguments are swapped so larger values sort first. Null values sort ahead of all
                // others.
                return Double.compare(o.getValue().doubleValue(), getValue().doubleValue());
            }

            return compareNames(o);
        }

        private int compareNames(BarChartDataElement o) {
            if (getName() == null) {
                return o.getName() == null ? identifier - o.identifier : -1;
            }

            if (o.getName() == null) {
                return 1;
            }

            // if both names are the same, then just use the identifier as the comparison.
            if (getName().equals(o.getName())) {
                // Elements with identical names are ordered by identifier, lower first, which
                // keeps the sort deterministic.
                return identifier - o.identifier;
            }
            else {
                return getName().compareTo(o.getName());
            }
        }

        public String getUnits() {
            return units;
        }

        public Number getValue() {
            return value;
        }

        public String getName() {
            return displayName;
        }

        public String getToolTip() {
            return toolTip;
        }

        public String getDisplayName() {
            return displayName;
        }

        public DatasetBuilder getData() {
            return data;
        }

        public int getIdentifier() {
            return identifier;
        }
    }

    /**
     * A gateway to start building a chart.
     * @return a new builder starting point
     */
    public static BarChartBuilder start() {
        return new BarChartBuilder();
    }

    /**
     * @return the same builder, useful to chaining.
     */
    public BarChartBuilder data(DefaultCategoryDataset ds) {
        // Every row key must be a BarChartDataElement, because tooltips, labels and click handling
        // all cast row keys to it.
        dataset = ds;
        return this;
    }

    /**
     * @return the same builder, useful to chaining.
     */
    public BarChartBuilder useDefaultBarColor(boolean c) {
        useDefaultBarColor = c;
        return this;
    }

    /**
     * Provides the ability to change the default bar color than the built-in bar color.
     * @param c lighter color to indicate the un-selected bars.
     */
    public void setDefaultBarColor(Color c) {
        // Call this before chart(). The chart copies this color at creation for highlighting, but
        // later dataset changes color new rows with the current value.
        this.defaultBarColor = c;
    }

    /**
     * Indicates finishing the chart.
     * @return the panel showing the chart.
     */
    public BarChartPanel chart() {
        chart = createChart(dataset);
        // The label generator reads the panel width when drawing, so the panel must be assigned
        // before the chart is first drawn.
        panel = new BarChartPanel(chart);
        return panel;
    }

    /**
     * The panel that creates a bar chart and maintains the correctness of the bars. Also handles showing tooltips.
     */
    public static class BarChartPanel extends ChartPanel {
        private BarChartClickHandler clickHandler = null;

        public BarChartPanel(final BarChart chart) {
            // Preferred size is 680x420, drawn between 300x200 and 1024x768. Only Copy is in the
            // popup menu, and tooltips are on.
            super(chart, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_MINIMUM_DRAW_WIDTH, DEFAULT_MINIMUM_DRAW_HEIGHT, DEFAULT_MAXIMUM_DRAW_WIDTH, DEFAULT_MAXIMUM_DRAW_HEIGHT, true, false, true, false, false, false, true);
            setMouseWheelEnabled(false);
            addChartMouseListener(new ChartMouseListener() {

                @Override
                public void chartMouseMoved(ChartMouseEvent event) {
                    if (clickHandler != null) {
                        // highlight the bar at the x position, based on the mouse position
                        int x = (int) getScreenDataArea().getX();
                        // Probes just inside the left edge of the data area, where horizontal bars
                        // start. Any mouse y within a row then finds its bar, however short the
                        // bar is.
                        ChartEntity ce = getEntityForPoint(x + 1, event.getTrigger().getY());
                        if (ce instanceof CategoryItemEntity) {
                            // Only repaints when the hovered row changes.
                            if (chart.getCurrentBar() == null || !(((CategoryItemEntity) ce).getRowKey()).equals(chart.getCurrentBar().getRowKey())) {
                                chart.setCurrentBar((CategoryItemEntity) ce);
                                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                            }
                        }
                        else {
                            // a space in the chart, clear selection
                            if (chart.getCurrentBar() != null) {
                                chart.setCurrentBar(null);
                                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            }
                        }
                    }
                }

                @Override
                public void chartMouseClicked(ChartMouseEvent event) {
                    if (clickHandler != null) {
                        // find the bar at the x position, based on the mouse position
                        int x = (int) getScreenDataArea().getX();
                        ChartEntity ce = getEntityForPoint(x + 1, event.getTrigger().getY());
                        if (ce instanceof CategoryItemEntity) {
                            // we only support a single click behaviour for the handler at the moment
                            clickHandler.itemClicked((BarChartDataElement) ((CategoryItemEntity) ce).getRowKey());
                        }
                    }
                }
            });

            // handle the mouse leaving the chart area
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseExited(MouseEvent e) {
                    // Runs even without a click handler. Clearing when nothing is highlighted does
                    // nothing.
                    chart.setCurrentBar(null);
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });

            // A non-null text registers the panel with the tooltip manager. The actual text always
            // comes from the getToolTipText(MouseEvent) override.
            setToolTipText("placeholder");

            // Correct the Copy text on the context menu (the image is copied).
            for (Component c : getPopupMenu().getComponents()) {
                if (c instanceof JMenuItem) {
                    JMenuItem item = (JMenuItem) c;
                    // Only a menu item whose text is exactly "Copy" is renamed.
                    if (item.getText().equals("Copy")) {
                        item.setText("Copy Image");
                    }
                }
            }
        }

        /**
         * @return the tool tip for the bar at the mouse position, or {@code null} if there is none.
         */
        @Override
        public String getToolTipText(MouseEvent event) {

            int x = (int) getScreenDataArea().getX();

            // select the item based on the position of the mouse
            ChartEntity ce = getEntityForPoint(x + 1, event.getY());
            if (ce instanceof CategoryItemEntity) {
                return buildToolTip((BarChartDataElement) ((CategoryItemEntity) ce).getRowKey());
            }
            else {
                // nothing found
                return null; // no tool tip.
            }
        }

        /**
         * Without a handler the panel neither highlights bars nor reports clicks. Passing null
         * turns both off.
         */
        public void setClickHander(BarChartClickHandler hander) {
            this.clickHandler = hander;
        }

    }

    /**
     * A horizontal chart that is completely self contained.
     */
    public static class BarChart extends JFreeChart {

        private CategoryItemEntity currentBar;

        /** Indicates to use the default color versus possible values in the color palette. */
        private final boolean useDefaultColor;
        private final Color defaultColor;

        /**
         * Basic initialize of the panel.
         * @param p the plot.
         * @param useDefaultColor if true, use a default bar color (2nd param).
         * @param defaultColor the color the bar graph should use if the flag is set.
         */
        public BarChart(Plot p, boolean useDefaultColor, Color defaultColor) {
            // No title, default font and no legend.
            super(null, null, p, false);
            this.useDefaultColor = useDefaultColor;
            this.defaultColor = defaultColor;
        }

        protected void setCurrentBar(CategoryItemEntity value) {
            // Ignores a repeat of the highlighted row. A null on either side always gets through,
            // so a highlight can be set or cleared.
            if (currentBar == null || value == null || !value.getRowKey().equals(currentBar.getRowKey())) {

                CategoryPlot plot = (CategoryPlot) getPlot();
                CategoryItemRenderer renderer = plot.getRenderer();

                if (currentBar != null) {
                    // A row removed since it was highlighted gives a negative index and is left
                    // alone.
                    int oldRow = currentBar.getDataset().getRowIndex(currentBar.getRowKey());
                    if (oldRow >= 0) {
                        // Uses the same color rule as inializeBarColors, so a bar that loses the
                        // highlight gets its normal paint back.
                        renderer.setSeriesPaint(oldRow, useDefaultColor ? defaultColor : ChartColorHelper.getLightColor(oldRow));
                    }
                }

                currentBar = value;

                if (currentBar != null) {
                    int newRow = currentBar.getDataset().getRowIndex(currentBar.getRowKey());
                    if (newRow >= 0) {
                        // The highlight is a darker shade of the bar's normal color.
                        renderer.setSeriesPaint(newRow, (useDefaultColor ? defaultColor : ChartColorHelper.getLightColor(newRow)).darker());
                    }
                }
            }
        }

        protected CategoryItemEntity getCurrentBar() {
            return currentBar;
        }

    }

    /**
     * Interface to support a click handler as used by bar charts.
     */
    public interface BarChartClickHandler {
        public void itemClicked(BarChartDataElement elem);
    }

    /**
     * CARE MUST BE EXERCISED WHEN SETTING THE DATA FOR A CHART.
     * If there is no data, we expect that the chart has no series.
     * The coloring of the chart relies upon this behaviour, and some code will not work correctly without it.
     * @param data the dataset shown by the chart.
     * @return the chart.
     */
    private BarChart createChart(CategoryDataset data) {
        final PlotOrientation orientation = PlotOrientation.HORIZONTAL;
        final BarRenderer renderer = new BarRenderer();
        renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator() {
            @Override
            protected String generateLabelString(CategoryDataset dataset, int series, int category) {

                BarChartDataElement data = (BarChartDataElement) dataset.getRowKey(series);

                return buildToolTip(data);
            }
        });

        // put the label inside of the bar.
        final ItemLabelPosition hoverPosition = new ItemLabelPosition(ItemLabelAnchor.INSIDE9, TextAnchor.CENTER_LEFT);
        renderer.setBaseItemLabelFont(new Font("Arial", Font.PLAIN, 11));
        renderer.setDrawBarOutline(false);
        renderer.setItemMargin(0.1);

        // Caps each bar at half the available space, so a single row does not fill the plot.
        renderer.setMaximumBarWidth(.5);

        // this generator behaviour depends on two things: max character counts and that the chart is heavy on the left.
        renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator() {
            @Override
            public String generateLabel(final CategoryDataset dataset, final int row, final int column) {

                final Number value = dataset.getValue(row, column);
                BarChartDataElement element = (BarChartDataElement) dataset.getRowKey(row);
                String name = element.getName();
                String num = NumberUtils.getFullDetailsFormat(value);
                String units = element.getUnits();
                // The characters left for the name assume 7 pixels each. For example, a 700 px
                // panel gives 100; a number "1,234" and units "ms" leave 93. The six added spaces
                // are not subtracted.
                int charCount = getMaxLabelCharacterWidth() - num.length();
                if (units != null) {
                    charCount -= units.length();
                }
                String ret = " " + BlueStringUtils.elide(name, charCount);
                ret += "     ";
                ret += num;
                if (units != null) {
                    ret += " " + units;
                }
                return ret;
            }
        });
        renderer.setBaseItemLabelsVisible(true);

        // also set the hover to be similar.
        renderer.setBasePositiveItemLabelPosition(hoverPosition);
        // A label that does not fit inside its bar keeps the same left-aligned position instead of
        // moving.
        renderer.setPositiveItemLabelPositionFallback(hoverPosition);

        // Keeps zero and tiny values at least 3 units long, so the x + 1 hit test in the panel
        // still finds their bar.
        renderer.setMinimumBarLength(3);
        renderer.setShadowVisible(false);
        renderer.setBarPainter(new StandardBarPainter());
        // Colors the rows present at creation; later rows are colored in datasetChanged.
        inializeBarColors(data, renderer);

        CategoryPlot plot = new CategoryPlot(data, new CategoryAxis(), new NumberAxis(), renderer) {
            @Override
            public void datasetChanged(final DatasetChangeEvent event) {

                // it is always the responsibility of the chart to leave to the renderer in a state that reflects the correct number of
                // rows.

                // if there is no data, then there should be no series, ergo the renderer cannot ask the dataset prior to its removal about
                // the series
                if (getDataset().getRowCount() == 0) {
                    renderer.clearSeriesPaints(true);
                }

                // set the colours for any new series
                inializeBarColors(getDataset(), (BarRenderer) getRenderer());
            }
        };

        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinesVisible(false);
        plot.setOrientation(orientation);
        // Takes the builder's color settings as they are now; later builder changes do not reach
        // the highlight logic.
        BarChart result = new BarChart(plot, useDefaultBarColor, getDefaultBarColor());

        result.setBorderVisible(false);
        result.setBorderPaint(Color.WHITE);
        result.setBackgroundPaint(Color.WHITE);

        // need to allow user to drag the chart to scroll up and down;
        plot.setRangePannable(true);
        plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);

        return result;
    }

    /**
     * Colors follow the row index, not the element, so a reordered dataset gives colors out by
     * position.
     */
    private void inializeBarColors(CategoryDataset data, BarRenderer renderer) {
        for (int i = 0; i < data.getRowCount(); i++) {
            Color paint = useDefaultBarColor ? getDefaultBarColor() : ChartColorHelper.getLightColor(i);
            renderer.setSeriesPaint(i, paint);
        }
    }

    private Color getDefaultBarColor() {
        return defaultBarColor;
    }

    /**
     * Adapted to the width of the bounds of the panel.
     * @return maximum width for a label.
     */
    private int getMaxLabelCharacterWidth() {
        // Assumes about 7 pixels per character: a 700 px panel allows 100 characters.
        return panel.getWidth() / 7;
    }

    private static String buildToolTip(BarChartDataElement data) {

        // We build this manually, instead of using parameterized variables because we are unsure at which point
        // that JFreeChart encodes the string for use by HTML, and we want to pre-format the $ and %.
        String tipText = "<html>";
        tipText += data.getToolTip();
        tipText += "   (";
        tipText += NumberUtils.getFullDetailsFormat(data.getValue());
        if (data.getUnits() != null) {
            tipText += " " + data.getUnits();
        }
        tipText += ")";

        return BlueStringUtils.addLineBreaksToHtmlString(tipText, 80);
    }
}
