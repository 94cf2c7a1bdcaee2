/*
 * Defines a one-step tutorial for the machine full-details view that points at its tabs, describes
 * the Service Levels tab, and then offers the App Center tutorial next.
 */
package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.factfinder.ui.automation.ViewType;
import com.zenlavio.factfinder.ui.help.Tutorial;

public class MachineFullDetailsTutorial extends Tutorial {

    public MachineFullDetailsTutorial(FullDetails fullDetails) {
        super(fullDetails);
        // Steps
        addStep("tabs", 1, 0.5f, 0.5f, false,
                "Machine Full Details",
                "The Service Levels tab provides a summary of response times your system is providing to front-end clients, " +
                        "and response times it is receiving from back-end servers.<br><br>" +
                        "Explore the different tabs to see the variety of data available for your machine, including rich detail on the processes and transactions running on your system.<br><br>" +
                        "Click <b>Next Tutorial</b> to learn about the App Center.");

        // Chooses the view that the Next Tutorial link opens.
        setNextView(ViewType.APP_CENTER);
    }

}
