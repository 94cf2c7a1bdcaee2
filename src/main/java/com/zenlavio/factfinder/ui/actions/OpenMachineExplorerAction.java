/*
 * Opens the machine explorer for one selected MachineValueObject. shouldBeEnabled allows exactly
 * one selected item that reports isExplorable, and updateState applies that result to the enabled
 * flag. When fired inside an AdminFrame, actionPerformed looks up the selection's matching policy
 * in the console live model and, for a machine that passes the recent full-volume agent check,
 * shows the app explorer on the frame's FactFinderFrame and brings it to front.
 */
package com.zenlavio.factfinder.ui.actions;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.automation.BlueAction;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Menu action for opening {@link AppExplorer}s for
 * {@link MachineValueObject}s.
 */
public class OpenMachineExplorerAction extends AbstractAction implements BlueAction
{
 private static final String MACHINE_EXPLORER_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/machine_16x16.png";
 /**
  * Loaded once at class initialization from the classpath and shared by every instance.
  */
 private static final ImageIcon MACHINE_EXPLORER_ICON = new ImageIcon(OpenMachineExplorerAction.class.getResource(MACHINE_EXPLORER_ICON_PATH));
 private final SelectionProvider selectionProvider;

 public OpenMachineExplorerAction(SelectionProvider provider) {
  this(null, provider);
 }

 public OpenMachineExplorerAction(String label, SelectionProvider selectionProvider) {
  // A null label falls back to the default text, which is how the one-argument constructor gets
  // it.
  super(label == null ? "Open Machine Explorer" : label, MACHINE_EXPLORER_ICON);
  this.selectionProvider = selectionProvider;
  this.putValue(Action.SHORT_DESCRIPTION, "Open Machine Explorer for selected Machine");
 }

 public void actionPerformed(ActionEvent evt) {
  // The event source must be a Component; from any window other than an AdminFrame the action does
  // nothing.
  Window owningWindow = SwingUtilities.getWindowAncestor((Component) evt.getSource());
  if (owningWindow instanceof AdminFrame) {
   // Only the first selected item is read; shouldBeEnabled is what limits the selection to one.
   MachineValueObject sel = (MachineValueObject) selectionProvider.getSelection().iterator().next();
   AdminFrame admin = (AdminFrame) owningWindow;

   ModelGraph model = ConsoleMain.getConsoleLiveModel();
   Machine m = model.findMachineByPolicy((MachineMatchingPolicy) sel.getMachineMatchingPolicy());

   // Nothing opens unless a machine was found and its agent passes the recent full-volume check.
   if (m != null && m.hasAgentBeenFullVolumeInRecentMemory()) {

    admin.getFactFinderFrame().showAppExplorer(m.makeMachineListPolicy(), model);
    admin.getFactFinderFrame().toFront();
   }
  }
 }

 public boolean shouldBeEnabled() {
  Set sel = selectionProvider.getSelection();
  if (sel != null && sel.size() == 1) {
   return ((MachineValueObject) sel.iterator().next()).isExplorable();
  }
  return false;
 }

 public void updateState() {
  this.setEnabled(shouldBeEnabled());
 }

 public String getToolTipText() {
  return (String) getValue(Action.SHORT_DESCRIPTION);
 }
}
