/*
 * Builds a read-only Swing tab that shows one machine's service levels, assembled once in the
 * constructor with no state kept after it. Each side column stacks four fixed-size line charts:
 * response times and load seen from front-end clients on the left, and from back-end servers on
 * the right. The center column shows a short configuration summary above a row that holds an arrow
 * and client list, the rendered machine node, then an arrow and server list. Both lists come from
 * the machine's composite links, leaving out collector links and self-links.
 */
package com.zenlavio.factfinder.ui.fulldetails.tab;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.fulldetails.TextColumn;
import com.zenlavio.factfinder.ui.map.render.MachineNodeRealizer;
import com.zenlavio.factfinder.ui.map.render.StaticMachineViewRenderer;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.report.ReportBuilder;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.Labeler;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class MachineServiceLevelsTab extends JPanel
{
	/**
	 * Cap on machine names listed under each arrow; addMachineList uses it to decide when to trim
	 * a list and add a count of the rest.
	 */
	private static int MAX_TO_SHOW = 15;
	/**
	 * Fixed size of every side chart, reused by createTopLabel so the column headings line up with
	 * the charts.
	 */
	private static final Dimension ChartSize = new Dimension(130, 130);

	public MachineServiceLevelsTab(YFilesModelMapper _modelMapper, Machine _machine)
	{
		// Stacks a 10-pixel top gap above the single section built below.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(Box.createRigidArea(new Dimension(0, 10)));
		add(buildApplicationPerformanceSection(_modelMapper, _machine));
	}

	private JPanel buildApplicationPerformanceSection(YFilesModelMapper _modelMapper, Machine _machine)
	{
		JPanel panel = new JPanel();

		panel.setLayout(new BorderLayout());
		// The west and east charts go through wrapPanel so they sit 40 pixels down and stay at the
		// top, while the center panel takes the remaining width.
		panel.add(wrapPanel(buildServiceLevelFromClientsPanel(_machine)), BorderLayout.WEST);
		panel.add(buildCenterPanel(_modelMapper, _machine), BorderLayout.CENTER);
		panel.add(wrapPanel(buildServiceLevelToServersPanel(_machine)), BorderLayout.EAST);

		return panel;
	}

	/* Center panel */

	private Component buildCenterPanel(YFilesModelMapper _modelMapper, Machine _machine)
	{
		JPanel panel = new JPanel();

		panel.setLayout(new GridBagLayout());
		// Grid cell (0,0) holds the configuration text. Its zero y-weight gives all extra height
		// to row 1, which holds the client arrow, the machine and the server arrow.
		panel.add(buildMiniConfigPanel(_machine), createConstraints(0, 0, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 0));

		JPanel arrowPanel = buildArrowPanel();
		arrowPanel.add(wrapMachineListPanel(buildClientsListPanel(_machine)), BorderLayout.CENTER);
		panel.add(arrowPanel, createConstraints(0, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0));
		// The machine cell has zero x-weight, so extra width goes to the two arrow cells on either
		// side.
		panel.add(buildRenderedMachine(_modelMapper, _machine), createConstraints(1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0));

		arrowPanel = buildArrowPanel();
		arrowPanel.add(wrapMachineListPanel(buildServersListPanel(_machine)), BorderLayout.CENTER);
		panel.add(arrowPanel, createConstraints(2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0));

		return panel;
	}
	
	private GridBagConstraints createConstraints(int _x, int _y, double _weightx, double _weighty, int _anchor, int _fill, int _ipadx, int _ipady)
	{
		// Every cell spans one column and one row with zero insets; only the position, weights,
		// anchor, fill and padding vary.
		return new GridBagConstraints(_x, _y, 1, 1, _weightx, _weighty, _anchor, _fill, new Insets(0, 0, 0, 0), _ipadx, _ipady);
	}

	private Component buildMiniConfigPanel(Machine _machine)
	{
		TextColumn dnsnameTextArea = new TextColumn();

		dnsnameTextArea.setBorder(new EmptyBorder(20, 10, 0, 10));
		dnsnameTextArea.addTruncatedSetField("DNS Name", _machine.getDNSNames());
		dnsnameTextArea.addTruncatedSetField("IP Address", _machine.getIPv4sWithSharedStrings());

		dnsnameTextArea.addTextField("OS", _machine.getShortOperatingSystemVersionOrNull());

		// The zone line is added only when the machine has at least one active zone. Its label is
		// the zone type's short name with "s" appended.
		if (_machine.getActiveZoneCount() > 0)
			dnsnameTextArea.addTextField(_machine.getZoneType().getShortName()+"s", _machine.getZoneCountString());
		dnsnameTextArea.addTextField("VM Type", _machine.getVirtualMachineType());
		dnsnameTextArea.addTextField("VM Name", _machine.getVMName());
		dnsnameTextArea.addTextField("Host System", _machine.getHostSystemName());

		return dnsnameTextArea;
	}

	private JComponent buildRenderedMachine(YFilesModelMapper _modelMapper, Machine _machine)
	{
		StaticMachineViewRenderer simpleMachineNodeCellRenderer = new StaticMachineViewRenderer();

		MachineNodeRealizer simpleMachineNodeRealizer = new MachineNodeRealizer(_modelMapper);
		simpleMachineNodeRealizer.setConfiguration("Machine");
		simpleMachineNodeRealizer.takeMachineSnapshot(_machine);
		// Held in a final local so the outline painter below can use the same node height when it
		// draws the bracket lines.
		final double machineNodeHeight = simpleMachineNodeCellRenderer.getNodeHeight(simpleMachineNodeRealizer);

		// The realizer is given 10 pixels of room beyond the renderer's node size in each
		// direction.
		simpleMachineNodeRealizer.setSize(simpleMachineNodeCellRenderer.getNodeWidth()+10, machineNodeHeight+10);

		JComponent nodeRenerer = simpleMachineNodeCellRenderer.getNodeCellRendererComponent(simpleMachineNodeRealizer, false);

		JPanel borderHolder = new JPanel();
		borderHolder.setLayout(new BoxLayout(borderHolder, BoxLayout.Y_AXIS));
		borderHolder.setBorder(new EmptyBorder(1, 10, 3, 10));
		borderHolder.add(nodeRenerer);
		borderHolder.add(Box.createVerticalGlue());

		JPanel outlinePanel = new JPanel() {
			@Override
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);

				// Draws two side brackets with 3-pixel bevelled corners, without top or bottom
				// lines. For a node height of 100, largey is 102, so the left bracket runs (3,0),
				// (0,3), (0,99), (3,102), and the right bracket mirrors it at the panel's right
				// edge.
				int largex = getWidth()-1;
				int largey = (int)machineNodeHeight+2;
				int xes1[] = { 3, 0, 0, 3 };
				int xes2[] = { largex-3, largex, largex, largex-3 };
				int yes[] = { 0, 3, largey-3, largey };
				Graphics2D g2 = (Graphics2D) g;

				g2.setColor(ZenlaVioColors.EDGE_OVERLAY_COLOR_STRONG);
				g2.setStroke(new BasicStroke(1));

				g2.drawPolyline(xes1, yes, xes1.length);
				g2.drawPolyline(xes2, yes, xes2.length);
			}
		};
		outlinePanel.setLayout(new BorderLayout());
		outlinePanel.add(borderHolder, BorderLayout.CENTER);

		return outlinePanel;
	}

	private JPanel buildArrowPanel()
	{
		JPanel panel = new JPanel();

		panel.setLayout(new BorderLayout());

		JPanel top = new JPanel() {
			@Override
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D) g;

				g2.setColor(ZenlaVioColors.EDGE_OVERLAY_COLOR_STRONG);

				final int x0 = 1;
				final int x1 = getWidth()-x0;
				final int y0 = 30;
				final int arrowSize = 10;
				final int arrowSize2 = 7;

				Polygon arrow = new Polygon();
				arrow.addPoint(x1, y0);
				arrow.addPoint(x1-arrowSize, y0-arrowSize2);
				arrow.addPoint(x1-arrowSize, y0+arrowSize2);
				g2.fill(arrow);

				g2.setStroke(new BasicStroke(3));
				g2.drawLine(x0, y0, x1-arrowSize, y0);
			}
		};
		top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
		// The 60-pixel strut gives the painted top strip its height, so the arrow at y=30 falls in
		// its middle and the machine list begins below it.
		top.add(Box.createVerticalStrut(60));
		panel.add(top, BorderLayout.NORTH);

		return panel;
	}

	private JPanel wrapMachineListPanel(JPanel _panel)
	{
		JPanel panel = new JPanel();

		// If the list builder returned null because there are no links, the empty panel is still
		// returned, so the arrow shows with nothing listed under it.
		if (_panel != null) {
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			panel.setBorder(new EmptyBorder(1, 5, 1, 5));
			panel.add(Box.createHorizontalGlue());
			panel.add(_panel);
			panel.add(Box.createHorizontalGlue());
		}

		return panel;
	}

	private JPanel buildClientsListPanel(Machine _machine)
	{
		Collection<CompositeLink> links = _machine.getInCompositeLinks();

		// Returns null only when there are no incoming links. If every link is a collector link or
		// a self-link, the panel still shows the heading with no names under it.
		if (links.size() > 0) {
			// The HashSet keeps only one entry per client machine, even when that machine has
			// several links.
			HashSet<Machine> clientMachines = new HashSet<Machine>();

			for (CompositeLink link : links) {
				if (!link.isCollectorLink() && !link.isSelfLink())
					clientMachines.add(link.getClientMachine());
			}

			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(new JLabel("Front-ends:"));
			addMachineList(panel, clientMachines);
			panel.add(Box.createVerticalGlue());

			return panel;
		}

		return null;
	}

	private JPanel buildServersListPanel(Machine _machine)
	{
		List<CompositeLink> links = _machine.getOutCompositeLinks();

		if (links.size() > 0) {
			// Self-links are counted here and shown as a single bold line instead of being listed
			// as machines. For example, 1 gives "1 Self-link" and 3 gives "3 Self-links".
			// Collector links are dropped entirely.
			int selfLinks = 0;
			HashSet<Machine> serverMachines = new HashSet<Machine>();

			for (CompositeLink link : links)
			{
				final boolean isSelfLink = link.isSelfLink();

				if (isSelfLink)
					++selfLinks;

				if (!link.isCollectorLink() && !isSelfLink)
					serverMachines.add(link.getServerMachine());
			}

			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(new JLabel("Back-ends:"));

			if (selfLinks > 0)
			{
				JLabel label = new JLabel(selfLinks + " Self-link"+(selfLinks == 1 ? "" : "s"));
				label.setFont(label.getFont().deriveFont(Font.BOLD));
				panel.add(label);
			}

			addMachineList(panel, serverMachines);
			panel.add(Box.createVerticalGlue());

			return panel;
		}
		else
			return null;
	}

	private void addMachineList(JPanel _panel, HashSet<Machine> _machines)
	{
		// Trims only when the set is at least two over the cap, so the "(n more)" line never
		// stands in for a single name. With the cap of 15, a set of 16 lists all 16 names. A set
		// of 20 gives dif 5, keeps the first 15 after sorting by importance, and adds "(5 more)".
		final int dif = _machines.size() - MAX_TO_SHOW;

		if (dif > 1) { // more than one beyond the limit
			List<Machine> sortedList = new ArrayList<Machine>(_machines);
			Collections.sort(sortedList, new ServiceLevelsTab.MachineImportanceComparator());
			// This subList holds the 15 most important machines. addSorted then puts them back in
			// the order set by ReportBuilder.MachineComparator, so importance decides which names
			// appear but not where they appear.
			addSorted(_panel, sortedList.subList(0, MAX_TO_SHOW));
			_panel.add(new JLabel(String.format("(%d more)", dif)));
		}
		else
			addSorted(_panel, _machines);
	}

	private void addSorted(JPanel _panel, Collection<Machine> _machines)
	{
		// The TreeSet both orders the names and holds one entry per comparator-equal key, so
		// machines that compare as equal under ReportBuilder.MachineComparator get a single label.
		TreeSet<Machine> treeSet = new TreeSet<Machine>(new ReportBuilder.MachineComparator());
		treeSet.addAll(_machines);

		for (Machine m : treeSet) {
			JLabel label = new JLabel(m.getName());
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			_panel.add(label);
		}
	}

	/* Side panels */

	private JPanel wrapPanel(JPanel _panel)
	{
		JPanel panel = new JPanel();

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// The 40-pixel strut lowers each side column, and the trailing glue keeps the charts at
		// the top when the tab is taller.
		panel.add(Box.createVerticalStrut(40));
		panel.add(_panel);
		panel.add(Box.createVerticalGlue());

		return panel;
	}

	private JPanel buildServiceLevelFromClientsPanel(Machine _machine)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// Borders on the bottom and right only, so the line faces the center column. The back-end
		// panel mirrors this with left and bottom borders.
		panel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, ZenlaVioColors.GRAY));
		panel.add(createTopLabel("Front ends"));
		panel.add(createChart(MetricDisplayInformation.MetricType.AverageResponseTime, _machine.getAverageResponseTimeToClientsMetric(), ChartSize, false, false, false, _machine));
		panel.add(createChart(MetricDisplayInformation.MetricType.ResponseTime, _machine.getAverageResponseTimeToClientsMetric(), ChartSize, false, false, false, _machine));
		panel.add(createChart(MetricDisplayInformation.MetricType.Load, _machine.getAverageResponseTimeToClientsMetric(), ChartSize, false, false, false, _machine));
		// The null check comes first, so hasData is never called on a missing metric. When the
		// metric is null or has no data, the Stalls chart gets the third apology flag.
		final boolean isLoadApology = _machine.getServerReadWaitMetric() == null || !_machine.getServerReadWaitMetric().hasData();
		panel.add(createChart(MetricDisplayInformation.MetricType.Stalls, _machine.getServerReadWaitMetric(), ChartSize, false, false, isLoadApology, _machine));

		return panel;
	}

	private JPanel buildServiceLevelToServersPanel(Machine _machine)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 0, ZenlaVioColors.GRAY));

		// When the agent is not at full volume, all four back-end charts get the first apology
		// flag.
		final boolean noData = !_machine.isAgentFullVolume();
		panel.add(createTopLabel("Back-ends"));
		panel.add(createChart(MetricDisplayInformation.MetricType.AverageResponseTime, _machine.getAverageResponseTimeFromServersMetric(), ChartSize, noData, false, false, _machine));
		panel.add(createChart(MetricDisplayInformation.MetricType.ResponseTime, _machine.getAverageResponseTimeFromServersMetric(), ChartSize, noData, false, false, _machine));
		panel.add(createChart(MetricDisplayInformation.MetricType.Load, _machine.getAverageResponseTimeFromServersMetric(), ChartSize, noData, false, false, _machine));
		panel.add(createChart(MetricDisplayInformation.MetricType.Stalls, _machine.getReadWaitMetric(), ChartSize, noData, false, false, _machine));

		return panel;
	}

	private JPanel createChart(MetricDisplayInformation _type, IMetric _metric, Dimension _size, boolean isPacketAnalyzerApology, boolean isPacketAnalyzerUnlicensedApology, boolean _isLoadApology, Machine _machine)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JLabel label = new JLabel(Labeler.formatHtmlAllBold(_type));
		label.setOpaque(true);
		label.setBackground(LineChartBuilder.BackgroundColorWhite);
		panel.add(label, BorderLayout.NORTH);

		LineChartBuilder chartBuilder = LineChartBuilder.start();

		// The builder is used in a fixed sequence: start, set its options, data, apology and
		// magnify, then take the finished chart with chart().
		chartBuilder.frozen();
		chartBuilder.data(_metric, _type, _machine.getName());
		chartBuilder.apology(new LineChartBuilder.ApologeticParams(isPacketAnalyzerApology, isPacketAnalyzerUnlicensedApology, _isLoadApology));
		chartBuilder.magnify();

		panel.add(chartBuilder.chart(), BorderLayout.CENTER);

		// Fixes the chart panel at the given size, 130 by 130 here, so every chart in a column is
		// the same size whatever its contents.
		BlueSwingUtilities.setAllSizes(panel, _size);

		return panel;
	}

	private JPanel createTopLabel(String _text)
	{
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		// The HTML prefix makes Swing render the heading as bold and underlined.
		JLabel topLabel = new JLabel("<html><b><u>"+_text);
		topLabel.setOpaque(true);
		topLabel.setBackground(LineChartBuilder.BackgroundColorWhite);
		topPanel.add(topLabel, BorderLayout.CENTER);
		// The heading panel is as wide as a chart and 50 pixels high, so both side columns start
		// their charts at the same height.
		BlueSwingUtilities.setAllSizes(topPanel, new Dimension((int)ChartSize.getWidth(), 50));

		return topPanel;
	}
}
