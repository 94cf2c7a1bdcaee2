package A.J;

/**
 * Stand-in for the obfuscated commercial graph library's immutable point (A.J.M): fields A (x) and
 * D (y), getters A() and B(), and C(p, q) the sum of two points.
 */
public class M {
	public final double A;
	public final double D;

	public M(double x, double y) {
		this.A = x;
		this.D = y;
	}

	public double A() {
		return A;
	}

	public double B() {
		return D;
	}

	/** The sum of two points, e.g. a relative port offset plus a node centre. */
	public static M C(M p, M q) {
		return new M(p.A + q.A, p.D + q.D);
	}

	@Override
	public String toString() {
		return "(" + A + "," + D + ")";
	}
}
