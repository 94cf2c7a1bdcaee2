package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.Process.Visibility;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.application.AppContents;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer.AnchorType;
import com.zenlavio.factfinder.ui.model.AppFilteredMetricBuilder;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Computes box positions and indices for an expanded machine.
 */
public class MachineRendererUtils {

	/**
	 * SIDE EFFECTS: populates elementToIndexMap & groupBoxes
	 * @param appGroups
	 * @param elementToIndexMap
	 * @param groupBoxes (output param)
	 * @param yFilesModelMapper
	 * @param firstIndex
	 * @param rowY
	 * @param isAppSection
	 * @param shouldGetAnchorOrHighlight - whether every process of an expanded group gets a box, not only app processes
	 * @return next available y location
	 */
	private static int addProcessGroupsToBoxes(final ArrayList<ProcessGroup> appGroups,
			final Map<ModelElement, Integer> elementToIndexMap,
			final ArrayList<ProcessOrGroupBox> groupBoxes,
			final YFilesModelMapper yFilesModelMapper, int firstIndex, int rowY, final boolean isAppSection,
			final boolean shouldGetAnchorOrHighlight) {

		final AppContents appContents = yFilesModelMapper.getAppContents();
		// Each box added takes the next index, so indices stay equal to positions in groupBoxes as
		// long as firstIndex equals its size.
		int index = firstIndex;
		for (int j = 0; j < appGroups.size(); j++) {
			final ProcessGroup group = appGroups.get(j);
			elementToIndexMap.put(group, index);

			Set<Process> allProcesses = group.getProcessesVisibleForMap();
			final ArrayList<Process> sortedGroupProcesses = new ArrayList(allProcesses);
			final int groupProcessCount = allProcesses.size();

			// A collapsed group has one box, and all its processes share that box's index.
			if (!yFilesModelMapper.isGroupExpanded(group)) {
				//point all processes of a collapsed group to the group box
				for (int groupProcessIndex = 0; groupProcessIndex < groupProcessCount; groupProcessIndex++) {
					final Process groupProcess = sortedGroupProcesses.get(groupProcessIndex);
					elementToIndexMap.put(groupProcess, index);
				}
			}
			else {
				// An expanded group gets 2 extra pixels above its box.
				rowY += 2;
			}
			final AppFilteredMetricBuilder appFilteredMetricBuilder = yFilesModelMapper.getAppFilteredMetricBuilder();
			final ProcessOrGroupBox box = new ProcessOrGroupBox(
					group, index, isAppSection,//false for non app
					appContents.isEntryPoint(group) ? appFilteredMetricBuilder.getAnchorType() : AnchorType.Regular,
							rowY, group.hasInCompositeLinksToEffectiveProcess(), group.hasOutCompositeLinks());
			groupBoxes.add(box);
			// For example, an expanded group starting at rowY 35 gets its box at 37 and its first
			// process at 69. A process with a visible scalar takes 62, so the next row starts at
			// 131.
			rowY += 32;
			index++;

			// now add the process boxes under the group
			if (yFilesModelMapper.isGroupExpanded(group)) {
				Collections.sort(sortedGroupProcesses, new ProcessComparator(yFilesModelMapper));
				for (int groupProcessIndex = 0; groupProcessIndex < groupProcessCount; groupProcessIndex++) {
					final Process groupProcess = sortedGroupProcesses.get(groupProcessIndex);
					// In an expanded group, processes failing this test get no box and no map
					// entry, so lookups for them fall back to the first box.
					if (shouldGetAnchorOrHighlight || appContents.contains(groupProcess) || appContents.isEntryPoint(groupProcess)) {
						elementToIndexMap.put(groupProcess, index);
						groupBoxes.add(
								new ProcessOrGroupBox(groupProcess, index, yFilesModelMapper.getAppContents().contains(groupProcess),
										appContents.isEntryPoint(groupProcess) ? appFilteredMetricBuilder.getAnchorType() : AnchorType.Regular,
												rowY, groupProcess.hasInCompositeLinksToEffectiveProcess(), groupProcess.hasOutCompositeLinks()));

						index++;
						rowY += (yFilesModelMapper.isScalarVisible(groupProcess) ? 60 : 30) + 2;    //vertical gap of 2
						// Once any process box is shown, anchors move from the group box to the
						// process boxes.
						box.clearAnchors();	// clear out group box anchors
					}
				}
			}
		}
		return rowY;
	}

