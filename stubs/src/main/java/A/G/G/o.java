package A.G.G;

import A.A.H;
import A.A.M;
import A.A.Y;
import A.G.NA;
import A.G.O;
import A.G.Q;
import A.G.q;
import A.G.K_2;
import A.G.G.A.B;
import A.G.G.A.E;
import A.G.G.A.F;
import A.G.G.A.KA;
import A.G.G.A.U;
import A.G.G.A.u;
import A.G.G.A.w;
import A.I.QA;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plain stand-in for the obfuscated commercial graph library's incremental hierarchic layouter
 * (A.G.G.o). It puts the nodes in layers from left to right (longest path, cycles broken by a depth
 * first search, first-layer constraints of {@link V}), orders each layer by barycentres (nodes
 * without an incremental hint under {@link #ՙ} keep their vertical order in incremental mode), stacks
 * the layers, lets the port constraint optimizer place the edge ends and routes edges with bends
 * between the layers. The many tuning setters of the original are kept as plain settings.
 */
public class o {
	/** Key of the data map of incremental hints (node -> hint from {@link w}). */
	public static final Object ՙ = "A.G.G.o.INCREMENTAL_HINTS";

	/** Edge settings: E, B, A, D distances, C(boolean) orthogonal routing. */
	public static class EdgeLayoutDescriptor {
		double minFirstSegment, minLastSegment, minLength = 5, minDistance = 10;
		boolean orthogonal;

		public void E(double v) {
			minFirstSegment = v;
		}

		public void B(double v) {
			minLastSegment = v;
		}

		public void A(double v) {
			minLength = v;
		}

		public void C(boolean v) {
			orthogonal = v;
		}

		public void D(double v) {
			minDistance = v;
		}
	}

	/** Node settings: A(double) alignment of a node in its layer (0 left .. 1 right), A(byte) label mode. */
	public static class NodeLayoutDescriptor {
		double alignment = 0.5;
		byte labelMode;

		public void A(double alignment) {
			this.alignment = alignment;
		}

		public void A(byte labelMode) {
			this.labelMode = labelMode;
		}
	}

	/** The layering core: port constraint optimizer, sequencer and named options. */
	public static class Core {
		B optimizer;
		final E sequencer = new E();
		final Map<String, Object> options = new HashMap<String, Object>();

		public void A(B optimizer) {
			this.optimizer = optimizer;
		}

		public E Ǭ() {
			return sequencer;
		}

		public void A(String name, Object value) {
			options.put(name, value);
		}
	}

	private final EdgeLayoutDescriptor edgeDescriptor = new EdgeLayoutDescriptor();
	private final NodeLayoutDescriptor nodeDescriptor = new NodeLayoutDescriptor();
	private final Core core = new Core();
	private final w hints = new w();
	private final F layererSettings = new F();
	private byte orientation = 1;
	private byte edgeRouting;
	private byte layoutMode = 1;
	private double minLayerDistance = 30;
	private long timeLimit = Long.MAX_VALUE;
	private boolean backLoops, recursiveGroups, componentLayout = true;
	private u layerer;

	public EdgeLayoutDescriptor ɠ() {
		return edgeDescriptor;
	}

	public NodeLayoutDescriptor ə() {
		return nodeDescriptor;
	}

	public Core ɲ() {
		return core;
	}

	public w ɳ() {
		return hints;
	}

	public F ɧ() {
		return layererSettings;
	}

	/** Layout orientation; the stand-in always lays out left to right (1). */
	public void N(byte orientation) {
		this.orientation = orientation;
	}

	public void s(double minLayerDistance) {
		this.minLayerDistance = minLayerDistance;
	}

	public void E(byte edgeRouting) {
		this.edgeRouting = edgeRouting;
	}

	public void â(boolean backLoops) {
		this.backLoops = backLoops;
	}

	public void J(long timeLimit) {
		this.timeLimit = timeLimit;
	}

	/** Layout mode: 1 lays out from scratch, 0 adds hinted nodes to the present arrangement. */
	public void P(byte layoutMode) {
		this.layoutMode = layoutMode;
	}

	public void ß(boolean recursiveGroups) {
		this.recursiveGroups = recursiveGroups;
	}

	public void d(boolean componentLayout) {
		this.componentLayout = componentLayout;
	}

	/** The layerer used for layouts from scratch. */
	public void F(u layerer) {
		this.layerer = layerer;
	}

	private static final double NODE_GAP = 20;
	private static final double STUB = 15;

	/** Computes a layout of the graph without changing it (apart from what the optimizer records). */
	public Q compute(QA graph) {
		final List<Y> nodes = new ArrayList<Y>();
		for (Y n : graph.ê()) {
			nodes.add(n);
		}
		final Map<Y, Integer> index = new HashMap<Y, Integer>();
		for (int k = 0; k < nodes.size(); k++) {
			index.put(nodes.get(k), k);
		}
		final Map<Y, double[]> size = new HashMap<Y, double[]>();
		for (Y n : nodes) {
			q b = graph.L(n);
			size.put(n, new double[] { b.getWidth(), b.getHeight(), b.getY() + b.getHeight() / 2 });
		}

		// constraints: 0 = first layer, 1 = below the first layer
		M constraints = graph.G(V.KEY);
		Set<Y> heads = new HashSet<Y>();
		Set<Y> belowHead = new HashSet<Y>();
		for (Y n : nodes) {
			Object c = constraints == null ? null : constraints.D(n);
			if (Integer.valueOf(0).equals(c)) {
				heads.add(n);
			} else if (Integer.valueOf(1).equals(c)) {
				belowHead.add(n);
			}
		}

		// break cycles: depth first search from the heads, then in node order
		final Set<H> reversed = new HashSet<H>();
		Map<Y, Integer> state = new HashMap<Y, Integer>();
		List<Y> starts = new ArrayList<Y>(nodes);
		Collections.sort(starts, new Comparator<Y>() {
			public int compare(Y a, Y b) {
				return Boolean.compare(!heads.contains(a), !heads.contains(b));
			}
		});
		for (Y s : starts) {
			dfs(s, state, reversed);
		}
		for (H e : graph.Ú()) {
			if (!e.Y() && heads.contains(e.V()) && !heads.contains(e.X())) {
				reversed.add(e);
			}
		}

		// longest path layering over the acyclic orientation
		Map<Y, Integer> layer = new HashMap<Y, Integer>();
		for (Y n : topologicalOrder(nodes, reversed)) {
			int l = heads.contains(n) ? 0 : (!heads.isEmpty() && belowHead.contains(n) ? 1 : 0);
			if (!heads.contains(n)) {
				for (H e : n.inEdges()) {
					if (!e.Y() && !reversed.contains(e) && layer.containsKey(e.X())) {
						l = Math.max(l, layer.get(e.X()) + 1);
					}
				}
				for (H e : n.outEdges()) {
					if (!e.Y() && reversed.contains(e) && layer.containsKey(e.V())) {
						l = Math.max(l, layer.get(e.V()) + 1);
					}
				}
			}
			layer.put(n, l);
		}
		int layerCount = 0;
		for (int l : layer.values()) {
			layerCount = Math.max(layerCount, l + 1);
		}
		final List<List<Y>> layers = new ArrayList<List<Y>>();
		for (int l = 0; l < layerCount; l++) {
			layers.add(new ArrayList<Y>());
		}
		for (Y n : nodes) {
			layers.get(layer.get(n)).add(n);
		}

		// order within the layers
		M hintMap = graph.G(ՙ);
		boolean incremental = layoutMode == 0;
		final Map<Y, Double> key = new HashMap<Y, Double>();
		Set<Y> hinted = new HashSet<Y>();
		for (Y n : nodes) {
			if (hintMap != null && hintMap.D(n) != null) {
				hinted.add(n);
			}
		}
		if (incremental && hinted.size() < nodes.size()) {
			for (Y n : nodes) {
				if (!hinted.contains(n)) {
					key.put(n, size.get(n)[2]);
				}
			}
			for (Y n : nodes) {
				if (hinted.contains(n)) {
					double sum = 0;
					int cnt = 0;
					for (Y m : neighbours(n)) {
						if (key.containsKey(m) && !hinted.contains(m)) {
							sum += key.get(m);
							cnt++;
						}
					}
					key.put(n, cnt > 0 ? sum / cnt : Double.MAX_VALUE);
				}
			}
			for (List<Y> l : layers) {
				sortBy(l, key, index);
			}
		} else {
			for (List<Y> l : layers) {
				for (int k = 0; k < l.size(); k++) {
					key.put(l.get(k), (double) k);
				}
			}
			int rounds = Math.max(2, core.sequencer.getRounds() / 2);
			for (int r = 0; r < rounds; r++) {
				for (int l = 1; l < layers.size(); l++) {
					barycentre(layers.get(l), key, index);
				}
				for (int l = layers.size() - 2; l >= 0; l--) {
					barycentre(layers.get(l), key, index);
				}
			}
		}

		// coordinates: layers from left to right, nodes stacked top to bottom and centred on y = 0
		final Q result = new Q();
		double gap = Math.max(minLayerDistance, 4 * STUB);
		double x = 0;
		double nodeGap = Math.max(NODE_GAP, edgeDescriptor.minDistance);
		for (List<Y> l : layers) {
			double width = 0, height = 0;
			for (Y n : l) {
				width = Math.max(width, size.get(n)[0]);
				height += size.get(n)[1];
			}
			height += nodeGap * Math.max(0, l.size() - 1);
			double y = -height / 2;
			for (Y n : l) {
				double[] s = size.get(n);
				double nx = x + (width - s[0]) * nodeDescriptor.alignment;
				result.setBox(n, nx, y, s[0], s[1]);
				y += s[1] + nodeGap;
			}
			x += width + gap;
		}

		// edge ends: sides by layer, then the port constraint optimizer
		final U data = new U();
		for (Y n : nodes) {
			data.put(n, layer.get(n));
		}
		for (H e : graph.Ú()) {
			data.put(e, false);
			Q.EdgePath p = result.getPath(e);
			double[] sb = result.getBox(e.X()), tb = result.getBox(e.V());
			boolean forward = layer.get(e.V()) >= layer.get(e.X());
			p.source = new A.J.M(forward ? sb[2] / 2 : -sb[2] / 2, 0);
			p.target = new A.J.M(forward ? -tb[2] / 2 : tb[2] / 2, 0);
		}
		if (core.optimizer != null) {
			NA rotated = new RotatedView(graph, result);
			KA context = new KA();
			A.G.G.A.i config = new A.G.G.A.i(orientation);
			core.optimizer.optimizeAfterLayering(rotated, config, data, context);
			core.optimizer.optimizeAfterSequencing(rotated, config, data, context);
		}
		M sourceConstraints = graph.G(K_2.ү);
		M targetConstraints = graph.G(K_2.Ұ);
		for (H e : graph.Ú()) {
			Q.EdgePath p = result.getPath(e);
			p.source = applySide(p.source, result.getBox(e.X()), sourceConstraints == null ? null : sourceConstraints.D(e));
			p.target = applySide(p.target, result.getBox(e.V()), targetConstraints == null ? null : targetConstraints.D(e));
			route(p, result.getBox(e.X()), result.getBox(e.V()));
		}
		return result;
	}

	/** Moves an end point to the east (4) or west (8) side a port constraint asks for. */
	private static A.J.M applySide(A.J.M p, double[] box, Object constraint) {
		if (constraint instanceof A.G.i) {
			byte side = ((A.G.i) constraint).getSide();
			if (side == A.G.i.EAST) {
				return new A.J.M(box[2] / 2, p.D);
			} else if (side == A.G.i.WEST) {
				return new A.J.M(-box[2] / 2, p.D);
			}
		}
		return p;
	}

	/** Adds bends: a vertical run between the layers, or stubs around the nodes when ends face away. */
	private static void route(Q.EdgePath p, double[] sb, double[] tb) {
		double sx = sb[0] + sb[2] / 2 + p.source.A, sy = sb[1] + sb[3] / 2 + p.source.D;
		double tx = tb[0] + tb[2] / 2 + p.target.A, ty = tb[1] + tb[3] / 2 + p.target.D;
		int ds = p.source.A >= 0 ? 1 : -1;
		int dt = p.target.A >= 0 ? 1 : -1;
		double a = sx + ds * STUB, b = tx + dt * STUB;
		p.bends.clear();
		if ((ds > 0 && dt < 0 && a <= b) || (ds < 0 && dt > 0 && a >= b)) {
			if (Math.abs(sy - ty) > 0.5) {
				double mid = (sx + tx) / 2;
				p.bends.add(new double[] { mid, sy });
				p.bends.add(new double[] { mid, ty });
			}
		} else if (ds == dt) {
			double c = ds > 0 ? Math.max(a, b) : Math.min(a, b);
			p.bends.add(new double[] { c, sy });
			p.bends.add(new double[] { c, ty });
		} else {
			double my = Math.abs(sy - ty) > 0.5 ? (sy + ty) / 2
				: Math.min(sb[1], tb[1]) - STUB;
			p.bends.add(new double[] { a, sy });
			p.bends.add(new double[] { a, my });
			p.bends.add(new double[] { b, my });
			p.bends.add(new double[] { b, ty });
		}
	}

	private static void dfs(Y start, Map<Y, Integer> state, Set<H> reversed) {
		if (state.containsKey(start)) {
			return;
		}
		// iterative depth first search; state 1 = on the stack, 2 = done
		List<Object[]> stack = new ArrayList<Object[]>();
		state.put(start, 1);
		stack.add(new Object[] { start, new ArrayList<H>(start.outEdges()), 0 });
		while (!stack.isEmpty()) {
			Object[] top = stack.get(stack.size() - 1);
			@SuppressWarnings("unchecked")
			List<H> out = (List<H>) top[1];
			int k = (Integer) top[2];
			if (k >= out.size()) {
				state.put((Y) top[0], 2);
				stack.remove(stack.size() - 1);
				continue;
			}
			top[2] = k + 1;
			H e = out.get(k);
			if (e.Y()) {
				continue;
			}
			Y t = e.V();
			Integer st = state.get(t);
			if (st == null) {
				state.put(t, 1);
				stack.add(new Object[] { t, new ArrayList<H>(t.outEdges()), 0 });
			} else if (st == 1) {
				reversed.add(e);
			}
		}
	}

	private static List<Y> topologicalOrder(List<Y> nodes, Set<H> reversed) {
		Map<Y, Integer> indeg = new HashMap<Y, Integer>();
		for (Y n : nodes) {
			indeg.put(n, 0);
		}
		for (Y n : nodes) {
			for (H e : n.outEdges()) {
				if (e.Y()) {
					continue;
				}
				Y t = reversed.contains(e) ? e.X() : e.V();
				if (indeg.containsKey(t)) {
					indeg.put(t, indeg.get(t) + 1);
				}
			}
		}
		List<Y> order = new ArrayList<Y>();
		List<Y> ready = new ArrayList<Y>();
		for (Y n : nodes) {
			if (indeg.get(n) == 0) {
				ready.add(n);
			}
		}
		while (!ready.isEmpty()) {
			Y n = ready.remove(0);
			order.add(n);
			List<H> all = new ArrayList<H>(n.outEdges());
			all.addAll(n.inEdges());
			for (H e : all) {
				if (e.Y()) {
					continue;
				}
				Y from = reversed.contains(e) ? e.V() : e.X();
				Y to = reversed.contains(e) ? e.X() : e.V();
				if (from == n && indeg.containsKey(to)) {
					int d = indeg.get(to) - 1;
					indeg.put(to, d);
					if (d == 0) {
						ready.add(to);
					}
				}
			}
		}
		for (Y n : nodes) {
			if (!order.contains(n)) {
				order.add(n);
			}
		}
		return order;
	}

	private static List<Y> neighbours(Y n) {
		List<Y> result = new ArrayList<Y>();
		for (H e : n.inEdges()) {
			result.add(e.X());
		}
		for (H e : n.outEdges()) {
			result.add(e.V());
		}
		return result;
	}

	private static void barycentre(List<Y> l, Map<Y, Double> key, Map<Y, Integer> index) {
		Map<Y, Double> bary = new HashMap<Y, Double>();
		for (Y n : l) {
			double sum = 0;
			int cnt = 0;
			for (Y m : neighbours(n)) {
				if (m != n && key.containsKey(m)) {
					sum += key.get(m);
					cnt++;
				}
			}
			bary.put(n, cnt > 0 ? sum / cnt : key.get(n));
		}
		sortBy(l, bary, index);
		for (int k = 0; k < l.size(); k++) {
			key.put(l.get(k), (double) k);
		}
	}

	private static void sortBy(List<Y> l, final Map<Y, Double> key, final Map<Y, Integer> index) {
		Collections.sort(l, new Comparator<Y>() {
			public int compare(Y a, Y b) {
				int c = Double.compare(key.get(a), key.get(b));
				return c != 0 ? c : Integer.compare(index.get(a), index.get(b));
			}
		});
	}

	/**
	 * The graph as the port constraint optimizer sees it: turned so that layers run top to bottom.
	 * Box widths and heights are swapped and a point (x, y) of the optimizer is (y, -x) on the map.
	 */
	private static class RotatedView extends NA {
		private final Q result;

		RotatedView(QA graph, Q result) {
			super(graph);
			this.result = result;
		}

		@Override
		public q L(Y node) {
			double[] b = result.getBox(node);
			return new q(-b[1] - b[3], b[0], b[3], b[2]);
		}

		@Override
		public O O(Object edge) {
			final Q.EdgePath p = result.getPath((H) edge);
			return new O() {
				public A.J.M getSourcePoint() {
					return new A.J.M(-p.source.D, p.source.A);
				}

				public A.J.M getTargetPoint() {
					return new A.J.M(-p.target.D, p.target.A);
				}

				public void setSourcePoint(A.J.M pt) {
					p.source = new A.J.M(pt.D, -pt.A);
				}

				public void setTargetPoint(A.J.M pt) {
					p.target = new A.J.M(pt.D, -pt.A);
				}
			};
		}
	}
}
