package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.appex.AppExplorerPopupMode;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.TextUtils;
import com.zenlavio.ms.server.Globals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;

/**
 * The UI which renders a Process Group in a Machine Map.
 */
public class ProcessGroupPanel extends AProcessOrGroupPanel
{

	/**
	 * The JPanel holding the group's +/- and its Processes
	 */
	private JPanel groupPanel = new JPanel();

	/** The number of member processes */
	private int processPanelCount = 0;

	/** the cumulative height of the processes */
	private int totalProcessPanelHeight = 0;

	/** The width of the group */
	private int itemWidth = 184;

	/** The most recently added process panel. */
	private ProcessPanel lastAddedProcessPanel = null;

	/** The chart. */
	private ClickableGroupChart chartPanel;

	/** The label on the group box containing the +/- polygon */
	private static class ExpandGroupLabel extends JLabel implements IBlueSingleClick, IBlueToolTip, IBlueSelection
	{

		/** The {@link ProcessGroup} */
		private final ProcessGroup pg;

		/** Expand or collapse */
		private final boolean expand;

		/**
		 * Constructor.
		 * 
		 * @param pg the {@link ProcessGroup}
		 * @param expand expand or collapse
		 */
		public ExpandGroupLabel(ProcessGroup pg, boolean expand)
		{
			// The icon and tooltip follow the action a click performs, not the group's current
			// state.
			super(ProcessViewRenderer.getPlusMinusIcon(expand));
			this.pg = pg;
			this.expand = expand;
		}

		/**
		 * see super's api.
		 * 
		 * @see com.zenlavio.factfinder.ui.map.render.IBlueToolTip#getToolTipString(java.awt.geom.Point2D)
		 */
		@Override
		public String getToolTipString(Point2D logicalPoint)
		{
			return (expand ? "Show" : "Hide") + " processes";
		}

		/**
		 * see super's api.
		 * 
		 * @see javax.swing.JComponent#createToolTip()
		 */
		@Override
		public JToolTip getToolTipComponent(JComponent sourceComponent)
		{
			return super.createToolTip();
		}

		/**
		 * see super's api.
		 * 
		 * @see com.zenlavio.factfinder.ui.map.render.IBlueSingleClick#singleClickAction(com.zenlavio.factfinder.model.ModelElement,
		 *      com.zenlavio.factfinder.ui.map.ABlueAppMap)
		 */
		@Override
		public void singleClickAction(ModelElement element, ABlueAppMap map)
		{
			YFilesModelMapper mapper = map.getYFilesModelMapper();
			// Only the mapper's flag changes here. build and getBoxHeight read the state back from
			// the mapper, so the panels change only after the scheduled relayout.
			mapper.setExpandedGroup(pg, expand);
			map.relayoutGraphLater();

		}

		/**
		 * see super's api.
		 * 
		 * @see com.zenlavio.factfinder.ui.map.render.IBlueSelection#selectionAction(com.zenlavio.factfinder.ui.map.ABlueAppMap)
		 */
		@Override
		public void selectionAction(ABlueAppMap map)
		{
		}

	}

	/**
	 * Instantiates a new process group panel.
	 */
	public ProcessGroupPanel()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(true);

		groupPanel.setLayout(new BoxLayout(groupPanel, BoxLayout.X_AXIS));
		// Right alignment matches ProcessPanel, so header and process rows line up in this
		// vertical BoxLayout.
		groupPanel.setAlignmentX(1.0f);

		groupPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));

		groupPanel.setOpaque(true);

		namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.Y_AXIS));
		namePanel.setOpaque(false);
		namePanel.setAlignmentY(0.0f);

		nameLine1.setLayout(new BoxLayout(nameLine1, BoxLayout.X_AXIS));
		nameLine1.setAlignmentY(0.0f);
		nameLine1.setOpaque(false);

		scalarPanel.setLayout(new BoxLayout(scalarPanel, BoxLayout.X_AXIS));
		scalarPanel.setOpaque(false);

		nameLine2.setLayout(new BoxLayout(nameLine2, BoxLayout.X_AXIS));
		nameLine2.setAlignmentY(0.0f);
		nameLine2.setOpaque(false);

		namePanel.add(nameLine1);
		namePanel.add(scalarPanel);
		namePanel.add(nameLine2);

		add(groupPanel);
	}

	/**
	 * see super's API.
	 * 
	 * @see com.zenlavio.factfinder.ui.map.render.AProcessOrGroupPanel#build(com.zenlavio.factfinder.ui.map.render.MachineNodeRealizer,
	 *      com.zenlavio.factfinder.ui.map.render.ProcessOrGroupBox)
	 */
	@Override
	public void build(MachineNodeRealizer realizer, ProcessOrGroupBox box)
	{
		try
		{
			super.build(realizer, box);

			ProcessGroup pg = (ProcessGroup) getProcessOrGroup();

			// Reset so that a rebuild does not count earlier process panels; addProcessBox
			// accumulates them afterwards.
			processPanelCount = 0;
			totalProcessPanelHeight = 0;

			// Adding a component that is already a child removes it first, so this leaves one
			// header, placed after any existing children.
			add(groupPanel);

			// Without removeAll, a second build would append a second +/- label and chart to the
			// header.
			groupPanel.removeAll();

			boolean expanded = realizer.getYFilesModelMapper().isGroupExpanded(pg);
			// The label carries the opposite of the current state, so clicking an expanded group
			// collapses it and vice versa.
			ExpandGroupLabel egLabel = new ExpandGroupLabel(pg, !expanded);
			egLabel.setAlignmentY(0.0f);

			groupPanel.add(egLabel);

			if (isSparkLineVisible())
			{
				createGroupChart(pg, realizer);
				groupPanel.add(chartPanel);
				groupPanel.add(Box.createHorizontalStrut(2));
			}

			groupPanel.add(namePanel);
			groupPanel.add(Box.createHorizontalGlue());

			JLabel nameLabel = new BlueLabel(pg.getName()).bold().fontSize(11.0f);
			nameLabel.setBorder(ProcessViewRenderer.LABEL_BORDER);
			getLine1().add(nameLabel);
			getLine1().add(Box.createHorizontalGlue());

			// Shown only while collapsed; when expanded, the member ProcessPanels can show their
			// own scalars.
			if (isScalarVisible() == true && !expanded)
			{
				ScalarLabel scalarLabel = new ScalarLabel(isBottleneck());
				// Formatted in the default locale, so 12345 becomes "12,345 ms" in a US locale.
				NumberFormat nf = NumberFormat.getInstance();
				scalarLabel.setText(nf.format(getScalar()) + " ms");
				getScalarPanel().add(scalarLabel);
			}

			getLine2().add(Box.createHorizontalGlue());

			boolean somethingNewGoingOn = false;

			// Both start true and are cleared by the first process that is not faded (or not new).
			boolean shutdownOrNewGoingOn = true;
			boolean newGoingOn = true;

			boolean groupHasRealProcesses = false;

			// The shutdown (or new) icon is only shown if all visible processes
			// are faded (or new) and not all of them are placeholders.
			// Otherwise any faded or new process shows the group changes icon.

			Set<Process> visibleProcesses = pg.getProcessesVisibleForMap();
			// After the loop this is true only when the set is non-empty and every visible process
			// is a placeholder.
			if (visibleProcesses.size() > 0)
			{
				groupHasRealProcesses = true;
			}

			for (Process pr : visibleProcesses)
			{

				if (pr.indicatesAsFaded())
				{
					somethingNewGoingOn = true;
				}
				else
				{
					shutdownOrNewGoingOn = false;
				}
				if (pr.indicatesAsNew())
				{
					somethingNewGoingOn = true;
				}
				else
				{
					newGoingOn = false;
				}

				// stays set only while every process seen so far is a placeholder
				if (groupHasRealProcesses == true)
				{
					if (!pr.isPlaceholderProcess())
					{
						groupHasRealProcesses = false;
					}
				}
			}

			// Precedence is shutdown, then new, then changes. With no visible processes both flags
			// stay true and groupHasRealProcesses stays false, so an empty group shows the
			// shutdown icon. If every visible process is a placeholder, only the changes icon can
			// appear.
			if (shutdownOrNewGoingOn == true && groupHasRealProcesses == false)
			{
				getLine2().add(Box.createRigidArea(ProcessViewRenderer.itemHGap));
				getLine2().add(new JLabel(ABlueNodeRenderer.shutdownIcon));
			}
			else if (newGoingOn == true && groupHasRealProcesses == false)
			{
				getLine2().add(Box.createRigidArea(ProcessViewRenderer.itemHGap));
				getLine2().add(new JLabel(ABlueNodeRenderer.newIcon));
			}
			else if (somethingNewGoingOn == true)
			{

				getLine2().add(Box.createRigidArea(ProcessViewRenderer.itemHGap));
				getLine2().add(new JLabel(ABlueNodeRenderer.groupChangesIcon));
			}

			// The pool icon appears only when findSingletonProcess returns a process that is a
			// pool.
			Process singleton = pg.findSingletonProcess();

			if (singleton != null && singleton.isProcessPool())
			{
				getLine2().add(Box.createRigidArea(ProcessViewRenderer.itemHGap));
				getLine2().add(new JLabel(ABlueNodeRenderer.processPoolIcon));
			}

			// failed group links are currently not indicated
			boolean groupFailing = false;

			if (groupFailing)
			{
				this.setBorder(new ProcessBoxBorder(ZenlaVioColors.EDGE_FAILED_COLOR, ABlueEdgeRealizer.FAILED_LINE_1));
			}
			else
			{
				this.setBorder(new ProcessBoxBorder(Color.BLACK, ABlueEdgeRealizer.FAILED_LINE_2));
			}

			boolean selectedViaGroupItself = realizer.getYFilesModelMapper().isSelected(pg);

			boolean groupIsBeingSelected = false;

			// A group is highlighted when it is selected itself or, while collapsed, when any of
			// its visible processes is selected.
			if (selectedViaGroupItself)
			{
				groupIsBeingSelected = true;
			}

			else if (!expanded == true)
			{
				// a collapsed group is highlighted if any of its processes is selected
				for (Process pr : visibleProcesses)
				{
					if (realizer.getYFilesModelMapper().isSelected(pr))
					{
						groupIsBeingSelected = true;
						break;
					}
				}
			}

			setHighlighted(groupIsBeingSelected);

			nameLabel.setForeground(ZenlaVioColors.COLOR_GROUP_NAME);

			if (box.isInApp())
			{
				// Is it highlight-able?
				if (!expanded == true && isBottleneck())
				{
					// The bottleneck background applies only to a collapsed group; an expanded
					// bottleneck group gets the in-app colour.
					setBackground(ZenlaVioColors.COLOR_GROUP_BOTTLENECK_BACKGROUND);
				}
				else
				{
					setBackground(ZenlaVioColors.COLOR_GROUP_INAPP_BACKGROUND);
				}
			}
			else
			{
				setBackground(ZenlaVioColors.COLOR_GROUP_NONAPP_BACKGROUND);
			}

			// Keep these heights in step with getBoxHeight, which uses 62 and 30 for the same two
			// cases.
			BlueSwingUtilities.setAllSizes(groupPanel, new Dimension(itemWidth, !expanded == true && isScalarVisible() == true
					? 62
					: 30));
			BlueSwingUtilities.setAllSizes(getLine1(), new Dimension(getNameWidth(), 15));

			TextUtils.elideLabel(nameLabel, getNameWidth());
		}
		catch (Exception exc)
		{
			Globals.Log.error("Exception rendering process group node", exc);
		}
	}

	/**
	 * Use data from the ProcessGroup to determine if it's a bottleneck
	 * 
	 * @return boolean
	 */
	public boolean isBottleneck()
	{
		return yFilesModelMapper.isBottleneck((ProcessGroup) getProcessOrGroup());
	}

	/**
	 * @return boolean
	 */
	public boolean isScalarVisible()
	{
		return yFilesModelMapper.isScalarVisible((ProcessGroup) getProcessOrGroup());
	}

	/**
	 * @return the running scalar
	 */
	public int getScalar()
	{
		return yFilesModelMapper.getScalar((ProcessGroup) getProcessOrGroup());
	}

	/**
	 * Adds a new panel for a Process in the Group
	 * 
	 * @param procBox ProcessPanel
	 */
	public void addProcessBox(ProcessPanel procBox)
	{
		// Only the most recently added panel keeps lastInGroup set, so panels must be added in
		// display order.
		if (lastAddedProcessPanel != null)
		{
			lastAddedProcessPanel.setLastInGroup(false);
		}

		lastAddedProcessPanel = procBox;
		lastAddedProcessPanel.setLastInGroup(true);

		add(Box.createRigidArea(ProcessViewRenderer.itemVGap));
		add(procBox);
		processPanelCount++;
		// Only getBoxHeight is summed; the rigid gap added above is not counted.
		totalProcessPanelHeight += procBox.getBoxHeight();
	}

	/**
	 * Calculated the preferred size. If the group is expanded the size includes all of the collapsed group height and all of
	 * the children.
	 * 
	 * @return the preferred size Dimension
	 */
	public Dimension calcPreferredSize(MachineNodeRealizer realizer)
	{
		int boxHeight = getBoxHeight(realizer);

		Dimension size = new Dimension(itemWidth, boxHeight);

		return size;
	}

	/**
	 * Calculates the height of the group including any expanded children processes
	 * 
	 * @return the int box height
	 */
	public int getBoxHeight(MachineNodeRealizer realizer)
	{
		int height = 0;

		ProcessGroup group = (ProcessGroup) getProcessOrGroup();

		boolean expanded = realizer.getYFilesModelMapper().isGroupExpanded(group);

		// Examples: collapsed with scalar gives 62. Expanded with three ProcessPanels of 32 each
		// gives 30 + 96 + 2 = 128. Only panels added since the last build are counted.
		height += !expanded == true && isScalarVisible() == true ? 62
				: 30;

		if (expanded)
		{
			height += totalProcessPanelHeight + ((processPanelCount - 1) * 0);
			height += 2;
		}

		return height;
	}

	@Override
	protected int getNameWidth()
	{
		// This is the same arithmetic as ProcessPanel.getNameWidth. For a 16-pixel growIcon: 171 -
		// 16 - 34 - 3 = 118.
		int width = 171 - ProcessViewRenderer.growIcon.getIconWidth();

		// size of "+" or "-" button in group
		width -= 34;

		// size of right border
		width -= 3;

		return width;
	}

	/**
	 * see super's api.
	 * 
	 * @see com.zenlavio.factfinder.ui.map.render.AProcessOrGroupPanel#getToolTipComponent(javax.swing.JComponent)
	 */
	@Override
	public JToolTip getToolTipComponent(JComponent sourceComponent)
	{
		return super.createToolTip();
	}

	/**
	 * see super's api.
	 * 
	 * @see com.zenlavio.factfinder.ui.map.render.AProcessOrGroupPanel#getToolTipString(java.awt.geom.Point2D)
	 */
	@Override
	public String getToolTipString(Point2D logicalPoint)
	{
		return super.getToolTipString(logicalPoint);
	}

	/**
	 * see super's api.
	 * 
	 * @see com.zenlavio.factfinder.ui.map.render.AProcessOrGroupPanel#getContextMenu(com.zenlavio.factfinder.ui.map.ABlueAppMap)
	 */
	@Override
	public JPopupMenu getContextMenu(ABlueAppMap map)
	{
		// datasets stays null when no sparkline chart has been built.
		List datasets = null;

		if (chartPanel != null)
		{
			datasets = chartPanel.getChart().getChartBuilder().getDatasetBuilders(true);
		}
		return new AppExplorerPopupMode((AppExplorerAppMap) map).getProcessGroupPopup((ProcessGroup) getProcessOrGroup(), datasets,
				!isSparkLineVisible());
	}

	/**
	 * see super's api.
	 * 
	 * @see com.zenlavio.factfinder.ui.map.render.AProcessOrGroupPanel#selectionAction(com.zenlavio.factfinder.ui.map.ABlueAppMap)
	 */
	@Override
	public void selectionAction(ABlueAppMap map)
	{
		YFilesModelMapper mapper = map.getYFilesModelMapper();

		// Selection is exclusive: everything else is deselected before this group is selected.
		mapper.clearAllFormsOfSelectionForEverythingEveryWhere();
		mapper.setSelected(getProcessOrGroup(), true);
	}

	@Override
	public boolean isOpaque()
	{
		return true;
	}

	@Override
	public void setBackground(Color c)
	{
		super.setBackground(c);

		// groupPanel is still null if this runs from a superclass constructor, before this class's
		// field initializers.
		if (groupPanel != null)
		{
			groupPanel.setBackground(c);
		}

	}

	protected void createGroupChart(ProcessGroup group, MachineNodeRealizer machineRealizer)
	{
		chartPanel = machineRealizer.getChartForGroup(group);

		// Top alignment matches the +/- label and namePanel, which also use alignment Y 0.
		chartPanel.setAlignmentY(0.0f);

		BlueSwingUtilities.setAllSizes(chartPanel, ProcessViewRenderer.sparklineDimension);
	}

}
