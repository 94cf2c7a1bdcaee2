package A.G.G.A;

import A.A.H;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the obfuscated commercial graph library's optimizer context (A.G.G.A.KA): takes the
 * port constraint an optimizer chose for the source (true) or target (false) end of an edge.
 */
public class KA {
	private final Map<H, A.G.i> sources = new HashMap<H, A.G.i>();
	private final Map<H, A.G.i> targets = new HashMap<H, A.G.i>();

	public void A(H edge, boolean source, A.G.i constraint) {
		(source ? sources : targets).put(edge, constraint);
	}

	public A.G.i get(H edge, boolean source) {
		return (source ? sources : targets).get(edge);
	}
}
