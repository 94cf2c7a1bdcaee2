package A.G;

/**
 * Stand-in for the obfuscated commercial graph library's port constraint (A.G.i): the side of a
 * node an edge end must use (1 north, 2 south, 4 east, 8 west) and whether the point is fixed.
 */
public class i {
	public static final byte NORTH = 1, SOUTH = 2, EAST = 4, WEST = 8;

	private final byte side;
	private final boolean strong;

	private i(byte side, boolean strong) {
		this.side = side;
		this.strong = strong;
	}

	public static i B(byte side, boolean strong) {
		return new i(side, strong);
	}

	public byte getSide() {
		return side;
	}

	public boolean isStrong() {
		return strong;
	}
}
