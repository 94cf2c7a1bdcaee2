/*
 * Machine map that passes null as the last base constructor argument and has no details panel,
 * since createDetailsPanel returns null.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.ModelGraph;

import javax.swing.JPanel;

public class MachineExplorerAppMap extends AppExplorerAppMap {
  public MachineExplorerAppMap(ABlueExplorer mainUI, ModelGraph modelGraph,
                               boolean hasHiddenMachines, boolean hasStandaloneConstellation) {
    super(mainUI, modelGraph, hasHiddenMachines, hasStandaloneConstellation, null);
  }

  protected JPanel createDetailsPanel() {
    return null;
  }
}
