package A.G.G.A;

/**
 * Stand-in for the obfuscated commercial graph library's per-edge layout data (A.G.G.A.OA):
 * D() tells whether the layouter reversed the edge.
 */
public class OA {
	private final boolean reversed;

	public OA(boolean reversed) {
		this.reversed = reversed;
	}

	public boolean D() {
		return reversed;
	}
}
