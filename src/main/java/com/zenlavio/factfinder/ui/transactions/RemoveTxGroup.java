/*
 * Asks the user to confirm removing one Tx Group, then removes it from the server-side
 * configurations. The dialog lists the side effects: the group leaves the Tx Dashboard if the
 * profile watches it, and any alert rules whose metric finder equals this finder go too. After
 * confirmation, a SwingRmiCall makes three server updates in order: alert rules, then the
 * profile's watched transactions, then the Tx Groups configuration. Each update sends both the old
 * and the new configuration to the server connection.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.console.ClientAlertConfiguration;
import com.zenlavio.factfinder.ui.console.ClientTxGroupsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.txgroups.TxGroupsConfiguration;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/** Removes a Tx Group and its associated alerts. */
public class RemoveTxGroup extends SwingRmiAdminAction {
    private final FactFinderFrame factFinderFrame;
    private final TxGroupMetricFieldsFinder finder;


    public RemoveTxGroup(FactFinderFrame factFinderFrame, TxGroupMetricFieldsFinder finder) {
        super("Remove Tx Group");
        this.factFinderFrame = factFinderFrame;
        this.finder = finder;
    }

    public void actionPerformed(ActionEvent event) {

        // Ask user for confirmation...
        ArrayList messages = new ArrayList();
        messages.add("Remove \"" + finder.getName() + "\"?");
        if (factFinderFrame.getProfileConfigurationCopy().getWatchedTransactions().contains(finder)) {
            messages.add("The Tx Group will also be removed from the Tx Dashboard.");
        }
        // Rules are counted before the dialog opens so the warning can state how many alerts will
        // go. For example, two matching rules produce "Also, 2 Tx Group Alert(s) will be removed."
        int numTxGroupAlerts = getNumTxGroupAlerts();
        if (numTxGroupAlerts > 0) {
            messages.add("Also, " + numTxGroupAlerts + " Tx Group Alert(s) will be removed.");
        }
        String[] options = new String[] {"Remove", "Cancel"};
        // Cancel (options[1]) is the initial choice, so the default action does not delete
        // anything.
        int rc = JOptionPane.showOptionDialog(factFinderFrame,
                messages.toArray(), "Remove Tx Group",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[1]);
        // Only index 0, "Remove", goes ahead; Cancel returns 1 and closing the dialog returns
        // CLOSED_OPTION (-1), so both abort.
        if (rc != 0) {
            return;
        }

        // Perform removal operations...
        new SwingRmiCall("Removing Tx Group") {
            public void call() throws Exception {

                // Remove from alert configuration...
                AlertConfiguration oldAlertConfig = ClientAlertConfiguration.getCurrentCopy();
                // The old configuration is kept unchanged and a new one is built from it, so the
                // server receives the before and after states.
                AlertConfiguration newAlertConfig = new AlertConfiguration(oldAlertConfig);
                int removed = newAlertConfig.removeAllRulesForFinder(finder);
                // The server alert configuration is sent only when at least one rule was actually
                // removed.
                if (removed > 0) {
                    Globals.Log.info("Removing " + removed + " alert(s) associated with Tx Group: " + finder.getName());
                    ConsoleMain.getServerConnection().changeAlertConfiguration(oldAlertConfig, newAlertConfig);
                }

                // Remove from Tx Watch List...
                ProfileConfiguration oldConfiguration = factFinderFrame.getProfileConfigurationCopy();
                // The second, separate call gives the instance that is changed, so the comparison
                // below can detect whether the finder was watched at all.
                ProfileConfiguration newConfiguration = factFinderFrame.getProfileConfigurationCopy();
                newConfiguration.removeWatchedTransaction(finder);
                // If the finder was not on the watch list, the two configurations are equal and no
                // profile update is sent.
                if (!oldConfiguration.equals(newConfiguration)) {
                    ConsoleMain.getServerConnection().changeProfileConfiguration(oldConfiguration, newConfiguration);
                }

                // Remove from TxGroups configuration...
                TxGroupsConfiguration oldTxGroupsConfig = ClientTxGroupsConfiguration.getCurrentCopy();
                TxGroupsConfiguration newTxGroupsConfig = oldTxGroupsConfig.copyWithRemovedGroup(finder.getTxGroup());
                // This update is sent every time, and it runs last, after the alerts and watch
                // list no longer point at the group.
                ConsoleMain.getServerConnection().changeTxGroupsConfiguration(oldTxGroupsConfig, newTxGroupsConfig);
            }
        }.start();
    }

    /**
     * Counts the rules in a fresh copy of the client alert configuration whose metric finder
     * equals this finder. For example, rules for this group A, A and another group B give 2.
     */
    private int getNumTxGroupAlerts() {
        int result = 0;
        AlertConfiguration alertConfig = ClientAlertConfiguration.getCurrentCopy();
        for (MetricAlertRule rule : alertConfig.getAllRules()) {
            if (finder.equals(rule.getMetricFinder())) {
                ++result;
            }
        }
        return result;
    }
}
