package com.zenlavio.factfinder.ui.admin;

import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.mvc.ViewAdapter;

import java.awt.Component;
import java.awt.Window;

/**
 * Provides some callback methods used by admin panels, etc.
 */
public interface AdminContext
{
 /**
  * AbstractAdminPanel keeps one of these and hands it out through getAdminContext and
  * setAdminContext.
  */
 Window getParentWindow();

 FactFinderFrame getFactFinderFrame();

 boolean isConnectedToMS();

 boolean isConnectedAsAdmin();

 boolean isExpressEdition();

 void addDisconnectedListener(DisconnectedListener li);

 /**
  * Whether the admin context runs in test mode.
  */
 boolean isTestMode();

 ViewAdapter getViewAdapter(Component comp);
}
