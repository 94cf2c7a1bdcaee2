/*
 * Base for saved per-tab state, naming it after the tab's title; applying it does nothing here, so
 * restoring falls to subclasses.
 */
package com.zenlavio.factfinder.ui.viewstate;

import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.util.io.XstreamSerializable;

public abstract class AFactFinderTabViewState implements XstreamSerializable {

  
  public static final long serialVersionUID = 9056614747516672175L;

  /**
   * the name of the tab this view state is designed for
   */
  private final String tabName;

  public AFactFinderTabViewState(FactFinderTab tab) {
    this(tab.getTitle());
  }
  
  public AFactFinderTabViewState(String tabName) {
    this.tabName = tabName;
  }

  /**
   * No-op by default; subclasses override it to restore their tab.
   */
  public void applyViewState(FactFinderTab tab) {
  }
  
  public String getTabName() {
    return tabName;
  }
}
