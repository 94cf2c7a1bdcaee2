/*
 * Supplies the right-click menus for the machine summary map. Machine nodes get a menu built from
 * the node's model object. Shared IP nodes get no menu, since getSharedIpPopup returns null.
 */
package com.zenlavio.factfinder.ui.appcenter.machine;

import A.A.Y;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppCenterPopupMode;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.menu.ABlueAppMapContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Defines the popup mode for the Machine Summary map
 */
public class MachineSummaryPopupMode extends AppCenterPopupMode {
  /**
   * Creates the popup mode for the given map
   *
   * @param appMap - parent map component/holder
   */
  public MachineSummaryPopupMode(ABlueAppMap appMap) {
    // The map passed in is later read as appMap by the machine popup, whose holder it casts to
    // AppCenter.
    super(appMap);
  }

  @Override
  public JPopupMenu getMachinePopup(Y node) {
    return new MachinePopup(node);
  }

  public JPopupMenu getSharedIpPopup(Y node) {
    // n/a
    return null;
  }

  /**
   * Context menu for a machine node
   */
  class MachinePopup extends ABlueAppMapContextMenu {

    final AppCenter appCenter;

    public MachinePopup(final Y groupNode) {
      super(appMap);
      appCenter = (AppCenter) appMap.getHolder();
      // The cast assumes the mapper's model object for this node is a Machine.
      final Machine machine = ((Machine) yFilesModelMapper.getModelNode(groupNode));

      // This is an identity comparison with the current selection. For the machine already shown
      // there is no "Show Machine Summary" item, only the explore item and extenders.
      if (machine != appCenter.getSelectedMachine()) {
        JMenuItem viewSummaryMenuItem = new JMenuItem("Show Machine Summary for " + machine.getName());
        viewSummaryMenuItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            appCenter.showMachineSummary(machine);
          }
        });

        add(viewSummaryMenuItem);
      }

     // Added for every machine, whether or not it is the selected one.
     add(exploreMachineInMachineView(machine));

      runExtenders(machine);
    }
  }
}
