package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.util.BlueStringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.text.View;

import net.miginfocom.swing.MigLayout;

/**
 * A wrapper for a JLabel that allows long strings to render naturally. It
 * corrects a problem where the preferredSize is based on the unwrapped string,
 * and not the variable height html, making layout height predictions
 * inaccurate.
 * 
 * Allows JLabels to be created on one line with chained setup methods for speed
 * and brevity. Eg:
 * 
 * BlueLabel mLabel = new BlueLabel(biggestString).bold().variableHeight(300)
 * 
 * Usage: Set preferredWidth to allow a label to wrap the text at that width. Set
 * it to -1 for no wraps and default JLabel behavior. Intended for use with
 * a MigLayout, which uses the preferred height appropriately.
 */
public class BlueLabel extends JLabel {

	/* ---- Configuration for variable height rendering ---- */
	private int preferredWidth = -1; // -1: standard mode
	/**
	 * Scratch label used only to measure wrapped html; created on the first preferred-size call in
	 * wrapping mode.
	 */
	private JLabel resizer = null; // simple to use way to render after a set

	private boolean isHtml; // do we wrap with html

	/**
	 * Creates a label that can be resize/re-rendered with various constraints.
	 * The text is also used as the tooltip.
	 */
	public BlueLabel(String text) {
		// isHtml is still false here, so the text is stored without a prefix.
		super(text);
		setToolTipText(text);
	}

	// Create an empty label.
	public BlueLabel() {
	}

	public void setText(String text) {
		if (isHtml && text != null && !text.startsWith("<html>")) {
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

	@Override
	public JToolTip createToolTip() {
		return new BlueLabelToolTip(this);
	}

	/* --- Return type specializations --- */
	/**
	 * Turns on wrapping variable preferred height for this JLabel. Use only
	 * with a MigLayout, where the preferred height is used appropriately.
	 * 
	 * This essentially turns the JLabel into a html rendered label.
	 * 
	 * @param preferredWidth
	 *            width of the JLabel to return when calculating wrapping.
	 * @return this for method chaining.
	 */
	public BlueLabel variableHeight(int preferredWidth) {
		// html() is required: the "html" view read in getPreferredSize exists only when the text
		// starts with "<html>".
		this.preferredWidth = preferredWidth;
		html();
		return this;
	}

	@Override
	public Dimension getPreferredSize() {
		/* Default JLabel rendering behavior for speed */
		if (preferredWidth == -1) {
			return super.getPreferredSize();
		}

		/* Render a string wrapped to an effective size */
		if (resizer == null) {
			resizer = new JLabel();
		}
		resizer.setFont(getFont());
		resizer.setText(getText());

		/* Left to right, Top to bottom placement of text. */
		final View v = (View) resizer.getClientProperty("html");
		// A width of preferredWidth with no height lets the view wrap lines; the Y span is then
		// the wrapped height.
		v.setSize(preferredWidth, 0);
		final float w = v.getPreferredSpan(View.X_AXIS);
		final float h = v.getPreferredSpan(View.Y_AXIS);
		// Rounded up so the last pixel of text is not clipped, e.g. 212.3 becomes 213.
		return new Dimension((int) Math.ceil(w), (int) Math.ceil(h));
	}

	/**
	 * Fancy tip to render variable height labels. The preferredWidth for the
	 * label is based on the default (non line-break) size of a string, up to a
	 * maximum value.
	 */
	public static class BlueLabelToolTip extends AFancyTip {

		/* --- Custom components --- */
		private static final int MAX_WIDTH = 400; // absolute width of tip
		private VariableHeightHtmlLabel toolTipLabel;

		/**
		 * Fancy tip to render variable height labels.
		 * 
		 * @param component
		 *            component associated with this Fancy tip.
		 */
		public BlueLabelToolTip(JComponent component) {
			super(component);

			/* --- A label to set the preferredSize for the wrapped text --- */
			String tipText = component.getToolTipText();
			tipText = tipText.startsWith("<html>") ? tipText : "<html>"
					+ tipText;

			FontMetrics metrics = component.getFontMetrics(component.getFont());
			// Measured on the prefixed string, so the "<html>" tag counts toward the width. A
			// 250px text gives a 250 guide width; a 900px text is capped at 400 and wraps.
			int stringWidth = metrics.stringWidth(tipText);

			// largest size of original tip text, up to MAX_WIDTH
			int guideWidth = Math.min(MAX_WIDTH, stringWidth);
			toolTipLabel = new VariableHeightHtmlLabel(tipText, guideWidth);

			/* --- tipPanel layout with label --- */
			tipPanel.setLayout(new MigLayout("fill"));
			tipPanel.add(toolTipLabel);
		}

		public Dimension getPreferredSize() {
			// Adds 15 on each side and 10 top and bottom: a 300x40 label gives a 330x60 tip.
			int SIDE_PAD = 15;
			int TOP_PAD = 10;
			Dimension labelSize = toolTipLabel.getPreferredSize();
			return new Dimension(labelSize.width + SIDE_PAD * 2, labelSize.height
					+ TOP_PAD * 2);
		}
	}

	/* --- Return type specializations --- */

	/**
	 * Form chained html() and variableHeight() setup.
	 * 
	 * @return this for method chaining
	 */
	public BlueLabel html() {
		isHtml = true;
		if (getText() != null) {
			setText(getText());
		}
		return this;
	}

	public BlueLabel bold() {
		fontStyle(Font.BOLD);
		return this;
	}

	public BlueLabel plain() {
		fontStyle(Font.PLAIN);
		return this;
	}

	public BlueLabel color(Color color) {
		setForeground(color);
		return this;
	}

	public BlueLabel background(Color color) {
		// Labels are not opaque by default, so without this the background colour would not be
		// painted.
		setOpaque(true);
		setBackground(color);
		return this;
	}

	public BlueLabel noToolTip() {
		setToolTipText(null);
		return this;
	}

	public BlueLabel elide(int max) {
		setText(BlueStringUtils.elide(getText(), max));
		return this;
	}
}
