/*
 * Captures an App Explorer tab's state from an explorer: its application policy, app map view
 * state and split pane divider ratio. applyViewState restores the inherited state first, then the
 * map state, then the divider. The policy is exposed only through a getter, and the time selection
 * is read from the stored map state.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.viewstate.AFactFinderTabViewState;

public class AppExplorerViewState extends AFactFinderTabViewState {

  public static final long serialVersionUID = -7118278881276248007L;

  private final ApplicationPolicy applicationPolicy;
  private final AppExplorerAppMapViewState appMapViewState;
  private final Double splitPaneDividerRatio;

  public AppExplorerViewState(ABlueExplorer explorer) {
    super(explorer);
    this.applicationPolicy = explorer.getAppPolicy();
    this.appMapViewState = explorer.getAppMap().createViewState();
    this.splitPaneDividerRatio = explorer.getSplitPaneDividerRatio();
  }
  
  
  public void applyViewState(ABlueExplorer explorer) {
    super.applyViewState(explorer);
    appMapViewState.applyViewState((explorer.getAppMap()));
    
    // A null stored ratio leaves the divider where it currently is.
    if (splitPaneDividerRatio != null) {
      explorer.setSplitPaneDividerLocationFromRatio(splitPaneDividerRatio);
    }
  }

  public ApplicationPolicy getApplicationPolicy() {
    return applicationPolicy;
  }

  public TimeSelection getTimeSelection() {
    return appMapViewState.getTimeSelection();
  }

  

}
