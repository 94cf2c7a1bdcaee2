/*
 * Frame that connects FactFinderFrame's hooks to the live console. Its data comes from
 * ConsoleMain's live model, the server connection and the current client profile, trace metadata
 * and data-availability copies. Trace, snapshot and historical-model requests are forwarded to the
 * server connection, with rewind granted only when the client profile allows it, and for
 * historical models also the current tab. A TimeDisplayUpdater started in the constructor is
 * cancelled in dispose. One traces-list window is shared by all live frames through a static field
 * that is cleared when that window closes.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.UIConfiguration;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppDashboardTab;
import com.zenlavio.factfinder.ui.console.ClientDataAvailability;
import com.zenlavio.factfinder.ui.console.ClientProfileConfiguration;
import com.zenlavio.factfinder.ui.console.ClientProgress;
import com.zenlavio.factfinder.ui.console.ClientTraceMetadata;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.trace.TracesListFrame;
import com.zenlavio.factfinder.ui.transactions.MyTransactionsDashboardTab;
import com.zenlavio.factfinder.ui.transactions.TopTransactionsDashboardTab;
import com.zenlavio.factfinder.ui.viewstate.FactFinderViewState;
import com.zenlavio.ms.rmi.RmiModel;
import com.zenlavio.ms.storage.StorageDirTools;
import com.zenlavio.ms.trace.TraceMetadataScraper;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.hash.TLongHashSet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class LiveFactFinderFrame extends FactFinderFrame {

    /**
     * Shared by every live frame and built once, at class load, from the console file in SAVE_FILE
     * mode.
     */
    private static final UIConfiguration LiveUIConfig =
            new UIConfiguration(UIConfiguration.deserializeFromConsoleFile(), UIConfiguration.SAVE_OR_NOT.SAVE_FILE);

    /**
     * Static, so all live frames share one window; it is null when no window is open.
     */
    private static TracesListFrame TraceManagerWindow;

    //-- Static Caching Methods

    private static TracesListFrame cacheTracesListFrame(final FactFinderFrame ownerFrame) {
        // The window is built and shown only on the first request, or after the previous window
        // has closed, and uses the requesting frame as its owner. Later calls return the same
        // window, which showTracesListFrame brings to the front.
        if (TraceManagerWindow == null) {
            TraceManagerWindow = TracesListFrame.buildForLive();
            TraceManagerWindow.packAndShow(ownerFrame);
            TraceManagerWindow.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(final WindowEvent e) {
                    // Clearing the field makes the next request build a fresh window instead of
                    // returning the closed one.
                    TraceManagerWindow = null;
                }
            });
        }
        return TraceManagerWindow;
    }

    //-- Instance Methods ---------

    private TimeDisplayUpdater timeDisplayUpdater = null;

    public LiveFactFinderFrame(final String title) {
        super(title);
        // Runs from construction until cancelTimeDisplayUpdate in dispose.
        timeDisplayUpdater = new TimeDisplayUpdater(this);
        timeDisplayUpdater.start();
    }
    public LiveFactFinderFrame() {
        this("FactFinder");
    }

    //-- Override Methods

    @Override
    public UIConfiguration getUIConfiguration() {
        return LiveUIConfig;
    }

    @Override
    public ProfileConfiguration getProfileConfigurationCopy() {
        return ClientProfileConfiguration.getCurrentCopy();
    }

    @Override
    public boolean isSnapshot() {
        return false;
    }

    @Override
    protected String getDefaultTitle() {
        // For example, "FactFinder Express" in the express edition, otherwise "FactFinder".
        return "FactFinder" + (ConsoleMain.isExpressEdition() ? " Express" : "");
    }

    @Override
    public void dispose() {
        // The updater is cancelled before the frame itself is disposed.
        cancelTimeDisplayUpdate();
        super.dispose();
    }

    @Override
    public void showTracesListFrame() {
        cacheTracesListFrame(this).toFront();
    }

    //-- TimeDisplayUpdater Private Methods

    private void cancelTimeDisplayUpdate() {
        if (timeDisplayUpdater != null) {
            timeDisplayUpdater.cancel();
        }
    }

    @Override
    public AppCenter createAppCenter() {
        // The App Center and the three dashboards all take their graph from getLiveModelGraph,
        // which a subclass can override to supply a different model.
        return new AppCenter(this, getLiveModelGraph());
    }

    protected ModelGraph getLiveModelGraph() {
        return ConsoleMain.getConsoleLiveModel();
    }

    @Override
    public boolean allowLiveView() {
        return true;
    }

    @Override
    public String getAppCenterName() {
        return "App Center";
    }

    @Override
    public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> querySinglePatternTraces(final Map<String, String> patternNamesAndStrings, final Map<UUID, TLongArrayList> filterMap, final String compareFilter, final long singlePatternTraceRequestId) throws RemoteException, IOException {
        // Forwarded unchanged; connection failures reach the caller as RemoteException or
        // IOException.
        return ConsoleMain.getServerConnection().querySinglePatternTraces(patternNamesAndStrings, filterMap, compareFilter, singlePatternTraceRequestId);
    }

    @Override
    public TLongHashSet queryTraceRequestIds(final Map<UUID, TLongArrayList> filterMap) throws IOException, RemoteException {
        return ConsoleMain.getServerConnection().queryFullTraceSessionRequestIds(filterMap);
    }

    @Override
    public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> queryMultiTraces(final Map<Map<String, String>, Map<UUID, TLongArrayList>> patternNamesAndStrings, final TLongHashSet compareFilterIds) throws IOException, RemoteException {
        return ConsoleMain.getServerConnection().queryMultiTraces(patternNamesAndStrings, compareFilterIds);
    }

    @Override
    public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> queryAutoTraceMultiTraces(final HistoricalTime time, final Map<Map<String, String>, Map<UUID, TLongArrayList>> patternNamesAndStrings, final TLongHashSet compareFilters) throws IOException, RemoteException {
        return ConsoleMain.getServerConnection().queryAutoTraceMulti(time, patternNamesAndStrings, compareFilters);
    }

    @Override
    public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> queryAutoTraceSinglePattern(final Map<String, String> patternNamesAndStrings, final HistoricalTime time, final Map<UUID, TLongArrayList> filterMap, final String compareFilter, final long singlePatternTraceRequestId) throws IOException, RemoteException {
        return ConsoleMain.getServerConnection().queryAutoTraceSinglePattern(patternNamesAndStrings, time, filterMap, compareFilter, singlePatternTraceRequestId);
    }

    @Override
    public List<TraceMetadataScraper.TraceMetadata> getTraceMetadata() {
        return ClientTraceMetadata.getCurrentCopy();
    }

    /**
     * The profile check reads the current client profile on each save; for example, a caller
     * asking for rewind under a profile without rewind saves with rewind off.
     */
    @Override
    public String saveTimeRange(final String snapshotName,
                                final HistoricalTime time,
                                final boolean allowRewind,
                                final FactFinderViewState viewState,
                                final UIConfiguration.ConfigurationData uiState,
                                final ProfileConfiguration currentProfileConfig,
                                final String snapshotDetails,
                                final String internalDescription,
                                final Set<UUID> includedBoxes) throws IOException, RemoteException {
        // Note: If the user can't perform rewind based on their client profiling permissions then the
        // RMI allowRewind parameter should be false no matter what the original caller specified.
        return ConsoleMain.getServerConnection().saveSnapshot(snapshotName, time, allowRewind && ClientProfileConfiguration.getCurrentCopy().allowsRewind(), viewState, uiState, currentProfileConfig, snapshotDetails, internalDescription, includedBoxes);
    }

    @Override
    public StorageDirTools.StorageFileInfo[] enumerateAvailableData(final boolean includeBlackboxes) {
        return ClientDataAvailability.getAvailableDataIncludingBlackboxes(includeBlackboxes);
    }

    /**
     * Besides the profile check, rewind also requires allowsRewindData on the frame's current tab.
     * The profile check and the tab check are both evaluated at the moment of the call.
     */
    @Override
    public RmiModel getHistoricalModel(final HistoricalTime time,
                                       final boolean allowRewind,
                                       final SubmodelQuery query,
                                       final ClientProgress progress) throws Exception {
        // Note: If the user can't perform rewind based on their client profiling permissions then the
        // RMI allowRewind parameter should be false no matter what the original caller specified.
        return ConsoleMain.getServerConnection().getHistoricalModel(time, query, allowRewind && ClientProfileConfiguration.getCurrentCopy().allowsRewind() && getCurrentTab().allowsRewindData(), progress);
    }

    @Override
    protected AppDashboardTab createAppDashboard() {
        return new AppDashboardTab(this, getLiveModelGraph());
    }

    @Override
    protected MyTransactionsDashboardTab createMyTxDashboard() {
        return new MyTransactionsDashboardTab(this, getLiveModelGraph());
    }

    @Override
    protected TopTransactionsDashboardTab createTopTxDashboard() {
        return new TopTransactionsDashboardTab(this, getLiveModelGraph());
    }

    @Override
    public void setCustomMachineLabel(final ABlueAppMap appMap, final Machine machine, final String customLabel, final String nodeLabel) {
        // Two configurations are taken so the server receives the state before the change and the
        // state after it; only newPc is modified.
        final ProfileConfiguration oldPc = getProfileConfigurationCopy();
        final ProfileConfiguration newPc = getProfileConfigurationCopy();
        newPc.setCustomMachineLabel(machine, nodeLabel);
        // The map is relaid out only in success, so if the server call fails the map keeps showing
        // the old label.
        new SwingRmiCall("Customizing machine label") {
            @Override
            public void call() throws Exception {
                ConsoleMain.getServerConnection().changeProfileConfiguration(oldPc, newPc);
            }

            @Override
            public void success() {
                // relayout the map so the machine is redrawn with its new label
                appMap.relayoutGraphLater();
            }
        }.start();
    }

    @Override
    protected void reevaluateTabState() {
        // For example, a current tab titled "X" in the express edition gives the window title "X -
        // FactFinder Express".
        setTitle(getCurrentTab().getTitle() + " - " + getDefaultTitle());
        super.reevaluateTabState();
    }
}
