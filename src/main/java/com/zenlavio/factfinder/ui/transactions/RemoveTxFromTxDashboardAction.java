/*
 * Removes one transaction or transaction group from a dashboard once the user confirms, sending
 * the change to the server as an old and new configuration pair inside a SwingRmiCall. A user
 * dashboard is changed by removing the finder from a copy of the profile configuration; a shared
 * dashboard by replacing it with a copy lacking the finder inside a copy of the dashboards
 * configuration. On success the tab is rebuilt and the same dashboard selected again.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.util.BlueDialog;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Removes a tx or tx group from the shared tx dashboard.  Or, from one of my private tx dashboards.
 */
public class RemoveTxFromTxDashboardAction extends SwingRmiAction {
    private MyTransactionsDashboardTab tab;
    private ATxMetricFieldsFinder finder;
    /**
     * May be null; setEnabled treats a null dashboard as editable.
     */
    private final Dashboard<ATxMetricFieldsFinder> dashboard;

    public RemoveTxFromTxDashboardAction(MyTransactionsDashboardTab tab, ATxMetricFieldsFinder finder,
                                         Dashboard<ATxMetricFieldsFinder> dashboard) {
        super("Remove from Tx Dashboard");
        this.tab = tab;
        this.finder = finder;
        this.dashboard = dashboard;
        // Starts enabled only while connected, and then only under the rule in setEnabled.
        setEnabled(isConnectedToMS());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Every enable request is narrowed: admins may edit any dashboard, other users only their
        // own. For example, a non-admin viewing a shared dashboard always gets a disabled action.
        super.setEnabled(enabled && (ConsoleMain.getConnectedUser().isAdmin() || dashboard == null || dashboard.isUserDashboard()));
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // The suffix turns the prompt into "Remove this transaction group" for groups.
        String txOrTxGroup = finder instanceof TxGroupMetricFieldsFinder ? " group" : "";
        String message = "<html><p style='width: 300px;'>Remove this transaction" + txOrTxGroup + " from <b>" +
                dashboard.getName() + "</b>?</p><br>" +
                "<p style='width: 300px;'><b>" + finder.getName_PatternAndType() +
                "</b></p>";
        // Cancelling the dialog leaves both configurations untouched.
        if (!BlueDialog.showConfirmationDialog(tab.getOwningFrame(), getTitle(), new JLabel(message), "Remove")) {
            return;
        }

        if (dashboard.isUserDashboard()) {
            // Two separate copies are taken so removing the finder from the new one leaves the old
            // one as it was when both are sent.
            final ProfileConfiguration oldProfileConfiguration = tab.getOwningFrame().getProfileConfigurationCopy();
            final ProfileConfiguration newProfileConfiguration =
                    tab.getOwningFrame().getProfileConfigurationCopy();
            newProfileConfiguration.removeWatchedTransaction(finder);
            new SwingRmiCall("Modifying my tx dashboard") {
                @Override
                public void call() throws Exception {
                    ConsoleMain.getServerConnection().changeProfileConfiguration(oldProfileConfiguration, newProfileConfiguration);
                }

                @Override
                public void success() {
                    refreshTabAndSelectDashboard();
                }
            }.start();
        } else {
            // a shared dashboard
            final DashboardsConfiguration oldDashConfig = ClientDashboardsConfiguration.getCurrentCopy();
            // copyRemove gives a dashboard without the finder, and copyWithModifiedTxDashboard
            // gives a configuration holding that dashboard in place of the old one.
            final DashboardsConfiguration newDashConfig =
                    oldDashConfig.copyWithModifiedTxDashboard(dashboard.copyRemove(finder));
            new SwingRmiCall("Modifying shared tx dashboard") {
                @Override
                public void call() throws Exception {
                    ConsoleMain.getServerConnection().changeDashboardsConfiguration(oldDashConfig, newDashConfig);
                }

                @Override
                public void success() {
                    refreshTabAndSelectDashboard();
                }
            }.start();
        }
    }

    protected void refreshTabAndSelectDashboard() {
        // Rebuilds at once, then queues reselecting the same dashboard id on the event thread so
        // it runs after the current event has been handled.
        tab.rebuildTransactionsPanel();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                tab.setSelectedDashboardById(dashboard.getId()); // fix selection
            }
        });
    }

    protected String getTitle() {
        return "Remove Transaction";
    }
}
