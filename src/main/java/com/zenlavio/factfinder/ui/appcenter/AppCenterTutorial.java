/*
 * Defines the App Center tour as five steps passed to Tutorial.addStep. Each step names a target
 * component (tabHeader, summaryAndEvents, search, machineList or appList) and gives numeric and
 * fractional arguments, a title and HTML text. The steps run in the order they are added.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.ui.help.Tutorial;

/**
 * Creates a tutorial for the App Center view.
 * 
 */
public class AppCenterTutorial extends Tutorial {

	public AppCenterTutorial(AppCenter appCenter) {
		super(appCenter);

		// Only this step passes the extra false argument, which selects the longer addStep
		// overload.
		addStep("tabHeader", 1, 0.5f, 0.1f, false, "App Center",
		    "The App Center provides a unified view for 24/7 application system management.<br><br>"
		        + "This view enables you to focus on specific Applications, machines, or alerts as a starting point.");

		// The step text is HTML, which is why lines are broken with <br> tags.
		addStep("summaryAndEvents", 2, 0.2f, 0.8f, "System Summary",
		    "The first view in App Center is the System Summary. "
		        + "Here you can see the top applications by slowest response times, top machines by CPU, and a list of all events and alerts.");

		addStep("search", 3, 0.95f, 0.95f, "Search",
		    "The search view provides a flexible interface to search for a specific application, hostname, URL, or SQL statement.<br><br>"
		        + "Type in the name of an application or process running on your system to give it a try.");

		addStep("machineList", 2, 0.5f, 0.1f, "Machine List",
		    "The Machine List provides a list of all Machines discovered by FactFinder, including your Collector system, and all machines it connects to.<br><br>"
		        + "Right-click on a machine for a context menu of available actions.<br><br>"
		        + "Double-click on a machine to open a new Machine Explorer tab for that machine.");

		// The last step tells the user to double-click an application to continue in an App
		// Explorer tab; this tutorial sets no next view of its own.
		addStep("appList", 1, 0.1f, 0.2f, "App List",
		    "The App List lists all discovered applications and shows summary status information.<br><br>"
		        + "Click on an application to see summary data and a filtered map showing all of the components of that application.<br><br>"
		        + "Right-click on an application for a context menu of available actions.<br><br>"
		        + "Double-click on an application to open a new App Explorer tab for that application.<br><br>"
		        + "<b>Choose an application now and double-click it</b> to continue this tour in a new App Explorer tab.");
	}

}
