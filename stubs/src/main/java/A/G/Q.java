package A.G;

import A.A.H;
import A.A.Y;
import A.I.$A;
import A.I.QA;
import A.I.o;
import A.J.M;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the obfuscated commercial graph library's computed layout (A.G.Q): node boxes and edge
 * paths worked out by a layouter but not yet applied to the drawn graph.
 */
public class Q {
	/** The path of one edge: end points relative to the node centres and absolute bend points. */
	public static class EdgePath {
		public M source = new M(0, 0);
		public M target = new M(0, 0);
		public final List<double[]> bends = new ArrayList<double[]>();
	}

	private final Map<Y, double[]> boxes = new LinkedHashMap<Y, double[]>();
	private final Map<H, EdgePath> paths = new LinkedHashMap<H, EdgePath>();

	/** Stores the top-left corner and size of a node. */
	public void setBox(Y node, double x, double y, double w, double h) {
		boxes.put(node, new double[] { x, y, w, h });
	}

	/** The top-left corner and size of a node, or null. */
	public double[] getBox(Y node) {
		return boxes.get(node);
	}

	public EdgePath getPath(H edge) {
		EdgePath p = paths.get(edge);
		if (p == null) {
			p = new EdgePath();
			paths.put(edge, p);
		}
		return p;
	}

	public Map<Y, double[]> boxes() {
		return boxes;
	}

	public Map<H, EdgePath> paths() {
		return paths;
	}

	/**
	 * Moves the graph's realizers to a point between their positions in {@code from} and this layout:
	 * 0 gives {@code from}, 1 gives this layout. Elements no longer in the graph make this throw.
	 */
	public void applyTo(QA graph, Q from, double t) {
		for (Map.Entry<Y, double[]> e : boxes.entrySet()) {
			Y node = e.getKey();
			if (!graph.J(node)) {
				throw new IllegalStateException("node no longer in graph");
			}
			double[] b = e.getValue();
			double[] a = from == null ? null : from.getBox(node);
			$A r = graph.f(node);
			if (a == null || t >= 1) {
				r.setLocation(b[0], b[1]);
			} else {
				r.setLocation(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t);
			}
		}
		for (Map.Entry<H, EdgePath> e : paths.entrySet()) {
			H edge = e.getKey();
			if (!graph.contains(edge)) {
				throw new IllegalStateException("edge no longer in graph");
			}
			EdgePath b = e.getValue();
			EdgePath a = from == null ? null : from.paths.get(edge);
			o r = graph.X(edge);
			r.clearBends();
			if (a == null || t >= 1 || a.bends.size() != b.bends.size()) {
				r.setSourcePoint(b.source);
				r.setTargetPoint(b.target);
				if (t >= 1 || a == null) {
					for (double[] p : b.bends) {
						r.appendBend(p[0], p[1]);
					}
				}
			} else {
				r.setSourcePoint(mix(a.source, b.source, t));
				r.setTargetPoint(mix(a.target, b.target, t));
				for (int k = 0; k < b.bends.size(); k++) {
					double[] p = a.bends.get(k), q = b.bends.get(k);
					r.appendBend(p[0] + (q[0] - p[0]) * t, p[1] + (q[1] - p[1]) * t);
				}
			}
		}
	}

	private static M mix(M a, M b, double t) {
		return new M(a.A + (b.A - a.A) * t, a.D + (b.D - a.D) * t);
	}

	/** Records the present geometry of a graph, as the start of an animation. */
	public static Q capture(QA graph) {
		Q q = new Q();
		for (Y n : graph.ê()) {
			$A r = graph.f(n);
			q.setBox(n, r.getX(), r.getY(), r.getWidth(), r.getHeight());
		}
		for (H e : graph.Ú()) {
			o r = graph.X(e);
			EdgePath p = q.getPath(e);
			p.source = r.getSourcePoint();
			p.target = r.getTargetPoint();
			for (int k = 0; k < r.bendCount(); k++) {
				p.bends.add(new double[] { r.getBend(k).B(), r.getBend(k).E() });
			}
		}
		return q;
	}
}
