package A.A;

import java.util.List;

/**
 * Stand-in for the obfuscated commercial graph library's edge cursor (A.A.Z): walks a snapshot of
 * edges. C() = has current, K() = current edge, D() = current or null, B() = next.
 */
public class Z {
	private final List<H> items;
	private int pos;

	public Z(List<H> items) {
		this.items = items;
	}

	public boolean C() {
		return pos < items.size();
	}

	public H K() {
		return C() ? items.get(pos) : null;
	}

	public Object D() {
		return K();
	}

	public void B() {
		pos++;
	}

	public int size() {
		return items.size();
	}
}
