package A.A;

/**
 * Stand-in for the obfuscated commercial graph library's edge (A.A.H): a directed edge between two
 * nodes. Written from the calls of the application map.
 */
public class H {
	private final Y source;
	private final Y target;

	/** Creates an edge and links it into the edge lists of both end nodes. */
	public H(Y source, Y target) {
		this.source = source;
		this.target = target;
		source.out.add(this);
		target.in.add(this);
	}

	/** Unlinks this edge from its end nodes. */
	public void unlink() {
		source.out.remove(this);
		target.in.remove(this);
	}

	/** The source node. */
	public Y X() {
		return source;
	}

	/** The target node. */
	public Y V() {
		return target;
	}

	/** Whether this edge is a self loop (source and target are the same node). */
	public boolean Y() {
		return source == target;
	}
}
