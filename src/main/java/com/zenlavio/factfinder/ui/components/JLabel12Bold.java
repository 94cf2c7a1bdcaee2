package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.plaf.BlueFonts;

import javax.swing.JLabel;

/**
 * A label in the 12pt bold label font (BlueFonts.LABEL_FONT_BOLD12).
 */
public class JLabel12Bold extends JLabel {

	public JLabel12Bold() {
		this("");
	}

	public JLabel12Bold(String text) {
		super(text);
		if (BlueFonts.LABEL_FONT_BOLD12 != null) {
			setFont(BlueFonts.LABEL_FONT_BOLD12);
		}
	}
}
