package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.plaf.BlueFonts;

import javax.swing.JLabel;

/**
 * A label in the 9pt plain label font (BlueFonts.LABEL_FONT9).
 */
public class JLabel9 extends JLabel {

	public JLabel9() {
		this("");
	}

	public JLabel9(String text) {
		super(text);
		if (BlueFonts.LABEL_FONT9 != null) {
			setFont(BlueFonts.LABEL_FONT9);
		}
	}
}
