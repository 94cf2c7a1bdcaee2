/*
 * Periodic stats task for the exporter. Each run logs a performance line extended with the queue
 * size and the exporter counters, then the system line and, when present, the thread line. It then
 * posts a task to the Swing event thread that logs live console model stats. The counters are read
 * with get-and-clear, so each line shows counts since the previous run. startStatsPrinting
 * registers a new instance with createTimer.
 */
package com.zenlavio.export;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.util.ModelGraphStats;
import com.zenlavio.factfinder.ui.console.ClientModelSubscription;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.StatsPrinter;

import javax.swing.SwingUtilities;

public class ExportStatsPrinter extends StatsPrinter {
  private final SqlEmitter sqlEmitter;

  public ExportStatsPrinter(SqlEmitter sqlEmitter) {
    this.sqlEmitter = sqlEmitter;
  }

  @Override
  public void run() {
    String sysText = getSysText();
    String perfText = getPerfText();

    // Add stats for ModelExporter and SqlEmitter
    perfText += " queue=" + sqlEmitter.getQueueSize();
    // Each value covers only the period since the last run, because these getters reset their
    // counters to zero.
    perfText += " clr=" + ModelExporter.getAndClearNumQueueClears();
    perfText += " enq=" + ModelExporter.getAndClearNumEnqueuedMetrics();
    perfText += " deq=" + sqlEmitter.getAndClearNumDequeuedMetrics();
    perfText += " sql=" + sqlEmitter.getAndClearNumExportedMetrics();

    // May be null, in which case no thread line is logged.
    String threadTextOrNull = getThreadTextOrNull();

    StatsLogger.info(perfText);
    StatsLogger.info(sysText);
    if (threadTextOrNull != null)
      StatsLogger.info(threadTextOrNull);

    final long dispatchStart = System.currentTimeMillis();
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // TODO this is run in EDT. ok?
        long dispatchLatency = System.currentTimeMillis() - dispatchStart;
        try {
          ClientModelSubscription clientModelSubscription =
              ConsoleMain.getClientModelSubscription();
          ModelGraph liveModel = ConsoleMain.getConsoleLiveModel();
          // Skipped while the console has no subscription or live model.
          if (clientModelSubscription != null && liveModel != null) {
            // These reads also reset the counters, so the next LIVE STATS line counts from here.
            int numEvents = clientModelSubscription.getAndClearNumEventsReceived();
            int numBundles = clientModelSubscription.getAndClearNumBundlesReceived();
            String liveModelStats = ModelGraphStats.getText(liveModel, numEvents, numBundles);
            liveModelStats = "LIVE STATS: " + liveModelStats;

            StatsLogger.info(liveModelStats);
          }
        } catch (Exception ex) {
          // Exceptions are logged rather than rethrown, so a failure costs only this one stats
          // line.
          Globals.Log.error("Unable to print live stats " + ex, ex);
        }
      }
    });

  }

  public static void startStatsPrinting(SqlEmitter sqlEmitter) {
    createTimer(new ExportStatsPrinter(sqlEmitter));
  }
}
