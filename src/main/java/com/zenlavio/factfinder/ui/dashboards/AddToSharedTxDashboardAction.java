/*
 * Lets the user add a transaction pattern or group to a shared transaction dashboard and pushes
 * the resulting configuration to the server. After the dialog closes with an affirmative result,
 * it derives a new configuration from a current copy. That copy either gains a new dashboard or
 * has an existing one replaced by a copy that also holds the finder reported by the dialog. The
 * server call and its success handling live in two static nested classes that carry the
 * configurations, the dashboard and the frame. On success, the frame, on the event thread, gets
 * its transaction dashboard tab ensured and then selects the dashboard by id.
 */
package com.zenlavio.factfinder.ui.dashboards;

import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.UUID;

import javax.swing.SwingUtilities;

/**
 * "Add to Shared Dashboard" action for a transaction pattern or group.  This action takes the
 * selected pattern or group, pops up the SharedTxDashboardDialog to allow the user to choose from
 * a list of shared dashboards (or choose to create a new one), then it updates the Dashboard
 * Configuration via RMI call.
 */
public class AddToSharedTxDashboardAction extends SwingRmiAdminAction {

    private final ATxMetricFieldsFinder selectedTxPatternOrGroup;
    private final FactFinderFrame factFinderFrame;
    private final Component owner;


    public AddToSharedTxDashboardAction(ATxMetricFieldsFinder selectedTxPatternOrGroup, Component owner, FactFinderFrame factFinderFrame) {
        super("Add to Shared Dashboard...");
        this.factFinderFrame = factFinderFrame;
        this.owner = owner;
        this.selectedTxPatternOrGroup = selectedTxPatternOrGroup;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SharedTxDashboardDialog dialog = new SharedTxDashboardDialog(owner, this.selectedTxPatternOrGroup);

        // The dialog result is read on the next line, so this call must not return before the
        // dialog has closed.
        dialog.packAndShow();

        if (dialog.getDialogResult() == SharedTxDashboardDialog.RESULT_AFFIRMED) {
            final DashboardsConfiguration oldConfig = ClientDashboardsConfiguration.getCurrentCopy();
            final DashboardsConfiguration newConfig;
            final String callDescription;

            final Dashboard<ATxMetricFieldsFinder> selectedDashboard = dialog.getSelectedDashboard();

            // A new dashboard already holds its element from the base dialog and is only copied;
            // for an existing one, the element added is the finder the dialog reports through
            // getSelectedFinder.
            if (dialog.selectedDashboardIsNew()) {

                newConfig = oldConfig.copyWithNewTxDashboard(new Dashboard<ATxMetricFieldsFinder>(selectedDashboard));
                callDescription = "Creating new Shared Tx Dashboard";

            } else {

                newConfig = oldConfig.copyWithModifiedTxDashboard(selectedDashboard.copyAdd(dialog.getSelectedFinder()));
                callDescription = "Adding tx to Shared Dashboard";
            }

            new UpdateConfigurationRmiCall(callDescription,  oldConfig, selectedDashboard, newConfig, factFinderFrame).start();

        }
    }


    /**
     * Holds everything the RMI call and its success step need, so the work does not depend on the
     * action instance.
     */
    private static final class UpdateConfigurationRmiCall extends SwingRmiCall {
        private final DashboardsConfiguration oldConfig;
        private final Dashboard<ATxMetricFieldsFinder> selectedDashboard;
        private final DashboardsConfiguration newConfig;
        private final FactFinderFrame ffframe;

        private UpdateConfigurationRmiCall(String callDescription, DashboardsConfiguration oldConfig, Dashboard<ATxMetricFieldsFinder> selectedDashboard, DashboardsConfiguration newConfig, FactFinderFrame ffframe) {
            super(callDescription);
            this.oldConfig = oldConfig;
            this.selectedDashboard = selectedDashboard;
            this.newConfig = newConfig;
            this.ffframe = ffframe;
        }

        @Override
        public void call() throws Exception {
            // Sends the pre-change snapshot together with the derived configuration.
            ConsoleMain.getServerConnection().changeDashboardsConfiguration(oldConfig, newConfig);
        }

        @Override
        public void success() {
            // Only the dashboard id is passed on; the frame update is queued onto the Swing event
            // thread.
            SwingUtilities.invokeLater(new ConfigurationUpdateSuccessAction(this.ffframe, this.selectedDashboard.getId()));

        }
    }

    /**
     * Runs on the event thread; addMyTxDashboardTabIfNecessary is called before the switch, so the
     * switch always comes after it.
     */
    private static final class ConfigurationUpdateSuccessAction implements Runnable {
        private final FactFinderFrame ffframe;
        private final UUID id;

        public ConfigurationUpdateSuccessAction(FactFinderFrame ffframe, UUID id) {
            this.ffframe = ffframe;
            this.id = id;
        }

        @Override
        public void run() {
            ffframe.addMyTxDashboardTabIfNecessary();
            ffframe.switchToTxDashboardTabAndSelectDashboardById(this.id);
        }
    }
}
