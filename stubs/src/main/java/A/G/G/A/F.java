package A.G.G.A;

/**
 * Stand-in for the obfuscated commercial graph library's layerer settings (A.G.G.A.F): A(boolean)
 * asks the layerer to keep same-layer edges (the stand-in layerer allows them anyway).
 */
public class F {
	private boolean sameLayerEdges;

	public void A(boolean allow) {
		this.sameLayerEdges = allow;
	}

	public boolean isSameLayerEdges() {
		return sameLayerEdges;
	}
}
