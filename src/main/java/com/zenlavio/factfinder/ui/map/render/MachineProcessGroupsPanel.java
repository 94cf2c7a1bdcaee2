/*
 * Transparent panel that stacks its children vertically with BoxLayout and centers itself
 * vertically within a parent box layout.
 */
package com.zenlavio.factfinder.ui.map.render;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * This Panel eventually contains the group panels
 *
 */
public class MachineProcessGroupsPanel extends JPanel {

	private int panelHeight;

	public MachineProcessGroupsPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		setAlignmentY(0.5f);
	}
}
