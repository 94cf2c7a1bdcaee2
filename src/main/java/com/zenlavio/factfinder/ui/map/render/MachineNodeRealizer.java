/*
 * Caches a per-node view of one Machine for map rendering. collectRealizerData resolves the graph
 * node to its Machine, drops the spark line and calls takeMachineSnapshot. That snapshot refreshes
 * focus, anchor and hidden back-end state, clears the chart and role-icon caches and reloads the
 * group list. Sorted group lists, role icons and per-group or per-process charts are then built on
 * first request and reused until the next snapshot. The box list and element-to-index map arrive
 * from MachineRendererUtils.createProcessOrGroupBoxes through their setters, and the box lookups
 * and getVisualBoxForElement read them.
 */
package com.zenlavio.factfinder.ui.map.render;

import A.A.Y;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelNode;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.model.util.OperatingSystem;
import com.zenlavio.factfinder.model.util.VmType;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.model.AppFilteredMetricBuilder;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.SerializableImage;
import com.zenlavio.util.IPv4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

public class MachineNodeRealizer extends ABlueNodeRealizer {

	public MachineNodeRealizer(YFilesModelMapper yFilesModelMapper) {
		super(yFilesModelMapper);
	}

	/**
	 * Machine of the latest snapshot; most getters dereference it directly, so they throw a
	 * NullPointerException until takeMachineSnapshot or collectRealizerData has run.
	 */
	private Machine machine;
	/**
	 * Holds the machine's groups, in ProcessGroupComparator order once getSortedProcessGroups has
	 * run; the same list object is reused across snapshots and handed out directly.
	 */
	private final ArrayList<ProcessGroup> sortedProcessGroups = new ArrayList<ProcessGroup>();
	private final ArrayList<ProcessGroup> sortedGroupsWithIcons = new ArrayList<ProcessGroup>();
	/**
	 * Replaced wholesale by setProcessOrGroupBoxes; position i in this list matches the index
	 * value stored for an element in elementToIndexMap.
	 */
	private ArrayList<ProcessOrGroupBox> processOrGroupBoxes = new ArrayList<ProcessOrGroupBox>();
	private Map<ModelElement, Integer> elementToIndexMap = new HashMap<ModelElement, Integer>();
	private boolean hasNonAppGroups;	//set in createProcessOrGroupBoxes
	private boolean isShowingNonAppGroups; // is this machine showing its non-app groups?
	/**
	 * Stored and returned unchanged; nothing in this class computes it.
	 */
	private double machineAnchorY;

	private String vmHostBoxName;	//set in takeMachineSnapshot
	private String machineDetailsVMInfo;	//set in takeMachineSnapshot

	/**
	 * Set to null by collectRealizerData so a chart built for the previous machine is not reused.
	 */
	public ClickableMachineChart machineSparkLine;

	private Map<ProcessGroup, ClickableGroupChart> groupsToCharts = new HashMap<ProcessGroup, ClickableGroupChart>();
	private Map<Process, ClickableProcessChart> processesToCharts = new HashMap<Process, ClickableProcessChart>();
	/**
	 * Read from the mapper at snapshot time, so later changes show only after the next snapshot.
	 */
	private int hiddenBackEndsCount = 0;
	/**
	 * Null means not built yet; getRoleIcons fills it on its first call and takeMachineSnapshot
	 * resets it.
	 */
	private Set<ImageIcon> roleSet;
	/**
	 * Reset to false on each snapshot so the matching getter sorts again on its next call.
	 */
	private boolean sortedProcessGroupsIsSorted = false, sortedGroupsWithIconsIsSorted = false;
	/**
	 * Defaults to true and is not touched by takeMachineSnapshot, so its value survives snapshot
	 * refreshes.
	 */
	private boolean expansionButtonsVisible = true;

