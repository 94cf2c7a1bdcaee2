package A.G.G;

import A.A.M;
import A.A.Y;
import A.G.NA;

/**
 * Stand-in for the obfuscated commercial graph library's constraint layerer (A.G.G.V). V.B(graph)
 * gives a factory whose A(node) puts a node in the first layer and whose B(node) puts it below that
 * first layer; the constraints are kept on the graph under {@link #KEY}.
 */
public class V {
	/** Key of the node map of layer constraints: 0 = first layer, 1 = below the first layer. */
	public static final Object KEY = "A.G.G.V.LAYER_CONSTRAINTS";

	/** Factory for layer constraints of one graph. */
	public static class _C {
		private final M constraints = new M();

		_C(NA graph) {
			graph.A(KEY, constraints);
		}

		/** Puts the node in the first layer. */
		public void A(Y node) {
			constraints.A(node, Integer.valueOf(0));
		}

		/** Puts the node below the first layer. */
		public void B(Y node) {
			constraints.A(node, Integer.valueOf(1));
		}
	}

	public static _C B(NA graph) {
		return new _C(graph);
	}
}
