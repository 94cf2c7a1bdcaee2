/*
 * Defines the Top Transactions Dashboard tutorial as a single step attached to the "tabs"
 * component. The step's HTML text describes mouse-over details, the Traces icon (embedded from
 * TutorialImages.TRACE_ACTION_ICON_PATH) and double-clicking a row to open a Transaction Explorer.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.ui.help.Tutorial;
import com.zenlavio.factfinder.ui.help.TutorialImages;

public class TopTransactionsTutorial extends Tutorial {

    /**
     * Constructor. Build tutorial.
     *
     * @param owner
     *            TopTransactionsDashboardTab
     */
    public TopTransactionsTutorial(TopTransactionsDashboardTab owner) {
        super(owner);
        // Numbering starts at 2, so this step is number 2 and step++ leaves 3 for any step added
        // after it.
        int step = 2;
        this.addStep("tabs", step++, 0.5f, 0.8f, false, "Top Transactions Dashboard", "Use the Top Transactions Dashboard to monitor "
                + "the alert status, response time, load, and error rates of business-critical transactions across your environment. It allows "
                + "users to drill into transaction traces and the Transaction Explorer."
                + "<br><br>Mouse over a transaction to view the full name, protocol, and direction of the transaction.<br><br>Click on the Traces icon <img src='"
                + TutorialImages.TRACE_ACTION_ICON_PATH + "'></img> to view individual traces for the transaction."
                + "<br><br><b>Double-click a row in the Top Transactions Dashboard</b> to launch a Transaction Explorer.");
    }

}
