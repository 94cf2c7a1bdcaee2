package A.I;

import java.util.List;

/** Stand-in for the obfuscated commercial graph library's bend cursor (A.I.y): C() ok, L() bend, B() next. */
public class y {
	private final List<GB> bends;
	private int pos;

	public y(List<GB> bends) {
		this.bends = bends;
	}

	public boolean C() {
		return pos < bends.size();
	}

	public GB L() {
		return C() ? bends.get(pos) : null;
	}

	public void B() {
		pos++;
	}
}
