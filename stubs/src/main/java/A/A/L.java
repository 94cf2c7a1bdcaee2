package A.A;

import java.util.List;

/**
 * Stand-in for the obfuscated commercial graph library's list cell (A.A.L): A() = the element,
 * C() = the next cell or null.
 */
public class L {
	private final List<?> list;
	private final int index;

	public L(List<?> list, int index) {
		this.list = list;
		this.index = index;
	}

	public Object A() {
		return list.get(index);
	}

	public L C() {
		return index + 1 < list.size() ? new L(list, index + 1) : null;
	}
}
