/*
 * Defines a one-step App Dashboard tour attached to the given tab, then names the Top Transactions
 * Dashboard as the next view. The Next Tutorial prompt in the step text refers to that view.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.ui.automation.ViewType;
import com.zenlavio.factfinder.ui.help.Tutorial;

/**
 * Creates a tutorial for the App Dashboard view.
 * 
 */
public class AppDashboardTutorial extends Tutorial {

	public AppDashboardTutorial(AppDashboardTab tab) {
		super(tab);

		addStep("tabs", 2, 0.4f, 0.8f, false, "App Dashboard",
		    "The App Dashboard provides a 24/7 status view for your most business-critical applications. "
		        + "In addition to tracking application performance and availability for continuous monitoring, "
		        + "the Dashboard features unique application system dependency alerts that help you identify issues like failed "
		        + "connections and high system resource consumption before they impact application service levels.<br><br>"
		        + "Add an application to this dashboard from the App List in App Center using the right-click context menu.<br><br>"
		        + "Double-click a row in the App Dashboard to launch an App Explorer.<br><br>"
		        + "Click <b>Next Tutorial</b> to view the Top Transactions Dashboard.");
		// Links the Next Tutorial action mentioned in the text to the Top Transactions Dashboard
		// view.
		super.setNextView(ViewType.TOP_TX_DASHBOARD);
	}

}
