package A.A;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the obfuscated commercial graph library's data map (A.A.M): values keyed by node,
 * edge or any object, registered on a graph under a key. D(key) reads, A(key, value) writes,
 * B(key)/A(key, boolean) read and write booleans.
 */
public class M {
	private final Map<Object, Object> values = new HashMap<Object, Object>();

	public Object D(Object key) {
		return values.get(key);
	}

	public void A(Object key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public boolean B(Object key) {
		return Boolean.TRUE.equals(values.get(key));
	}

	public void A(Object key, boolean value) {
		values.put(key, Boolean.valueOf(value));
	}

	/** Drops every value. */
	public void clear() {
		values.clear();
	}
}
