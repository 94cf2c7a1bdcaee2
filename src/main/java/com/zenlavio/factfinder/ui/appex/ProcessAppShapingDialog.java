package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.ui.components.ProcessPolicyChooserPanel;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Lets the user choose how to scope an application at the process level.  Returns
  * null if cancel is pressed.
 */
public class ProcessAppShapingDialog {
  /** Does not return until a selection is made.  Returns the new policy set, or null if cancel is pressed. */
  public static ProcessOnMachinePolicy get(String verb, com.zenlavio.factfinder.model.Process process, Component parentComponent) {
    String title = verb + " " + process.getName();
    ProcessPolicyChooserPanel chooserPanel = new ProcessPolicyChooserPanel(null, process, null, null);
    // The verb button is option index 0, matching YES_OPTION. Cancel is index 1. Closing the
    // window gives CLOSED_OPTION. Both Cancel and closing lead to null.
    int decision = JOptionPane.showOptionDialog(parentComponent, chooserPanel, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object [] {verb, "Cancel"}, null);

    if (decision == JOptionPane.YES_OPTION) {
      return chooserPanel.getProcessOnMachinePolicy();
    } else {
      return null;
    }
  }
}
