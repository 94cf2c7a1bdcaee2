/*
 * Records a map's view so it can be restored later: a time selection passed through
 * makeHistorical(), the view's pinned-node state, and match policies for machines whose non-app
 * groups are showing or that are selected. applyViewState then walks a 2D view's visible machines
 * and turns on expansion or selection for each machine that any stored policy matches. Policies
 * are stored instead of Machine objects, so restoring depends only on policy.matches().
 */
package com.zenlavio.factfinder.ui.viewstate;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.map.ABlue2DView;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.util.io.XstreamSerializable;

import java.util.HashSet;
import java.util.Set;

public class ABlueAppMapViewState implements XstreamSerializable {

  
  public static final long serialVersionUID = 1464257642479103348L;

  
  private final TimeSelection timeSelection;

  
  private final PinnedNodeState pinnedNodeState;

  
  /**
   * Policies for machines whose non-app groups were showing when captured; applyViewState
   * re-expands any visible machine that one of these matches.
   */
  private final Set<MachineMatchingPolicy> expandedBoxes = new HashSet<MachineMatchingPolicy>();

  
  private final Set<MachineMatchingPolicy> selectedMachines = new HashSet<MachineMatchingPolicy>();

  public ABlueAppMapViewState(ABlueAppMap appBlueMap) {
    // Only the makeHistorical() form of the map's time selection is kept, not the map's own
    // instance.
    timeSelection = appBlueMap.getModelGraph().getTimeSelection().makeHistorical();

    // get pinned node state
    pinnedNodeState = appBlueMap.getView().getPinnedNodeState();

    // get the open / expanded boxes (tab state)
    YFilesModelMapper mapper = appBlueMap.getYFilesModelMapper();
    for(Machine machine : mapper.getVisibleMachines()) {
      
      if(mapper.isShowingNonAppGroups(machine)) {
        // A new policy is made per qualifying machine; a machine that is both expanded and
        // selected goes into both sets.
        expandedBoxes.add(machine.createMachineMatchingPolicy());
      }

      // get selections (tab state)
      if(mapper.isSelected(machine)) {
        selectedMachines.add(machine.createMachineMatchingPolicy());
      }

    }

  }

  /**
   * Time-only state: the pinned state is null and both sets stay empty, so applying it changes no
   * expansions or selections and passes null to setPinnedNodeState.
   */
  public ABlueAppMapViewState(TimeSelection timeSelection) {
    this.timeSelection = timeSelection;
    this.pinnedNodeState = null;
  }

  /**
   * Flags are only ever set to true, so expansions or selections already on the view stay in
   * place; each visible machine is tested against every stored policy.
   */
  protected void applyViewState(final ABlue2DView blueMap) {
    YFilesModelMapper mapper = blueMap.getYFilesModelMapper();
    for(Machine machine : mapper.getVisibleMachines()) {

      // set expanded boxes
      for(MachineMatchingPolicy policy : expandedBoxes) {
        if(policy.matches(machine)) {
          mapper.setShowingNonAppGroups(machine, true);
        }
      }

      // set selections
      for(MachineMatchingPolicy policy : selectedMachines) {
        if(policy.matches(machine)) {
          mapper.setSelected(machine, true);
        }
      }
    }

    // set pinnedNodeState
    blueMap.setPinnedNodeState(pinnedNodeState);
  }

  public TimeSelection getTimeSelection() {
    return timeSelection;
  }

}
