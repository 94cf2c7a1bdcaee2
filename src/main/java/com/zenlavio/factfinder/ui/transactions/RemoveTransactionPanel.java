/*
 * Gives a table cell holding one "x" button that removes the row's transaction or transaction
 * group from the tab's currently selected dashboard. The constructor decides once, from the
 * metric's finder type, whether the row is a group. refreshUI rebuilds the button and binds it to
 * the matching removal action for whichever dashboard is selected when it runs.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.ui.util.EditorExitedListener;
import com.zenlavio.factfinder.ui.util.InteractiveCell;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Removes a tx or tx group from my tx dashboard.
 */
public class RemoveTransactionPanel extends JPanel implements InteractiveCell {
    private final boolean isTxGroup;
    private final MyTransactionsDashboardTab tab;
    private final RequestRollupMetric metric;
    private JButton removeButton;

    public RemoveTransactionPanel(MyTransactionsDashboardTab tab, RequestRollupMetric tx) {
        super();
        setLayout(new MigLayout("ins 0, fill", "[center]", "[center]"));
        this.tab = tab;
        this.metric = tx;
        // A TxGroupMetricFieldsFinder marks the row as a group; every other finder is handled as a
        // single transaction.
        this.isTxGroup = tx.getMetricsFinder() instanceof TxGroupMetricFieldsFinder;
        refreshUI();

        // Lets the table's cell editing end when the mouse leaves this panel.
        addMouseListener(new EditorExitedListener(tab.getTransactionsTable()));
    }

    @Override
    public void refreshUI() {
        // Clears the old button so repeated refreshUI calls leave exactly one.
        removeAll();

        removeButton = new JButton();
        if (this.isTxGroup) {
            removeButton.setAction(new RemoveTxGroupFromTxDashboard(tab, metric.getMetricsFinder(),
                    tab.getSelectedDashboard()));
        } else {
            removeButton.setAction(new RemoveTxFromTxDashboardAction(tab, metric.getMetricsFinder(),
                    tab.getSelectedDashboard()));
        }

        // Set after setAction, which replaces the button's text with the action's name.
        removeButton.setText("x");
        String txOrTxGroup = isTxGroup ? "Tx Group" : "Transaction";
        removeButton.setToolTipText("Click to remove this " + txOrTxGroup);

        add(removeButton);
    }

    @Override
    public Color getBackground() {
        // The cell always paints white, whatever background was set.
        return Color.WHITE;
    }

    @Override
    public String toString() {
        return "";
    }
}
