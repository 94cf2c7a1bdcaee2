package A.G.G.A;

import A.A.H;
import A.A.Y;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the obfuscated commercial graph library's layout data provider (A.G.G.A.U): the layer
 * of each node, A(node).G(), and the data of each edge, A(edge).
 */
public class U {
	/** Layout data of one node. */
	public static class NodeData {
		private final int layer;

		public NodeData(int layer) {
			this.layer = layer;
		}

		/** The layer index of the node. */
		public int G() {
			return layer;
		}
	}

	private final Map<Y, NodeData> nodes = new HashMap<Y, NodeData>();
	private final Map<H, OA> edges = new HashMap<H, OA>();

	public void put(Y node, int layer) {
		nodes.put(node, new NodeData(layer));
	}

	public void put(H edge, boolean reversed) {
		edges.put(edge, new OA(reversed));
	}

	public NodeData A(Y node) {
		NodeData d = nodes.get(node);
		return d != null ? d : new NodeData(0);
	}

	public OA A(H edge) {
		OA d = edges.get(edge);
		return d != null ? d : new OA(false);
	}
}
