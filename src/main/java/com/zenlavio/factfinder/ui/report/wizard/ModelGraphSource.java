/*
 * Supplies the model graph a report runs on, together with a display name for where that graph
 * came from and the view state the report should use. Four implementations cover the cases: a
 * frozen copy of the console's live model, the graph of an explorer tab that is already open, a
 * historical model fetched from the server for a given time, and a snapshot model fetched by
 * snapshot name and time. Callers get the graph through findModelGraph, which may make a server
 * call that reports into the ClientProgress passed in. They then pair that graph with the view
 * state the source returns for their base state.
 */
package com.zenlavio.factfinder.ui.report.wizard;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMapViewState;
import com.zenlavio.factfinder.ui.console.ClientProgress;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.fff.FFFFactFinderFrame;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.report.ReportViewState;
import com.zenlavio.ms.snapshot.SnapshotMetadata;

public interface ModelGraphSource {
    /**
     * These three names are what getSourceName returns and what
     * AlreadyOpenDataSource.getDataSourceName chooses between; the snapshot source may append a
     * title to its name.
     */
    String LiveSource = "Live";
    String HistoricalRewindSource = "Historical/Rewind";
    String SnapshotSource = "Snapshot";

    /**
     * The throws clause lets the server-backed sources pass loading failures up to the caller; the
     * already-open source declares no exception and ignores clientProgress.
     */
    ModelGraph findModelGraph(ClientProgress clientProgress) throws Exception;

    String getSourceName();

    /**
     * Each source either returns baseViewState unchanged or builds its own state, using the base
     * only as a fallback.
     */
    ReportViewState getReportViewState(ReportViewState baseViewState);


    class LiveDataSource implements ModelGraphSource {
        @Override
        public ModelGraph findModelGraph(ClientProgress clientProgress) throws Exception {
            ModelGraph liveModel = ConsoleMain.getConsoleLiveModel();
            return liveModel.makeHistoricalCopyOfLive();  // prevent showing a live report that is changing.
        }

        @Override
        public String getSourceName() {
            return LiveSource;
        }

        @Override
        public ReportViewState getReportViewState(ReportViewState baseViewState) {
            // Live data adds nothing of its own to the view state, so the caller's base state is
            // returned as is.
            return baseViewState;
        }
    }

    /**
     * Reads the tab's graph, view state and source name once, in the constructor, so no server
     * call is made later; findModelGraph returns that same graph reference each time.
     */
    class AlreadyOpenDataSource implements ModelGraphSource {
        private final ModelGraph modelGraph;
        private final ReportViewState reportViewState;
        private final String dataSourceName;

        public AlreadyOpenDataSource(ABlueExplorer explorer) {
            modelGraph = explorer.getAppMap().getModelGraph();
            reportViewState = new ReportViewState(explorer);
            dataSourceName = getDataSourceName(explorer.getAppMap());
        }

        @Override
        public ModelGraph findModelGraph(ClientProgress clientProgress) {
            return modelGraph;
        }

        @Override
        public String getSourceName() {
            return dataSourceName;
        }

        @Override
        public ReportViewState getReportViewState(ReportViewState baseViewState) {
            // baseViewState is ignored here; the state built from the explorer at construction
            // always wins.
            return reportViewState;
        }

        /**
         * The checks run in order: a live graph is Live even inside an FFFFactFinderFrame, then a
         * tab owned by an FFFFactFinderFrame is Snapshot, and everything else falls through to
         * Historical/Rewind.
         */
        public static String getDataSourceName(ABlueAppMap abluAppMap) {
            ModelGraph modelGraph = abluAppMap.getModelGraph();
            if (modelGraph.isLive())
                return LiveSource;
            if (abluAppMap.getHolder().getOwningFrame() instanceof FFFFactFinderFrame)
                return SnapshotSource;
            return HistoricalRewindSource;
        }
    }

    class HistoricalDataSource implements ModelGraphSource {
        private final HistoricalTime time;

        public HistoricalDataSource(HistoricalTime time) {
            this.time = time;
        }

        @Override
        public ModelGraph findModelGraph(ClientProgress clientProgress) throws Exception {
            // Asks for the whole model rather than a submodel at the stored time, and passes
            // clientProgress through to the fetch.
            return ConsoleMain.getServerConnection().
                    getHistoricalModel(time, new SubmodelQuery.WholeModel(), false, clientProgress).
                    getModelGraphWithAppModel();
        }

        @Override
        public String getSourceName() {
            return HistoricalRewindSource;
        }

        @Override
        public ReportViewState getReportViewState(ReportViewState baseViewState) {
            return baseViewState;
        }
    }

    class SnapshotDataSource implements ModelGraphSource {
        private final SnapshotMetadata snapshotMetadata;

        public SnapshotDataSource(SnapshotMetadata snapshotMetadata) {
            this.snapshotMetadata = snapshotMetadata;
        }

        @Override
        public ModelGraph findModelGraph(ClientProgress clientProgress) throws Exception {
            return ConsoleMain.getServerConnection().
                    getSnapshotHistoricalModel(snapshotMetadata.snapshotName, snapshotMetadata.getHistoricalTime(),
                            new SubmodelQuery.WholeModel(), clientProgress).
                    getModelGraphWithAppModel();
        }

        @Override
        public String getSourceName() {
            // With no title the name is just "Snapshot"; with the title Q3 run it becomes
            // "Snapshot 'Q3 run'".
            String result = SnapshotSource;
            if (snapshotMetadata.title != null)
                result += " '" + snapshotMetadata.title + "'";
            return result;
        }

        @Override
        public ReportViewState getReportViewState(ReportViewState baseViewState) {
            // The policy and the time selection each fall back to baseViewState on their own, so a
            // snapshot that stores a policy but no time selection mixes its own policy with the
            // caller's time.
            ApplicationPolicy appPolicy = snapshotMetadata.appPolicy;
            if (appPolicy == null)
                appPolicy = baseViewState.getApplicationPolicy();
            TimeSelection timeSelection = snapshotMetadata.timeSelection;
            if (timeSelection == null)
                timeSelection = baseViewState.getTimeSelection();
            // A new state is always built here, even when both values came from baseViewState.
            return new ReportViewState(new AppExplorerAppMapViewState(timeSelection), appPolicy);
        }
    }
}
