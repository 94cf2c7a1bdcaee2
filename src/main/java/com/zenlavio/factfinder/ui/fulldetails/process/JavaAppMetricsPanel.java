/*
 * Builds an application server summary as a horizontal MigLayout flow of charts under a titled
 * border. Charts are added in a fixed order through JavaBasePanel helpers. The idle thread chart
 * for the self-tuning pool falls back to a multi-line chart over all thread pools when it is not
 * added. addMultiLineChartIfData keeps at most five metrics, ranked by how many zero values their
 * series hold.
 */
package com.zenlavio.factfinder.ui.fulldetails.process;

import com.zenlavio.data.MetricDisplayField;
import com.zenlavio.data.MetricDisplayManager;
import com.zenlavio.factfinder.model.metric.generic.GenericMetric;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.TopNScorer;

import java.util.List;
import java.util.regex.Pattern;

import net.miginfocom.swing.MigLayout;

public class JavaAppMetricsPanel extends JavaBasePanel {
    public JavaAppMetricsPanel(FullDetails fullDetails, GenericMetricStore metricStore) {
        super(fullDetails, metricStore);
        setLayout(new MigLayout("flowx"));
        setBorder(BlueSwingUtilities.createTitledBorder("Application Server Summary"));
        addRollupUserSessionsChart(this);
        addChartIfData(this, "Java:Application Server:Thread Pool:Self-Tuning Thread Pool", "NumPendingUserRequests",
                null);
        // addChartIfData returns false when it adds nothing, and only then is the multi-line chart
        // over every pool matching the regex tried.
        if (!addChartIfData(this, "Java:Application Server:Thread Pool:Self-Tuning Thread Pool", "PoolThreadsIdle",
                "Thread Pool Idle Threads"))
            addMultiLineChartIfData("Java:Application Server:Thread Pool:.+", "PoolThreadsIdle",
                    "Thread Pool Idle Threads");
        addMultiLineChartIfData("Java:Application Server:JDBC Connection Pool:.+", "JDBCIdleConnections",
                "JDBC Idle Connections");
        addRollupJdbcWaitTimeChart(this);
        addRollupJdbcFailedReserveRequestsChart(this);
    }

    // Charts the (up to five) matching metrics whose series contain the most zero values.
    private void addMultiLineChartIfData(String regex, String field, String title) {
        MetricDisplayField mdf = MetricDisplayManager.getFieldOrThrow(field);
        TopNScorer<GenericMetric> scorer = new TopNScorer<>(5);
        Pattern pattern = Pattern.compile(regex);
        for (GenericMetric gmi : metricStore.getAllMetrics()) {
            // matches() must match the whole name, and ".+" requires at least one character after
            // the last fixed ":".
            if (pattern.matcher(gmi.getMetricName()).matches()) {
                if (gmi.hasField(mdf)) {
                    int numWithZeros = 0;
                    List<Number> totalSeries = gmi.getMetric().getTotalSeries(mdf);
                    if (totalSeries != null) {
                        for (Number number : totalSeries) {
                            // Null entries are skipped, and intValue truncates, so 0.7 counts as a
                            // zero here but 1.2 does not.
                            if (number != null && number.intValue() == 0)
                                ++numWithZeros;
                        }
                    }
                    // Metrics without any zero never enter the scorer; if none qualifies, the list
                    // is empty and no chart is added.
                    if (numWithZeros > 0)
                        scorer.add(gmi, numWithZeros);
                }
            }
        }
        List<GenericMetric> list = scorer.getResult();
        if (list.isEmpty())
            return;
        LineChartBuilder lcb = LineChartBuilder.start().setChartDetailsPanelTitle(title);
        for (GenericMetric gmi : list) {
            // Each line is labelled with the owner's name and the rightmost part of the metric
            // name.
            String metricName = gmi.getOwnerName();
            String nameWithZeros = gmi.getRightmostName();
            lcb.addData(DatasetBuilder.start().data(gmi.getMetric(), mdf, metricName, nameWithZeros).create());
        }
        this.add(createChartPanel(lcb, null), "gap bottom 10");
    }
}
