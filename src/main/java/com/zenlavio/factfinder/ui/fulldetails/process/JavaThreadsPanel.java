/*
 * Builds the JVM threads view for a machine: passes thread-count and deadlocked-thread charts for
 * the left column to addChartIfData, then adds the application thread pool table sorted on column
 * 1.
 */
package com.zenlavio.factfinder.ui.fulldetails.process;

import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetails;

public class JavaThreadsPanel extends JavaTablePanel {

    public JavaThreadsPanel(final MachineFullDetails details, final GenericMetricStore store) {
        super(details, store);

        addChartIfData(leftPane, "Java:Virtual Machine:Threads", "NumThreads", "JVM Threads");
        addChartIfData(leftPane, "Java:Virtual Machine:Threads", "NumDeadlockedThreads", "JVM Deadlocked Threads");
        
        GenericMetricTable table = new GenericMetricTable(details, store, "Java:Application Server:Thread Pool:", "Application Thread Pool");
        table.sortColumn(1, true, false);
        // The table is shown only if it reports data; otherwise hasData stays false.
        addTable(table);
    }
}
