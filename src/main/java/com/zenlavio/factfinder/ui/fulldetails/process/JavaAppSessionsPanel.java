/*
 * Session panel: the rollup user-session chart on the left, plus a table of per-application
 * metrics found under the application prefix.
 */
package com.zenlavio.factfinder.ui.fulldetails.process;

import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;

public class JavaAppSessionsPanel extends JavaTablePanel {
    public JavaAppSessionsPanel(FullDetails fullDetails, GenericMetricStore metricStore) {
        super(fullDetails, metricStore);
        addRollupUserSessionsChart(leftPane);
        GenericMetricTable table = new GenericMetricTable(fullDetails, metricStore, "Java:Application Server:Application:", "Application Name");
        // Sorts on column 1, the first chart column.
        table.sortColumn(1, true, false);
        addTable(table);
    }
}
