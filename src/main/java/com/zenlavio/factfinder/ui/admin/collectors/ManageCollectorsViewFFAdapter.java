/*
 * Keeps the collectors admin panel in step with the console's live model and the collector license
 * configuration. `init` installs the panel's toolbar actions and registers listeners for
 * visibility, license or discovery changes, disconnects and live-model changes, and each of them
 * ends in `refreshViewFromRemoteModel`. That refresh reads counts from the live model and the
 * server license, rebuilds every table row with model notifications suspended, restores the
 * selection, and enables the table only for admin connections. Each row comes from one license
 * entry, joined to its matched machine when one exists.
 */
package com.zenlavio.factfinder.ui.admin.collectors;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.ui.actions.OpenMachineExplorerAction;
import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.admin.DisconnectedListener;
import com.zenlavio.factfinder.ui.components.SeparatorAction;
import com.zenlavio.factfinder.ui.console.ClientCollectorLicenseConfiguration;
import com.zenlavio.factfinder.ui.console.ClientDiscoveryConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.ConsoleUiClientModelSubscription;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.mvc.ViewAdapter;
import com.zenlavio.factfinder.ui.util.IPUtils;
import com.zenlavio.ms.server.license.CollectorLicenseConfiguration;
import com.zenlavio.util.BlueEventListener;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.swing.Action;

public class ManageCollectorsViewFFAdapter implements ViewAdapter {
    
    private ManageCollectorsPanel manageCollectorsView;
    /**
     * Replaced with a fresh copy on every `updateCollectorList` call; it only holds the most
     * recent snapshot.
     */
    private CollectorLicenseConfiguration collectorLicenseConfiguration;
    /**
     * Both listeners are registered in `init` and kept in fields; nothing in this class
     * unregisters them.
     */
    private BlueEventListener licenseChangeListener;
    private BlueEventListener liveModelListener;
    
    public ManageCollectorsViewFFAdapter(ManageCollectorsPanel manageCollectorsView) {
        this.manageCollectorsView = manageCollectorsView;
    }

