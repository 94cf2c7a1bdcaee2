/*
 * Renders a machine node as a vertical Swing stack: an optional custom label, a rounded machine
 * panel holding a change-detail chart, a column of process and process-group panels and a name
 * box, then an optional VM host box. Heights are computed bottom-up by
 * calcMachineGroupsPanelHeight, calcMachinePanelHeight and calcMachineNodeHeight, and
 * doGetNodeCellRendererComponent runs that chain before sizing anything, so getNodeHeight and the
 * built component agree. One renderer instance is reused across nodes: child panels are cached by
 * box index and rebuilt, and yValuesForAnchors is cleared and refilled on each render, which
 * getToolTipString later reads.
 */
package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ProcessViewRenderer extends ABlueNodeRenderer implements IBlueToolTip {
	// grow/shrink icon image paths
	private static final String growIconPath = "/com/zenlavio/factfinder/ui/resource/plus.png";
	protected static final ImageIcon growIcon = new ImageIcon(ProcessViewRenderer.class.getResource(growIconPath));
	private static final String shrinkIconPath = "/com/zenlavio/factfinder/ui/resource/minus.png";
	protected static final ImageIcon shrinkIcon = new ImageIcon(ProcessViewRenderer.class.getResource(shrinkIconPath));

	// machine node layout parameters
	protected static final int GROW_SHRINK_DIVIDER_HEIGHT = 18;
	protected static final int MAX_ROLES_PER_PANEL = 4;
	protected static final int MACHINE_BOX_WIDTH = 190;
	protected static final int LINE_HEIGHT = 15;
	/**
	 * A standard box is two lines (30 px) and a tall box four lines (60 px); the tall size is
	 * chosen when a scalar value is visible.
	 */
	protected static final int PROCESS_BOX_HEIGHT = LINE_HEIGHT * 2;
	protected static final int PROCESS_BOX_TALL_HEIGHT = LINE_HEIGHT * 4;
	protected static final int PROCESS_GROUP_BOX_HEIGHT = LINE_HEIGHT * 2;
	protected static final int PROCESS_GROUP_BOX_TALL_HEIGHT = LINE_HEIGHT * 4;
	protected static final int PROCESS_BOX_INDENTATION = 10;
	protected static final int ITEM_WIDTH = MACHINE_BOX_WIDTH - 6;
	protected static final int MACHINE_NAME_BOX_HEIGHT = 45;

	/**
	 * Base offset of the machine's edge anchor from the node bottom; both getAnchorFromBottom
	 * variants add 12 when a VM host box is shown, giving 37.
	 */
	private static final int ANCHOR_DISTANCE_FROM_BOTTOM = 25;

	protected static final int SPARKLINE_WIDTH = 34;
	protected static final int SPARKLINE_HEIGHT = 28;
	protected static final int SPARKLINE_HBUFFER = 3;
	protected static final Dimension sparklineDimension = new Dimension(SPARKLINE_WIDTH, SPARKLINE_HEIGHT);

	protected static final Border LABEL_BORDER = new EmptyBorder(0, 0, 0, 5);

	private final MachineProcessGroupsPanel machineProcessGroupsPanel;
	private final RoundedPanel machinePanel;
	private final MachineNameBox machineNameBox;
	private final VMHostBox vmHostBox = new VMHostBox();
	private final CustomMachineLabel customMachineLabel = new CustomMachineLabel();

	/**
	 * Panel caches indexed by box.getIndex(); they only grow, and existing entries are rebuilt in
	 * place on each render.
	 */
	private final ArrayList<ProcessGroupPanel> processGroupBoxes = new ArrayList<ProcessGroupPanel>();
	private final ArrayList<ProcessPanel> processBoxes = new ArrayList<ProcessPanel>();

	/**
	 * Set during each render and read by the no-argument getAnchorFromBottom, so that method
	 * reflects the last node rendered.
	 */
	private boolean isVMHostBoxShowing;

	// overall machine node height calculated based on contents of machine
	protected int machineNodeHeight;
	/**
	 * Divider, groups panel, padding and name box; it excludes the custom label and VM host box,
	 * which calcMachineNodeHeight adds.
	 */
	protected int machinePanelHeight;
	/**
	 * Zero when the machine is collapsed, since no process or group rows are laid out.
	 */
	protected int machineGroupsPanelHeight;

	public ProcessViewRenderer() {
		machineProcessGroupsPanel = new MachineProcessGroupsPanel();
		machinePanel = new MachinePanel();
		machineNameBox = new MachineNameBox();

		setBackground(ZenlaVioColors.TRANSPARENT);
		// Children stack top to bottom in the order added below; the custom label and VM host box
		// are hidden rather than removed, so the order never changes.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		/* These sizes shouldn't need to change, but they're set to match machinePanel size's width */
		customMachineLabel.setAllSizes(new Dimension(MACHINE_BOX_WIDTH, 20));
		// The heights 20 and 17 match the amounts calcMachineNodeHeight adds for a custom label
		// and for a VM.
		vmHostBox.setAllSizes(new Dimension(MACHINE_BOX_WIDTH, 17));

		add(Box.createRigidArea(new Dimension(0, 2)));
		add(customMachineLabel);
		add(machinePanel);
		add(vmHostBox);
		add(Box.createRigidArea(new Dimension(0, 3)));
	}

	@Override
	public JComponent doGetNodeCellRendererComponent(ABlueNodeRealizer realizer, boolean selected) {
		MachineNodeRealizer machineRealizer = (MachineNodeRealizer) realizer;

		// applyLabel reports whether a label applies to this machine, fitted to 185 px.
		if (customMachineLabel.applyLabel(machineRealizer, MACHINE_BOX_WIDTH - 5)) {
			customMachineLabel.setVisible(true);
		}
		else {
			customMachineLabel.setVisible(false);
		}

		// The VM flag is recorded so the collapsed-anchor calculation below and later tooltip
		// checks use the matching 12 px offset.
		if (machineRealizer.isVM()) {
			vmHostBox.setVisible(true);
			vmHostBox.setVm(machineRealizer);
			isVMHostBoxShowing = true;
		}
		else {
			vmHostBox.setVisible(false);
			isVMHostBoxShowing = false;
		}

		// Both panels are emptied because this renderer is reused for every machine node.
		machinePanel.removeAll();
		machineProcessGroupsPanel.removeAll();
		final Iterable<ProcessOrGroupBox> processOrGroupBoxes = machineRealizer.getProcessOrGroupBoxes();
		yValuesForAnchors.clear();// machines nodes built from scratch, so clear the old anchor
											// values

		// power up the height calculation engine
		updatePanelHeights(realizer);

		// Only an expanded machine gets process and group rows; a collapsed one gets just a single
		// anchor.
		boolean machineExpanded = machineRealizer.getYFilesModelMapper().isMachineExpanded(machineRealizer.getMachine());
		if (machineExpanded) {
			// Example: one plain process in one collapsed group with no non-app groups gives
			// groups height 32 + 4 = 36, panel height 18 + 2 + 36 + 2 + 45 = 103, so a non-VM
			// anchor sits at 103 - 10 - 25 = 68.
			int anchorY = (int) (machinePanelHeight - 10 - getAnchorFromBottom(machineRealizer));
			// The machine's own anchor comes first; its right-side flag is whether any back-end
			// machines are hidden.
			yValuesForAnchors.add(new EdgeAnchorLocation(anchorY, machineRealizer.hasLeftAnchor(),
				machineRealizer.getHiddenBackEndsCount() > 0, AnchorType.Regular, machineRealizer.getHiddenBackEndsCount()));

			// Tracks the latest group panel, into which following process boxes are nested, so the
			// sequence must start with a group.
			ProcessGroupPanel panel = null;
			boolean otherComponentsAdded = false;

			for (ProcessOrGroupBox box : processOrGroupBoxes) {
				// Resizing at the top of each iteration lets the previous group grow to include
				// the processes added since it was built.
				if (panel != null) {
					// Size the current group panel to fit its contents
					final Dimension newPreferredSize = panel.calcPreferredSize(machineRealizer);
					panel.setAllSizes(newPreferredSize);
				}

				if (box.getProcessOrGroup() instanceof Process) {
					// Try to reuse the old processBox
					ProcessPanel processPanel;
					// A new panel is appended when the cache has no entry at this index; otherwise
					// the cached one is rebuilt.
					if (processBoxes.size() <= box.getIndex()) {
						processPanel = new ProcessPanel();
						processBoxes.add(processPanel);
					}
					else {
						processPanel = processBoxes.get(box.getIndex());
					}
					final ProcessPanel processBox = processPanel;
					processBox.build(machineRealizer, box);

					panel.addProcessBox(processBox);
					if (box.hasAnchor()) {
						yValuesForAnchors.add(new EdgeAnchorLocation(box));
					}
				}
				else if (box.getProcessOrGroup() instanceof ProcessGroup) {
					// Try to reuse old panel
					ProcessGroupPanel groupPanel;
					if (processGroupBoxes.size() <= box.getIndex()) {
						groupPanel = new ProcessGroupPanel();
						processGroupBoxes.add(groupPanel);
					}
					else {
						groupPanel = processGroupBoxes.get(box.getIndex());
					}
					groupPanel.build(machineRealizer, box);
					panel = groupPanel;
					// The "other components" header is inserted once, just before the first group
					// that is not part of the app.
					if (otherComponentsAdded == false && !box.isInApp()) {
						machineProcessGroupsPanel.add(new OtherComponentsPanel(false));
						otherComponentsAdded = true;
					}
					// Each group panel is wrapped in a transparent horizontal box before being
					// added to the column.
					JPanel wrapperPanel = new JPanel();
					wrapperPanel.setOpaque(false);
					wrapperPanel.setLayout(new BoxLayout(wrapperPanel, BoxLayout.X_AXIS));
					wrapperPanel.add(panel);

					machineProcessGroupsPanel.add(Box.createRigidArea(itemVGap));
					machineProcessGroupsPanel.add(wrapperPanel);
					if (box.hasAnchor()) {
						yValuesForAnchors.add(new EdgeAnchorLocation(box));
					}
				}
				else {
					// Only Process and ProcessGroup items are supported; anything else aborts
					// rendering.
					throw new IllegalStateException();
				}
			}
			// The in-loop sizing runs only when another item follows, so the final group needs
			// sizing here.
			if (panel != null) {
				// Size the last group panel to fit its contents
				final Dimension newPreferredSize = panel.calcPreferredSize(machineRealizer);
				panel.setAllSizes(newPreferredSize);
			}

			// Trailing panel for the non-app groups that are currently hidden
			if (machineRealizer.hasNonAppGroups() && !machineRealizer.isShowingNonAppGroups()) {
				// calcMachineGroupsPanelHeight reserves 18 px for an "other components" row
				// whenever hasNonAppGroups is true.
				machineProcessGroupsPanel.add(new OtherComponentsPanel(true));
			}
		}
		else {
			// The collapsed anchor uses the no-argument getAnchorFromBottom, which depends on
			// isVMHostBoxShowing set above; an app entry point takes its anchor type from the
			// app-filtered metric builder.
			yValuesForAnchors.add(new EdgeAnchorLocation((int) (getNodeHeight(machineRealizer) - 10 - getAnchorFromBottom()),
				machineRealizer.hasLeftAnchor(), machineRealizer.hasRightAnchor(), machineRealizer.isAppEntryPoint() ? machineRealizer
					.getYFilesModelMapper().getAppFilteredMetricBuilder().getAnchorType() : AnchorType.Regular, machineRealizer
					.getHiddenBackEndsCount()));
		}

		/* machine chart */
		MachineChangeDetailPanel panel = new MachineChangeDetailPanel(machineRealizer);
		// The chart is pinned to its preferred size so the box layout cannot stretch it.
		BlueSwingUtilities.setAllSizes(panel, panel.getPreferredSize());
		machinePanel.add(panel);

		// Width is 187 px, slightly narrower than the 190 px machine box.
		BlueSwingUtilities.setAllSizes(machineProcessGroupsPanel, new Dimension(MACHINE_BOX_WIDTH - 3,
			machineGroupsPanelHeight));
		machinePanel.add(machineProcessGroupsPanel);

		// True when non-app groups are currently hidden; the name box receives this value.
		boolean showNonAppGroups = !MachineRendererUtils.isShowingNonAppGroups(machineRealizer.getYFilesModelMapper(),
			machineRealizer.getMachine());
		machineNameBox.setMachine(machineRealizer, showNonAppGroups);

		// Inside machinePanel the order is chart, groups column, then name box.
		machinePanel.setAllSizes(new Dimension(MACHINE_BOX_WIDTH, machinePanelHeight));
		nodeName = machineRealizer.getText();
		machinePanel.add(machineNameBox);

		setAllSizes(new Dimension(MACHINE_BOX_WIDTH, machineNodeHeight));
		// Textures are optional; machines with any trace data use the second metal texture.
		if (useTextures) {
			if (machineRealizer.getMachine().hasAnyKindOfTraceData()) {
				machinePanel.setTexture(RoundedPanel.getMetal2(), 1f);
			}
			else {
				machinePanel.setTexture(RoundedPanel.getMetal(), 1f);
			}
		}
		else {
			machinePanel.setBackground(ZenlaVioColors.COLOR_MACHINE_BACKGROUND);
		}

		return this;
	}

	@Override
	public double getNodeHeight(ABlueNodeRealizer realizer) {
		// Recomputes the height chain on every call, overwriting the height fields used by the
		// next render.
		updatePanelHeights(realizer);
		return machineNodeHeight;
	}

	protected void updatePanelHeights(ABlueNodeRealizer realizer) {
		calcMachineNodeHeight((MachineNodeRealizer) realizer);
	}

	protected void calcMachineNodeHeight(MachineNodeRealizer realizer) {
		calcMachinePanelHeight(realizer);

		// Example: a VM with a custom label and a collapsed panel gives 3 + 20 + 67 + 17 + 3 =
		// 110.
		machineNodeHeight = 3;

		// Either source of a custom label reserves the 20 px row the label is sized to.
		if (realizer.yFilesModelMapper.getCustomMachineLabel(realizer.getMachine()) != null
			|| realizer.getMachine().getRulesCustomLabel() != null) machineNodeHeight += 20;

		machineNodeHeight += machinePanelHeight;

		if (realizer.isVM()) machineNodeHeight += 17;

		machineNodeHeight += 3;
	}

	protected void calcMachinePanelHeight(MachineNodeRealizer realizer) {
		calcMachineGroupsPanelHeight(realizer);

		// The 18 px grow/shrink divider is followed by a 2 px gap.
		machinePanelHeight = GROW_SHRINK_DIVIDER_HEIGHT;
		machinePanelHeight += 2;

		machinePanelHeight += machineGroupsPanelHeight;
		machinePanelHeight += 2; // padding
		// A collapsed machine has a zero groups height, so the panel is 18 + 2 + 0 + 2 + 45 = 67
		// px.
		machinePanelHeight += MACHINE_NAME_BOX_HEIGHT;
	}

	/**
	 * Rows cost their box height plus 2; a group uses the tall height only when collapsed with a
	 * visible scalar, and an expanded group adds 2 more. Example: an expanded group with two plain
	 * processes gives 34 + 32 + 32 + 4 = 102.
	 */
	protected void calcMachineGroupsPanelHeight(MachineNodeRealizer realizer) {
		machineGroupsPanelHeight = 0;

		int rolesShowing = 0;

		boolean machineExpanded = realizer.getYFilesModelMapper().isMachineExpanded(realizer.getMachine());
		if (machineExpanded) {
			Object pgb = null;
			for (ProcessOrGroupBox box : realizer.getProcessOrGroupBoxes()) {
				if (box.getProcessOrGroup() instanceof Process) {
					// A Process
					final Process processOrGroup = (Process) box.getProcessOrGroup();
					machineGroupsPanelHeight += (realizer.getYFilesModelMapper().isScalarVisible(processOrGroup) ? PROCESS_BOX_TALL_HEIGHT
						: PROCESS_BOX_HEIGHT) + 2;
				}
				else if (box.getProcessOrGroup() instanceof ProcessGroup) {
					final ProcessGroup processOrGroup = (ProcessGroup) box.getProcessOrGroup();
					// A Process Group
					final boolean groupExpanded = realizer.getYFilesModelMapper().isGroupExpanded(processOrGroup);
					machineGroupsPanelHeight += (!groupExpanded && realizer.getYFilesModelMapper()
						.isScalarVisible(processOrGroup) ? PROCESS_GROUP_BOX_TALL_HEIGHT : PROCESS_GROUP_BOX_HEIGHT) + 2;
					if (groupExpanded) {
						machineGroupsPanelHeight += 2;
					}
				}
				else {
					throw new IllegalStateException();
				}
			}
			// The 18 px is for the "other components" row; the final 4 px is bottom padding.
			if (realizer.hasNonAppGroups()) machineGroupsPanelHeight += 18;
			machineGroupsPanelHeight += 4;
		}
	}

	@Override
	public double getNodeWidth() {
		// The node is 10 px wider than the 190 px machine box, so it is 200 px.
		return MACHINE_BOX_WIDTH + 10;
	}

	protected static ImageIcon getPlusMinusIcon(boolean isExpanded) {
		return isExpanded ? growIcon : shrinkIcon;
	}

	/**
	 * Items report the standard two-line process box height of 30 px.
	 */
	@Override
	public int getItemHeight() {
		return PROCESS_BOX_HEIGHT;
	}

	protected boolean isShowingNonAppGroups(YFilesModelMapper modelMapper, Machine machine) {
		return MachineRendererUtils.isShowingNonAppGroups(modelMapper, machine);
	}

	@Override
	protected double getAnchorFromBottom() {
		// Depends on render state, so it is only correct for the most recently rendered node.
		double anchorY = ANCHOR_DISTANCE_FROM_BOTTOM;
		if (isVMHostBoxShowing) anchorY += 12.0;
		return anchorY;
	}

	@Override
	public double getAnchorFromBottom(ABlueNodeRealizer realizer) {
		// Derives the offset from the realizer itself, independent of which node was rendered
		// last.
		MachineNodeRealizer machineRealizer = (MachineNodeRealizer) realizer;
		int anchorY = ANCHOR_DISTANCE_FROM_BOTTOM;
		if (machineRealizer.isVM()) anchorY += 12;
		return anchorY;
	}

	@Override
	public String getToolTipString(Point2D pointOnNodeRenderer) {
		// Only the rightmost 20 px (x > 180) is checked; y must fall within the 14 px below an
		// anchor that hides back ends. A count of 1 gives "1 Hidden Back-end Machine", and 3 gives
		// "3 Hidden Back-end Machines".
		if (pointOnNodeRenderer.getX() > getNodeWidth() - 20) {
			for (EdgeAnchorLocation locationAnchor : yValuesForAnchors)
				if (locationAnchor.hiddenBackEndsCount > 0 && pointOnNodeRenderer.getY() > (locationAnchor.anchorYValue)
					&& pointOnNodeRenderer.getY() < (locationAnchor.anchorYValue + 14))
					return locationAnchor.hiddenBackEndsCount + " Hidden Back-end Machine"
						+ ((locationAnchor.hiddenBackEndsCount == 1) ? "" : "s");
		}
		// Null means no tooltip at this point.
		return null;
	}

	@Override
	public JToolTip getToolTipComponent(JComponent rendererComponent) {
		return super.createToolTip();
	}
	
}
