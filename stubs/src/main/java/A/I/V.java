package A.I;

/**
 * Stand-in for the obfuscated commercial graph library's text rendering switch (A.I.V): D(boolean)
 * turns fractional font metrics on or off for text the library paints.
 */
public final class V {
	private static volatile boolean fractionalMetrics;

	private V() {
	}

	public static void D(boolean on) {
		fractionalMetrics = on;
	}

	public static boolean isFractionalMetrics() {
		return fractionalMetrics;
	}
}
