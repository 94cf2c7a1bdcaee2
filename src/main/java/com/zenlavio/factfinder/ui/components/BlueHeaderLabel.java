package com.zenlavio.factfinder.ui.components;

import java.awt.Font;

/**
 * A wrapper for a JLabel specialized to be used on otherwise empty
 * headers. Will by default make bold the font style.
 */
public class BlueHeaderLabel extends BlueLabel {

	private boolean isHtml; // do we wrap with html

	public BlueHeaderLabel() {
	}

	/**
	 * Only this constructor applies the 11pt bold header font; the empty constructor keeps the
	 * default label font.
	 */
	public BlueHeaderLabel(String text) {
		super(text);
		fontSize(11.0F);
		fontStyle(Font.BOLD);
	}

	public void setText(String text) {
		if (isHtml && !text.startsWith("<html>")) {
			text = "<html>" + text;
		}
		super.setText(text);
	}

	public BlueLabel fontSize(float size) {
		setFont(getFont().deriveFont(size));
		return this;
	}

	public BlueLabel fontStyle(int style) {
		setFont(getFont().deriveFont(style));
		return this;
	}

	/* --- Return type specializations --- */
	public BlueLabel html() {
		// The flag is set before the current text is re-applied, so that text gains the "<html>"
		// prefix.
		isHtml = true;
		if (getText() != null) {
			setText(getText());
		}
		return this;
	}

}