	/**
	 * Must run before the machine-based getters; it also empties the chart caches and the role
	 * icons, since those were built for the previous machine.
	 */
	public void takeMachineSnapshot(final Machine machine) {
		this.machine = machine;
		isFocused = getYFilesModelMapper().isFocused(machine);
		leftAnchor = rightAnchor = false;	//initialize anchor state
		hiddenBackEndsCount = yFilesModelMapper.getHiddenBackEndsCount(machine);

		groupsToCharts.clear();
		processesToCharts.clear();
		roleSet = null;

		//deal with vm info:
		final String actualHostSystemName = machine.getHostSystemName();
		// A reported host name takes precedence over VM types: it becomes the box label and also
		// appears in the details text.
		if (actualHostSystemName != null) {
			vmHostBoxName = actualHostSystemName;
			machineDetailsVMInfo = "This machine is a Virtual Machine - host: " + actualHostSystemName;
		}
		else {
			final Set<VmType> vmTypes = machine.getVmTypes();
			if (vmTypes.isEmpty()) {	//if not a VM, there is no box to draw
				vmHostBoxName = null;
				machineDetailsVMInfo = null;
			}
			else {
				final VmType vmType = vmTypes.iterator().next();	//if multiple then use first
				vmHostBoxName = vmType.getHostLabel();
				machineDetailsVMInfo = "This machine is a " + vmType.getGuestLabel();
			}
		}

		// Only the source list is refreshed here; resetting both flags makes
		// getSortedProcessGroups and getSortedGroupsWithIcons rebuild their order on next use.
		sortedProcessGroups.clear();
		sortedProcessGroupsIsSorted = false;
		sortedGroupsWithIconsIsSorted = false;
		sortedProcessGroups.addAll(machine.getGroups());		//these are now sorted lazily
	}

	/**
	 * Counts boxes from the last setProcessOrGroupBoxes call, including the process boxes inside
	 * expanded groups.
	 */
	public int getVisualProcessBoxCount() {
		return processOrGroupBoxes.size();
	}

	/**
	 * A collapsed machine also reports selected when any of its groups or processes is selected,
	 * since those have no box of their own; an expanded machine counts only its own selection.
	 */
	@Override
	public boolean isSelected() {
		if (getYFilesModelMapper().isSelected(machine)) {
			return true;
		}
		else if (!getYFilesModelMapper().isMachineExpanded(machine)) {
			for (ProcessGroup group:machine.getGroups()) {
				if (getYFilesModelMapper().isSelected(group)) {
					return true;
				}
			}
			for (Process process:machine.getAllProcesses()) {
				if (getYFilesModelMapper().isSelected(process)) {
					return true;
				}
			}
		}
		return false;
	}

	public Iterable<ProcessOrGroupBox> getProcessOrGroupBoxes() {
		return processOrGroupBoxes;
	}
	/**
	 * Any index outside 0 to size minus 1 gives null, so an empty box list yields null for every
	 * index.
	 */
	public ProcessOrGroupBox getProcessOrGroupBox(final int index) {
		if (index>processOrGroupBoxes.size()-1
				|| index < 0) {
			return null;
		}
		return processOrGroupBoxes.get(index);
	}
	/**
	 * @return null if the element's index lies beyond the box list; elements without an index use the first box.
	 */
	public ProcessOrGroupBox getProcessOrGroupBox(final ModelElement modelElement) {
		final Integer index = elementToIndexMap.get(modelElement);
		final int indexInt = index == null ? 0 : index.intValue();

		return indexInt >= processOrGroupBoxes.size() ? null : processOrGroupBoxes.get(indexInt);
	}

	@Override
	public String getText() {
		return machine.getName();
	}

	public IMetric getAppFilteredAverageResponseTimeToClientsMetric() {
		return yFilesModelMapper.getAppFilteredMetricBuilder().getRequestOrResponseArtFrontEnd(machine);
	}

	public IMetric getAppFilteredAverageResponseTimeFromServersMetric() {
		return yFilesModelMapper.getAppFilteredMetricBuilder().getArtBackEnd(machine);
	}

	/**
	 * True only when the snapshot found a non-empty host label, so a VM type whose host label is
	 * empty counts as not a VM.
	 */
	public boolean isVM() {
		return !StringUtils.isEmpty(vmHostBoxName);
	}
	public String getVMHostBoxName() {
		return vmHostBoxName;
	}
	public String getMachineDetailsVMInfo() {
		return machineDetailsVMInfo;
	}

