package A.I;

/** Stand-in for the obfuscated commercial graph library's edge bend (A.I.GB): B() x, E() y. */
public class GB {
	private double x, y;

	public GB(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double B() {
		return x;
	}

	public double E() {
		return y;
	}

	public void moveTo(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
