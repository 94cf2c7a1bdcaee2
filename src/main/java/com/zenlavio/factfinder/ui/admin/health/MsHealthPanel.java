/*
 * Lays out the management server health admin page. The top holds a summary panel and the machine
 * panel; below them come a process heading, process properties, and process CPU and heap charts.
 * The adapter fills these through the getters. It calls setCollectorDataAvailable to swap every
 * collector-dependent section for a hint label.
 */
package com.zenlavio.factfinder.ui.admin.health;

import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminCategoryAction;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.admin.AdminPanel;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

public class MsHealthPanel extends AbstractAdminPanel {
	/**
	 * Registers the page under id "msHealth" with title "Health"; it is passed to the superclass
	 * together with the SERVER category.
	 */
	public static final AdminAction ACTION = new AdminAction("msHealth", "Health", "Management Server Health");
	public static final String NAME_LABEL = "Name";
	public static final String START_TIME_LABEL = "Started";
	private static final String PROCESS_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/gears_21x21.png";
	private static final ImageIcon PROCESS_ICON = new ImageIcon(MsMachineHealthPanel.class.getResource(PROCESS_ICON_PATH));

	private MsEnvironmentSummaryPanel summaryPanel;
	private MsMachineHealthPanel machinePanel;
	private JLabel processHeadingLabel;
	private FormPanel leftProcessProperties;
	private ProcessCpuChartPanel cpuChartPanel;
	private ProcessHeapChartPanel heapChartPanel;
	private JLabel noCollectorLabel;

	public MsHealthPanel(AdminFrame context) {
		super(context, ACTION, AdminCategoryAction.SERVER);
	}

	@Override
	public AdminPanel init() {
		super.init();
		JPanel p;
		p = new ColoredPanel(Color.WHITE);
		setContentPane(p);
		// Two columns, the first pushed wide, with hidemode 2 so hidden components take no space;
		// the hint label and the collector sections can then share the layout without leaving
		// gaps.
		p.setLayout(new MigLayout("ins 0, fill, gapx 40, gapy 15, hidemode 2", "[][]push", "5![][][][]push"));
		// Add North Panels:
		summaryPanel = new MsEnvironmentSummaryPanel();
		// Because of flowy with split 2, the next component, the no-collector label, stacks under
		// the summary in this same cell.
		p.add(summaryPanel, "pushx, growx, top, flowy, split 2");
		noCollectorLabel = new JLabel("<html><br><br>(Install a Collector on the Management Server<br>"
				+ "to display health graphs in this view.)");
		noCollectorLabel.setFont(BlueFonts.HEADING_FONT);
		noCollectorLabel.setForeground(ZenlaVioColors.DARK_GRAY_60);
		p.add(noCollectorLabel);
		machinePanel = new MsMachineHealthPanel();
		p.add(machinePanel, "grow, wrap, top, wrap");

		// Add South Panels
		processHeadingLabel = new JLabel("Process", PROCESS_ICON, SwingConstants.LEFT);
		processHeadingLabel.setBorder(new MatteBorder(0, 0, 1, 0, ZenlaVioColors.GRAY));
		processHeadingLabel.setFont(BlueFonts.LARGE_THIN_HEADING_FONT2);
		processHeadingLabel.setForeground(ZenlaVioColors.DARK_BLUE);
		// Spans both columns so the heading and its bottom rule run across the whole process
		// section.
		p.add(processHeadingLabel, "growx, spanx 2, gaptop 10, wrap");
		leftProcessProperties = new FormPanel();
		leftProcessProperties.addField(NAME_LABEL, "", false, true, true);
		leftProcessProperties.addField(START_TIME_LABEL, "", false, true, false);
		p.add(leftProcessProperties, "top, wrap");
		cpuChartPanel = new ProcessCpuChartPanel();
		// Min::max sizes let the charts grow with the window between limits, e.g. a height of 120
		// to 300 pixels.
		p.add(cpuChartPanel, "h 120::300, w 160::440, gapbottom 10");
		heapChartPanel = new ProcessHeapChartPanel();
		p.add(heapChartPanel, "h 120::300, w 260::540, gapbottom 10, wrap");
		return this;
	}

	/**
	 * The hint label always takes the opposite visibility of the collector sections, so exactly
	 * one of the two shows.
	 */
	public void setCollectorDataAvailable(boolean present) {
		machinePanel.setVisible(present);
		processHeadingLabel.setVisible(present);
		leftProcessProperties.setVisible(present);
		cpuChartPanel.setVisible(present);
		heapChartPanel.setVisible(present);
		noCollectorLabel.setVisible(!present);
	}

	public MsEnvironmentSummaryPanel getSummaryPanel() {
		return summaryPanel;
	}

	public MsMachineHealthPanel getMachinePanel() {
		return machinePanel;
	}

	public FormPanel getLeftProcessPropertiesPanel() {
		return leftProcessProperties;
	}

	public ProcessCpuChartPanel getProcessCpuChartPanel() {
		return cpuChartPanel;
	}

	public ProcessHeapChartPanel getProcessHeapChartPanel() {
		return heapChartPanel;
	}

	@Override
	public String getSubheading() {
		return "Overview of Management Server health and environment";
	}

	@Override
	public void refreshUI() {
		if (!this.isShowing())
			return;
	}

}
