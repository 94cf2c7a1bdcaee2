/*
 * Menu action that opens a properties frame for one application: the tx group frame and label when
 * the app is a tx group, and the plain app frame otherwise.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.ui.appcenter.AppPropertiesFrame;
import com.zenlavio.factfinder.ui.appcenter.TxGroupPropertiesFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public final class ViewAppProperties extends AbstractAction {
  public static final String appPropertiesLabel = "App Properties...";
  public static final String txGroupPropertiesLabel = "Tx Group Properties...";

  private final JComponent parent;
  private final Application app;

  public ViewAppProperties(JComponent parent, Application app) {
    // The label is fixed at construction, while the frame type is checked again on each action.
    super(app.isTxGroup() ? txGroupPropertiesLabel : appPropertiesLabel);
    this.parent = parent;
    this.app = app;
  }

  public void actionPerformed(ActionEvent actionEvent) {
    (app.isTxGroup() ? new TxGroupPropertiesFrame(app) : new AppPropertiesFrame(app)).packAndShow(parent);
  }
}
