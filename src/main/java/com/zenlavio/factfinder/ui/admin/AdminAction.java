package com.zenlavio.factfinder.ui.admin;

import com.zenlavio.factfinder.ui.FactFinderFrame;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Represents an action to show an admin panel.
 * 
 * Holds a couple different text labels and an icon to use for various UI elements.
 */
@SuppressWarnings("serial")
public class AdminAction extends AbstractAction
{
 // Key of the admin panel to show
 private String key;

 // Text of the label shown in nav tree
 private String treeLabel;

 // Text of the header label and breadcrumb
 private String longLabel;

 private Window owningWindow = null;

 /**
  * Simple constructor allowing label only. No icon.
  */
 public AdminAction(String key, String treeLabel) {
  this(key, treeLabel, null, null, -1);
 }

 /**
  * Constructor to allow label and icon.
  */
 public AdminAction(String key, String treeLabel, ImageIcon icon) {
  this(key, treeLabel, null, icon, -1);
 }
 
 /**
  * Constructor to allow tree label and long label. No icon.
  */
 public AdminAction(String key, String treeLabel, String longLabel) {
	  this(key, treeLabel, longLabel, null, -1);
	 }
 
 /**
  * Constructor.
  */
 public AdminAction(String key, String treeLabel, String longLabel, ImageIcon icon, int keyStroke) {
  // The Action name is the raw longLabel, so a null longLabel leaves the action unnamed while
  // getLongLabel falls back to the tree label.
  super(longLabel, icon);
  this.key = key;
  this.treeLabel = treeLabel;
  this.longLabel = longLabel == null ? treeLabel : longLabel;
  // The mnemonic is always set, to -1 when the shorter constructors are used.
  putValue(Action.MNEMONIC_KEY, keyStroke);
 }

 /**
  * Records the window the event came from; a non-component source clears it. The FactFinderFrame
  * is passed on only when the source sits in one, otherwise null.
  */
 public void actionPerformed(ActionEvent evt) {
  Object sourceObj = evt.getSource();
  if (sourceObj instanceof Component) {
   this.owningWindow = SwingUtilities.getWindowAncestor((Component) sourceObj);
  } else {
   this.owningWindow = null;
  }
  FactFinderFrame frame = owningWindow instanceof FactFinderFrame ? (FactFinderFrame) owningWindow : null;
  AdminFrame.getInstance().showPanel(key, frame, false);
 }

 /**
  * Reflects only the most recent actionPerformed call; null before the first one.
  */
 public Window getOwningWindow() {
  return this.owningWindow;
 }

 /**
  * Returns key corresponding to a specific admin action.
  */
 public String getKey() {
  return key;
 }

 /**
  * Returns short label for display in navigation tree.
  */
 public String getTreeLabel() {
  return treeLabel;
 }

 /**
  * Returns descriptive long label for display in breadcrumb and several headers.
  */
 public String getLongLabel() {
  return longLabel;
 }

 public ImageIcon getIcon() {
  return (ImageIcon) this.getValue(Action.SMALL_ICON);
 }
}
