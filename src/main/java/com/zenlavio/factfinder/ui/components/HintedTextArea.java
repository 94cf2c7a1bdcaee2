package com.zenlavio.factfinder.ui.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextArea;

/**
 * A text area that shows a grey hint on its first line while it is empty and unfocused. The hint is
 * only painted, never put in the document.
 */
public class HintedTextArea extends JTextArea {

	private final String hint;

	public HintedTextArea(String hint) {
		this.hint = hint;
		setToolTipText(hint);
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
		if (getText().isEmpty() && !hasFocus() && hint != null) {
			Graphics g2 = g.create();
			try {
				g2.setColor(isEnabled() ? Color.GRAY : Color.LIGHT_GRAY);
				g2.setFont(getFont());
				Insets insets = getInsets();
				g2.drawString(hint, insets.left + 2, insets.top + g2.getFontMetrics().getAscent());
			} finally {
				g2.dispose();
			}
		}
	}
}
