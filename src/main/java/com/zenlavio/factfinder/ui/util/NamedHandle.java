package com.zenlavio.factfinder.ui.util;

/**
 * A value together with the key it is listed under. Handles sort, compare equal and hash by key
 * alone, and show as their key, so a list or tree of handles reads as the sorted list of names.
 *
 * @param <K> the key type, Comparable for sorting
 * @param <V> the value type
 */
public class NamedHandle<K extends Comparable, V> implements Comparable<NamedHandle<K, V>> {

	private final K key;
	private final V value;

	public NamedHandle(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(NamedHandle<K, V> other) {
		return key.compareTo(other.key);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NamedHandle)) {
			return false;
		}
		Object otherKey = ((NamedHandle<?, ?>) o).key;
		return key == null ? otherKey == null : key.equals(otherKey);
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(key);
	}
}
