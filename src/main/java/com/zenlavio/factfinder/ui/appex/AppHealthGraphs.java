/*
 * Builds a white column of three small charts for the application currently shown in an app map:
 * average response time, load, and a load curve that combines load with average response time. The
 * constructor posts the first build to the event thread. While the panel is attached and the model
 * graph is live, a timer rebuilds the charts every RefreshPeriod. Detaching the panel cancels that
 * timer. Each chart gets a right-click context menu. Charts that are BlueChartPanel instances also
 * get a left-click magnifier that opens a resizable detail view. Subclasses can override
 * getTitleText to add a heading and createContextMenu to supply a different menu.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.ChartDetailsPanel;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.charts.loadcurves.LoadCurveGenerator;
import com.zenlavio.factfinder.ui.help.ContextualHelpButton;
import com.zenlavio.factfinder.ui.menu.ABlueAppMapContextMenu;
import com.zenlavio.factfinder.ui.menu.AppHealthContextMenu;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.IRefreshablePanel;
import com.zenlavio.factfinder.ui.util.Labeler;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.NumberUtils;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class AppHealthGraphs extends JPanel implements IRefreshablePanel
{
    /**
     * Fixed chart size in pixels; createChartAndTitle applies both with "!", so MigLayout holds
     * the chart at exactly 145 by 97 whatever space is offered.
     */
    private static final int HEALTH_CHART_WIDTH = 145;
    private static final int HEALTH_CHART_HEIGHT = 97;
    /**
     * Exists only between addNotify and removeNotify, and only for live graphs; otherwise null.
     */
    private BlueTimer timer;
    /**
     * Milliseconds (15 * 1000 = 15000), used both as the first delay and as the repeat period.
     */
    public static final long RefreshPeriod = 15 * 1000;
    protected final AppExplorerAppMap appExplorerAppMap;
    protected final JPanel graphs;

    public AppHealthGraphs(AppExplorerAppMap appExplorerAppMap)
    {
        this.appExplorerAppMap = appExplorerAppMap;

        {
            // Holds the chart tiles, stacked top to bottom by flowy; updateGraphs empties and
            // refills it on every refresh.
            graphs = new JPanel(new MigLayout("flowy, fillx, aligny top, ins 0, gap 0, alignx center"))
            {
                // The overrides pin a white, opaque background no matter what setBackground or
                // setOpaque are later called with.
                @Override
                public Color getBackground()
                {
                    return Color.WHITE;
                }

                @Override
                public boolean isOpaque()
                {
                    return true;
                }
            };
        }

        setLayout(new MigLayout("flowy, fillx, ins 0"));

        // getTitleText returns null here, so no heading is added unless a subclass overrides it;
        // the HTML prefix renders the title in bold at 14 points.
        if (getTitleText() != null)
        {
            JLabel titleLabel = new JLabel();
            titleLabel.setText("<html><b>" + getTitleText());
            titleLabel.setFont(titleLabel.getFont().deriveFont(14.0f));
            titleLabel.setBackground(Color.white);
            add(titleLabel, "gapleft 10, gapbottom 5, north");
        }

        add(graphs, "growx, gapleft 0");

        setBackground(Color.WHITE);
        setOpaque(true);

        // Deferred so the build runs after construction, including any subclass constructor, has
        // finished; if the panel is still not showing then, updateGraphs simply returns.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                updateGraphs();
            }
        });
    }

    protected String getTitleText()
    {
        return null;
    }

    @Override
    public Color getBackground()
    {
        return Color.WHITE;
    }

    @Override
    public boolean isOpaque()
    {
        return true;
    }

    /**
     * The list may be null; the load-curve chart passes null because it has no dataset builders.
     */
    protected ABlueAppMapContextMenu createContextMenu(List<DatasetBuilder> datasetBuilders)
    {
        return new AppHealthContextMenu(appExplorerAppMap, datasetBuilders);
    }

    @Override
    public void addNotify()
    {
        // Only a live model graph is refreshed periodically; for other graphs the charts are built
        // once and rebuilt only through refresh.
        if (appExplorerAppMap.getModelGraph().isLive())
        {
            timer = new BlueTimer("Load curves");
            timer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The timer task runs off the event thread, so each rebuild is posted back
                    // with invokeLater because Swing components must be touched on the event
                    // thread.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateGraphs();
                        }
                    });
                }
            }, RefreshPeriod, RefreshPeriod);
        }

        super.addNotify();
    }

    @Override
    public void removeNotify()
    {
        // Cancelling and clearing the timer stops refreshes of a detached panel, and lets a later
        // addNotify schedule a fresh one.
        super.removeNotify();

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void refresh()
    {
        updateGraphs();
    }

    /**
     * Rebuilds all three chart tiles from the application's metric and swaps them in. It does
     * nothing when the panel isn't on screen or the map has no application, so timer ticks for a
     * hidden panel cost nothing.
     */
    public void updateGraphs()
    {
        if (!isShowing())
        {
            return;
        }

        Application app = appExplorerAppMap.getApplication();
        if (app == null)
        {
            return;
        }

        IMetric metric = app.getArtMetric();

        // The max-response-time series is built up front as an optional dashed line, but it is
        // attached only when the check below passes.
        DatasetBuilder maxResponseTimeDataset = DatasetBuilder.start().data(metric, MetricType.MaxResponseTime, app.getName())
                .optional(true).dashed().create();

        {
            MetricType aort = MetricType.AverageResponseTime;
            LineChartBuilder averageResponseTimeChartBuilder =
                    LineChartBuilder.start().data(metric, MetricType.AverageResponseTime, app.getName());
            // The overlay is added only when the summed max response time is above zero; with a
            // sum of 0, the chart shows just the average line.
            if (NumberUtils.isBiggerThanZeroAsDouble(metric.getSum(MetricType.MaxResponseTime)))
            {
                averageResponseTimeChartBuilder.addData(maxResponseTimeDataset);
            }

            JPanel averageResponseTime = averageResponseTimeChartBuilder.chart();
            JComponent averageResponseTimeAndTitle = createChartAndTitle(MetricType.AverageResponseTime, averageResponseTime, null);
            // The same builders that drew the chart are handed to its context menu, so the menu
            // acts on exactly the series shown.
            addContextMenuListener(averageResponseTime, averageResponseTimeAndTitle, averageResponseTimeChartBuilder
                    .getDatasetBuilders(true));
            addMagnificationListener(averageResponseTime, averageResponseTimeAndTitle);

            // A one-pixel bottom border (top 0, left 0, bottom 1, right 0) separates this tile
            // from the one below.
            averageResponseTimeAndTitle.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ZenlaVioColors.LIGHT_GRAY_C0));

            MetricType load = MetricType.Load;
            LineChartBuilder loadChartBuilder = LineChartBuilder.start().data(metric, MetricType.Load, app.getName());
            JPanel loadChart = loadChartBuilder.chart();
            JComponent loadChartAndTitle = createChartAndTitle(MetricType.Load, loadChart, null);
            addContextMenuListener(loadChart, loadChartAndTitle, loadChartBuilder.getDatasetBuilders(true));
            addMagnificationListener(loadChart, loadChartAndTitle);

            loadChartAndTitle.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ZenlaVioColors.LIGHT_GRAY_C0));

            // The curve is built from the same metric, pairing the load and average-response-time
            // types. Only this tile gets a contextual help button.
            JPanel curveChartPanel = LoadCurveGenerator.create(metric, load, aort, app.getName());
            JComponent curveChartAndTitle = createChartAndTitle(MetricType.LoadCurve, curveChartPanel, "ApplicationExplorer");
            addContextMenuListener(curveChartPanel, curveChartAndTitle, null);
            addMagnificationListener(curveChartPanel, curveChartAndTitle);

            // The old tiles are removed first, so repeated refreshes replace the charts rather
            // than piling up copies.
            graphs.removeAll();

            graphs.add(averageResponseTimeAndTitle, "growx");
            graphs.add(loadChartAndTitle, "growx");
            graphs.add(curveChartAndTitle, "growx");

            // revalidate makes the layout place the newly added tiles.
            graphs.revalidate();
        }
    }

    /**
     * Only BlueChartPanel charts can be magnified. The listener goes on both the chart and its
     * titled wrapper, so a click on either opens the detail view, and the wrapper shows the
     * magnifier cursor.
     */
    protected void addMagnificationListener(JComponent chart, JComponent chartAndTitle)
    {
        if (chart instanceof BlueChartPanel)
        {
            BlueChartPanel bcp = (BlueChartPanel) chart;
            chartAndTitle.addMouseListener(new LeftClickHandler(bcp));
            bcp.addMouseListener(new LeftClickHandler(bcp));

            chartAndTitle.setCursor(LineChartBuilder.getMagnifierCursor());
        }
    }

    /**
     * Opens the resizable detail view for one chart on a left click; other buttons are ignored.
     */
    private static class LeftClickHandler extends MouseAdapter
    {
        private final BlueChartPanel bcp;

        private LeftClickHandler(BlueChartPanel bcp)
        {
            this.bcp = bcp;
        }

        public void mouseClicked(MouseEvent e)
        {
            if (SwingUtilities.isLeftMouseButton(e))
            {
                ChartDetailsPanel.showResizeable(bcp);
            }
        }
    };

    /**
     * Each of the two components gets its own handler, but both share the same list of dataset
     * builders.
     */
    protected void addContextMenuListener(JComponent chart, JComponent chartAndTitle,
            List<DatasetBuilder> result)
    {
        chartAndTitle.addMouseListener(new RightClickHandler(result));
        chart.addMouseListener(new RightClickHandler(result));
    }

    /**
     * Non-static because it calls the overridable createContextMenu, so a subclass's menu is used.
     * A new menu is created each time the popup trigger fires.
     */
    private class RightClickHandler extends MouseAdapter
    {
        private List<DatasetBuilder> datasetBuilders;

        private RightClickHandler(List<DatasetBuilder> result)
        {
            this.datasetBuilders = result;
        }

        public void mouseReleased(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                createContextMenu(datasetBuilders).show(e);
            }
        }

    }

    /**
     * Wraps a chart under a light-gray title bar whose label text comes from Labeler. The row
     * constraint "[]0[]" leaves no gap between bar and chart. A help button is added only when
     * helpId is not null.
     */
    protected JComponent createChartAndTitle(MetricDisplayInformation metricType, final JComponent chart, String helpId)
    {
        JPanel jp = new JPanel(new MigLayout("fill, ins 0, gap 0", "[fill]", "[]0[]"))
        {
            @Override
            public Color getBackground()
            {
                return Color.WHITE;
            }

            @Override
            public boolean isOpaque()
            {
                return true;
            }
        };

        JPanel titlePanel = new JPanel(new MigLayout("flowx, ins 3, gap 5"))
        {
            @Override
            public Color getBackground()
            {
                return FactFinderFrame.COLOR_LIGHT_GRAY;
            }

            @Override
            public boolean isOpaque()
            {
                return true;
            }
        };

        titlePanel.add(new JLabel(Labeler.formatAppHealth(metricType)));
        if (helpId != null)
        {
            titlePanel.add(new ContextualHelpButton(helpId, false), "top");
        }
        jp.add(titlePanel, "wrap");
        jp.add(chart, "w " + HEALTH_CHART_WIDTH + "!, h " + HEALTH_CHART_HEIGHT + "!");

        return jp;
    }

}
