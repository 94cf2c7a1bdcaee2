package A.G;

/**
 * Stand-in for the obfuscated commercial graph library's node layout (A.G.q): a node's box.
 */
public class q {
	private final double x, y, w, h;

	public q(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return w;
	}

	public double getHeight() {
		return h;
	}
}
