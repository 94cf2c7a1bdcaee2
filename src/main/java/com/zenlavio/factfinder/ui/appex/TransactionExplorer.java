/*
 * Builds an explorer tab for one transaction: the app map sits above a left-sided tabbed pane
 * holding an Alerts tab (index 0) and a Traces tab (index 1). Trace data is fetched in a
 * background call, either a CancellableRmiCall started by the constructor for a historical graph
 * or a LoadModelAndTracesTask started by setTime. Both calls hand the result of
 * getTraceViewerEntries through an ObjectHolder to showTraceViewerPanel, which fills or disables
 * the Traces tab. While the graph is live, a dirty-model-graph listener re-checks whether trace
 * data exists and enables or disables the Traces tab. showTraceViewerPanel relies on tabbedPane
 * and tracesTabPanel, which rebuildUIComponentsAroundModelGraph creates.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ClientRequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ServerRequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.BoundPortIdentityPolicy;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.TransactionApplicationPolicy;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.LoadModelGraphTask;
import com.zenlavio.factfinder.ui.console.CancellableRmiCall;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.ConsoleUiClientModelSubscription;
import com.zenlavio.factfinder.ui.help.ITutorial;
import com.zenlavio.factfinder.ui.trace.CmtvWalker;
import com.zenlavio.factfinder.ui.trace.TraceViewerEntry;
import com.zenlavio.factfinder.ui.trace.TraceViewerPanel;
import com.zenlavio.factfinder.ui.trace.TraceViewerUtils;
import com.zenlavio.factfinder.ui.trace.TraceViewerUtils.TraceViewerEntries;
import com.zenlavio.factfinder.ui.transactions.TransactionExplorerAppMap;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.trace.MultiTraceQuery;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.ObjectHolder;

import gnu.trove.set.hash.TLongHashSet;

import java.awt.BorderLayout;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.commons.lang3.StringUtils;

public class TransactionExplorer extends ABlueExplorer {
    /**
     * Classpath resource for the tab icon; the ImageIcon below is built once, when the class
     * loads.
     */
    private static final String iconPath = "/com/zenlavio/factfinder/ui/resource/transaction_20x20.png";
    private static final ImageIcon tabIcon = new ImageIcon(TransactionExplorer.class.getResource(iconPath));

    private JTabbedPane tabbedPane;
    private JPanel tracesTabPanel;
    /**
     * Listener registered with the live subscription; it is reset to null on each rebuild and
     * whenever the graph is found not to be live.
     */
    private BlueEventListener dirtyModelGraphListener;

    /**
     * Reloads the model graph for a given time through the superclass and then fetches the traces
     * for that graph in the same background call, so the Traces tab is refilled only after both
     * steps.
     */
    private class LoadModelAndTracesTask extends LoadModelGraphTask {
        /**
         * Carries the entries from call to doFinally; if the loaded graph is null nothing is set
         * here.
         */
        private final ObjectHolder<TraceViewerEntries> traceEntriesHolder = new ObjectHolder<>();

        public LoadModelAndTracesTask(TransactionExplorer tab, HistoricalTime time) {
            super(tab, time, false, null);
        }

        @Override
        public void call() throws Exception {
            super.call();
            // modelGraphHolder is filled by super.call(), so this must follow it.
            ModelGraph mg = (modelGraphHolder.get());
            if(mg != null) {
                // Traces are queried against the graph just loaded (mg), not the tab's current
                // graph.
                traceEntriesHolder.set(getTraceViewerEntries(tab.getOwningFrame(), mg,
                        time, TransactionExplorer.this.getAppPolicy()));
            }
        }

        @Override
        protected void doCancel() {
            // Index 0 is the Alerts tab, so a cancelled load leaves the user on Alerts; this index
            // does not hit the live-mode branch of the overridden setSelectedIndex.
            tabbedPane.setSelectedIndex(0);
        }

        @Override
        public void doFinally() {
            // A cancelled task never touches the Traces tab.
            if (!isCanceled()) {
                showTraceViewerPanel(traceEntriesHolder);
            }
        }
    }

    public TransactionExplorer(FactFinderFrame owningFrame, IAppExplorerParams params) {
        super(owningFrame, params);
        //Show traces in historical mode
        if (!modelGraph.isLive()) {
            // For a historical graph, traces are fetched as soon as the tab is built; cancelling
            // this first fetch closes the whole tab instead of just switching tabs.
            new CancellableRmiCall("Getting Trace Data", getOwningFrame()) {
                private final ObjectHolder<TraceViewerEntries> traceEntriesHolder = new ObjectHolder<>();
                @Override
                public void call() throws Exception {
                    // The cast depends on the graph not being live, which the enclosing check
                    // ensures.
                    HistoricalTime time = (HistoricalTime) TransactionExplorer.this.getModelGraph().getTimeSelection();
                    traceEntriesHolder.set(getTraceViewerEntries(TransactionExplorer.this.getOwningFrame(),
                            TransactionExplorer.this.getModelGraph(), time, TransactionExplorer.this.getAppPolicy()));
                }

                @Override
                protected void doCancel() {
                    TransactionExplorer.this.getOwningFrame().closeTab(TransactionExplorer.this);
                }

                @Override
                public void doFinally() {
                    if(!isCanceled()) {
                        showTraceViewerPanel(traceEntriesHolder);
                    }
                }
            }.start();
        }
    }

    @Override
    public TransactionApplicationPolicy getAppPolicy() {
        return (TransactionApplicationPolicy) appPolicy;
    }

    @Override
    protected String getHiddenMachineIsForceShownMessage() {
        return "This view contains non-Collector machine(s) that are explicitly hidden in other views.\n\n" +
                "These machines cannot be hidden in this view.";
    }

    /**
     * Each time change starts a new task that reloads both the graph and its traces for that time.
     */
    @Override
    public void setTime(HistoricalTime time, boolean isForceRefresh, Runnable onEndRunnable) {
        new LoadModelAndTracesTask(this, time).start();
    }

    @Override
    public boolean allowsRewindData() {
        return false;
    }

    @Override
    public void rebuildUIComponentsAroundModelGraph() {
        // The app map is rebuilt first because the attractions panel and the split pane's top
        // component both use the new appMap.
        rebuildAppMapAndTransferViewState();
        headingPanel.refreshUI(this);
        attractionsPanel = new AppExplorerAttractionsPanel(appMap);

        tracesTabPanel = new JPanel(new BorderLayout());

        // Selecting index 1 (Traces) while the graph is live first calls setTime with the
        // historical form of the current time selection, and only then changes the selected tab.
        tabbedPane = new JTabbedPane(JTabbedPane.LEFT) {
            @Override
            public void setSelectedIndex(int index) {
                if(index == 1 && TransactionExplorer.this.getModelGraph().isLive()) {
                    TransactionExplorer.this.setTime(TransactionExplorer.this.getModelGraph().getTimeSelection().makeHistorical(), false);
                }
                super.setSelectedIndex(index);
            }
        };

        // Tab order matters: setTracesTabEnabled, showTraceViewerPanel and the override above all
        // address Traces as index 1.
        tabbedPane.addTab("Alerts", attractionsPanel);
        tabbedPane.addTab("Traces", tracesTabPanel);

        resetSplitPane();
        splitPane.setTopComponent(appMap);
        splitPane.setBottomComponent(tabbedPane);

        // A listener is registered only when a live subscription exists and this graph is live;
        // otherwise the field stays null.
        dirtyModelGraphListener = null;
        ConsoleUiClientModelSubscription clientModelSubscriber =
                ConsoleMain.getLiveSubscription();
        if(clientModelSubscriber != null && getModelGraph().isLive()) {
            dirtyModelGraphListener = new BlueEventListener() {
                @Override
                public void eventHappened(Object o) {
                    refreshTracesTabIfNecessary();
                }
            };
            clientModelSubscriber.addDirtyModelGraphListener(dirtyModelGraphListener);
        }
        // Sets the Traces tab state right away instead of waiting for the first dirty-graph event.
        refreshTracesTabIfNecessary();
    }

    @Override
    protected AppExplorerAppMap createAppMap() {
        return new TransactionExplorerAppMap(this, getModelGraph(), true, false);
    }

    @Override
    public Icon getIcon() {
        return tabIcon;
    }

    @Override
    protected void setInitialSplitPaneLocation() {
        super.setInitialSplitPaneLocation();
    }


    /**
     * Only acts for a live graph: it enables the Traces tab when the policy's finder has trace
     * data, and for a server-request finder it also tries the matching client-request finder; for
     * a historical graph it just drops the listener reference.
     */
    private void refreshTracesTabIfNecessary() {
        if(getModelGraph().isLive()) {
            ATxMetricFieldsFinder finder = getAppPolicy().getFinder();
            boolean hasTraces = TraceViewerUtils.hasTraceData(getModelGraph(), finder);
            if(!hasTraces && finder instanceof ServerRequestMetricFieldsFinder) {
                //EJB's and Calls might be client traces:
                ServerRequestMetricFieldsFinder serverRequestFinder = (ServerRequestMetricFieldsFinder) finder;
                // The client finder copies all five settings of the server finder, so only the
                // request side differs in the second check.
                ClientRequestMetricFieldsFinder clientFinder = new ClientRequestMetricFieldsFinder(
                        serverRequestFinder.getProcessOnMachinePolicy(),
                        serverRequestFinder.getProtocol(),
                        serverRequestFinder.getRequestPatternPolicy(),
                        serverRequestFinder.getApplicationPolicy(),
                        serverRequestFinder.getAggregationType()
                );
                hasTraces = TraceViewerUtils.hasTraceData(getModelGraph(), clientFinder);
            }
            setTracesTabEnabled(hasTraces);
        } else {
            dirtyModelGraphListener = null;
        }
    }

    /**
     * Picks the tooltip from three cases: disabled gives "not available", enabled and live gives
     * the pause hint, and enabled but historical gives no tooltip.
     */
    private void setTracesTabEnabled(boolean isEnabled) {
        String tooltip = null; //No tooltip if enabled but not Live
        if(!isEnabled) {
            tooltip = "Traces are not available";
        } else if(getModelGraph().isLive()) {
            tooltip = "Click to Pause Map and Analyze Traces";
        }

        tabbedPane.setToolTipTextAt(1, tooltip);
        tabbedPane.setEnabledAt(1, isEnabled);
    }

    /**
     * Builds manual and auto-trace queries from the graph and the policy's finder, runs each kind
     * through the owning frame, merges the results and turns them into viewer entries; it returns
     * null when the merged data holds no event nodes.
     */
    private static TraceViewerEntries getTraceViewerEntries(FactFinderFrame owningFrame, ModelGraph modelGraph,
                          HistoricalTime time, TransactionApplicationPolicy appPolicy)
                          throws IOException, RemoteException {

        // The set and both maps start empty and are filled by buildMultiTraceQueryInput as output
        // arguments.
        TLongHashSet hashes = new TLongHashSet();
        Map manualQueries = new HashMap<>();
        Map autoQueries = new HashMap<>();

        MultiTraceQuery.buildMultiTraceQueryInput(modelGraph,
                appPolicy.getFinder(), hashes, manualQueries, autoQueries);

        // Each query kind is sent only if it has entries; an empty side becomes null and is passed
        // that way to combineMultiTraceData. Only the auto-trace query takes the time.
        Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> traceData1 = manualQueries.isEmpty() ?
                null : owningFrame.queryMultiTraces(manualQueries, hashes);

        Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> traceData2 = autoQueries.isEmpty() ?
                null : owningFrame.queryAutoTraceMultiTraces(time, autoQueries, hashes);

        Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> combinedTraceData = MultiTraceQuery.combineMultiTraceData(traceData1, traceData2);

        // Timestamp offsets are added and entries built only when at least one event node came
        // back.
        if (hasTraceData(combinedTraceData)) {
            TraceViewerUtils.addTimestampOffsets(combinedTraceData, modelGraph);
            return buildTraceViewerEntries(combinedTraceData, modelGraph);
        }

        return null;
    }

    /**
     * Flattens the two-level result into one entry per event node: for example, one source with
     * labels holding 3 and 2 nodes yields 5 entries sharing that source's element and protocol.
     */
    private static TraceViewerEntries buildTraceViewerEntries(
            Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> traceData,
            ModelGraph modelGraph) throws IOException {

        TraceViewerEntries entries = new TraceViewerEntries();

        for (Map.Entry<Map<String, String>, Map<String, ArrayList<IEventNode>>> outerEntry : traceData.entrySet()) {
            Map<String, String> sourceNameMap = outerEntry.getKey();
            // The element is looked up once per source and may be null; entries are still created
            // with it.
            ModelElement singleElement = findModelElement(modelGraph, sourceNameMap);
            String protocol = sourceNameMap.get("Protocol");

            for (Map.Entry<String, ArrayList<IEventNode>> innerEntry : outerEntry.getValue().entrySet()) {
                String traceLabel = innerEntry.getKey();
                for (IEventNode currentNode : innerEntry.getValue()) {
                    TraceViewerEntry traceViewerEntry = new TraceViewerEntry(
                            singleElement, sourceNameMap, traceLabel, protocol, currentNode, null,
                            true, CmtvWalker.MatchType.MATCH_ROOT, modelGraph, 0, null);
                    entries.add(traceViewerEntry);
                }
            }
        }

        return entries;
    }

    /**
     * Resolves a metric source name map to a model element: a CompositeLink when the process
     * policy identifies a bound port, otherwise the first matching Process on the machine; null
     * when nothing matches.
     */
    private static ModelElement findModelElement(ModelGraph modelGraph,
                                                 Map<String, String> metricSourceNameMap)
            throws IOException {
        ProcessOnMachinePolicy policy = TraceViewerUtils.getPolicyFromMetricSourceNameMap(metricSourceNameMap);
        Machine machine = modelGraph.findMachineByPolicy(policy.getMachinePolicy());

        // Without a matching machine neither a link nor a process can be found.
        if (machine == null) {
            return null;
        }

        ModelElementMatchingPolicy processPolicy = policy.getProcessPolicy();

        if (processPolicy instanceof BoundPortIdentityPolicy) {
            String clientMachineName = metricSourceNameMap.get("Client Machine");
            String clientProcessName = metricSourceNameMap.get("Client Process");

            // Both the client machine name and the client process name must be non-empty to pick a
            // link.
            if (!StringUtils.isNotEmpty(clientMachineName) || !StringUtils.isNotEmpty(clientProcessName)) {
                // If no client info, we can't find a composite link
                return null;
            }

            BoundPortIdentityPolicy boundPortPolicy = (BoundPortIdentityPolicy) processPolicy;
            for (BoundPort boundPort : machine.getAllBoundPorts()) {
                if (boundPortPolicy.matches(boundPort)) {
                    for (CompositeLink link : boundPort.getInCompositeLinks()) {
                        // A link matches only when both its client machine name and its client
                        // process name equal the values from the map.
                        if (clientMachineName.equals(link.getClientMachine().getName()) &&
                                clientProcessName.equals(link.getClient().getName())) {
                            // Found the correct CompositeLink
                            return link;
                        }
                    }
                    // Only the first matching bound port is searched for a CompositeLink
                    return null;
                }
            }
        } else {
            // The first process the policy matches is returned, so the order from getAllProcesses
            // decides between several matches.
            for (com.zenlavio.factfinder.model.Process process : machine.getAllProcesses()) {
                if (processPolicy.matches(process)) {
                    return process;
                }
            }
        }

        return null;
    }

    /**
     * Clears the Traces tab, then either disables it and selects Alerts when the holder has no
     * entries, or installs a new TraceViewerPanel, enables the tab and selects it.
     */
    private void showTraceViewerPanel(
            ObjectHolder<TraceViewerEntries> traceEntriesHolder) {
        // Empty out the existing trace panel
        tracesTabPanel.removeAll();

        TraceViewerEntries traceEntries =  traceEntriesHolder.get();
        TransactionApplicationPolicy appPolicy = getAppPolicy();

        if (traceEntries == null) {
            String appName = appPolicy.getPrimaryLabel();
            Globals.Log.info("No trace data (2) found for " + appName);
            setTracesTabEnabled(false);
            tabbedPane.setSelectedIndex(0);
        } else {
            String appName = appPolicy.getPrimaryLabel();
            TraceViewerPanel pnlTraceViewer =
                    new TraceViewerPanel(traceEntries, null, null, getModelGraph(),
                            appMap, getOwningFrame(), null, appName);

            setTracesTabEnabled(true);
            tabbedPane.setSelectedIndex(1);
            tracesTabPanel.add(pnlTraceViewer, BorderLayout.CENTER);

            // A divider ratio above 0.6 is moved to 0.5 so the trace panel gets half the space:
            // 0.7 becomes 0.5, while 0.55 is left as it is. The map's model mapper is then marked
            // filthy.
            if(getSplitPaneDividerRatio() > 0.6) {
                setSplitPaneDividerLocationFromRatio(0.5);
                appMap.getYFilesModelMapper().markFilthy();
            }
        }
        // The map is relaid out in both branches.
        appMap.relayoutGraphLater();
    }

    /**
     * Returns true at the first non-null, non-empty event list; null lists are skipped, so data
     * whose lists are all null or empty yields false.
     */
    private static boolean hasTraceData(
            Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> traceData) {
        for (Map.Entry<Map<String, String>, Map<String, ArrayList<IEventNode>>> outerEntry : traceData.entrySet()) {
            for (Map.Entry<String, ArrayList<IEventNode>> innerEntry : outerEntry.getValue().entrySet()) {
                List<IEventNode> eventNodes = innerEntry.getValue();
                if (eventNodes!= null && !eventNodes.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public JComponent getComponentByName(String name) {
        return super.getComponentByName(name);
    }

    @Override
    public ITutorial createTutorial() {
        return new TransactionExplorerTutorial(this);
    }
}
