/*
 * Dashboard removal action for a Tx Group; it passes its tab, finder and dashboard to the parent
 * unchanged and supplies only the title "Remove Tx Group".
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.ms.dashboards.Dashboard;

public class RemoveTxGroupFromTxDashboard extends RemoveTxFromTxDashboardAction {

    public RemoveTxGroupFromTxDashboard(MyTransactionsDashboardTab tab,
            ATxMetricFieldsFinder normalized, Dashboard<ATxMetricFieldsFinder> transactionDashboard) {
        super(tab, normalized, transactionDashboard);
    }

    protected String getTitle() {
        return "Remove Tx Group";

    }
}