    /**
     * Must run once before the panel is shown, or no listener triggers a refresh; returns this so
     * creation and setup can be chained.
     */
    public ViewAdapter init() {

        manageCollectorsView.getActionPanel().setActions(new Action[] {
                new CopyTableAction("Copy",manageCollectorsView.getCollectorTable()),
                new OpenMachineExplorerAction("Explore",
                        manageCollectorsView.getCollectorTable()),
                new SeparatorAction(),
                new ActivateCollectorsAction("Activate",manageCollectorsView.getCollectorTable()),
                new DeactivateCollectorsAction("Deactivate",manageCollectorsView.getCollectorTable()),
                new GetCollectorSDAction("Support Data",manageCollectorsView.getCollectorTable()),
                new SeparatorAction(),
                new RemoveCollectorsAction("Remove",manageCollectorsView.getCollectorTable()),
                } );

        // When we become visible on the screen, update.
        manageCollectorsView.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                // Hierarchy events also fire when the panel is hidden, so both the flag and
                // `isShowing` are checked to refresh only on becoming visible.
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                        && manageCollectorsView.isShowing()) {
                    refreshViewFromRemoteModel();
                }
            }
        });

        // Refresh when the license or discovery configuration changes
        licenseChangeListener = new BlueEventListener() {
            public void eventHappened(Object arg) {
                // Skips events that arrive before a live model exists; the refresh itself would
                // return early anyway.
                if (ConsoleMain.getConsoleLiveModel() != null) {
                    refreshViewFromRemoteModel();
                }
            }
        };
        ClientCollectorLicenseConfiguration.addListener(licenseChangeListener);

        // The same listener instance serves discovery changes, so both sources cause an identical
        // full refresh.
        ClientDiscoveryConfiguration.addListener(licenseChangeListener);
        
        manageCollectorsView.getAdminContext().addDisconnectedListener(new DisconnectedListener() {
            public void setEnabled(boolean enabled) {
                // The enabled flag is ignored; a refresh runs either way and recomputes table
                // enablement from the admin state.
                refreshViewFromRemoteModel();
            }
        });

        liveModelListener = new BlueEventListener() {
            public void eventHappened(Object arg) {
                refreshViewFromRemoteModel();
            }
        };
        ConsoleUiClientModelSubscription subscription = ConsoleMain.getLiveSubscription();
        // With no live subscription at this point, live-model changes never trigger a refresh, and
        // only the other listeners update the view.
        if (subscription != null) {
            subscription
                    .addDirtyModelGraphListener(liveModelListener);
        }

        return this;
    }
    
    public AbstractAdminPanel getView() {
        return manageCollectorsView;
    }

    /**
     * Intentionally empty: all displayed data comes from the remote model.
     */
    public void refreshViewFromLocalModel() {
    }

    public void refreshViewFromRemoteModel() {
        // Events received while hidden are dropped here; the hierarchy listener catches up when
        // the panel is shown again.
        if (manageCollectorsView == null || !manageCollectorsView.isShowing()
                || ConsoleMain.getConsoleLiveModel() == null) {
            return;
        }
        CollectorViewModel collectorViewModel = manageCollectorsView.getCollectorViewModel();

        // Suspended so `removeAll` and each row `add` in `updateCollectorList` don't each notify
        // the table; resumed only after the rebuild.
        collectorViewModel.suspendNotifications();

        int numDetectedCollectors = ConsoleMain.getConsoleLiveModel()
                .getNumConnectedAgents();
        collectorViewModel.setDetectedCollectors(numDetectedCollectors);

        int numActiveCollectors = ConsoleMain.getConsoleLiveModel()
                .getNumFullVolumeAgents();
        collectorViewModel.setActiveCollectors(numActiveCollectors);

        collectorViewModel.setLicensedCollectorsText(ConsoleMain.getServerLicense()
                .getNumCollectorsText());

        // The limit is checked against connected collectors, not active full-volume ones.
        boolean licenseExceeded = ConsoleMain.getServerLicense()
                .isNumCollectorsExceeded(numDetectedCollectors);
        collectorViewModel.setLicenseExceeded(licenseExceeded);

        String licenseText;
        // The same contact notice is shown in red when the limit is exceeded and in parentheses
        // otherwise.
        licenseText = "<html>"
                + (collectorViewModel.isLicenseExceeded() ? "<font color=red>"
                        + "To modify your license, please contact Example Corp "
                        + "at sales@vendor.example or at 1-800-555-0100.</font>"
                    : "(" + "To modify your license, please contact Example Corp "
                        + "at sales@vendor.example or at 1-800-555-0100.)");

        collectorViewModel.setLicenseText(licenseText);
        
        // Captured before the rebuild, which removes all rows, and reapplied after notifications
        // resume so the user's selection survives a refresh.
        Set currentSelection = manageCollectorsView.getCollectorTable()
                .getSelection();
        
        updateCollectorList(collectorViewModel);
        
        collectorViewModel.resumeNotifications();
        
        if (currentSelection != null) {
            manageCollectorsView.getCollectorTable().setSelection(
                    currentSelection);
        }
        
        boolean isConnectedAsAdmin = SwingRmiAdminAction.isConnectedAsAdmin();
        manageCollectorsView.getCollectorTable().setEnabled(isConnectedAsAdmin);
        // Runs after the rows and enablement change so each action can re-evaluate itself against
        // the new selection and connection state.
        manageCollectorsView.getActionPanel().updateActions();
    }
    
    @SuppressWarnings("unchecked")
    protected void updateCollectorList(CollectorViewModel<CollectorValueObject> collectorViewModel) {
        collectorLicenseConfiguration = ClientCollectorLicenseConfiguration.getCurrentCopy();
        Collection licenseEntries = collectorLicenseConfiguration.getLicenseEntries();
        ModelGraph consoleLiveModel = ConsoleMain.getConsoleLiveModel();
        Collection allMachines = consoleLiveModel == null ? null : consoleLiveModel.getAllMachines();
        // Maps each license entry to its matched Machine; entries with no match get null from the
        // map and become disconnected rows.
        Map licenseEntriesToMachines = ManageCollectorsUtils
                .findLicenseEntryToMachineMapping(licenseEntries, allMachines);
        collectorViewModel.removeAll();
        for (Iterator iter = licenseEntries.iterator(); iter.hasNext();) {
            CollectorLicenseConfiguration.LicenseEntry licenseEntry = (CollectorLicenseConfiguration.LicenseEntry) iter.next();
            CollectorInformation collectorInformation = new CollectorInformation(
                    licenseEntry, (Machine) licenseEntriesToMachines.get(licenseEntry));
            // A connected row is keyed by its agent session id, as both string and UUID; a
            // disconnected row uses the identity policy id with a null session id.
            CollectorValueObject rowItem = new CollectorValueObject(
                    collectorInformation.isConnected() ? collectorInformation.getMachine().getAgentSessionId().toString()
                        : collectorInformation.getLicenseEntry().getMachineIdentityPolicy().getId(),
                    collectorInformation.isConnected() ? collectorInformation.getMachine().getAgentSessionId() : null);
            rowItem.machineMatchingPolicy = collectorInformation.getLicenseEntry().getMachineIdentityPolicy();
            rowItem.connected = collectorInformation.isConnected();
            rowItem.fullVolume = collectorInformation.isFullVolume();
            rowItem.ipAddresses = IPUtils.getIPsToString(collectorInformation.getIPs());
            rowItem.primaryDnsName = collectorInformation.getPrimaryDNSName();
            rowItem.operatingSystem = collectorInformation.getOSVersion();
            rowItem.collectorVersion = collectorInformation.getCollectorVersion();
            rowItem.notes = collectorInformation.getNotes();
            Machine collectorMachine = (Machine) licenseEntriesToMachines.get(licenseEntry);
            // Stays empty for rows with no matched machine.
            rowItem.txPlugins = "";
            if (collectorMachine != null) {
                // The TreeSet drops duplicate labels and keeps them in alphabetical order, so
                // labels seen as B, A, B end up as A, B.
                Set txProtocols = new TreeSet();  // sorted
                Collection processPools = collectorMachine.getAllProcessPools();
                for (Iterator iterPP = processPools.iterator(); iterPP.hasNext(); ) {
                    ProcessPool pp = (ProcessPool) iterPP.next();
                    Collection allMetricManagers = pp.getAllServerRequestMetricManagers();
                    for (Iterator iterMM = allMetricManagers.iterator(); iterMM.hasNext(); ) {
                        RequestMetricManager metricManager = (RequestMetricManager) iterMM.next();
                        // Only protocols with at least one recorded metric are listed.
                        if (metricManager.getNumMetrics() > 0) {
                            String protocolLabel = metricManager.getProtocol().getLabel();
                            if (!txProtocols.contains(protocolLabel)) {
                                txProtocols.add(protocolLabel);
                            }
                        }
                    }
                }
                // Joins the labels with a comma separator added before every label but the first,
                // e.g. A and B give "A, B".
                for (Iterator proto = txProtocols.iterator(); proto.hasNext(); ) {
                    String protocolLabel = (String) proto.next();
                    if (rowItem.txPlugins.length() > 0) {
                        rowItem.txPlugins += ", ";
                    }
                    rowItem.txPlugins += protocolLabel;
                }
            }
            collectorViewModel.add(rowItem);
        }
    }
}