	/**
	 * gets the list of boxes for the processes and groups
	 *
	 * SIDE EFFECTS: calls realizer.setProcessOrGroupBoxes(processOrGroupBoxes) & realizer.setElementToIndexMap(processOrGroupBoxToIndexMap)
	 */
	public static void createProcessOrGroupBoxes(final MachineNodeRealizer realizer,
			final Machine machine, final YFilesModelMapper yFilesModelMapper,
			@SuppressWarnings("unused") boolean isMachineExpanded) {

		realizer.setIsShowingNonAppGroups(isShowingNonAppGroups(yFilesModelMapper, machine));

		// Clients, machines without a node and collapsed machines return before the setters at the
		// end. Boxes and map from an earlier call stay on the realizer.
		if (machine.isClient()
				|| yFilesModelMapper.getNode(machine) == null//the machine must have a node
				|| !yFilesModelMapper.isMachineExpanded(machine)) {
			return;
		}
		//divide in app and non-app groups
		final ArrayList<ProcessGroup> allAppGroups = new ArrayList<ProcessGroup>();
		final ArrayList<ProcessGroup> allOtherGroups = new ArrayList<ProcessGroup>();
		final ArrayList<ProcessGroup> allGroups = realizer.getSortedProcessGroups();
		for (final ProcessGroup group : allGroups) {
			if (group.getVisibility() == Visibility.NONE) {//not relevant to the user at all.
				continue;
			}

			//skip the client connections group of full volume agents
			if (machine.isAgentFullVolume()&&group.getGivenName().equalsIgnoreCase("Client Connections")) {
				continue;
			}

			final AppContents appContents = yFilesModelMapper.getAppContents();
			if (appContents.intersectsWithProcessGroup(group)) {
				allAppGroups.add(group);
			}
			else {
				allOtherGroups.add(group);
			}
		}

		// Boxes start 35 pixels below the top of the machine, or 55 when a custom label is shown.
		int rowY = 35;
		// leave room for a custom machine label
		if (yFilesModelMapper.getCustomMachineLabel(machine) != null || machine.getRulesCustomLabel() != null) {
			rowY += 20;
		}
		//we must render the relevant groups
		final Map<ModelElement, Integer> processOrGroupBoxToIndexMap = new HashMap<ModelElement, Integer>();
		final ArrayList<ProcessOrGroupBox> processOrGroupBoxes = new ArrayList<ProcessOrGroupBox>();
		int index = 0;

		// App groups come first and start at index 0.
		rowY = addProcessGroupsToBoxes(allAppGroups, processOrGroupBoxToIndexMap, processOrGroupBoxes,yFilesModelMapper, index, rowY, true, isShowingNonAppGroups(yFilesModelMapper, machine));
		realizer.setHasNonAppGroups(false);
		// see if we are showing non-app groups or if there are hidden groups
		if (isShowingNonAppGroups(yFilesModelMapper, machine)) {
			// 18 pixels for the separator box between app and non-app groups.
			rowY += 8 + 10;	// add extra height for the box with the line in it

			// add non-app groups
			addProcessGroupsToBoxes(allOtherGroups, processOrGroupBoxToIndexMap, processOrGroupBoxes,yFilesModelMapper, processOrGroupBoxes.size(), rowY, false, true);
		}
		else if (allOtherGroups.size() > 0) {
			// Set to true only when non-app groups exist but are hidden.
			realizer.setHasNonAppGroups(true);
		}
		realizer.setElementToIndexMap(processOrGroupBoxToIndexMap);
		realizer.setProcessOrGroupBoxes(processOrGroupBoxes);
	}

	public static boolean isShowingNonAppGroups(final YFilesModelMapper yFilesModelMapper, final Machine machine) {

		return yFilesModelMapper.isShowingNonAppGroups(machine);
	}
}
