package com.zenlavio.factfinder.ui.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * A text field that shows a grey hint while it is empty and unfocused. The hint is only painted,
 * never put in the document, so getText() returns just what the user typed.
 */
public class HintedTextField extends JTextField {

	private final String hint;

	public HintedTextField(String hint) {
		this(hint, 0);
	}

	public HintedTextField(String hint, int columns) {
		super(columns);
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

	public String getHint() {
		return hint;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (getText().isEmpty() && !hasFocus()) {
			paintHint(this, g, hint);
		}
	}

	/**
	 * Draws the hint in grey at the text position of a single-line field.
	 */
	static void paintHint(JTextField field, Graphics g, String hint) {
		if (hint == null || hint.isEmpty()) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setColor(field.isEnabled() ? Color.GRAY : Color.LIGHT_GRAY);
			g2.setFont(field.getFont());
			Insets insets = field.getInsets();
			int textHeight = g2.getFontMetrics().getAscent() - g2.getFontMetrics().getDescent();
			int y = (field.getHeight() + textHeight) / 2;
			g2.drawString(hint, insets.left + 2, y);
		} finally {
			g2.dispose();
		}
	}
}
