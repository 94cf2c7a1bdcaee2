package A.D;

import A.A.M;

/** Stand-in for the obfuscated commercial graph library's map factory (A.D.d): A() makes a hashed data map. */
public final class d {
	private d() {
	}

	public static M A() {
		return new M();
	}
}
