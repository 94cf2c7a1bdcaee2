/*
 * Builds the machine block of the health page as a vertical stack. It holds a heading row with the
 * machine icon on the left and a link button on the right, a name form field, and the CPU/memory
 * chart panel. The button has no text or behaviour until setExploreMachineAction installs an
 * action. The adapter writes the machine name and chart data through the getters.
 */
package com.zenlavio.factfinder.ui.admin.health;

import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.components.LinkButton;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

public class MsMachineHealthPanel extends ColoredPanel {
	private static final String MACHINE_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/machine_20x20.png";
	private static final ImageIcon MACHINE_ICON = new ImageIcon(MsMachineHealthPanel.class.getResource(MACHINE_ICON_PATH));
	/**
	 * The same key is used to create the form field here and by the adapter to write the machine
	 * name, so the two must match.
	 */
	public static final String NAME_LABEL = "Name";
	public static final String CPUS_LABEL = "CPUs";

	private FormPanel machineProperties;
	private MsCpuChartPanel2 cpuMemChartPanel;
	private JButton exploreButton;
	private Action exploreMachineAction;

	public MsMachineHealthPanel() {
		super(Color.WHITE);
		setLayout(new MigLayout("flowy, gapy 15, ins 0, fill"));
		JPanel northPanel = new ColoredPanel(Color.WHITE);
		northPanel.setLayout(new BorderLayout());
		// A one-pixel border on the bottom edge only draws a rule under the heading row.
		northPanel.setBorder(new MatteBorder(0, 0, 1, 0, ZenlaVioColors.GRAY));
		JLabel machineLabel = new JLabel("Machine", MACHINE_ICON, SwingConstants.LEFT);
		machineLabel.setFont(BlueFonts.LARGE_THIN_HEADING_FONT2);
		machineLabel.setForeground(ZenlaVioColors.DARK_BLUE);
		northPanel.add(machineLabel, BorderLayout.WEST);
		exploreButton = new LinkButton();
		northPanel.add(exploreButton, BorderLayout.EAST);
		add(northPanel, "growx");
		machineProperties = new FormPanel();
		machineProperties.addField(NAME_LABEL, "", false, true, true);
		add(machineProperties);
		cpuMemChartPanel = new MsCpuChartPanel2();
		add(cpuMemChartPanel, "h 120::300, w 260::540");
	}

	public FormPanel getPropertiesPanel() {
		return machineProperties;
	}

	public MsCpuChartPanel2 getChartPanel() {
		return cpuMemChartPanel;
	}

	/**
	 * Calling this again replaces the button's previous action, including its text.
	 */
	public void setExploreMachineAction(Action exploreMachineAction) {
		this.exploreMachineAction = exploreMachineAction;
		exploreButton.setAction(exploreMachineAction);
	}
	
	public JButton getExploreMachineButton() {
		return exploreButton;
	}
}
