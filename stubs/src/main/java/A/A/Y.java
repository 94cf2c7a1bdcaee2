package A.A;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the obfuscated commercial graph library's node (A.A.Y): a node of a graph, with its
 * incoming and outgoing edges. Written from the calls of the application map.
 */
public class Y {
	/** The graph that holds this node, or null once removed. */
	public Object graph;
	final List<H> in = new ArrayList<H>();
	final List<H> out = new ArrayList<H>();

	/** Creates a node for the given graph; graphs call this through their own create methods. */
	public Y(Object graph) {
		this.graph = graph;
	}

	/** Number of incoming edges. */
	public int O() {
		return in.size();
	}

	/** Number of outgoing edges. */
	public int C() {
		return out.size();
	}

	/** Cursor over the incoming edges. */
	public Z M() {
		return new Z(new ArrayList<H>(in));
	}

	/** Cursor over the outgoing edges. */
	public Z G() {
		return new Z(new ArrayList<H>(out));
	}

	/** Incoming edges (live list, for the graph classes). */
	public List<H> inEdges() {
		return in;
	}

	/** Outgoing edges (live list, for the graph classes). */
	public List<H> outEdges() {
		return out;
	}
}
