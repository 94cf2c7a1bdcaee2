package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.plaf.BlueFonts;

import javax.swing.JComboBox;

/**
 * A combo box that serves as the heading of a dashboard: it shows its selection in the large
 * heading font. Callers set the colour (and may set another font).
 */
public class HeadingComboBox extends JComboBox {

	public HeadingComboBox() {
		super();
		initHeading();
	}

	public HeadingComboBox(Object[] items) {
		super(items);
		initHeading();
	}

	private void initHeading() {
		if (BlueFonts.LARGE_HEADING_FONT2 != null) {
			setFont(BlueFonts.LARGE_HEADING_FONT2);
		}
	}
}
