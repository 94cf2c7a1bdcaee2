/*
 * Collects the data for a machine's full-details window and builds the buttons shown in it. The
 * constructor records the machine, its time selection and an identity policy. fetchModelData then
 * finds the same machine again in a freshly fetched submodel, works out which active applications
 * contain it, and loads its client and server trace availability. getFullDetails hands those
 * fields to MachineFullDetails, so it only has complete data after fetchModelData has run. The
 * triage report and trace actions read the machine field when they run, so they use whichever
 * machine the last fetch resolved.
 */
package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.TabWithAppMap;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.console.CancellableRmiCall;
import com.zenlavio.factfinder.ui.console.ClientProfileConfiguration;
import com.zenlavio.factfinder.ui.console.ClientProgress;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.fulldetails.tab.TraceRequestIdInfo;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.factfinder.ui.report.wizard.ReportWizardFactory;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.rmi.RmiModel;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.trace.MultiTraceQuery;
import com.zenlavio.ms.trace.TraceTypes;
import com.zenlavio.util.ObjectHolder;
import com.zenlavio.util.SneakyThrow;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public class MachineFullDetailsProvider implements FullDetailsProviderWithTraces {

    /**
     * timeSelection when full details was invoked.
     */
    private final TimeSelection originalTimeSelection;

    /**
     * Kept unchanged so fetchModelData can check whether the opened machine was removed and
     * whether its graph was a submodel, while the machine field is swapped for the copy re-found
     * in each fetch.
     */
    private final Machine originalMachine;
    /**
     * Created once from the opened machine and used to find the same machine among the new Machine
     * objects of every fetched graph.
     */
    private final MachineIdentityPolicy machineIdentityPolicy;

    private Machine machine;
    /**
     * Filled by fetchModelData from the submodel's extra data or a scan of a full model, or else
     * an empty set; the early returns for a removed machine leave it as it was.
     */
    private Set<AppInfo> appParticipation;

    /**
     * Both maps are keyed by protocol, then by this machine's outgoing client links or its process
     * pools, as returned by TraceRequestIdInfo for the resolved machine.
     */
    private Map<Protocol, Map<ClientCreatedLink, TraceRequestIdInfo>> clientTraceAvailability;
    private Map<Protocol, Map<ProcessPool, TraceRequestIdInfo>> serverTraceAvailability;

    private final ABlueAppMap appMap;

    public static void showFullDetails(ABlueAppMap appMap, Machine inMachine) {
        FullDetailsUtils.showFullDetails(appMap, new MachineFullDetailsProvider(inMachine, appMap));
    }

    public static void showFullDetails(AppExplorerAppMap appMap, 
                                       Machine inMachine,
                                       com.zenlavio.factfinder.model.Process inProcess) {
        FullDetailsUtils.showFullDetails(appMap, new MachineFullDetailsProvider(inMachine, appMap), inProcess);
    }

    /**
     * Builds the frame directly instead of going through FullDetailsUtils, so nothing is shown.
     */
    public static FullDetailsFrame createFullDetails_test(AppExplorerAppMap appMap, Machine inMachine) {
        return new FullDetailsFrame(new MachineFullDetailsProvider(inMachine, appMap));
    }

    public MachineFullDetailsProvider(Machine machine, ABlueAppMap appMap) {
        this.appMap = appMap;
        // Captured before fetchModelData replaces the machine, so liveness checks and
        // getOriginalTimeSelection reflect the moment the details were opened.
        this.originalTimeSelection = machine.getModelGraph().getTimeSelection();
        this.machineIdentityPolicy = machine.createMachineMatchingPolicy();
        this.machine = machine;
        this.originalMachine = machine;
    }

    @Override
    public String getTitle() {
        return "Machine " + machine.getName();
    }

    @Override
    public void fetchModelData(ClientProgress progress) throws Exception {
        FactFinderFrame ff = appMap.getFactFinderFrame();
        if (originalTimeSelection.isLive()) {
            // Checked before any model work so a removed machine costs no submodel fetch.
            if (originalMachine.isRemoved()) {
                JOptionPane.showMessageDialog(ff, "This machine is no longer present in the system.");
                return;
            }
            final ObjectHolder<RmiModel> modelHolder = new ObjectHolder<RmiModel>();
            final ObjectHolder<Set<AppInfo>> appInfoHolder = new ObjectHolder<Set<AppInfo>>();
            final ObjectHolder<TimeSelection> timeHolder = new ObjectHolder<TimeSelection>();
            // The live model is read and the submodel created inside invokeNowOrWait; holders
            // carry the three results out of the anonymous Runnable, and SneakyThrow rethrows
            // checked exceptions because run() cannot declare them.
            BlueSwingUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    try {
                        ModelGraph model = ConsoleMain.getConsoleLiveModel();
                        // The live time is frozen into a historical one so the fetched submodel is
                        // shown at the moment of the fetch, not as a moving live view.
                        timeHolder.set(model.getTimeSelection().makeHistorical());
                        modelHolder.set(RmiModel.createMachineFullDetailsSubmodel(originalMachine));
                        // getAppParticipation still uses the original machine here, because the
                        // machine field is only replaced below.
                        appInfoHolder.set(getAppParticipation(model));
                    } catch (Exception e) {
                        SneakyThrow.sneakyThrow(e);
                    }
                }
            });

            // Looked up by identity policy because the new submodel holds new Machine objects;
            // null means the machine no longer matches anything.
            Machine newMachine = modelHolder.get().getModelGraphOnly().findMachineByPolicy(machineIdentityPolicy);
            if (newMachine == null) {
                JOptionPane.showMessageDialog(ff, "This machine is no longer present in the system.");
                return;
            }

            this.machine = newMachine;
            this.machine.getModelGraph().setTimeSelection(timeHolder.get());
            this.appParticipation = appInfoHolder.get();
        } else {
            if (originalMachine.getModelGraph().isSubmodel()) {
                // The blackbox flag is requested only when the model was built as blackbox and the
                // current client profile allows rewind.
                ModelGraph mg = ff
                        .getHistoricalModel(machine.getModelGraph().getTimeSelection().makeHistorical(),
                                machine.getModelGraph().getModelCreationParameters().blackbox &&
                                        ClientProfileConfiguration.getCurrentCopy().allowsRewind(),
                                new SubmodelQuery.MachineFullDetailsSubmodel(machineIdentityPolicy),
                                progress)
                        .getModelGraphOnly();
                Machine newMachine = mg.findMachineByPolicy(machineIdentityPolicy);
                if (newMachine == null) {
                    JOptionPane.showMessageDialog(ff, "This machine is no longer present in the system.");
                    return;
                }
                this.machine = newMachine;
                // The machine submodel query returns the app participation set as its extra data,
                // hence the unchecked cast.
                this.appParticipation = (Set<AppInfo>)mg.getExtraSubmodelData();
            }
        }

        // Fallback for a full model, where every application is present to scan.
        if (appParticipation == null && machine.getModelGraph().isFullModel()) {
            appParticipation = getAppParticipation(machine.getModelGraph());
        }
        // Last resort so later code never gets null; the log records liveness and submodel state
        // to show which path failed to supply it.
        if (appParticipation == null) {
            appParticipation = new TreeSet<AppInfo>();
            Globals.Log.warn("Null appParticipation for Machine full details: " + machine.getName() +
                    " waslive? " + originalTimeSelection.isLive() + " submodel? " + originalMachine.getModelGraph().isSubmodel());
        }

        this.clientTraceAvailability = TraceRequestIdInfo.getClientTraceAvailability(machine.getOutClientCreatedLinks(), ff);
        this.serverTraceAvailability = TraceRequestIdInfo.getServerTraceAvailability(machine, ff);
    }

    @Override
    public FullDetails getFullDetails(FullDetailsFrame fullDetailsFrame) {
        // Liveness comes from the original time selection, because a live fetch turns the
        // machine's own selection historical.
        return new MachineFullDetails(machine, fullDetailsFrame, clientTraceAvailability, serverTraceAvailability,
                appParticipation, originalTimeSelection.isLive());
    }

    @Override
    public TimeSelection getOriginalTimeSelection() {
        return originalTimeSelection;
    }

    @Override
    public JButton createTriageReportButton() {
        final JButton reportButton = new JButton("Triage Report");
        reportButton.setToolTipText("Build a Triage Report based on this view");
        final FactFinderTab tab = appMap.getHolder();
        // The button is only wired when the holding tab accepts triage reports; the cast to
        // TabWithAppMap happens at click time.
        if (tab.isReportable(ReportType.TriageConclusion)) {
            reportButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // machine is read on click, so the report uses the machine from the latest
                        // fetch.
                        ReportWizardFactory.createReportWizard(ReportType.TriageConclusion,
                                                               (TabWithAppMap) tab,
                                                               null, machine).packAndShow(appMap);
                    }
                });
        } else {
            reportButton.setEnabled(false);
        }

        return reportButton;
    }

    @Override
    public JButton createViewTracesButton(BlueFrame blueFrame) {
        SwingRmiAction action = createViewTracesAction(blueFrame, false);
        // No button when the machine has neither full-trace nor auto-trace queries.
        if (action == null) return null;

        String loc = machine.getName();
        JButton ret = new JButton(action);
        ret.setToolTipText("View all trace data about " + loc);
        return ret;
    }

    /**
     * Builds both trace queries up front and returns null if both are empty. On click it runs a
     * cancellable RMI call that can optionally re-fetch model data and rebuild the queries. It
     * then queries only the non-empty kinds and merges them, builds the trace frame on success,
     * and shows it in doFinally.
     */
    public SwingRmiAction createViewTracesAction(final BlueFrame blueFrame, final boolean fetchModelDataToo) {
        final Map initialTraceSessionQuery = MultiTraceQuery.buildMultiTraceQueryInput(machine, TraceTypes.FullTracesOnly);
        final Map initialAutoTraceQuery = MultiTraceQuery.buildMultiTraceQueryInput(machine, TraceTypes.AutoTracesOnly);

        if (initialTraceSessionQuery.isEmpty() && initialAutoTraceQuery.isEmpty())
            return null;

        final String location = machine.getName();

        return new SwingRmiAction("View All Traces on " + location) {

            @Override
            public void actionPerformed(ActionEvent e) {
                final long clickStart = System.currentTimeMillis();
                final ObjectHolder<Map> traceData = new ObjectHolder<Map>();
                final HistoricalTime historicalTime = machine.getModelGraph().getTimeSelection().makeHistorical();
                final FactFinderFrame factFinderFrame = appMap.getFactFinderFrame();

                new CancellableRmiCall("Getting Trace Data", blueFrame) {

                    // Set only by success(), so after a failure or cancel doFinally finds null and
                    // shows nothing.
                    BlueFrame newFrame = null;

                    @Override
                    public void call() throws Exception {
                        Map traceSessionQuery = initialTraceSessionQuery;
                        Map autoTraceQuery = initialAutoTraceQuery;

                        if (fetchModelDataToo) {
                            try {
                                // First fetch and refresh the data
                                fetchModelData(getProgress());
                                // Reobtain the queries; machine may have changed
                                traceSessionQuery = MultiTraceQuery.buildMultiTraceQueryInput(machine, TraceTypes.FullTracesOnly);
                                autoTraceQuery = MultiTraceQuery.buildMultiTraceQueryInput(machine, TraceTypes.AutoTracesOnly);
                            } catch (Exception e) {
                                SneakyThrow.sneakyThrow(e);
                            }
                        }

                        // An empty query yields null, and combineMultiTraceData receives that null
                        // for the missing kind.
                        Map traceSession = traceSessionQuery.isEmpty() ? null : factFinderFrame.queryMultiTraces(traceSessionQuery, null);
                        Map autoTraces = autoTraceQuery.isEmpty() ? null : factFinderFrame.queryAutoTraceMultiTraces(historicalTime, autoTraceQuery, null);
                        traceData.set(MultiTraceQuery.combineMultiTraceData(traceSession, autoTraces));
                    }

                    @Override
                    public void success() {
                        this.newFrame =
                            FullDetailsUtils.showTraceData(this.frame,
                                                           null,
                                                           location,
                                                           traceData.get(),
                                                           machine,
                                                           factFinderFrame,
                                                           clickStart);
                    }

                    @Override
                    public void doFinally() {
                        if (this.newFrame != null) {
                            this.newFrame.setVisible(true);
                        }
                    }
                }.start();
            }
        };
    }

    @Override
    public Dimension getPreferredSize() {
        // Fixed initial window size for machine details, in pixels.
        return new Dimension(1024, 700);
    }

    /**
     * Collects every active application whose contents contain a policy matching the current
     * machine field, not a machine from mg. Results go into a TreeSet, so AppInfo must be
     * comparable, and the set comes back sorted.
     */
    private Set<AppInfo> getAppParticipation(ModelGraph mg) {
        TreeSet ret = new TreeSet<AppInfo>();

        for (Application app : mg.getAppModel().getActiveApplications()) {
            if (app.getAppContents().contains(machine.createMachineMatchingPolicy())) {
                ret.add(new AppInfo(app));
            }
        }

        return ret;
    }

    @Override
    public FactFinderFrame getFactFinderFrame() {
        return appMap.getFactFinderFrame();
    }

    @Override
    public ABlueAppMap getAppMap() {
        return appMap;
    }
}
