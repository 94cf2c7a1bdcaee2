package A.I;

/**
 * Stand-in for the obfuscated commercial graph library's edge port (A.I.c): an offset from a node's
 * centre; A(node) and B(node) give its absolute x and y at that node.
 */
public class c {
	private final double dx, dy;

	public c(double dx, double dy) {
		this.dx = dx;
		this.dy = dy;
	}

	public double A($A node) {
		return node.getCenterX() + dx;
	}

	public double B($A node) {
		return node.getCenterY() + dy;
	}
}
