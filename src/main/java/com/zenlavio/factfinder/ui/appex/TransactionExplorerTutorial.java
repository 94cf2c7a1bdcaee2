/*
 * Defines a two-step guided tour of the Transaction Explorer. The first step introduces the
 * explorer, its map and its health graphs. The second step, anchored to the "alerts" component,
 * explains the Traces tab and how to open a trace in a Trace Explorer.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.ui.help.Tutorial;

public class TransactionExplorerTutorial extends Tutorial {
    public TransactionExplorerTutorial(TransactionExplorer explorer) {
        super(explorer);

        addStep("tabHeader", 1, 0.5f, 0.1f, false,
                "Transaction Explorer",
                "The Transaction Explorer is a specialized workbench " +
                        "that provides everything needed to manage a specific transaction in a single view." +
                        "<br><br>" +
                        "The map shows the service entry points for a specific transaction, health graphs, including " +
                        "average and max response times, error rates, and load.");

        // The step anchored to the "alerts" component carries the Traces tab text and tells the
        // user to click the tab to load traces.
        addStep("alerts", 3, 0.02f, 0.95f, false,
                "Traces Tab",
                "The Traces tab in Transaction Explorer shows a list of all individual traces " +
                        "for that particular transaction, including response time, start and end time, " +
                        "request and response size, and result codes." +
                        "<br><br>" +
                        "<b>Click the Traces tab to load traces, then double-click a transaction trace in the top table</b> " +
                        "to follow the trace across tiers in a Trace Explorer.");
    }
}