	public int getProcessCount() {
		return machine.getProcessCount();
	}
	/**
	 * Counts every group of the machine, including groups the box layout skips.
	 */
	public int getGroupCount() {
		return machine.getGroups().size();
	}

	public void setElementToIndexMap(
			final Map<ModelElement, Integer> elementToIndexMap) {
		this.elementToIndexMap = elementToIndexMap;
	}

	public void setProcessOrGroupBoxes(
			final ArrayList<ProcessOrGroupBox> processOrGroupBoxes) {
		this.processOrGroupBoxes = processOrGroupBoxes;
	}

	public boolean hasNonAppGroups() {
		return hasNonAppGroups;
	}

	public void setHasNonAppGroups(final boolean hasNonAppGroups) {
		this.hasNonAppGroups = hasNonAppGroups;
	}

	public double getMachineAnchorY() {
		return machineAnchorY;
	}

	public void setMachineAnchorY(final double machineAnchorY) {
		this.machineAnchorY = machineAnchorY;
	}

	public boolean isAgentConnected() {
		return machine.isAgentConnected();
	}

	public boolean isAgentFullVolume() {
		return machine.isAgentFullVolume();
	}

	public boolean isAppEntryPoint() {
		return yFilesModelMapper.getAppContents().isEntryPoint(machine);
	}
	public Machine getMachine() {
		return machine;
	}

	public String getVMName() {
		return machine.getVMName();
	}

	public Set<IPv4> getIPv4s() {
		return machine.getIPv4s();
	}


	@Override
	public ModelElement getModelElement() {
		return getMachine();
	}
	/**
	 * Chooses the node by the configuration string: ClientCloud maps to the mapper's client cloud,
	 * Machine and SharedIp map to this machine, and any other value maps to null.
	 */
	@Override
	public ModelNode getModelNode() {
		if("ClientCloud".equals(getConfiguration())) {
			return getYFilesModelMapper().getClientCloud();
		}
		else if("Machine".equals(getConfiguration())) {
			return getMachine();
		}
		else if("SharedIp".equals(getConfiguration())) {
			return getMachine();
		}
		return null;
	}
	@Override
	public void collectRealizerData(final Y node) {
		// The node must map to a Machine; the cast throws ClassCastException for any other model
		// node type.
		Object nodeObj = getYFilesModelMapper().getModelNode(node);
		final Machine machine = (Machine)nodeObj;
		machineSparkLine = null;
		this.takeMachineSnapshot(machine);
	}

	// Returns the process or group box of the element, or this realizer itself when no boxes were created.
	@Override
	public IVisualBox getVisualBoxForElement(final ModelElement machineOrProcess) {
		if (processOrGroupBoxes.isEmpty()) {
			return this;
		}
		// An element whose stored index lies beyond the list gives null here rather than the
		// realizer.
		final ProcessOrGroupBox box = getProcessOrGroupBox(machineOrProcess);
		return box;
	}

	// return true if there is a machine zone
	public boolean hasZones() {
		return machine.getActiveZoneCount() > 0;
	}

	/**
	 * Pluralizes by count: 3 active zones with the short name zone read This machine has 3 zones,
	 * 1 zone gets no s, and zero gives an empty string.
	 */
	public String getMachineDetailsZonesInfo() {
		final int activeZoneCount = machine.getActiveZoneCount();
		if (activeZoneCount > 0) {
			return "This machine has " + activeZoneCount + " " + machine.getZoneType().getShortName() + (activeZoneCount>1?"s":"");
		}
		else {
			return "";
		}
	}

	public OperatingSystem getOperatingSystem() {
		return machine.getOperatingSystem();
	}

	public int getAttractionCount() {
		return yFilesModelMapper.getAttractionManager().getAttractionCountForMachine(machine);
	}

	public boolean isVMwareHost() {
		return machine.isVMwareHost();
	}

	public boolean isHidingBackEndLinks() {
		return yFilesModelMapper.areBackEndLinksHidden(machine);
	}

