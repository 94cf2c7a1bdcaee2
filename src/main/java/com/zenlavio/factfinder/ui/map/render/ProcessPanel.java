package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.data.PropertyMap;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.appex.AppExplorerPopupMode;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.TextUtils;
import com.zenlavio.ms.server.Globals;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;

/**
 * The UI which renders a Process in a Machine Map. Note: nameLine2 shares the namePanel with
 * the larger nameLine1
 */
public class ProcessPanel extends AProcessOrGroupPanel
{

	/** Whether this is the last process panel in its group */
	private boolean lastInGroup;

	/** The chart. */
	private ClickableProcessChart chartPanel;

	/** The label to show the instrumented process icon */
	private static class InstrumentedProcessLabel extends JLabel implements IBlueToolTip
	{

		/**
		 * Constructor.
		 * 
		 * @param process the {@link Process}
		 */
		InstrumentedProcessLabel(Process process)
		{
			// The tooltip is computed once, here; later property changes are not reflected.
			super(ABlueNodeRenderer.activeCollectorIcon);
			PropertyMap pm = process.getPropertyMapMerged();

			// The text is HTML, and property values are appended into it as-is.
			StringBuilder buf = new StringBuilder("<html>Configured for transaction monitoring with FactFinder.<br>");

			// Only one source supplies the details, in priority order: BluechannelIdentity, then
			// the Apache module, then the Java agent release and build lines.
			if (pm.containsKey("BluechannelIdentity"))
			{
				buf.append(pm.getOrEmpty("BluechannelIdentity"));
			}
			else
			{

				if (processHasZenlaVioModule(process) == true)
				{
					buf.append("ZenlaVio Apache Module");
				}
				else
				{
					if (pm.containsKey("JavaAgent.Com-Zenlavio-Release-String"))
					{
						buf.append("Release: ");
						buf.append(pm.getOrEmpty("JavaAgent.Com-Zenlavio-Release-String"));
						buf.append("<br/>");
					}

					if (pm.containsKey("JavaAgent.Com-Zenlavio-BuildID"))
					{
						buf.append("BuildID: ");
						buf.append(pm.getOrEmpty("JavaAgent.Com-Zenlavio-BuildID"));
						buf.append("<br/>");
					}
				}
			}

			setToolTipText(buf.toString());
		}

		/**
		 * @param process the {@link Process}
		 * @return is this process an instrumented java process?
		 */
		public static boolean processHasZenlaVioBci(Process process)
		{
			return process.hasPropertyMapValues("JavaAgent.Com-Zenlavio-Release-String");
		}

		/**
		 * @param process the {@link Process}
		 * @return is this process an instrumented web server process?
		 */
		public static boolean processHasZenlaVioModule(Process process)
		{
			// Module values are compared to "zenlavio" ignoring case, and one match suffices.
			if (process.hasPropertyMapValues("Module") == false)
			{
				return false;
			}

			for (String curModuleName : process.getPropertyMapValues("Module"))
			{
				if (curModuleName.equalsIgnoreCase("zenlavio") == true)
				{
					return true;
				}
			}

			return false;

		}

		/**
		 * @param process the {@link Process}
		 * @return if the "BluechannelIdentity" key is present in its propertyMap data
		 */
		public static boolean processHasBluechannelIdentity(Process process)
		{
			return process.hasPropertyMapValues("BluechannelIdentity");
		}

		/**
		 * @param process the {@link Process}
		 * @return is this process an instrumented process, which is an instrumented java process or web server process
		 */

		public static boolean isInstrumentedProcess(Process process)
		{
			// Any one of the three checks shows the label; the constructor decides which text it
			// carries.
			boolean instrumentedProcess = processHasBluechannelIdentity(process) == true || processHasZenlaVioBci(process) == true
					|| processHasZenlaVioModule(process);
			return instrumentedProcess;
		}

