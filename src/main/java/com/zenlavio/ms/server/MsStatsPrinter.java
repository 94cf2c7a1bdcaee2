/*
 * Logs periodic server statistics each time the timer created by startStatsPrinting runs. On the
 * timer thread each run logs perf, system, optional thread, MS and web lines. It then posts work
 * to the Swing event dispatch thread, which logs the live model and license lines along with how
 * long the posted work waited in the queue. Most counters are read with get-and-clear, so each
 * logged value covers only the interval since the previous run.
 */
package com.zenlavio.ms.server;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.util.ModelGraphStats;
import com.zenlavio.ms.alerts.AlertManager;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.rmi.ModelSubscription;
import com.zenlavio.util.StatsPrinter;
import com.zenlavio.web.WebServer;

import javax.swing.SwingUtilities;

import org.apache.log4j.Level;

/** Print periodic statistics about FactFinder MS. */
public class MsStatsPrinter extends StatsPrinter {

    @Override
    public void run() {
        String perfTxt = getPerfText();
        String sysTxt = getSysText();
        String threadTxt = getThreadTextOrNull();

        String webTxt = WebServer.getStatsLine();
        int numSubscriptions = ModelSubscription.getNumSubscriptions();
        // These get-and-clear calls reset the counters, so the values describe one interval and
        // any other reader of them would take counts from these lines.
        int alertCheckConditionsCount = MetricAlertRule.getAndClearCheckConditionsCount();
        int alertEvaluationCount = AlertManager.getAndClearAlertEvaluationCount();
        int alertEventCount = AlertManager.getAndClearAlertEventCount();
        long alertEvaluationTime = AlertManager.getAndClearAlertEvaluationTime();
        // The alev field shows evaluations, condition checks, alert events and evaluation time in
        // that order, for example sub=3 alev=10/4/2/57.
        String msTxt = String.format("MS   STATS: sub=%d alev=%d/%d/%d/%d", numSubscriptions,
                alertEvaluationCount, alertCheckConditionsCount, alertEventCount, 
                alertEvaluationTime);

        StatsLogger.info(perfTxt);
        StatsLogger.info(sysTxt);
        // The thread line is optional and is skipped when null.
        if (threadTxt != null) {
            StatsLogger.info(threadTxt);
        }
        StatsLogger.info(msTxt);
        StatsLogger.info(webTxt);

        // Print a live stats line on the event dispatch thread so that we have
        // an accurate reading for the swing thread.
        final long dispatchStart = System.currentTimeMillis();
        // dispatchStart is taken just before posting, so swingThreadTime is the queue wait: posted
        // at 1000 ms and run at 1250 ms gives swing=250.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                long swingThreadTime = System.currentTimeMillis() - dispatchStart;

                // Now run on this thread itself.
                try {
                    Server server = MsMain.getServer();
                    // Printing starts before the server is created, so both the server and its
                    // live model may still be null; the live lines are then skipped for that run.
                    if (server != null && server.getLiveModel() != null) {

                        // Print model stats first.
                        LiveModel liveModel = server.getLiveModel();
                        ModelGraph modelGraph = liveModel.getModelGraph();
                        // Reading the live model on the event dispatch thread also resets its
                        // event and bundle counters, so these figures are per interval as well.
                        String liveProbesTxt =
                                ModelGraphStats.getText(modelGraph, liveModel
                                        .getAndClearEventCount(), liveModel
                                        .getAndClearBundleCount());
                        String statsTxt = "LIVE STATS: " + liveProbesTxt;
                        Level statsLevel = Level.INFO;

                        // Now print license stats.
                        String maxNumCollectors = server.getLicense().getNumCollectorsText();
                        int numDetectedCollectors = modelGraph.getNumConnectedAgents();
                        int numFullVolumeCollectors = modelGraph.getNumFullVolumeAgents();
                        // Compliance is judged on connected agents, not the smaller full-volume
                        // count that is also printed.
                        boolean isOverLimit =
                                server.getLicense().isNumCollectorsExceeded(
                                        numDetectedCollectors);
                        String licenseTxt =
                                String
                                        .format(
                                                "LICS STATS: limit=%s detected=%d active=%d status=%s swing=%d",
                                                maxNumCollectors, numDetectedCollectors,
                                                numFullVolumeCollectors,
                                                isOverLimit ? "exceeded" : "compliant",
                                                swingThreadTime);
                        // Over the limit, the license line is raised to WARN so it stands out
                        // among the INFO lines.
                        Level licenseLevel = isOverLimit ? Level.WARN : Level.INFO;

                        StatsLogger.info(statsTxt);
                        StatsLogger.log(licenseLevel, licenseTxt);
                    }
                } catch (Exception e) {
                    // Failures are caught and logged here so that later posts to the dispatch
                    // thread still run.
                    StatsLogger.error("Unable to print live stats " + e, e);
                }
            }
        });
    }

    public static void startStatsPrinting() {
        // Called from MsMain.main before the server is created.
        createTimer(new MsStatsPrinter());
    }
}