	/**
	 * Sorts in place once per snapshot and returns the shared list, so changes a caller makes
	 * persist until the next snapshot.
	 */
	public ArrayList<ProcessGroup> getSortedProcessGroups() {
		if (!sortedProcessGroupsIsSorted) {
			Collections.sort(sortedProcessGroups, new ProcessGroupComparator(yFilesModelMapper));
			sortedProcessGroupsIsSorted = true;
		}
		return sortedProcessGroups;
	}

	/**
	 * Rebuilt from the machine's groups rather than from sortedProcessGroups, keeping only groups
	 * with an icon, then sorted with the same comparator.
	 */
	public ArrayList<ProcessGroup> getSortedGroupsWithIcons() {
		if (!sortedGroupsWithIconsIsSorted) {
			sortedGroupsWithIcons.clear();
			for (final ProcessGroup group:machine.getGroups()) {
				if (group.hasIcon()) {
					sortedGroupsWithIcons.add(group);
				}
			}
			Collections.sort(sortedGroupsWithIcons, new ProcessGroupComparator(yFilesModelMapper));
			sortedGroupsWithIconsIsSorted = true;
		}
		return sortedGroupsWithIcons;
	}

	/**
	 * Prefers the first role icon; without one it falls back to the collector or no-collector
	 * image by agent state, then to the default machine icon when the rules engine has no such
	 * image.
	 */
	public ImageIcon getIconImage() {
		final Map<String, SerializableImage> iconImageMap = RulesEngine.getRulesEngine().getIconImageMap();

		// get the set of role icons
		final Set<ImageIcon> roleIcons = getRoleIcons(1, false);
		if (!roleIcons.isEmpty()) {
			// return the first role icon
			return roleIcons.iterator().next();
		}

		final SerializableImage image = iconImageMap.get(machine.isAgentConnected()?"collector":"no-collector");
		return image!=null ? image.getImageIcon() : AppCenterNodeRenderer.defaultMachineIconImage;
	}

	/**
	 * The set is built once per snapshot from the first call's arguments and returned unchanged
	 * afterwards, so a later call with a larger numRoles or a different filter gets the earlier
	 * result.
	 */
	public Set<ImageIcon> getRoleIcons(final int numRoles, final boolean filterOutNonAppProcesses) {
		if (roleSet == null) {
			roleSet = new LinkedHashSet<ImageIcon>();
			final Map<String, SerializableImage> iconImageMap = RulesEngine.getRulesEngine().getIconImageMap();

			// For each process group, get the set of processes with non-null map icons and sort by precedence
			for (final ProcessGroup group : getSortedGroupsWithIcons()) {
				// Checked per group so the remaining groups are skipped once enough icons are
				// collected.
				if (roleSet.size() >= numRoles) {
					break;
				}
				// see if we need to filter out non-app processes
				if (filterOutNonAppProcesses && ! yFilesModelMapper.getAppContents().intersectsWithProcessGroup(group)) {
					continue;
				}
				else {
					final ArrayList<Process> processList = new ArrayList<Process>(group.getProcessesWithMapIcons(filterOutNonAppProcesses ?
							yFilesModelMapper.getAppContents() : null));
					if (! processList.isEmpty()) {
						// Have list of processes - use min precedence result for a single role, otherwise sort the list
						if (numRoles == 1) {
							Process minPrecedenceProcess =  Collections.min(processList, new ProcessComparator(yFilesModelMapper));
							final SerializableImage serialImage = iconImageMap.get(minPrecedenceProcess.getMapIcon());
							if (serialImage != null) {
								roleSet.add(serialImage.getImageIcon());
							}
						}
						else {	// more than 1 role icon
							Collections.sort(processList, new ProcessComparator(yFilesModelMapper));
							for (final Process process : processList) {
								// Example: with numRoles 2, a first group yielding one icon and a
								// second group yielding two stops after the second group's first
								// icon.
								if (roleSet.size() >= numRoles) {
									break;
								}
								final String iconName = process.getMapIcon();
								if (iconName != null) {
									final SerializableImage serialImage = iconImageMap.get(iconName);
									if (serialImage != null) {
										roleSet.add(serialImage.getImageIcon());
									}
								}
							}
						}
					}
				}
			}
		}
		return roleSet;
	}

