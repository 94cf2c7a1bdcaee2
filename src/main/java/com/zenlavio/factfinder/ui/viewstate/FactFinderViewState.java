package com.zenlavio.factfinder.ui.viewstate;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.time.LiveTime;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppCenterViewState;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.appex.AppExplorerViewState;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.FakeException;
import com.zenlavio.util.io.XstreamSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * represents a historical point in time of the entire FactFinder -- from the tab states to the application
 * center tab to the ABlueExplorer tabs
 */
public class FactFinderViewState implements XstreamSerializable {
  
  public static final long serialVersionUID = 5067370980259546562L;
  
  
  /** 
   * the ordered list of tab view states;  tabs includes the app center and A-Blue
   * explorer tabs
   */
  private final List<AFactFinderTabViewState> tabViewStates = new ArrayList<AFactFinderTabViewState>();
  
  private int currentTabIndex;
  
  /**
   * Index 0 always holds the app center state and index 1 the explorer state. The explorer branch
   * assumes the frame's first tab is the app center. Any other tab type throws.
   */
  public FactFinderViewState(FactFinderFrame frame) {
    FactFinderTab tab = frame.getCurrentTab();
    if(tab instanceof AppCenter) {
      // the app center is the only tab
      tabViewStates.add(tab.createViewState());
      currentTabIndex = 0;
    } else if(tab instanceof ABlueExplorer) {
      // add app center and a blue explorer
      
      // add the app center state
      tabViewStates.add(frame.getTabs().get(0).createViewState());
      // and the a blue explorer state
      tabViewStates.add(tab.createViewState());
      currentTabIndex = 1;
      
    } else {
      // unknown tab
      throw new UnsupportedOperationException("Unknown tab type: " + tab.getClass());
    }
  }

  /**
   * Builds a state holding only the app center, opened at the given historical time.
   */
  public FactFinderViewState(HistoricalTime timeSelection) {
    tabViewStates.add(new AppCenterViewState(timeSelection));
    this.currentTabIndex = 0;
  }

  public boolean hasAppExplorer() {
    return getAppExplorerViewState() != null;
  }
  
  public AppExplorerViewState getAppExplorerViewState() {
    // An explorer state is recognised only at index 1.
    if (tabViewStates.size() > 1 && tabViewStates.get(1) instanceof AppExplorerViewState) {
      return (AppExplorerViewState)tabViewStates.get(1);
    }
    return null;
  }

  /** applies the tab view states to the frame's tabs */
  public void applyViewState(FactFinderFrame frame) {
    List<?> tabs = frame.getTabs();
    
    // loop over tabs and tab view states - in the same order on both
    // sides this should work
    for(int ii = 0; ii < tabViewStates.size() && ii < tabs.size(); ++ii) {
      if(tabs.get(ii) instanceof AppCenter) {
        // apply app center view state
        ((AppCenterViewState)tabViewStates.get(ii)).applyViewState((AppCenter)tabs.get(ii));
      } else if(tabs.get(ii) instanceof ABlueExplorer) {
        ((AppExplorerViewState)tabViewStates.get(ii)).applyViewState((ABlueExplorer)tabs.get(ii));
      }
    }
  }

  public AppCenterViewState getAppCenterViewState() {
    // Throws IndexOutOfBoundsException if the list is empty. The constructors shown always fill
    // index 0.
    return (AppCenterViewState)tabViewStates.get(0);
  }

  /**
   * get the time the current window is focused
   * 
   * @return most selected windows time selection;  null if none or if in live mode
   */
  public HistoricalTime getBestKnownTimeSelection() {

    // The explorer's time takes precedence over the app center's.
    AppExplorerViewState appViewState = getAppExplorerViewState();
    
    if (appViewState != null) {
      return makeHistorical(appViewState.getTimeSelection());
    } 

    AppCenterViewState appCenterViewState = getAppCenterViewState();
    
    if (appCenterViewState != null) {
      return makeHistorical(appCenterViewState.getTimeSelection());
    }
    
    return null;
    
  }

  /**
   * Returns null for anything that is not historical. Live time is also logged, with a
   * FakeException to record the stack trace.
   */
  private HistoricalTime makeHistorical(TimeSelection timeSelection) {
    if (timeSelection instanceof HistoricalTime) {
      HistoricalTime historicalTime = (HistoricalTime)timeSelection;
      return historicalTime;
    }

    if (timeSelection instanceof LiveTime) {
      Globals.Log.error("Unexpected Live time in view state", new FakeException());
    }
    
    return null;
  }
  
}
