package com.zenlavio.factfinder.ui.util;

/**
 * Interface for all rendering components that can be interacted with by a table.
 *
 */
public interface InteractiveCell
{
  /**
   * Tell the component that its UI needs to be refreshed.
   */
  void refreshUI();
}
