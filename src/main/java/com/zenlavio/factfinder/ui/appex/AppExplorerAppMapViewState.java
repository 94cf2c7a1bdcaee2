/*
 * Records an app explorer map's view settings so they can be replayed on another map. It keeps the
 * link overlay index, the fit-to-window and show-all-links flags, and the machines and process
 * groups the user expanded or showed self links for. Machines and groups are kept as matching
 * policies, not model objects, so applyViewState can find the matching machines in the target
 * map's application. An instance is built either with defaults from a time selection or by reading
 * a live map.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ProcessGroupOnMachinePolicy;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.viewstate.ABlueAppMapViewState;

import java.util.HashSet;
import java.util.Set;

public class AppExplorerAppMapViewState extends ABlueAppMapViewState {
    public static final long serialVersionUID = -5674181632289134686L;

    private final int linkOverlayPickerSelectedIndex;
    /**
     * Matching policies rather than machines, so the set can match equivalent machines in a
     * different model graph.
     */
    private final Set<MachineMatchingPolicy> showSelfLinks = new HashSet<MachineMatchingPolicy>();
    private final boolean fitToWindow;
    private final boolean userShowAllLinks;
    private final Set<ProcessGroupOnMachinePolicy> expandedGroups = new HashSet<ProcessGroupOnMachinePolicy>();
    private final Set<MachineMatchingPolicy> expandedMachines = new HashSet<MachineMatchingPolicy>();
    /**
     * Transient, so these fields are left out of serialized state; zoomLevel is still filled in
     * but applyViewState never reads it.
     */
    @Deprecated
    private transient Set<MachineMatchingPolicy> hiddenLinks;
    @Deprecated
    private transient int zoomLevel;
    
    public AppExplorerAppMapViewState(TimeSelection timeSelection) {
        super(timeSelection);
        this.zoomLevel = 4;
        this.linkOverlayPickerSelectedIndex = 0;
        // The default here is fit-to-window on, while a new map starts with it off.
        this.fitToWindow = true;
        this.userShowAllLinks = false;
    }
    
    /**
     * Create a ViewState from an existing AppExplorerAppMap.
     * 
     * @param map the map to capture the state of
     */
    public AppExplorerAppMapViewState(AppExplorerAppMap map) {
        super(map);
        YFilesModelMapper ourModelMapper = map.getYFilesModelMapper();
        
        linkOverlayPickerSelectedIndex = map.getLinkOverlayPicker().getSelectedIndex();
        // Walks every machine of the captured map's model graph, recording self links, expanded
        // groups and expanded machines in one pass.
        for (Machine machine : ourModelMapper.getModelGraph().getAllMachines()) {
            if ( ourModelMapper.areSelfLinksShownByUser(machine)) {
                showSelfLinks.add(machine.createMachineMatchingPolicy());
            }

            for (ProcessGroup group : machine.getGroups()) {
                if (ourModelMapper.isGroupExpanded(group)) {
                    ProcessGroupOnMachinePolicy policy = new ProcessGroupOnMachinePolicy(group);
                    expandedGroups.add(policy);
                }
            }
            if (ourModelMapper.isMachineExpanded(machine)) {
                expandedMachines.add(machine.createMachineMatchingPolicy());
            }
        }
        zoomLevel = map.getZoomLevel();
        fitToWindow = map.isFitMapToWindow();
        userShowAllLinks = ourModelMapper.getAppContents().isShowingNonTransactionalComponents();
    }

    public void applyViewState(AppExplorerAppMap map) {
        super.applyViewState(map.getView());
        map.getLinkOverlayPicker().setSelectedIndex(linkOverlayPickerSelectedIndex);
        // Iterates the target application's machines; each policy may match several machines, and
        // every match is set.
        for (Machine machine : map.getApplication().getAppContents().getAllMachinesInApp()) {
            for (MachineMatchingPolicy policy : showSelfLinks) {
                if (policy.matches(machine)) {
                    // Settings are only switched on here; anything already shown or expanded on
                    // the target map is left as it is.
                    map.getYFilesModelMapper().setSelfLinksShownByUser(machine, true);
                }
            }
            if (expandedGroups != null) {
                for (ProcessGroup group : machine.getGroups()) {
                    for (ProcessGroupOnMachinePolicy policy : expandedGroups) {
                        if (policy.matches(group)) {
                            map.getYFilesModelMapper().setExpandedGroup(group, true);
                        }
                    }
                }
            }
            if (expandedMachines != null) {
                for (MachineMatchingPolicy policy : expandedMachines) {
                    if (policy.matches(machine)) {
                        map.getYFilesModelMapper().setExpandedMachine(machine, true);
                    }
                }
            }
        }
        // Goes through the map so the checkbox and the fit flag stay in step.
        map.setFitMapToWindowCheckbox(fitToWindow);
        map.getYFilesModelMapper().getAppContents().setShowNonTransactionalComponents(userShowAllLinks);
    }
    
}
