/*
 * Opens the shared app dashboard dialog for one application and, if the user confirms, sends an
 * updated dashboards configuration to the server. The new configuration is derived from a fresh
 * copy of the current one, either adding a new dashboard or replacing an existing one with a copy
 * that also holds the app. The server call runs as a SwingRmiCall. On success, the frame switches
 * to the app dashboard tab and selects the dashboard by id.
 */
package com.zenlavio.factfinder.ui.dashboards;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * "Add to Shared Dashboard" action for an application.  This action takes the selected application,
 * pops up the SharedAppDashboardDialog to allow the user to choose from a list of shared dashboards
 * (or choose to create a new one), then it updates the Dashboard Configuration via RMI call.
 */
public class AddToSharedAppDashboardAction extends SwingRmiAdminAction {

    private final ApplicationPolicy selectedApp;
    private final FactFinderFrame parentFrame;

    public AddToSharedAppDashboardAction(FactFinderFrame parentFrame, ApplicationPolicy selectedApp) {
        super("Add to Shared Dashboard...");
        this.selectedApp = selectedApp;
        this.parentFrame = parentFrame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SharedAppDashboardDialog dialog = new SharedAppDashboardDialog(parentFrame, selectedApp);
        // This explicit size overrides the dialog's own preferred and minimum size of 345 by 138.
        dialog.setSize(new Dimension(580, 150));

        if (dialog.getParent() != null) {
            dialog.setLocationRelativeTo(dialog.getParent());
        }
        // The result is read right after this call, so the flow relies on setVisible returning
        // only once the dialog has closed; the dialog's getters throw IllegalStateException while
        // it is still showing.
        dialog.setVisible(true);

        if (dialog.getDialogResult() == SharedAppDashboardDialog.RESULT_AFFIRMED) {
            final DashboardsConfiguration oldConfig = ClientDashboardsConfiguration.getCurrentCopy();
            final DashboardsConfiguration newConfig;
            final String callDescription;
            final Dashboard<ApplicationPolicy> selectedDashboard = dialog.getSelectedDashboard();

            // A new dashboard was already built in the base dialog from the typed name and this
            // app, so it is only copied; an existing dashboard gets the app added through copyAdd.
            if (dialog.selectedDashboardIsNew()) {

                newConfig = oldConfig.copyWithNewAppDashboard(new Dashboard<ApplicationPolicy>(selectedDashboard));
                callDescription = "Creating new Shared App Dashboard";

            } else {

                newConfig = oldConfig.copyWithModifiedAppDashboard(selectedDashboard.copyAdd(selectedApp));
                callDescription = "Adding app to Shared Dashboard";
            }

            new SwingRmiCall(callDescription) {
                @Override
                public void call() throws Exception {
                    // The snapshot taken before the change is sent along with the derived
                    // configuration.
                    ConsoleMain.getServerConnection().changeDashboardsConfiguration(oldConfig, newConfig);
                }

                @Override
                public void success() {
                    // The tab switch is posted to the Swing event thread with invokeLater.
                    SwingUtilities.invokeLater(new Runnable(){
                        @Override
                        public void run() {
                           parentFrame.switchToAppDashboardTabAndSelectDashboardById(selectedDashboard.getId());
                        }
                    });
                }
            }.start();
        }
    }
}