	/**
	 * Returns null rather than an empty panel when no role icons exist; otherwise it holds one
	 * transparent label per icon, laid out left to right in set order.
	 */
	public JPanel getRolesImagePanel(final int numRoles, final boolean filterOutNonAppProcesses) {
		final JPanel rolesPanel = new JPanel();	//role icons only panel
		rolesPanel.setOpaque(false);
		rolesPanel.setLayout(new BoxLayout(rolesPanel, BoxLayout.X_AXIS));

		Set<ImageIcon> roleIconSet = getRoleIcons(numRoles, filterOutNonAppProcesses);
		if (roleIconSet.isEmpty()) {
			return null;
		}

		for (final ImageIcon imageIcon : roleIconSet) {
			final JLabel label = new JLabel(imageIcon);
			label.setOpaque(false);
			rolesPanel.add(label);
		}
		return rolesPanel;
	}

	/**
	 * Always shows the agent-state base icon, overlaid with the first role icon from an
	 * app-filtered lookup; that lookup shares the role-icon cache, so an earlier unfiltered call
	 * decides the overlay.
	 */
	public JComponent getMachineIconWithOverlay()
	{
		// get the machine icon
		final Map<String, SerializableImage> iconImageMap = RulesEngine.getRulesEngine().getIconImageMap();
		final SerializableImage image = iconImageMap.get(machine.isAgentConnected()?"collector":"no-collector");
		final ImageIcon icon = image!=null ? image.getImageIcon() : AppCenterNodeRenderer.defaultMachineIconImage;

		final OverlayableMachineIcon machineIcon = new OverlayableMachineIcon(getText(), icon);

		// Get the first role icon if any and set as overlay
		final Set<ImageIcon> roleIconSet = getRoleIcons(1, true);
		if (! roleIconSet.isEmpty())
		{
			machineIcon.addOverlayIcon(roleIconSet.iterator().next());
		}
		return machineIcon;
	}

	public void setIsShowingNonAppGroups(final boolean isShowing) {
		isShowingNonAppGroups = isShowing;
	}

	public boolean isShowingNonAppGroups() {
		return isShowingNonAppGroups;
	}

	@Override
	public boolean allowSelection() {
		return true;
	}
	//Charts by groups
	public ClickableGroupChart getChartForGroup(final ProcessGroup group) {
		if (!groupsToCharts.containsKey(group)) {
			final AppFilteredMetricBuilder appFilteredMetricBuilder = getYFilesModelMapper().getAppFilteredMetricBuilder();
			final BlueChartPanel lineChartPanel = LineChartBuilder.start()
				.data(appFilteredMetricBuilder.getRequestOrResponseArtFrontEnd(group),
						appFilteredMetricBuilder.getArtFrontEndMetricType(group),
						group.getName())
			.borderColor(ZenlaVioColors.PROCESS_CHART_BORDER_COLOR)
			.noSortingNumber().spark();

			groupsToCharts.put(group, new ClickableGroupChart(group, lineChartPanel));
		}
		return groupsToCharts.get(group);
	}

	//Charts by processes:
	public ClickableProcessChart getChartForProcess(final Process process) {
		if (!processesToCharts.containsKey(process)) {
			final AppFilteredMetricBuilder appFilteredMetricBuilder = getYFilesModelMapper().getAppFilteredMetricBuilder();
			final BlueChartPanel lineChartPanel = LineChartBuilder.start()
				.data(appFilteredMetricBuilder.getRequestOrResponseArtFrontEnd(process),
						appFilteredMetricBuilder.getArtFrontEndMetricType(process),
						process.getName())
			.borderColor(ZenlaVioColors.PROCESS_CHART_BORDER_COLOR)
			.noSortingNumber().spark();

			processesToCharts.put(process, new ClickableProcessChart(process, lineChartPanel));
		}
		return processesToCharts.get(process);
	}

	public int getHiddenBackEndsCount() {
		return hiddenBackEndsCount;
	}

	public void setExpansionButtonsVisible(boolean isExpansionButtonsVisible) {
		expansionButtonsVisible = isExpansionButtonsVisible;
	}

	public boolean getExpansionButtonsVisible() {
		return expansionButtonsVisible;
	}
}
