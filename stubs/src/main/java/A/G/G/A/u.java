package A.G.G.A;

import A.G.G.V;

/**
 * Stand-in for the obfuscated commercial graph library's layerer wrapper (A.G.G.A.u): hands the
 * constraint layerer it wraps to the hierarchic layouter.
 */
public class u {
	private final V layerer;

	public u(V layerer) {
		this.layerer = layerer;
	}

	public V getLayerer() {
		return layerer;
	}
}
