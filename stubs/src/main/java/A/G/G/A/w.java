package A.G.G.A;

import A.A.Y;

/**
 * Stand-in for the obfuscated commercial graph library's incremental hints factory (A.G.G.A.w):
 * B(node) makes the hint "place this node anew"; nodes with a hint are placed by their neighbours,
 * the others keep their order.
 */
public class w {
	/** The hint object stored per node in the hint map. */
	public static final Object PLACE_ANEW = "PLACE_ANEW";

	public Object B(Y node) {
		return PLACE_ANEW;
	}
}
