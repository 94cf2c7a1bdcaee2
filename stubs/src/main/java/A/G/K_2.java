package A.G;

/**
 * Stand-in for the obfuscated commercial graph library's port constraint keys (A.G.K_2): ү keys the
 * edge map of source port constraints, Ұ the one of target port constraints.
 */
public final class K_2 {
	public static final Object ү = "A.G.K_2.SOURCE_PORT_CONSTRAINT";
	public static final Object Ұ = "A.G.K_2.TARGET_PORT_CONSTRAINT";

	private K_2() {
	}
}
