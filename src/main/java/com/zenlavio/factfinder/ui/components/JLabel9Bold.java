package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.plaf.BlueFonts;

import javax.swing.JLabel;

/**
 * A label in the 9pt bold label font (BlueFonts.LABEL_FONT_BOLD9).
 */
public class JLabel9Bold extends JLabel {

	public JLabel9Bold() {
		this("");
	}

	public JLabel9Bold(String text) {
		super(text);
		if (BlueFonts.LABEL_FONT_BOLD9 != null) {
			setFont(BlueFonts.LABEL_FONT_BOLD9);
		}
	}
}
