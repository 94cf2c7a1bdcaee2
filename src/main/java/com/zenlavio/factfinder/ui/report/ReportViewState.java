/*
 * Holds an app map view state together with an application policy so that a report can rebuild
 * that view. applyViewState restores the held state onto a report app map and then reattaches that
 * map's model mapper to its model graph. The time selection is read from the held state.
 */
package com.zenlavio.factfinder.ui.report;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMapViewState;

public class ReportViewState {
  private final AppExplorerAppMapViewState appExplorerAppMapViewState;
  private final ApplicationPolicy applicationPolicy;

  public ReportViewState(ABlueExplorer tab) {
    this.appExplorerAppMapViewState = tab.getAppMap().createViewState();
    this.applicationPolicy = tab.getAppPolicy();
  }

  public ReportViewState(AppExplorerAppMapViewState appExplorerAppMapViewState, ApplicationPolicy applicationPolicy) {
    this.appExplorerAppMapViewState = appExplorerAppMapViewState;
    this.applicationPolicy = applicationPolicy;
  }


  public void applyViewState(ReportAppMap appMap) {
    appExplorerAppMapViewState.applyViewState(appMap);
    // The mapper is reattached only after the held state has been applied to the map.
    appMap.getYFilesModelMapper().attachToModelGraph();
  }

  public ApplicationPolicy getApplicationPolicy() {
    return applicationPolicy;
  }

  public TimeSelection getTimeSelection() {
    return appExplorerAppMapViewState.getTimeSelection();
  }

}
