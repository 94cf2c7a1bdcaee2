package A.J;

/**
 * Stand-in for the obfuscated commercial graph library's immutable rectangle (A.J.K):
 * ¤() x, ¥() y, z() width, ¢() height.
 */
public class K {
	private final double x, y, w, h;

	public K(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public double ¤() {
		return x;
	}

	public double ¥() {
		return y;
	}

	public double z() {
		return w;
	}

	public double ¢() {
		return h;
	}
}
