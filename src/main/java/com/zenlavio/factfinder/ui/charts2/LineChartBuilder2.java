/*
 * Builds JFreeChart line charts as BlueChart objects from a BlueChartConfig, in one of three
 * shapes: a bare sparkline, a CPU/memory chart with a two-colour composite heading, or a general
 * chart with an optional title, subtitle and right-hand legend. Non-sparkline charts get a date
 * domain axis and a number range axis, scaled either to 0–100 percent or to auto-ranged megabytes.
 * They are then themed through a fresh StandardChartTheme and given a line renderer with three
 * series colours. The theme is applied after titles and legend are added and before the CPU/memory
 * title styling, because applying it restyles every title on the chart.
 */
package com.zenlavio.factfinder.ui.charts2;

import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.CompositeTitle;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.RangeType;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.Size2D;

public class LineChartBuilder2
{
    /**
     * Smallest span allowed on the auto-ranged megabyte axis, so a flat series still gets a
     * visible vertical range.
     */
    public static final double RANGE_MIN_SIZE = 2.0;

    public static BlueChart createChart(final BlueChartConfig config)
    {
        BlueChart chart;
        // Sparklines return early with a default plot and the theme, but get no renderer or axis
        // setup.
        if (config.isSparkline)
        {
            BlueXYPlot2 plot = new BlueXYPlot2();
            plot.setMinRangeAxisWidth(70);
            chart = new BlueChart(config, plot);
            applyDefaultTheme(chart);
            return chart;
        }
        else
        {
            final TextTitle cpuMemTitle = new TextTitle("CPU/");
            final TextTitle memTitle = new TextTitle("Memory");
            final CompositeTitle machineTitle = new CompositeTitle();
            final TextTitle basicTitle = new TextTitle("Machine ");
            // The dataset and renderer start as null, and the renderer is set at the end. The
            // range axis must be a NumberAxis because configureZeroToHundred casts it.
            BlueXYPlot2 plot = new BlueXYPlot2(null, new DateAxis(null), new NumberAxis(null), null);
            plot.setMinRangeAxisWidth(70);
            plot.setBackgroundPaint(ZenlaVioColors.CHART_BG_COLOR);
            configureZeroToHundred(plot, config.isZeroToHundred);
            chart = new BlueChart(config, null, null, plot, config.includeLegend);

            if (config.isCpuMemChart)
            {
                // The heading reads "Machine " on the left, with "CPU/" and "Memory" on the right,
                // so each word can take the colour of its own series.
                BlockContainer bc = new BlockContainer();
                bc.add(cpuMemTitle, RectangleEdge.LEFT);
                bc.add(memTitle, RectangleEdge.RIGHT);

                CompositeTitle ct2 = machineTitle;
                ct2.getContainer().add(basicTitle, RectangleEdge.LEFT);
                ct2.getContainer().add(bc, RectangleEdge.RIGHT);
                chart.addSubtitle(ct2);

                if (config.subtitle != null)
                {
                    chart.addSubtitle(new TextTitle(config.subtitle));
                }

                applyDefaultTheme(chart);
                // isSparkline is false on this path, so the axes are always made visible.
                configurePlot(plot, null, !config.isSparkline);

                // These fonts and paints are set after applyDefaultTheme because applying the
                // theme resets title fonts and paints and would overwrite them.
                basicTitle.setFont(BlueFonts.LARGE_THIN_HEADING_FONT2);
                memTitle.setFont(BlueFonts.LARGE_THIN_HEADING_FONT2);
                cpuMemTitle.setFont(BlueFonts.LARGE_THIN_HEADING_FONT2);

                cpuMemTitle.setPaint(ZenlaVioColors.COLOR_CPU);
                memTitle.setPaint(ZenlaVioColors.COLOR_MEM);
            }
            else
            {
                if (config.title != null)
                {
                    TextTitle title = new TextTitle(config.title);
                    title.setHorizontalAlignment(HorizontalAlignment.CENTER);
                    chart.setTitle(title);
                }

                if (config.subtitle != null)
                {
                    TextTitle subtitle = new TextTitle(config.subtitle);
                    subtitle.setHorizontalAlignment(HorizontalAlignment.CENTER);
                    chart.addSubtitle(subtitle);
                }

                // The legend is only read when includeLegend is set, which is the same flag passed
                // to the BlueChart constructor above.
                if (config.includeLegend)
                {
                    LegendTitle titleLegend = chart.getLegend();
                    titleLegend.setFrame(BlockBorder.NONE);
                    titleLegend.setPosition(RectangleEdge.RIGHT);

                    chart.setLegendWidth(100);
                }

                applyDefaultTheme(chart);
                configurePlot(plot, null, !config.isSparkline);
            }

            // The renderer gets three colour entries, CPU, then memory, then the dark red-orange
            // diskConfig, along with a 2.0 line width.
            List<BlueDataSetConfig> blueDataSetConfigs = new ArrayList<BlueDataSetConfig>();
            blueDataSetConfigs.add(new BlueDataSetConfig().color(ZenlaVioColors.COLOR_CPU));
            blueDataSetConfigs.add(new BlueDataSetConfig().color(ZenlaVioColors.COLOR_MEM));
            BlueDataSetConfig diskConfig = new BlueDataSetConfig().color(ZenlaVioColors.DARK_RED_ORANGE);
            blueDataSetConfigs.add(diskConfig);

            BlueLineAndShapeRenderer2 renderer = new BlueLineAndShapeRenderer2(blueDataSetConfigs, 2.0f, false);

            plot.setRenderer(renderer);
            return chart;
        }
    }

