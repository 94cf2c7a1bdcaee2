package A.G.G.A;

/**
 * Stand-in for the obfuscated commercial graph library's layout settings handed to a port constraint
 * optimizer (A.G.G.A.i): the layout orientation (1 = left to right).
 */
public class i {
	private final byte orientation;

	public i(byte orientation) {
		this.orientation = orientation;
	}

	public byte getOrientation() {
		return orientation;
	}
}
