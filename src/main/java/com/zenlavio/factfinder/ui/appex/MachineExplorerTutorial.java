/*
 * Guided tour for the machine explorer tab. The constructor registers a fixed sequence of steps.
 * Each step gives a component key, numeric placement arguments handled by Tutorial, a title and
 * HTML body text. Image references in the text come from TutorialImages constants. Some steps
 * depend on the ones before them: the Process Summary step asks for a click inside the group
 * expanded in the Machine Node step. Reordering the calls would break that flow.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.ui.help.Tutorial;
import com.zenlavio.factfinder.ui.help.TutorialImages;

public class MachineExplorerTutorial extends Tutorial {
  public MachineExplorerTutorial(MachineExplorer machineExplorer) {
    super(machineExplorer);

    // This is the only step that uses the overload with an extra boolean argument, passed here as
    // false. Its title embeds the machine explorer icon before the text.
    addStep("tabHeader", 1, 0.5f, 0.5f, false,
              "<html><img src='" + TutorialImages.MACHINE_EXPLORER_ICON_PATH + "'/>&nbsp;&nbsp;Machine Explorer",
              "The Machine Explorer tab focuses on a specific machine and machines that are direct clients "+
              "or servers for that machine.<br><br>Machine Explorer gives you visibility to all connections " +
              "for each TCP-connected process running on the system where a Collector is installed.");

    // The button image in the body uses the same MORE_DETAIL icon path as the Map Controls step,
    // so both steps show the same glyph the user has to click.
    addStep("appMap", 4, 0.5f, 0.5f,
          "Machine Node",
          "The machine highlighted in blue is the system with a ZenlaVio Collector.<br><br>" +
           "Each of the rows with small graphs and plus signs represents groups of processes running " +
           "on that machine.<br><br><b>Click on the </b><img src='"+TutorialImages.MORE_DETAIL_ACTION_ICON_PATH+"'/>&nbsp;" +
           "next to a process group on your system to see individual processes and their connections.");

    // This step depends on the process group that the previous step told the user to expand.
    addStep("appMap", 4, 0.5f, 0.5f,
        "Process Summary",
        "<b>Click on the small graph</b> next to one of the processes in the group " +
        "you just expanded.<br><br>The Process Summary gives you a one-click overview " +
        "of each process's service levels and system resource utilization.<br><br>" +
        "This view also shows response times and load provided to front-end clients, " +
        "and response times and load from back-end servers.");

    // The map navigation step is keyed to "mapOverview" rather than "appMap", and its text pairs
    // the more-detail and less-detail icons.
    addStep("mapOverview", 4, 0.2f, 0.5f,
        "Map Controls",
        "1. Navigate through the map by dragging the overlay in the Map Overview (or anywhere in the main map).<br><br>" +
          "2. Expand or contract machine and process boxes by clicking on the <img src='"+ TutorialImages.MORE_DETAIL_ACTION_ICON_PATH +"'/> " +
          "and <img src='"+ TutorialImages.LESS_DETAIL_ACTION_ICON_PATH +"'/> buttons.");

    // The text says where the link overlay menu sits: in the upper right, underneath the overview
    // map.
    addStep("linkOverlayDropdown", 4, 0.2f, 0.5f,
        "Link Overlays",
        "Link Overlays give you the ability to customize your map based on a link-related metric, where the thickness of the link represents the relative value of that metric for that link. The link overlay menu is located in the upper right corner of all Explorer views, underneath the overview map.");

    // The time range, history and snapshot step is keyed to "timeControls".
    addStep("timeControls", 1, 0.2f, 0.9f,
        "Time Controls",
        "Change the time range of the data you are looking at by clicking the <b>Time Range...</b> button. Look back at historical data "+
            "(FactFinder automatically stores past data on the Management Server), change the time range, or switch back to a Live view.<br><br>" +
            "If you find a particularly interesting time range, save a snapshot (File->Save Snapshot...) for later use or to share with a coworker..");

    // The events and alerts step is keyed to "alerts". Its text says the pane's content depends on
    // the view.
    addStep("alerts", 3, 0.2f, 0.9f,
        "Events and Alerts",
        "The Events and Alerts Pane appears in all FactFinder views. Depending on the view, it displays different information specific " +
        "to that view's context (e.g. Application, Transaction, Machine).<br><br>To highlight the related component or components in the map, click on the notification.");

    // The closing step points back to "appMap" and describes both ways of opening Machine Full
    // Details: a double-click or the right-click menu.
    addStep("appMap", 4, 0.5f, 0.5f,
            "Drill Down to Machine Full Details",
            "Machine Full Details is a drill-down view into detailed metrics about machines, " +
            "their processes, applications they participate in, and transactions sent and served.<br><br>" +
            "<b>Double-click anywhere on the Collector machine</b> to open Machine Full Details, or right-click the machine and select " +
            "Open Machine Full Details.");
  }
}
