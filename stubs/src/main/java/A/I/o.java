package A.I;

import A.A.H;
import A.A.L;
import A.J.M;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the obfuscated commercial graph library's edge realizer (A.I.o): an edge's end points
 * (relative to its nodes' centres), bends, line colour and type, arrow and paint code.
 */
public abstract class o {
	/** The bends of an edge in order; r() is the first list cell, ¥() a cursor. */
	public static class BendList extends ArrayList<GB> {
		private static final long serialVersionUID = 1L;

		public L r() {
			return isEmpty() ? null : new L(this, 0);
		}

		public y ¥() {
			return new y(new ArrayList<GB>(this));
		}
	}

	protected BendList bends = new BendList();
	private H edge;
	private QA graph;
	private M sourcePoint = new M(0, 0);
	private M targetPoint = new M(0, 0);
	private D arrow;
	private Color lineColor = Color.BLACK;
	private Color selectionColor = Color.RED;
	private dA lineType = dA.V;
	private boolean selected;
	protected boolean smoothedBends;

	protected o() {
	}

	/** Copies the look (not the edge or bends) of another realizer. */
	protected o(o other) {
		if (other != null) {
			arrow = other.arrow;
			lineColor = other.lineColor;
			selectionColor = other.selectionColor;
			lineType = other.lineType;
			smoothedBends = other.smoothedBends;
		}
	}

	void bind(H edge, QA graph) {
		this.edge = edge;
		this.graph = graph;
	}

	/** A copy of this realizer, for a new edge. */
	public o createCopy() {
		return createCopy(this);
	}

	/** A copy of the given realizer. */
	public abstract o createCopy(o source);

	protected abstract byte calculatePath(Point2D sourceOut, Point2D targetOut);

	public abstract GB createBend(double x, double y, GB refBend, int direction);

	public abstract GB insertBend(double x, double y);

	public abstract GB removeBend(GB bend);

	public abstract void reInsertBend(GB bend, GB refBend, int direction);

	public H getEdge() {
		return edge;
	}

	public $A getSourceRealizer() {
		return graph == null || edge == null ? null : graph.f(edge.X());
	}

	public $A getTargetRealizer() {
		return graph == null || edge == null ? null : graph.f(edge.V());
	}

	public c getSourcePort() {
		return new c(sourcePoint.A, sourcePoint.D);
	}

	public c getTargetPort() {
		return new c(targetPoint.A, targetPoint.D);
	}

	public M getSourcePoint() {
		return sourcePoint;
	}

	public M getTargetPoint() {
		return targetPoint;
	}

	public void setSourcePoint(M p) {
		sourcePoint = p == null ? new M(0, 0) : p;
	}

	public void setTargetPoint(M p) {
		targetPoint = p == null ? new M(0, 0) : p;
	}

	public void clearBends() {
		bends.clear();
	}

	public GB appendBend(double x, double y) {
		GB b = new GB(x, y);
		bends.add(b);
		return b;
	}

	public int bendCount() {
		return bends.size();
	}

	public GB getBend(int k) {
		return bends.get(k);
	}

	public void setArrow(D arrow) {
		this.arrow = arrow;
	}

	public D getArrow() {
		return arrow;
	}

	public void setLineColor(Color c) {
		lineColor = c;
	}

	public Color getLineColor() {
		return lineColor;
	}

	public void setSelectionColor(Color c) {
		selectionColor = c;
	}

	public Color getSelectionColor() {
		return selectionColor;
	}

	public void setLineType(dA type) {
		lineType = type;
	}

	public dA getLineType() {
		return lineType;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** The points of the edge: source port, bends, target port (empty without end nodes). */
	protected List<Point2D.Double> points() {
		List<Point2D.Double> pts = new ArrayList<Point2D.Double>();
		$A s = getSourceRealizer(), t = getTargetRealizer();
		if (s == null || t == null) {
			return pts;
		}
		pts.add(new Point2D.Double(getSourcePort().A(s), getSourcePort().B(s)));
		for (GB b : bends) {
			pts.add(new Point2D.Double(b.B(), b.E()));
		}
		pts.add(new Point2D.Double(getTargetPort().A(t), getTargetPort().B(t)));
		return pts;
	}

	/** The drawn path; with smoothed bends each corner is rounded with a quadratic curve. */
	public GeneralPath getPath() {
		GeneralPath path = new GeneralPath();
		List<Point2D.Double> pts = points();
		if (pts.isEmpty()) {
			return path;
		}
		path.moveTo(pts.get(0).x, pts.get(0).y);
		for (int k = 1; k < pts.size(); k++) {
			Point2D.Double p = pts.get(k);
			if (smoothedBends && k < pts.size() - 1) {
				Point2D.Double prev = pts.get(k - 1), next = pts.get(k + 1);
				double r1 = Math.min(10, p.distance(prev) / 2), r2 = Math.min(10, p.distance(next) / 2);
				Point2D.Double a = towards(p, prev, r1), b = towards(p, next, r2);
				path.lineTo(a.x, a.y);
				path.quadTo(p.x, p.y, b.x, b.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		return path;
	}

	private static Point2D.Double towards(Point2D.Double from, Point2D.Double to, double dist) {
		double d = from.distance(to);
		if (d == 0) {
			return new Point2D.Double(from.x, from.y);
		}
		return new Point2D.Double(from.x + (to.x - from.x) * dist / d, from.y + (to.y - from.y) * dist / d);
	}

	/** Whether (x, y) lies on the edge's line, give or take a few units. */
	public boolean contains(double x, double y) {
		List<Point2D.Double> pts = points();
		double tol = Math.max(3, lineType.getLineWidth() / 2 + 2);
		for (int k = 1; k < pts.size(); k++) {
			if (Line2D.ptSegDist(pts.get(k - 1).x, pts.get(k - 1).y, pts.get(k).x, pts.get(k).y, x, y) <= tol) {
				return true;
			}
		}
		return false;
	}

	/** Paints the line, the arrow at the target and, when selected, the bends. */
	public void paint(Graphics2D g) {
		List<Point2D.Double> pts = points();
		if (pts.size() < 2) {
			return;
		}
		Color oldColor = g.getColor();
		Stroke oldStroke = g.getStroke();
		boolean showSelected = isSelected() && qB.E(g);
		g.setColor(showSelected && selectionColor != null ? selectionColor : lineColor);
		g.setStroke(lineType);
		g.draw(getPath());
		paintBends(g);
		paintPorts(g);
		if (showSelected) {
			paintHighlightedBends(g);
		}
		if (arrow != null) {
			Point2D.Double last = pts.get(pts.size() - 1), prev = pts.get(pts.size() - 2);
			arrow.paint(g, last.x, last.y, last.x - prev.x, last.y - prev.y);
		}
		g.setColor(oldColor);
		g.setStroke(oldStroke);
	}

	/** Paints the bends of a selected edge as small squares. */
	protected void paintHighlightedBends(Graphics2D g) {
		for (GB b : bends) {
			g.fill(new Rectangle2D.Double(b.B() - 2, b.E() - 2, 4, 4));
		}
	}

	/** Paints the bends; nothing by default. */
	protected void paintBends(Graphics2D g) {
	}

	/** Paints the ports; nothing by default. */
	protected void paintPorts(Graphics2D g) {
	}
}
