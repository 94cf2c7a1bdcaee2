package A.G;

import A.A.E;
import A.A.H;
import A.A.I;
import A.A.J;
import A.A.M;
import A.A.Y;
import A.A.Z;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the obfuscated commercial graph library's layout graph (A.G.NA): nodes, edges and
 * data providers registered under keys, plus each node's box (L) and each edge's end points (O).
 * Written from the calls of the application map.
 */
public abstract class NA {
	protected final List<Y> nodes;
	protected final List<H> edges;
	protected final Map<Object, M> providers;

	protected NA() {
		nodes = new ArrayList<Y>();
		edges = new ArrayList<H>();
		providers = new HashMap<Object, M>();
	}

	/** A graph that shares the structure and data providers of another one. */
	protected NA(NA shared) {
		nodes = shared.nodes;
		edges = shared.edges;
		providers = shared.providers;
	}

	/** Cursor over all nodes. */
	public E Ø() {
		return new E(new ArrayList<Y>(nodes));
	}

	/** Cursor over all edges. */
	public Z Ï() {
		return new Z(new ArrayList<H>(edges));
	}

	/** All nodes as an array. */
	public Y[] ê() {
		return nodes.toArray(new Y[0]);
	}

	/** All edges as an array. */
	public H[] Ú() {
		return edges.toArray(new H[0]);
	}

	/** Whether the node belongs to this graph. */
	public boolean J(Y node) {
		return node != null && (node.graph == this || (node.graph != null && nodes.contains(node)));
	}

	/** Whether the edge belongs to this graph. */
	public boolean contains(H edge) {
		return edge != null && edges.contains(edge);
	}

	/** Whether the graph has no node. */
	public boolean á() {
		return nodes.isEmpty();
	}

	public int nodeCount() {
		return nodes.size();
	}

	public int edgeCount() {
		return edges.size();
	}

	/** Registers a data provider under a key, replacing an earlier one. */
	public void A(Object key, M provider) {
		providers.put(key, provider);
	}

	/** Removes the data provider registered under a key. */
	public void J(Object key) {
		providers.remove(key);
	}

	/** The data provider registered under a key, or null. */
	public M G(Object key) {
		return providers.get(key);
	}

	/** Creates a map keyed by nodes. */
	public I Ü() {
		return new I();
	}

	/** Creates a map keyed by edges. */
	public J ì() {
		return new J();
	}

	/** Disposes an edge map created by ì(); a null map is ignored. */
	public void A(J map) {
		if (map != null) {
			map.clear();
		}
	}

	/** The end points of an edge. */
	public abstract O O(Object edge);

	/** The box of a node. */
	public abstract q L(Y node);
}
