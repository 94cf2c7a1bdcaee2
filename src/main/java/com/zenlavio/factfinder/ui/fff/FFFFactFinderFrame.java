/*
 * Swing frame that shows one stored snapshot. Its load task fetches the snapshot's configuration,
 * available data, trace metadata and an initial model from the server connection, then builds tabs
 * from the result. If the saved view state has an application explorer, only that application's
 * submodel is loaded, and the App Center and Top Transactions tabs start as placeholders that
 * fetch the whole model when first shown; otherwise the whole model is loaded at once. Later model
 * requests reuse the cached whole model when the time selection and rules engine match, and each
 * trace query and save is forwarded to the server under the snapshot name.
 */
package com.zenlavio.factfinder.ui.fff;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.UIConfiguration;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppDashboardTab;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.appex.AppExplorerViewState;
import com.zenlavio.factfinder.ui.appex.ExplorerBuilder;
import com.zenlavio.factfinder.ui.console.CancellableRmiCall;
import com.zenlavio.factfinder.ui.console.ClientProfileConfiguration;
import com.zenlavio.factfinder.ui.console.ClientProgress;
import com.zenlavio.factfinder.ui.console.ClientSnapshotMetadata;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.trace.TracesListFrame;
import com.zenlavio.factfinder.ui.transactions.MyTransactionsDashboardTab;
import com.zenlavio.factfinder.ui.transactions.TopTransactionsDashboardTab;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.viewstate.FactFinderViewState;
import com.zenlavio.ms.rmi.RmiModel;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.snapshot.SnapshotMetadata;
import com.zenlavio.ms.storage.FFFHelper;
import com.zenlavio.ms.storage.StorageDirTools;
import com.zenlavio.ms.trace.TraceMetadataScraper;
import com.zenlavio.util.ObjectHolder;
import com.zenlavio.util.io.UserCancelledException;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class FFFFactFinderFrame extends FactFinderFrame {
  /**
   * Three-pixel border in the snapshot color, set on the tab pane by both constructors.
   */
  protected static final Border SNAPSHOT_BORDER =
      new LineBorder(ZenlaVioColors.SNAPSHOT_BORDER_COLOR, 3);

  private SnapshotMetadata snapshotMetadata;
  private String snapshotName;
  /**
   * Whole model graph used to build the App Center and Top Transactions tabs. It is null until
   * finishedLoading or setWholeModel stores one, and dispose() resets it.
   */
  private ModelGraph wholeModelGraph;
  protected UIConfiguration uiConfiguration;
  private ProfileConfiguration profileConfiguration;
  private StorageDirTools.StorageFileInfo[] availableData;
  protected HistoricalTime timeSelection;
  private List<TraceMetadataScraper.TraceMetadata> traceMetadata;
  /**
   * Rules engine that was current when setWholeModel ran. getHistoricalModel compares it by
   * identity to decide whether the cached whole model still applies.
   */
  private RulesEngine rulesEngineUsedForWholeModel;

  /**
   * Background load of the snapshot: call() does the server fetches, and doFinally() either turns
   * the result into tabs or closes the frame.
   */
  private class LoadFFFTask extends CancellableRmiCall {
    /**
     * Taken when the task is constructed, so the logged duration covers the metadata wait and
     * every server call.
     */
    private final long startTime = System.currentTimeMillis();
    private final ObjectHolder<ModelGraph> modelGraph = new ObjectHolder<>();

    public LoadFFFTask(FFFFactFinderFrame owningFrame) {
      super("Loading", owningFrame);
    }

    /**
     * Serves the two-phase import, where the frame starts without metadata. It polls
     * ClientSnapshotMetadata once per second until it gets a non-null value, and turns an
     * interrupt during the sleep into a user cancellation.
     */
    private void waitForSnapshotMetadataIfNecessary() throws IOException {
      while (snapshotMetadata == null) {
        snapshotMetadata = ClientSnapshotMetadata.getFor(snapshotName);
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          throw new UserCancelledException();
        }
      }
    }

    @Override
    public void call() throws Exception {
      // Must run first, since every following step reads snapshotMetadata.
      waitForSnapshotMetadataIfNecessary();

      // Retrieve the UI Configuration
      if (snapshotMetadata.uiConfig != null) {
        // Without a saved UI configuration this field stays null, and getUIConfiguration()
        // supplies an empty one instead.
        uiConfiguration =
            new UIConfiguration(
                snapshotMetadata.uiConfig, UIConfiguration.SAVE_OR_NOT.DO_NOT_SAVE_FILE);
      }

      if (snapshotMetadata.profileConfig != null) {
        profileConfiguration = new ProfileConfiguration(snapshotMetadata.profileConfig);
      }

      // Fetched before the time selection, which can fall back to a default computed from this
      // array.
      availableData =
          ConsoleMain.getServerConnection().getSnapshotAvailableData(snapshotMetadata.snapshotName);
      traceMetadata =
          ConsoleMain.getServerConnection().getSnapshotTraceMetadata(snapshotMetadata.snapshotName);
      FactFinderViewState vs = snapshotMetadata.viewState;
      timeSelection = getInitialTimeSelection(vs);
      SubmodelQuery query;
      // With an application explorer in the view state, only that application's submodel is
      // requested, and the whole model is left to the placeholder tabs.
      if (vs != null && vs.hasAppExplorer()) {
        query =
            new SubmodelQuery.AppSubmodel(vs.getAppExplorerViewState().getApplicationPolicy());
      } else {
        query = new SubmodelQuery.WholeModel();
      }

      RmiModel rmiModel =
          ConsoleMain.getServerConnection()
              .getSnapshotHistoricalModel(
                  snapshotMetadata.snapshotName, timeSelection, query, getProgress());

      // Set only as the last step, so the holder stays null if any earlier step throws.
      modelGraph.set(rmiModel.getModelGraphWithAppModel());
    }

    @Override
    public void doFinally() {

      // A null model means call() did not complete. The error dialog is skipped when the user
      // cancelled, but the frame is disposed in both cases.
      if (modelGraph.get() == null) {
        // Error happened.
        if (!isCanceled()) {
          JOptionPane.showMessageDialog(
              frame,
              "<html><p>FactFinder failed to load the Snapshot.",
              "Load Snapshot Failed",
              JOptionPane.ERROR_MESSAGE);
        }
        FFFFactFinderFrame.this.dispose();
      } else {
        finishedLoading(snapshotMetadata.viewState, modelGraph.get());
        // Clears the holder so the task no longer references the graph already handed to
        // finishedLoading.
        modelGraph.set(null);
        Globals.Log.info(
            "Load FFF took "
                + (System.currentTimeMillis() - startTime)
                + " ms for "
                + FFFFactFinderFrame.this.getTitle());
      }
    }
  }

  /**
   * Prefers the view state's best known time selection. With no view state, or none recorded in
   * it, it asks FFFHelper for a default from availableData, so availableData must be fetched
   * first.
   */
  private HistoricalTime getInitialTimeSelection(FactFinderViewState vs) throws IOException {
    HistoricalTime ts;
    if (vs != null) {
      ts = vs.getBestKnownTimeSelection();
      if (ts != null) {
        return ts;
      }
    }
    ts = FFFHelper.getDefaultTimeSelection(availableData);
    return ts;
  }

  /**
   * Creates a new instance of this frame for a Snapshot
   */
  public FFFFactFinderFrame(SnapshotMetadata snapshotMetadata) {
    // Loading starts at once, because the metadata is already known.
    super(snapshotMetadata.snapshotName);
    this.setIconImage(
        new ImageIcon(
                BlueFrame.class.getResource(
                    "/com/zenlavio/factfinder/ui/resource/zenlavio_logo_snapshot_32x32.png"))
            .getImage());
    tabs.setBorder(SNAPSHOT_BORDER);
    this.snapshotName = snapshotMetadata.snapshotName;
    this.snapshotMetadata = snapshotMetadata;
    loadFFF();
  }

  /** This is for phase one of a Snapshot import when we do not have the snapshot info yet */
  public FFFFactFinderFrame(String name) {
    super(name);

    this.setIconImage(
        new ImageIcon(
                BlueFrame.class.getResource(
                    "/com/zenlavio/factfinder/ui/resource/zenlavio_logo_snapshot_32x32.png"))
            .getImage());
    tabs.setBorder(SNAPSHOT_BORDER);
  }

  /**
   * Phase two of the Snapshot import after we have the snapshot.
   */
  public void importPhaseTwo(String name) {
    super.setTitle(name);
    // Sets the name the load task polls for. snapshotMetadata is still null after the one-argument
    // constructor, so the task waits until metadata for this name becomes available.
    this.snapshotName = name;
    loadFFF();
  }

  @Override
  public boolean isSnapshot() {
    return true;
  }

  @Override
  protected String getDefaultTitle() {
    return snapshotMetadata.snapshotName;
  }

  @Override
  public void showTracesListFrame() {
    TracesListFrame.buildForSnapshot(snapshotMetadata, traceMetadata).packAndShow(this);
  }

  public HistoricalTime getSnapshotTimeSelection() {
    return timeSelection;
  }

  public boolean hasWholeModel() {
    // The placeholder tabs check this to decide whether they must load the whole model before
    // showing their real tab.
    return wholeModelGraph != null;
  }

  public void setWholeModel(ModelGraph wholeModel) {
    wholeModelGraph = wholeModel;
    // Records the rules engine of this moment, so getHistoricalModel can tell when the cached
    // model was built under a different one.
    rulesEngineUsedForWholeModel = RulesEngine.getRulesEngine();
  }

  private void loadFFF() {
    LoadFFFTask loadFFFTask = new LoadFFFTask(this);
    loadFFFTask.start();
  }

  private void finishedLoading(FactFinderViewState vs, ModelGraph modelGraph) {
    // Explorer case: the model is only an application submodel, so it is not stored as the whole
    // model. The placeholders go to indices 0 and 1, where their showRealTab() later replaces
    // them, and the view state is applied after all tabs exist.
    if (vs != null && vs.hasAppExplorer()) {
      AppExplorerViewState explorerViewState = vs.getAppExplorerViewState();
      ABlueExplorer explorer =
          ExplorerBuilder.build(
              this, explorerViewState.getApplicationPolicy(), modelGraph, explorerViewState);
      if (explorer != null) {
        addTab(explorer);
      }
      addTab(new EmptyAppCenterTab(this, getAppCenterName()), 0, false);
      addTab(new EmptyTopTransactionsDashboardTab(this), 1, false);
      vs.applyViewState(this);
    } else {
      // The loaded model is the whole model, so the real App Center and Top Transactions tabs can
      // be built from it immediately.
      wholeModelGraph = modelGraph;
      addAppCenterTab();
      addTopTxDashboardTab();
    }
  }

  @Override
  public boolean allowLiveView() {
    return false;
  }

  @Override
  public String getAppCenterName() {
    return "File - App Center";
  }

  @Override
  public UIConfiguration getUIConfiguration() {
    // While no configuration came from the snapshot, each call builds a fresh empty one and does
    // not store it.
    if (uiConfiguration == null) {
      return new UIConfiguration(
          new UIConfiguration.ConfigurationData(),
          UIConfiguration.SAVE_OR_NOT.DO_NOT_SAVE_FILE);
    }

    return this.uiConfiguration;
  }

  @Override
  public ProfileConfiguration getProfileConfigurationCopy() {
    // if no snapshot profileconfiguration the current client profileconfiguration
    if (profileConfiguration == null) {
      return ClientProfileConfiguration.getCurrentCopy();
    }

    // Each call builds a new ProfileConfiguration from the stored one.
    return new ProfileConfiguration(profileConfiguration);
  }

  @Override
  public RmiModel getHistoricalModel(
      HistoricalTime newTimeSelection,
      boolean forceUpdate,
      SubmodelQuery submodelQuery,
      ClientProgress progress)
      throws Exception {
    // The cached wholeModelGraph is ok to use here if only if ALL of the following are true:
    // 1. We have already loaded it.
    // 2. The time selection is the same.
    // 3. The RulesEngine used to build it is the same one as now.
    //
    // Has the rules engine changed, such as by selecting a difference policy?
    // Return that wrapper around our loaded whole model graph
    if (wholeModelGraph != null
        && newTimeSelection.equals(wholeModelGraph.getTimeSelection())
        && RulesEngine.getRulesEngine() == rulesEngineUsedForWholeModel) {
      return RmiModel.createWrapperForLocalNonSerializedModel(wholeModelGraph);
    }

    // Any mismatch, or no whole model yet, fetches a model for the snapshot from the server. That
    // result is not cached here; only setWholeModel fills the cache.
    RmiModel model =
        ConsoleMain.getServerConnection()
            .getSnapshotHistoricalModel(
                snapshotMetadata.snapshotName, newTimeSelection, submodelQuery, progress);
    return model;
  }

  @Override
  public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> querySinglePatternTraces(
      Map<String, String> parameters,
      Map<UUID, TLongArrayList> traceSessions,
      String patternUUID,
      long requestId)
      throws RemoteException, IOException {
    // The trace queries below all forward to the server connection with this snapshot's name
    // added, reading it from snapshotMetadata.
    return ConsoleMain.getServerConnection()
        .querySnapshotSinglePatternTraces(
            parameters,
            this.snapshotMetadata.snapshotName,
            traceSessions,
            patternUUID,
            requestId);
  }

  @Override
  public TLongHashSet queryTraceRequestIds(final Map<UUID, TLongArrayList> sessionsAndRequestIds)
      throws IOException, RemoteException {
    return ConsoleMain.getServerConnection()
        .querySnapshotFullTraceSessionRequestIds(this.snapshotMetadata.snapshotName, sessionsAndRequestIds);
  }

  @Override
  public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> queryMultiTraces(
      Map<Map<String, String>, Map<UUID, TLongArrayList>> traceQueries, TLongHashSet requestIds)
      throws IOException, RemoteException {
    return ConsoleMain.getServerConnection()
        .querySnapshotMultiTraces(this.snapshotMetadata.snapshotName, traceQueries, requestIds);
  }

  @Override
  public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> queryAutoTraceMultiTraces(
      HistoricalTime timeSelection,
      Map<Map<String, String>, Map<UUID, TLongArrayList>> traceQueries,
      TLongHashSet requestIds)
      throws IOException, RemoteException {

    return ConsoleMain.getServerConnection()
        .querySnapshotAutoTraceMulti(
            this.snapshotMetadata.snapshotName, timeSelection, traceQueries, requestIds);
  }

  @Override
  public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>>
      queryAutoTraceSinglePattern(
          Map<String, String> parameters,
          HistoricalTime timeSelection,
          Map<UUID, TLongArrayList> traceSessions,
          String patternUUID,
          long requestId)
          throws IOException, RemoteException {

    return ConsoleMain.getServerConnection()
        .querySnapshotAutoTraceSinglePattern(
            parameters,
            this.snapshotMetadata.snapshotName,
            timeSelection,
            traceSessions,
            patternUUID,
            requestId);
  }

  @Override
  public List<TraceMetadataScraper.TraceMetadata> getTraceMetadata() {
    // This list was fetched during loading and is null before that and after dispose().
    return this.traceMetadata;
  }

  @Override
  public String saveTimeRange(
      String destinationName,
      HistoricalTime newTimeSelection,
      boolean includeFutureChanges,
      FactFinderViewState viewState,
      UIConfiguration.ConfigurationData configData,
      ProfileConfiguration profileConfig,
      String notes,
      String tags,
      Set<UUID> exportedTraceSessionIds)
      throws IOException, RemoteException {
    // Saves a new snapshot derived from this one under destinationName and returns the string the
    // server gives back.
    return ConsoleMain.getServerConnection()
        .saveSnapshotFromSnapshot(
            snapshotMetadata.snapshotName,
            destinationName,
            newTimeSelection,
            viewState,
            configData,
            profileConfig,
            notes,
            tags,
            exportedTraceSessionIds);
  }

  @Override
  public StorageDirTools.StorageFileInfo[] enumerateAvailableData(boolean alwaysFetch) {
    // Returns the array fetched during loading whatever the value of alwaysFetch; it is null
    // before loading and after dispose().
    return availableData;
  }

  @Override
  public AppCenter createAppCenter() {
    // Relies on wholeModelGraph being set; the placeholder tabs call setWholeModel before this
    // runs.
    return new AppCenter(this, wholeModelGraph);
  }

  @Override
  protected AppDashboardTab createAppDashboard() {
    // Snapshot frames provide no App Dashboard tab.
    return null;
  }

  @Override
  protected TopTransactionsDashboardTab createTopTxDashboard() {
    // Like createAppCenter, this builds from wholeModelGraph and so needs the whole model to be
    // present.
    return new TopTransactionsDashboardTab(this, wholeModelGraph);
  }

  @Override
  protected MyTransactionsDashboardTab createMyTxDashboard() {
    // Snapshots do not support the My Transactions feature.
    return null;
  }

  @Override
  public void dispose() {
    // After the base dispose, drops the references to the model, metadata and fetched data.
    super.dispose();

    snapshotMetadata = null;
    wholeModelGraph = null;
    availableData = null;
    traceMetadata = null;
    uiConfiguration = null;
    timeSelection = null;
    snapshotName = null;
  }

  @Override
  public void setCustomMachineLabel(
      ABlueAppMap map, final Machine machine, final String schemeId, final String label) {

    // Without a snapshot profile, this starts from ClientProfileConfiguration.getCurrentCopy() and
    // keeps the label in this frame's configuration, so later getProfileConfigurationCopy()
    // results include it.
    if (profileConfiguration == null) {
      profileConfiguration = ClientProfileConfiguration.getCurrentCopy();
    }
    profileConfiguration.setCustomMachineLabel(machine, label);
    // The layout is redone later so the map picks up the new label.
    map.relayoutGraphLater();
  }

  @Override
  protected void reevaluateTabState() {
    // Resets the title to the snapshot name before the base class re-evaluates the tabs.
    setTitle(getDefaultTitle());
    super.reevaluateTabState();
  }
}
