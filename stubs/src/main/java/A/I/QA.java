package A.I;

import A.A.E;
import A.A.H;
import A.A.Y;
import A.G.NA;
import A.G.O;
import A.G.q;
import A.J.K;
import A.J.M;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the obfuscated commercial graph library's drawable graph (A.I.QA): a graph whose
 * nodes and edges each carry a realizer (box, colours, paint code), with selection, default realizers
 * and the views showing it. Written from the calls of the application map.
 */
public class QA extends NA {
	private final Map<Y, $A> nodeRealizers = new HashMap<Y, $A>();
	private final Map<H, o> edgeRealizers = new HashMap<H, o>();
	private final List<vA> views = new ArrayList<vA>();
	private vA currentView;
	/** The view painting this graph right now, if any. */
	S paintingView;
	private $A defaultNodeRealizer;
	private o defaultEdgeRealizer = new A.I.q();

	// ---- structure

	/** Creates a node drawn by the given realizer. */
	public Y C($A realizer) {
		Y node = new Y(this);
		nodes.add(node);
		nodeRealizers.put(node, realizer);
		realizer.bind(node);
		return node;
	}

	/** Creates an edge drawn by a copy of the default edge realizer. */
	public H A(Y source, Y target) {
		H edge = new H(source, target);
		edges.add(edge);
		o realizer = defaultEdgeRealizer.createCopy();
		edgeRealizers.put(edge, realizer);
		realizer.bind(edge, this);
		return edge;
	}

	/** Removes a node and its edges. */
	public void B(Y node) {
		if (!J(node)) {
			return;
		}
		List<H> attached = new ArrayList<H>(node.inEdges());
		attached.addAll(node.outEdges());
		for (H e : attached) {
			H(e);
		}
		nodes.remove(node);
		nodeRealizers.remove(node);
		node.graph = null;
	}

	/** Removes an edge. */
	public void H(H edge) {
		if (edges.remove(edge)) {
			edge.unlink();
			edgeRealizers.remove(edge);
		}
	}

	/** Removes every node and edge. */
	public void Î() {
		for (Y n : ê()) {
			B(n);
		}
	}

	// ---- realizers

	/** The realizer of a node. */
	public $A f(Y node) {
		return nodeRealizers.get(node);
	}

	/** The realizer of an edge. */
	public o X(H edge) {
		return edgeRealizers.get(edge);
	}

	public void B($A realizer) {
		defaultNodeRealizer = realizer;
	}

	public $A getDefaultNodeRealizer() {
		return defaultNodeRealizer;
	}

	/** Sets the realizer new edges copy. */
	public void A(o realizer) {
		defaultEdgeRealizer = realizer;
	}

	/** The realizer new edges copy. */
	public o Ĝ() {
		return defaultEdgeRealizer;
	}

	// ---- geometry

	/** The centre of a node. */
	public M P(Y node) {
		$A r = f(node);
		return new M(r.getCenterX(), r.getCenterY());
	}

	/** The bounds of a node. */
	public K M(Y node) {
		$A r = f(node);
		return new K(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	/** The left x of a node. */
	public double U(Y node) {
		return f(node).getX();
	}

	/** The top y of a node. */
	public double N(Y node) {
		return f(node).getY();
	}

	/** The height of a node. */
	public double X(Y node) {
		return f(node).getHeight();
	}

	/** Sets an edge's source point, relative to the source node's centre. */
	public void A(H edge, M point) {
		X(edge).setSourcePoint(point);
	}

	/** Sets an edge's target point, relative to the target node's centre. */
	public void C(H edge, M point) {
		X(edge).setTargetPoint(point);
	}

	@Override
	public q L(Y node) {
		$A r = f(node);
		return new q(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	@Override
	public O O(Object edge) {
		final o r = X((H) edge);
		return new O() {
			public M getSourcePoint() {
				return r.getSourcePoint();
			}

			public M getTargetPoint() {
				return r.getTargetPoint();
			}

			public void setSourcePoint(M p) {
				r.setSourcePoint(p);
			}

			public void setTargetPoint(M p) {
				r.setTargetPoint(p);
			}
		};
	}

	// ---- selection

	/** Selects or unselects a node. */
	public void A(Y node, boolean selected) {
		$A r = f(node);
		if (r != null) {
			r.setSelected(selected);
		}
	}

	/** Cursor over the selected nodes. */
	public E Ģ() {
		List<Y> selected = new ArrayList<Y>();
		for (Y n : nodes) {
			if (f(n).isSelected()) {
				selected.add(n);
			}
		}
		return new E(selected);
	}

	/** Unselects all nodes. */
	public void đ() {
		for (Y n : nodes) {
			f(n).setSelected(false);
		}
	}

	/** Unselects all edges. */
	public void ė() {
		for (H e : edges) {
			X(e).setSelected(false);
		}
	}

	// ---- views

	/** Adds a view that shows this graph; the latest one becomes the current view. */
	public void addView(vA view) {
		if (!views.contains(view)) {
			views.add(view);
		}
		currentView = view;
	}

	public void setCurrentView(vA view) {
		currentView = view;
	}

	/** The current view, or null. */
	public vA Č() {
		return currentView;
	}

	/** Repaints every view of this graph. */
	public void ġ() {
		for (vA v : views) {
			v.updateView();
		}
	}
}
