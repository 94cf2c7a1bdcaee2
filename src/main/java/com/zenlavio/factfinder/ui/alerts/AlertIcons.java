/*
 * Loads the two alert-related icons once, from classpath resources, when the class is initialised,
 * and holds them as shared constants for other UI code to reuse.
 */
package com.zenlavio.factfinder.ui.alerts;

import java.awt.Toolkit;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class AlertIcons {
  public final static String AlertFiredIconLocation = "/com/zenlavio/factfinder/ui/resource/event_alert_34x26.png";
  public final static String AgentDisconnectedIconLocation = "/com/zenlavio/factfinder/ui/map/attraction/icons/event_collector_inactive_34x26.png";
  
  public static final Icon   AlertFired;
  public static final Icon   AgentDisconnected;
  
  static
  {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    AlertFired = new ImageIcon(toolkit.createImage(AlertIcons.class.getResource(AlertFiredIconLocation)));
    AgentDisconnected = new ImageIcon(toolkit.createImage(AlertIcons.class.getResource(AgentDisconnectedIconLocation)));
  }
}
