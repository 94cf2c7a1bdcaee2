/*
 * Draws three stacked line charts for a transaction's application metric: average response time,
 * load and errors, each labelled with the finder's pattern-and-type name. A dashed
 * max-response-time series joins the first chart when the metric has any max response time above
 * zero. Each chart gets a context menu and a magnification listener. The context menu,
 * TxHealthContextMenu, builds its alert options from a RequestRollupMetric over the same finder.
 * updateGraphs rebuilds the graphs container from scratch on each call and does nothing while the
 * component is not showing.
 */
package com.zenlavio.factfinder.ui.appex;

import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.AverageResponseTimeRequest;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.ErrorsRequest;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.LoadRequest;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.MaxResponseTimeRequest;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.menu.ABlueAppMapContextMenu;
import com.zenlavio.factfinder.ui.menu.ViewAppProperties;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.util.NumberUtils;

import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TransactionHealthGraphs extends AppHealthGraphs {
    /**
     * Supplies the chart labels and the rollup metric that the context menu uses for alerts.
     */
    private final ATxMetricFieldsFinder finder;

    public TransactionHealthGraphs(AppExplorerAppMap appExplorerAppMap,
            ATxMetricFieldsFinder finder) {
        super(appExplorerAppMap);
        this.finder = finder;
    }

    @Override
    protected String getTitleText() {
        return null; //Don't show anything on the title
    }

    @Override
    public void updateGraphs() {
        // Nothing is built while hidden, so the charts are only rebuilt while the component is on
        // screen.
        if(!isShowing()) return;

        IMetric applicationDrivenMetric = appExplorerAppMap.getApplication().getArtMetric();

        String transactionChartTitle = finder.getName_PatternAndType();
        // The max-request dataset is built up front as optional and dashed, but only joins the
        // chart if the check below passes.
        DatasetBuilder maxReqBuilder = DatasetBuilder.start().
                data(applicationDrivenMetric,
                        MaxResponseTimeRequest, transactionChartTitle).optional(true).dashed().create();

        LineChartBuilder artBuilder = LineChartBuilder.
                start().
                data(applicationDrivenMetric,
                        AverageResponseTimeRequest, transactionChartTitle);

        // The check sums MaxResponseTime over the metric; a sum of 0 leaves only the average line,
        // while any positive sum adds the dashed max line.
        if(NumberUtils.isBiggerThanZeroAsDouble(applicationDrivenMetric.getSum(MetricDisplayInformation.MetricType.MaxResponseTime))) {
            artBuilder.addData(maxReqBuilder);
        }

        JPanel artChartPanel = artBuilder.chart();

        JComponent artChartForPanel = createChartAndTitle(AverageResponseTimeRequest, artChartPanel, null);
        addContextMenuListener(artChartPanel, artChartForPanel, artBuilder.getDatasetBuilders(true));
        addMagnificationListener(artChartPanel, artChartForPanel);
        // A one-pixel bottom border separates the stacked charts; the errors chart, added last,
        // gets none.
        artChartForPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ZenlaVioColors.LIGHT_GRAY_C0));

        LineChartBuilder loadBuilder = LineChartBuilder.
                start().
                data(applicationDrivenMetric,
                        LoadRequest, transactionChartTitle);
        JPanel loadChartPanel = loadBuilder.chart();
        JComponent loadChartForPanel = createChartAndTitle(LoadRequest, loadChartPanel, null);
        addContextMenuListener(loadChartPanel, loadChartForPanel, loadBuilder.getDatasetBuilders(true));
        addMagnificationListener(loadChartPanel, loadChartForPanel);
        loadChartForPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ZenlaVioColors.LIGHT_GRAY_C0));

        LineChartBuilder failuresBuilder = LineChartBuilder.
                start().
                data(applicationDrivenMetric,
                        ErrorsRequest, transactionChartTitle);

        JPanel failureChartPanel = failuresBuilder.chart();
        JComponent failuresChartForPanel = createChartAndTitle(ErrorsRequest, failureChartPanel, null);
        addContextMenuListener(failureChartPanel, failuresChartForPanel, failuresBuilder.getDatasetBuilders(true));
        addMagnificationListener(failureChartPanel, failuresChartForPanel);

        // The old charts are removed first, then the new ones are added in fixed order (average
        // response time, load, errors) and the layout is revalidated.
        graphs.removeAll();
        graphs.add(artChartForPanel, "growx");
        graphs.add(loadChartForPanel, "growx");
        graphs.add(failuresChartForPanel, "growx");
        graphs.revalidate();
    }

    @Override
    protected ABlueAppMapContextMenu createContextMenu(List<DatasetBuilder> datasetBuilders) {
        return new TxHealthContextMenu(appExplorerAppMap, datasetBuilders);
    }

    /**
     * Context menu for these charts: optional app properties, a snapshot action, alert options,
     * correlation over the chart datasets, then extender items.
     */
    private class TxHealthContextMenu extends ABlueAppMapContextMenu {
        public TxHealthContextMenu(final AppExplorerAppMap appExMap,
                List<DatasetBuilder> datasetBuilders) {
            super(appExMap);

            Application application = appExMap.getApplication();

            // The app properties item and its separator appear only when the application allows
            // them.
            if (application.shouldShowAppProperties()) {
                add(new ViewAppProperties(appExMap, application));
                addSeparator();
            }

            add(saveSnapshot());
            // Alert options target a RequestRollupMetric over the model graph and the same finder
            // that labels the charts.
            addAlertOptions(new RequestRollupMetric(getModelGraph(), TransactionHealthGraphs.this.finder));
            add(correlate(application, datasetBuilders, application.getAppPolicy()));

            // Extenders run after the built-in items have been added.
            runExtenders(application);
        }
    }

}