		/**
		 * see super's api.
		 * 
		 * @see com.zenlavio.factfinder.ui.map.render.IBlueToolTip#getToolTipString(java.awt.geom.Point2D)
		 */
		@Override
		public String getToolTipString(Point2D logicalPoint)
		{
			return getToolTipText();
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

	}

	/**
	 * Instantiates a new process panel.
	 * 
	 */
	public ProcessPanel()
	{
		// Right alignment matches the group header row, so they line up in the group's vertical
		// BoxLayout.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setOpaque(true);
		setAlignmentX(1.0f);

		namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.Y_AXIS));
		namePanel.setOpaque(false);

		nameLine1.setLayout(new BoxLayout(nameLine1, BoxLayout.X_AXIS));
		nameLine1.setOpaque(false);

		scalarPanel.setLayout(new BoxLayout(scalarPanel, BoxLayout.X_AXIS));
		scalarPanel.setOpaque(false);

		nameLine2.setLayout(new BoxLayout(nameLine2, BoxLayout.X_AXIS));
		nameLine2.setOpaque(false);

		namePanel.add(nameLine1);
		namePanel.add(scalarPanel);
		namePanel.add(nameLine2);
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

			Process process = (Process) getProcessOrGroup();

			if (isSparkLineVisible())
			{
				createProcessChart(process, realizer);
				// This leaves 10 px before the chart and 2 px between the chart and the name.
				add(Box.createHorizontalStrut(10));
				add(chartPanel);
				add(Box.createHorizontalStrut(2));
			}

			add(namePanel);
			add(Box.createHorizontalGlue());

			JLabel nameLabel = new JLabel(process.getName());
			nameLabel.setBorder(ProcessViewRenderer.LABEL_BORDER);
			nameLabel.setFont(nameLabel.getFont().deriveFont(Font.PLAIN, 11.0f));

			getLine1().add(nameLabel);
			getLine1().add(Box.createHorizontalGlue());

			if (isScalarVisible())
			{
				ScalarLabel scalarLabel = new ScalarLabel(isBottleneck());
				NumberFormat nf = NumberFormat.getInstance();
				scalarLabel.setText(nf.format(getScalar()) + " ms");
				getScalarPanel().add(scalarLabel);
			}

			getLine2().add(Box.createHorizontalGlue());

			// The shutdown icon takes precedence over the new icon, and placeholder processes show
			// neither.
			if (process.isFaded() && !process.isPlaceholderProcess())
			{
				getLine2().add(new JLabel(ProcessViewRenderer.shutdownIcon));
			}
			else if (process.isNew() && !process.isPlaceholderProcess())
			{
				getLine2().add(new JLabel(ProcessViewRenderer.newIcon));
			}

			if (process.isProcessPool())
			{
				getLine2().add(Box.createRigidArea(ProcessViewRenderer.itemHGap));
				getLine2().add(new JLabel(ProcessViewRenderer.processPoolIcon));

			}

			if (InstrumentedProcessLabel.isInstrumentedProcess(process))
			{
				getLine2().add(Box.createRigidArea(ProcessViewRenderer.itemHGap));
				InstrumentedProcessLabel activeCollectorLabel = new InstrumentedProcessLabel(process);
				getLine2().add(activeCollectorLabel);
			}

			// Do any of this node's Links have failed connections?
			boolean processFailing = false;

			// One failed link on any visible incoming link is enough to mark the process failing.
			// Links that are not visual are ignored.
			for (CompositeLink link : process.getInCompositeLinksToEffectiveProcess())
			{
				if (realizer.getYFilesModelMapper().isLinkActuallyVisual(link))
				{
					if (link.areAnyFailed())
					{
						processFailing = true;
					}
				}
			}

			if (processFailing)
			{
				setBorder(new ProcessBoxBorder(ZenlaVioColors.EDGE_FAILED_COLOR, ABlueEdgeRealizer.FAILED_LINE_1));
			}
			else
			{
				// A non-failing process has no border at all, unlike a group, which always gets
				// one.
				setBorder(null);
			}

			setHighlighted(realizer.getYFilesModelMapper().isSelected(process));

