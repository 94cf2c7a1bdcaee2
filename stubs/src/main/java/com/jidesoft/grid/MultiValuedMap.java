// Stub replacing JIDE's commercial com.jidesoft.grid.MultiValuedMap: a map from a key to a list of values.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiValuedMap<K, V> {
    private final Map<K, List<V>> _map = new HashMap<>();

    public void add(K key, V value) {
        _map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /** The index-th value of the key, null when there is none. */
    public V get(K key, int index) {
        List<V> list = _map.get(key);
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    public List<V> getValues(K key) {
        List<V> list = _map.get(key);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public void remove(K key, V value) {
        List<V> list = _map.get(key);
        if (list != null) {
            list.remove(value);
            if (list.isEmpty()) {
                _map.remove(key);
            }
        }
    }

    public void clear() {
        _map.clear();
    }
}
