package A.I;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * Stand-in for the obfuscated commercial graph library's node label (A.I.aB): B(text) sets the text,
 * A(Font) the font, A(byte) the placement model and E(byte) the position. The stand-in paints the
 * text centred below its node.
 */
public class aB {
	private String text = "";
	private Font font;
	private byte model;
	private byte position;

	public void B(String text) {
		this.text = text == null ? "" : text;
	}

	public String getText() {
		return text;
	}

	public void A(Font font) {
		this.font = font;
	}

	public void A(byte model) {
		this.model = model;
	}

	public void E(byte position) {
		this.position = position;
	}

	void paint(Graphics2D g, $A node) {
		if (text.isEmpty()) {
			return;
		}
		Font old = g.getFont();
		g.setFont(font != null ? font : node.defaultFont());
		FontMetrics fm = g.getFontMetrics();
		float tx = (float) (node.getCenterX() - fm.stringWidth(text) / 2.0);
		float ty = (float) (node.getY() + node.getHeight() + fm.getAscent() + 2);
		g.setColor(java.awt.Color.BLACK);
		g.drawString(text, tx, ty);
		g.setFont(old);
	}
}
