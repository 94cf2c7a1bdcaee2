package A.I;

import A.A.Y;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Stand-in for the obfuscated commercial graph library's node realizer (A.I.$A): the box of a node
 * (top-left x, y, width, height), its selection state, an optional label and its paint code.
 */
public abstract class $A {
	private double x, y, width = 30, height = 30;
	private boolean selected;
	private Y node;
	private aB label;

	/** Ties this realizer to its node; the graph calls this when it creates the node. */
	void bind(Y node) {
		this.node = node;
	}

	public Y getNode() {
		return node;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double getCenterX() {
		return x + width / 2;
	}

	public double getCenterY() {
		return y + height / 2;
	}

	/** Sets the size, keeping the top-left corner. */
	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public void setLocation(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void setCenter(double cx, double cy) {
		this.x = cx - width / 2;
		this.y = cy - height / 2;
	}

	public boolean contains(double px, double py) {
		return px >= x && px <= x + width && py >= y && py <= y + height;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** Creates a label for this node (not yet shown; see setLabel). */
	public aB createNodeLabel() {
		return new aB();
	}

	/** Shows the label with this node. */
	public void setLabel(aB label) {
		this.label = label;
	}

	public aB getLabel() {
		return label;
	}

	/** Paints the node, its hot spots when selected, then its label. */
	public void paint(Graphics2D g) {
		paintNode(g);
		if (isSelected()) {
			paintHotSpots(g);
		}
		if (label != null) {
			label.paint(g, this);
		}
	}

	/** Paints the node's body; by default a plain box. */
	protected void paintNode(Graphics2D g) {
		Rectangle2D.Double r = new Rectangle2D.Double(x, y, width, height);
		g.setColor(Color.WHITE);
		g.fill(r);
		g.setColor(Color.BLACK);
		g.draw(r);
	}

	/** Paints the small squares marking a selected node. */
	public void paintHotSpots(Graphics2D g) {
		g.setColor(Color.BLACK);
		double s = 4;
		for (double hx : new double[] { x - s / 2, x + width - s / 2 }) {
			for (double hy : new double[] { y - s / 2, y + height - s / 2 }) {
				g.fill(new Rectangle2D.Double(hx, hy, s, s));
			}
		}
	}

	/** The text the label shows by default. */
	public String getLabelText() {
		return label == null ? "" : label.getText();
	}

	/** Unused font hook kept for labels. */
	Font defaultFont() {
		return new Font("Dialog", Font.PLAIN, 12);
	}
}
