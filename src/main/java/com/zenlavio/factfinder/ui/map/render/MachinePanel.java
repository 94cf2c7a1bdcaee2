/*
 * Rounded machine background panel with a tight FlowLayout (3 pixel horizontal and 2 pixel
 * vertical gaps), a one-pixel machine border and horizontal centering.
 */
package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.awt.FlowLayout;

public class MachinePanel extends RoundedPanel {

	public MachinePanel() {
		final FlowLayout layout = new FlowLayout();
		layout.setVgap(2);
		layout.setHgap(3);

		setLayout(layout);
		// With textures on, the metal texture replaces the themed color, with white beneath it.
		if (ProcessViewRenderer.useTextures) {
			setTexture(RoundedPanel.getMetal(), 1.0f);
			setBackground(Color.white);
		}
		else {
			setBackground(ZenlaVioColors.COLOR_MACHINE_BACKGROUND);
		}
		setCustomBorder(1, ZenlaVioColors.COLOR_MACHINE_BORDER);
		setAlignmentX(0.5f);
	}
}
