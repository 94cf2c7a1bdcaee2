package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.ui.console.ClientTxGroupsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.ms.txgroups.TxGroup;
import com.zenlavio.ms.txgroups.TxGroupsConfiguration;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Remove the specified metrics finder from the specified tx group.  Prompts the
 * user for confirmation.
 */
public class RemoveTxFromTxGroup extends SwingRmiAdminAction {
    /**
     * Each instance is bound at construction to one group and one finder.
     */
    private final Component parentComponent;
    private final TxGroup originalGroup;
    private final ARequestMetricFieldsFinder finderToRemove;

    /**
     * Remove the specified metrics finder from the specified tx group.  Prompts the
     * user for confirmation.
     *
     * @param parentComponent for confirmation dialog.  Can be anything.
     * @param originalGroup   tx group containing the metrics  finder to remove.
     * @param finderToRemove  the metrics finder to remove.
     */
    public RemoveTxFromTxGroup(Component parentComponent, TxGroup originalGroup,
                               ARequestMetricFieldsFinder finderToRemove) {
        super("Remove from Tx Group");
        this.parentComponent = parentComponent;
        this.originalGroup = originalGroup;
        this.finderToRemove = finderToRemove;
    }

    /**
     * Prompts the user for OK to remove the finder.
     *
     * @param e action event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String message = "Remove this transaction from Tx Group \"" + originalGroup.getName() + "\"?";
        String[] options = {"Remove", "Cancel"};
        // Returns the index of the chosen option: 0 for Remove, 1 for Cancel, and -1 if the dialog
        // is closed. Only Remove goes on.
        int selection = JOptionPane.showOptionDialog(parentComponent, message, "Remove Transaction",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        if (selection == 0) {
            new SwingRmiCall("Removing") {
                @Override
                public void call() throws Exception {
                    // The configuration is read when call runs, not when the action is built, so
                    // it is the copy current at removal time.
                    TxGroupsConfiguration oldConfig = ClientTxGroupsConfiguration.getCurrentCopy();
                    TxGroupsConfiguration newConfig =
                            oldConfig.copyWithModifiedGroup(originalGroup.copyWithTxRemoved(finderToRemove));
                    ConsoleMain.getServerConnection().changeTxGroupsConfiguration(oldConfig, newConfig);
                }
            }.start();
        }
    }

}
