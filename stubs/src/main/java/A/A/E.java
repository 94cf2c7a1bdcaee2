package A.A;

import java.util.List;

/**
 * Stand-in for the obfuscated commercial graph library's node cursor (A.A.E): walks a snapshot of
 * nodes. C() = has current, I() = current node, D() = current or null, B() = next.
 */
public class E {
	private final List<Y> items;
	private int pos;

	public E(List<Y> items) {
		this.items = items;
	}

	public boolean C() {
		return pos < items.size();
	}

	public Y I() {
		return C() ? items.get(pos) : null;
	}

	public Object D() {
		return I();
	}

	public void B() {
		pos++;
	}

	public int size() {
		return items.size();
	}
}
