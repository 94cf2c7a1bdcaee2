/*
 * Base Swing action for panel menus that keeps the SelectionProvider it was built with and leaves
 * actionPerformed to subclasses. updateState sets the enabled flag from shouldBeEnabled, which
 * returns true here, so subclasses override shouldBeEnabled to make enablement depend on the
 * selection.
 */
package com.zenlavio.factfinder.ui.actions;

import com.zenlavio.factfinder.ui.automation.BlueAction;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * Abstract base implementation for menu actions for {@link ActionPanel}s.
 */
public abstract class AbstractActionPanelAction extends SwingRmiAdminAction implements BlueAction
{
 private final SelectionProvider selectionProvider;

 public AbstractActionPanelAction(String label, ImageIcon icon, SelectionProvider selectionProvider) {
  super(label, icon);
  this.selectionProvider = selectionProvider;
 }

 public SelectionProvider getSelectionProvider() {
  return this.selectionProvider;
 }

 @Override
 public abstract void actionPerformed(ActionEvent evt);

 @Override
 public boolean shouldBeEnabled() {
  return true;
 }

 @Override
 public void updateState() {
  // Any subclass override of shouldBeEnabled takes effect only when this is called.
  setEnabled(shouldBeEnabled());
 }
}
