/*
 * Builds the "Server Stack" tab, which has one horizontal row of small line charts for each layer:
 * interesting processes, the operating system, the virtual machine and the host. Each row has six
 * 130x130 slots separated by 2-pixel gaps. Where a layer has no matching metric, a blank slot of
 * the same size is added, so the NetworkIo, Memory, paging, Cpu and last-column charts line up
 * vertically across the rows. When there is no recent collector data or no detailed VM data, the
 * matching rows are replaced with a message. Every chart opens a context menu on right-click,
 * using the machine and fullDetails fields saved by the constructor.
 */
package com.zenlavio.factfinder.ui.fulldetails.tab;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.Labeler;
import com.zenlavio.ms.server.Globals;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class MachineServerStackTab extends AFullDetailsTab
{
	/**
	 * The gap between slots and the fixed size of every slot; blank placeholders use chartSize so
	 * the columns stay aligned.
	 */
	private static final Dimension chartGap = new Dimension(2, 0);
	private static final Dimension chartSize = new Dimension(130, 130);
	/**
	 * Kept as fields because the right-click listeners in createChart read them after the
	 * constructor has finished.
	 */
	private final FullDetails fullDetails;
	private final Machine machine;
	
	public MachineServerStackTab(Machine machine, FullDetails fullDetails)
	{
		super(fullDetails);
		this.machine = machine;
		this.fullDetails = fullDetails;
		mainPanel.setLayout(new MigLayout("fill"));
		
		JPanel vertPanel = new JPanel();
		vertPanel.setLayout(new BoxLayout(vertPanel, BoxLayout.Y_AXIS));
		
		// The process and OS rows need collector data; without it, a single message takes the
		// place of both rows.
		if (machine.hasAgentBeenFullVolumeInRecentMemory())
		{
			vertPanel.add(buildApplicationResourcesSection(machine));
			vertPanel.add(buildOperatingSystemSection(machine));
		}
		else
		{
			JPanel messagePanel = new JPanel();
			messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.X_AXIS));
			// A Y_AXIS BoxLayout positions children by their alignmentX, so every row uses 0 to
			// keep their left edges lined up.
			messagePanel.setAlignmentX(0);
			JLabel label = new JLabel("<html><b>No ZenlaVio Collector is reporting from this machine.  " +
			                          "OS resource information is not available.</html>");
			messagePanel.add(label);
			label.setBorder(new EmptyBorder(0, 5, 0, 0));
			vertPanel.add(messagePanel);
		}
		
		if (machine.hasDetailedVmData())
		{
			vertPanel.add(buildVirtualMachinePanel(machine));
			vertPanel.add(buildHostSystemPanel(machine));
		}
		else
		{
			JPanel messagePanel = new JPanel();
			messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.X_AXIS));
			messagePanel.setAlignmentX(0);
			// The message tells apart a machine that is known to be virtual but has no performance
			// data from one that does not look virtual at all.
			String message = machine.hasBasicVmData() ? "ZenlaVio FactFinder has detected that this operating system is running in a " +
			                                        "virtual machine, but no performance data is available." :
			                 "This operating system does not appear to be running in a virtual machine.";
			JTextArea label = new JTextArea(message);
			label.setBorder(new EmptyBorder(5, 5, 0, 0));
			label.setWrapStyleWord(true);
			label.setEditable(false);
			messagePanel.add(label);
			vertPanel.add(messagePanel);
		}
		
		mainPanel.add(new JScrollPane(vertPanel), "grow");
	}
	
	/**
	 * Fills the six slots as NetworkIo, blank, paging or blank, blank, Cpu, blank. On Windows the
	 * PagesIn chart is replaced by a blank slot, so the Cpu chart still lines up with the Cpu
	 * column in the rows below.
	 */
	private JPanel buildApplicationResourcesSection(Machine machine)
	{
		JPanel outPanel = new JPanel();
		outPanel.setBorder(BlueSwingUtilities.createTitledBorder("All Interesting Processes"));
		outPanel.setLayout(new BoxLayout(outPanel, BoxLayout.X_AXIS));
		outPanel.setAlignmentX(0);
		final String title = "Interesting Processes on ";
		
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(createChart(MetricDisplayInformation.MetricType.NetworkIo, machine.getNetworkRollupMetric(),
		                         title + machine.getName()));
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(Box.createRigidArea(chartSize));
		
		if (machine.isDefinitelyWindows())
		{
			outPanel.add(Box.createRigidArea(chartGap));
			outPanel.add(Box.createRigidArea(chartSize));
		}
		else
		{
			outPanel.add(Box.createRigidArea(chartGap));
			outPanel.add(createChart(MetricDisplayInformation.MetricType.PagesIn, machine.getProcessResourceRollupMetric(), title +
			                                                                                                               machine.getName()));
		}
		
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(Box.createRigidArea(chartSize));
		
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(createChart(MetricDisplayInformation.MetricType.Cpu, machine.getProcessResourceRollupMetric(), title + machine.getName()));
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(Box.createRigidArea(chartSize));
		
		return outPanel;
	}
	
	private JPanel buildOperatingSystemSection(Machine machine)
	{
		JPanel outPanel = new JPanel();
		outPanel.setBorder(BlueSwingUtilities.createTitledBorder(machine.getShortOperatingSystemVersion()));
		outPanel.setLayout(new BoxLayout(outPanel, BoxLayout.X_AXIS));
		outPanel.setAlignmentX(0);
		final String title = "OS Metrics for ";
		
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(createChart(MetricDisplayInformation.MetricType.NetworkIo, machine.getMachineResourceMetric(), title + machine.getName()));
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(createChart(MetricDisplayInformation.MetricType.Memory, machine.getMachineResourceMetric(), title + machine.getName()));
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(createChart(MetricDisplayInformation.MetricType.PagesIn, machine.getMachineResourceMetric(), title + machine.getName()));
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(createChart(MetricDisplayInformation.MetricType.PagesOut, machine.getMachineResourceMetric(), title + machine.getName()));
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(createChart(MetricDisplayInformation.MetricType.Cpu, machine.getMachineResourceMetric(), title + machine.getName()));
		outPanel.add(Box.createRigidArea(chartGap));
		// DiskQueue uses its long name as the title and the bare machine name, unlike the other
		// charts here, which use the "OS Metrics for" prefix.
		outPanel.add(createChart(MetricDisplayInformation.MetricType.DiskQueue.getLongName(), MetricDisplayInformation.MetricType.DiskQueue, machine.getStorageRollupMetric(),
				machine.getName()));
		
		return outPanel;
	}
	
	private JPanel buildVirtualMachinePanel(Machine machine)
	{
		JPanel outPanel = new JPanel();
		outPanel.setBorder(BlueSwingUtilities.createTitledBorder("Virtual Machine"));
		outPanel.setLayout(new BoxLayout(outPanel, BoxLayout.X_AXIS));
		outPanel.setAlignmentX(0);
		final String title = "VM Metrics for ";
		
		outPanel.add(Box.createRigidArea(chartGap));
		
		// Only the NetworkIo chart is guarded here. If building it throws, the problem is logged
		// and a blank slot is put in its place, so the row keeps all six positions and stays
		// aligned.
		Component stuff;
		try
		{
			stuff = createChart(MetricDisplayInformation.MetricType.NetworkIo, machine.getVmMetric(), title + machine.getName());
		}
		catch (Exception e)
		{
			Globals.Log.warn("Problem creating chart for VM NetworkIo " + e, e);
			stuff = Box.createRigidArea(chartSize);
		}
		outPanel.add(stuff);
		
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(createChart(MetricDisplayInformation.MetricType.Memory, machine.getVmMetric(), title + machine.getName()));
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(createChart(MetricDisplayInformation.MetricType.BalloonMemory, machine.getVmMetric(), title + machine.getName()));
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(Box.createRigidArea(chartSize));
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(createChart(MetricDisplayInformation.MetricType.Cpu, machine.getVmMetric(), title + machine.getName()));
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(createChart(MetricDisplayInformation.MetricType.CpuReady, machine.getVmMetric(), title + machine.getName()));
		
		return outPanel;
	}
	
	/**
	 * The host row fills only the NetworkIo, Memory and Cpu columns; the paging and last columns
	 * are blank slots so these charts sit under the matching charts above.
	 */
	private JPanel buildHostSystemPanel(Machine machine)
	{
		JPanel outPanel = new JPanel();
		outPanel.setBorder(BlueSwingUtilities.createTitledBorder("Host System"));
		outPanel.setLayout(new BoxLayout(outPanel, BoxLayout.X_AXIS));
		outPanel.setAlignmentX(0);
		final String title = "Host System ";
		
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(createChart(MetricDisplayInformation.MetricType.NetworkIo, machine.getHostSystemMetric(), title + machine
				                                                                                                    .getHostSystemName()));
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(createChart(MetricDisplayInformation.MetricType.Memory, machine.getHostSystemMetric(), title + machine.getHostSystemName()));
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(Box.createRigidArea(chartSize));
		outPanel.add(Box.createRigidArea(chartGap));
		outPanel.add(Box.createRigidArea(chartSize));
		outPanel.add(Box.createRigidArea(chartGap));
		
		outPanel.add(createChart(MetricDisplayInformation.MetricType.Cpu, machine.getHostSystemMetric(), title + machine.getHostSystemName()));
		outPanel.add(Box.createRigidArea(chartGap));
		
		outPanel.add(Box.createRigidArea(chartSize));
		
		return outPanel;
	}
	
	/**
	 * Stacks a title label above a frozen, magnified line chart and fixes the whole panel to
	 * chartSize. A right-click on the chart builds a context menu from the tab's app map, the
	 * metric's source, the machine and the builder's dataset builders. That menu is created at
	 * click time, not when the chart is built.
	 */
	private JPanel createChart(final String title, MetricDisplayInformation type, final IMetric metric, String name)
	{
		final JPanel left = new JPanel();
		left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
		final JLabel label = new JLabel(title);
		left.add(label);
		
		LineChartBuilder builder = LineChartBuilder.start().frozen().data(metric, type, name).magnify();
		
		final JPanel chart = builder.chart();
		left.add(chart);
		BlueSwingUtilities.setAllSizes(left, chartSize);
		chart.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(final MouseEvent e)
			{
				if (SwingUtilities.isRightMouseButton(e))
				{
					FullDetailsContextMenu contextMenu = new FullDetailsContextMenu(
							fullDetails.getAppMap(), metric.getSource(), machine, builder.getDatasetBuilders(true));
					contextMenu.show(e);
				}
			}
		});
		
		return left;
	}
	
	/**
	 * Derives the title from the metric type through Labeler.formatSimple, then calls the
	 * four-argument version.
	 */
	private JPanel createChart(MetricDisplayInformation type, final IMetric metric, String name)
	{
		String title = Labeler.formatSimple(type);
		return createChart(title, type, metric, name);
	}
	
	public String getTitle()
	{
		return "Server Stack";
	}
}
