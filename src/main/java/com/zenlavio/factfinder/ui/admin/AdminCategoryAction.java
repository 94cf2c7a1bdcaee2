/*
 * Admin action subclass whose constructors pass straight to AdminAction, plus shared static
 * instances for the top-level categories. Each constant's key identifies the category, and its
 * second argument becomes the tree label, which also serves as the long label when none is given.
 */
package com.zenlavio.factfinder.ui.admin;

import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;

import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;

/**
 * Groups admin menu items into categories.
 */
@SuppressWarnings("serial")
public class AdminCategoryAction extends AdminAction
{
 private static final String COLLECTOR_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/factfinder_16x16.png";
 /**
  * Loaded once at class initialization from the classpath, relative to the renderer class, and
  * used by the COLLECTORS category.
  */
 public static final ImageIcon COLLECTOR_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(COLLECTOR_ICON_PATH));

 /**
  * Only ALERTS sets a mnemonic, VK_A; the shorter constructors pass -1, which AdminAction stores
  * as the mnemonic key.
  */
 public static final AdminCategoryAction ALERTS = new AdminCategoryAction("alerts", "Alerts", null, null, KeyEvent.VK_A);
 public static final AdminCategoryAction COLLECTORS = new AdminCategoryAction("collectors", "Collectors", AdminCategoryAction.COLLECTOR_ICON);
 public static final AdminCategoryAction SERVER = new AdminCategoryAction("server", "Server");
 public static final AdminCategoryAction INTEGRATION = new AdminCategoryAction("integration", "Integration");
 public static final AdminCategoryAction DASHBOARDS = new AdminCategoryAction("dashboards", "Dashboards");
 public static final AdminCategoryAction WEB = new AdminCategoryAction("web", "Web");

 public AdminCategoryAction(String key, String position) {
  super(key, position);
 }

 public AdminCategoryAction(String key, String position, ImageIcon icon) {
  super(key, position, icon);
 }

 public AdminCategoryAction(String key, String position, String longLabel) {
  super(key, position, longLabel);
 }

 public AdminCategoryAction(String key, String position, String longLabel, ImageIcon icon, int keyStroke) {
  super(key, position, longLabel, icon, keyStroke);
 }

}