			if (box.isInApp())
			{
				// Is it highlight-able?
				if (isBottleneck())
				{
					setBackground(ZenlaVioColors.COLOR_PROCESS_BOTTLENECK_BACKGROUND);
				}
				else
				{
					setBackground(ZenlaVioColors.COLOR_PROCESS_INAPP_BACKGROUND);
				}
			}
			else
			{
				setBackground(ZenlaVioColors.COLOR_PROCESS_NONAPP_BACKGROUND);
			}

			nameLabel.setForeground(ZenlaVioColors.COLOR_PROCESS_NAME);

			BlueSwingUtilities.setAllSizes(getLine1(), new Dimension(getNameWidth(), 15));

			TextUtils.elideLabel(nameLabel, getNameWidth());

			// Keep these sizes in step with getBoxHeight, which adds 2 to these heights.
			setAllSizes(new Dimension(173, isScalarVisible() ? ProcessViewRenderer.PROCESS_BOX_TALL_HEIGHT
					: ProcessViewRenderer.PROCESS_BOX_HEIGHT));
		}
		catch (Exception exc)
		{
			Globals.Log.error("Exception rendering process node", exc);
		}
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
	 * Use data from the Process to centrally determine if it's a bottleneck
	 * 
	 * @return boolean
	 */
	public boolean isBottleneck()
	{
		return yFilesModelMapper.isBottleneck((Process) getProcessOrGroup());
	}

	/**
	 * @return boolean
	 */
	public boolean isScalarVisible()
	{
		return yFilesModelMapper.isScalarVisible((Process) getProcessOrGroup());
	}

	public int getScalar()
	{
		return yFilesModelMapper.getScalar((Process) getProcessOrGroup());
	}

	/**
	 * Used for calculating the size of a group.
	 * 
	 * @return the int
	 */
	public int getBoxHeight()
	{
		// Examples: 62 with a visible scalar, 32 without. ProcessGroupPanel sums these for an
		// expanded group.
		return (isScalarVisible() ? ProcessViewRenderer.PROCESS_BOX_TALL_HEIGHT : ProcessViewRenderer.PROCESS_BOX_HEIGHT) + 2;
	}

	private void createProcessChart(Process process, MachineNodeRealizer machineRealizer)
	{
		chartPanel = machineRealizer.getChartForProcess(process);

		BlueSwingUtilities.setAllSizes(chartPanel, ProcessViewRenderer.sparklineDimension);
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
	 * @see com.zenlavio.factfinder.ui.map.render.AProcessOrGroupPanel#getContextMenu(com.zenlavio.factfinder.ui.map.ABlueAppMap)
	 */
	@Override
	public JPopupMenu getContextMenu(ABlueAppMap map)
	{
		List datasets = null;

		if (chartPanel != null)
		{
			datasets = chartPanel.getChart().getChartBuilder().getDatasetBuilders(true);
		}
		return new AppExplorerPopupMode((AppExplorerAppMap) map).getProcessPopup((Process) getProcessOrGroup(), datasets,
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

		// Selection is exclusive: everything else is deselected before this process is selected.
		mapper.clearAllFormsOfSelectionForEverythingEveryWhere();
		mapper.setSelected(getProcessOrGroup(), true);
	}

	/**
	 * @param lastInGroup the lastInGroup to set
	 */
	public void setLastInGroup(boolean lastInGroup)
	{
		this.lastInGroup = lastInGroup;
	}

	/**
	 * Always opaque.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isOpaque()
	{
		return true;
	}

	@Override
	public JPanel getLine1()
	{
		return nameLine1;
	}

	@Override
	public JPanel getLine2()
	{
		return nameLine2;
	}

	@Override
	protected int getNameWidth()
	{

		// Same result as ProcessGroupPanel.getNameWidth, so process and group names elide at the
		// same width.
		int width = 171;

		width -= 34;

		// size of right border
		width -= 3;

		width -= ProcessViewRenderer.growIcon.getIconWidth();

		return width;
	}

}
