package com.zenlavio.factfinder.ui.mvc;

import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;

/**
 * Connects an admin panel view to its model.
 */
public interface ViewAdapter {

  /**
   * Initialize this view adapter.
   * @return the initialized view adapter
   */
  ViewAdapter init();

  /**
   * @return the view
   */
  AbstractAdminPanel getView();

  /**
   * Refresh the view from the local model.
   */
  void refreshViewFromLocalModel();

  /**
   * Refresh the view from the remote model.
   */
  void refreshViewFromRemoteModel();
}
