package com.zenlavio.factfinder.ui.components;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * A label in the bold form of the look and feel's label font.
 */
public class JLabelBold extends JLabel {

	public JLabelBold() {
		this("");
	}

	public JLabelBold(String text) {
		super(text);
		setFont(getFont().deriveFont(Font.BOLD));
	}
}
