package A.C;

import java.util.EventObject;

/**
 * Stand-in for the obfuscated commercial graph library's animation event (A.C.J): A() is the event
 * type, {@link #BEGIN}, {@link #FRAME} or {@link #END} (4, which the map waits for).
 */
public class J extends EventObject {
	private static final long serialVersionUID = 1L;

	public static final int BEGIN = 1;
	public static final int FRAME = 2;
	public static final int END = 4;

	private final int type;

	public J(Object source, int type) {
		super(source);
		this.type = type;
	}

	public int A() {
		return type;
	}
}
