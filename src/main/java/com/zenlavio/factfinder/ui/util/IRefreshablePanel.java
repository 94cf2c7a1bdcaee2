package com.zenlavio.factfinder.ui.util;

/**
 * Interface for all panels that can refresh data.
 */
public interface IRefreshablePanel
{
  /**
   * Perform a manual refresh, forcing data to be re-loaded from storage.
   */
  public void refresh();
}
