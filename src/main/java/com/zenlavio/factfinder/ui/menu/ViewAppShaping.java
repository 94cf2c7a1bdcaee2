/*
 * Menu action that opens an application's properties frame already switched to its rules tab,
 * placed relative to the given app map.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.ui.appcenter.AppPropertiesFrame;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ViewAppShaping extends AbstractAction {
  public static final String Label = "View App Shaping ...";

  private final ABlueAppMap appMap;
  private final Application app;

  public ViewAppShaping(ABlueAppMap appMap, Application app) {
    super(Label);
    this.appMap = appMap;
    this.app = app;
  }

  public void actionPerformed(ActionEvent actionEvent) {
    AppPropertiesFrame appPropertiesFrame = new AppPropertiesFrame(app);
    // The tab is selected before packAndShow, so the frame first appears showing the rules.
    appPropertiesFrame.selectRulesTab();
    appPropertiesFrame.packAndShow(appMap);
  }
}