    private static class FakeLegendTitle extends LegendTitle
    {
        public FakeLegendTitle()
        {
            super(null);
        }

        @Override
        public double getWidth()
        {
            return 100.0;
        }

        @Override
        protected void fetchLegendItems()
        {
        }

        @Override
        public Size2D arrange(Graphics2D g2, RectangleConstraint constraint)
        {
            return new Size2D(getWidth(), 1.0);
        }
    }

    protected static void applyDefaultTheme(BlueChart chart)
    {
        // A new theme is built on every call, so its settings are not shared between charts.
        StandardChartTheme stdChartTheme = (StandardChartTheme) StandardChartTheme.createJFreeTheme();

        // set basics of chart theme
        stdChartTheme.setTitlePaint(ZenlaVioColors.DARK_BLUE);
        stdChartTheme.setSubtitlePaint(ZenlaVioColors.DARK_GRAY_60);
        stdChartTheme.setExtraLargeFont(BlueFonts.LARGE_THIN_BODYTEXT_FONT);
        stdChartTheme.setLargeFont(BlueFonts.HEADING_FONT);
        stdChartTheme.setRegularFont(BlueFonts.BODYTEXT_FONT);
        stdChartTheme.setSmallFont(BlueFonts.BODYTEXT_FONT);
        stdChartTheme.setPlotOutlinePaint(ZenlaVioColors.WHITE);
        stdChartTheme.setPlotBackgroundPaint(Color.WHITE);
        stdChartTheme.setAxisLabelPaint(ZenlaVioColors.DARK_BLUE);
        // A zero axis offset draws the axes flush against the data area.
        stdChartTheme.setAxisOffset(new RectangleInsets(0.0, 0.0, 0.0, 0.0));
        stdChartTheme.setShadowVisible(false);
        stdChartTheme.setShadowPaint(Color.gray);
        stdChartTheme.setLegendItemPaint(ZenlaVioColors.DARK_GRAY_40);

        // apply theme to chart
        stdChartTheme.apply(chart);
    }

    private static void configurePlot(XYPlot plot, Integer domainMinimumTickCount, boolean visible)
    {
        // Gridlines and crosshairs are turned off, but the gridline paints are still set in case
        // gridlines are switched back on. Both axes share one visibility flag.
        plot.setDomainGridlinePaint(XYPlot.DEFAULT_GRIDLINE_PAINT);
        plot.setRangeGridlinePaint(XYPlot.DEFAULT_GRIDLINE_PAINT);
        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinesVisible(false);
        plot.setDomainCrosshairVisible(false);
        plot.setRangeCrosshairVisible(false);
        configureAxis(plot.getDomainAxis(), visible);
        configureAxis(plot.getRangeAxis(), visible);

    }

    private static void configureZeroToHundred(XYPlot plot, boolean zeroToHundred)
    {
        // The cast requires the range axis to be a NumberAxis, as createChart builds it.
        NumberAxis numberAxis = (NumberAxis) plot.getRangeAxis();

        if (zeroToHundred)
        {
            // A fixed 0 to 100 range with a tick every 50 gives labels 0%, 50% and 100%, because
            // the quoted % is printed as a literal after the integer.
            numberAxis.setRange(0, 100);
            numberAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            numberAxis.setTickUnit(new NumberTickUnit(50));
            numberAxis.setNumberFormatOverride(new DecimalFormat("#'%'"));
        }
        else
        {
            // The auto range always includes zero and stays non-negative. With RANGE_MIN_SIZE, the
            // axis spans at least 2 units even when all values are equal, and the suffix turns
            // 1024 into a label such as "1,024 MB".
            numberAxis.setAutoRangeIncludesZero(true);
            numberAxis.setAutoRangeMinimumSize(RANGE_MIN_SIZE);
            numberAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            numberAxis.setRangeType(RangeType.POSITIVE);
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setPositiveSuffix(" MB");
            numberAxis.setNumberFormatOverride(decimalFormat);
        }
    }

    private static void configureAxis(ValueAxis domainAxis, boolean visible)
    {
        // A null axis is skipped. Arrows are always hidden, and the flag switches the labels, tick
        // marks, axis line and the axis itself together.
        if (domainAxis != null)
        {
            domainAxis.setTickLabelsVisible(visible);
            domainAxis.setTickMarksVisible(visible);
            domainAxis.setNegativeArrowVisible(false);
            domainAxis.setPositiveArrowVisible(false);
            domainAxis.setAxisLineVisible(visible);
            domainAxis.setVisible(visible);
        }
    }
}
