/*
 * Defines the App Explorer tutorial as three steps added in order. Each step has a named anchor, a
 * step number, two float values, a title and HTML text. The tutorial then sets the App Dashboard
 * as the next view.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.ui.automation.ViewType;
import com.zenlavio.factfinder.ui.help.Tutorial;
import com.zenlavio.factfinder.ui.help.TutorialImages;

public class AppExplorerTutorial extends Tutorial {

  public AppExplorerTutorial(final AppExplorer appExplorer) {
    super(appExplorer);
    // The first step uses the overload with an extra boolean. Its title embeds the explorer icon
    // through an HTML img tag built from the TutorialImages path.
    addStep("tabHeader", 
      1,
      .5f,
      .1f,
      false,
      "<html><img src='" + TutorialImages.APP_EXPLORER_ICON_PATH + "'/>&nbsp;&nbsp;App Explorer",
      "The App Explorer is a specialized workbench that provides everything needed to manage an application in a single view. It focuses on a particular application and its application dependencies.<br><br>The map shows only those components directly involved in the application or the application's dependencies."
    );
    addStep("healthGraphs",
      2,
      .2f,
      .5f,
      "App Health Graphs",
      "The App Health graphs show application response time and load over time."
    );
    addStep("alerts",
      3,
      .3f,
      .5f,
      "Scoped Search and Alerts",
      "In all Explorer views, search and the Events and Alerts pane are both scoped to just the systems involved in a particular application, transaction, or machine context.<br><br>To highlight the related component or components in the map, click on the notification.<br><br>Click <b>Next Tutorial</b> to view the App Dashboard."
    );
    // This makes the App Dashboard the view reached through the Next Tutorial button that the last
    // step's text mentions.
    setNextView(ViewType.APP_DASHBOARD);
  }

}
