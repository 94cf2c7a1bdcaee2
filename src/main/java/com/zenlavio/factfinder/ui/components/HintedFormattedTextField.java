package com.zenlavio.factfinder.ui.components;

import java.awt.Graphics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.Format;

import javax.swing.JFormattedTextField;

/**
 * A formatted text field that shows a grey hint while it is empty and unfocused; the example value
 * is added to the tooltip. The hint is only painted, never put in the document.
 */
public class HintedFormattedTextField extends JFormattedTextField {

	private final String hint;

	public HintedFormattedTextField(Format format, String hint, String example) {
		super(format);
		this.hint = hint;
		setToolTipText(example == null ? hint : hint + " (e.g., " + example + ")");
		addFocusListener(new FocusAdapter() {
			@Override public void focusGained(FocusEvent e) {
				repaint();
			}

			@Override public void focusLost(FocusEvent e) {
				repaint();
			}
		});
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (getText().isEmpty() && !hasFocus()) {
			HintedTextField.paintHint(this, g, hint);
		}
	}
}
