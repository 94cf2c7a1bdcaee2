/*
 * Explorer tab that centres on the first machine whose process matches the application's root
 * process policy. The constructor walks all machines and tests only the first process each one
 * returns. At the first match it expands that machine, selects it if nothing is selected yet, and
 * queues a centring of the map on it. It also provides the tab icon, the tutorial and a machine
 * map with hidden machines and a standalone constellation turned on.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.help.ITutorial;

import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class MachineExplorer extends ABlueExplorer {
  private static final String iconPath = "/com/zenlavio/factfinder/ui/resource/machine_20x20.png";
  /**
   * The icon is loaded once, when the class is initialised, and is shared by every instance.
   */
  private static final ImageIcon tabIcon = new ImageIcon(
          MachineExplorer.class.getResource(iconPath));

  public MachineExplorer(FactFinderFrame rootUI, IAppExplorerParams params) {
    super(rootUI, params);
    
    for (final Machine machine : getModelGraph().getAllMachines()) {
      Set machinesProcesses = machine.getAllProcesses();
      // Machines with no processes are skipped. Only the first element from the set's iterator is
      // tested, so for an unordered set the process checked can vary.
      if ( !machinesProcesses.isEmpty()
           &&
           appPolicy.getRootProcessPolicy().matches( (Process) machinesProcesses.iterator().next() )) {
        getYFilesModelMapper().setExpandedMachine(machine, true);
        if (getYFilesModelMapper().getNumSelectedItems() == 0) {
          getYFilesModelMapper().setSelected(machine, true);
        }
        // Centring is deferred to the Swing event queue so it runs after the constructor and any
        // pending layout events.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            getYFilesModelMapper().center(machine, false);
          }
        });
        // Only the first matching machine is expanded and centred; any later matches are left
        // alone.
        break;
      }
    }
  }

  @Override
  public Icon getIcon() {
    return tabIcon;
  }

  protected String getHiddenMachineIsForceShownMessage() {
    return appPolicy.getPrimaryLabel() + " is a non-Collector Back-end machine that is hidden in other views.\n\nThis machine cannot be hidden in this view.";
  }

  @Override
  protected AppExplorerAppMap createAppMap() {
    // Both flags are true, which enables hidden-machine handling and the standalone constellation
    // for this map.
    return new MachineExplorerAppMap(this, getModelGraph(), true, true);
  }

  public JComponent getComponentByName(String componentName) {
    return super.getComponentByName(componentName);
  }

  public ITutorial createTutorial() {
    return new MachineExplorerTutorial(this);
  }
}
