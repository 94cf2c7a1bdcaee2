package com.zenlavio.util;

import com.zenlavio.util.io.BlueSerializable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This data structure is not thread safe.
 */
public class MapToSet<K, V> implements BlueSerializable {
  
  public static final long serialVersionUID = 6234771941924061348L;
  
  /**
   * Rule: no key maps to an empty set. add creates a set only when it adds a value, and
   * remove(key, value) drops sets that become empty.
   */
  private final HashMap<K, HashSet<V>> map;
  
  public MapToSet() {
    // Capacity 1 keeps instances with few keys small.
    map = new HashMap<K, HashSet<V>>(1);
  }
  
  // read
  
  public Set<K> keySet() {
    return BlueCollections.unmodifiableSet(map.keySet());
  }
  
  public boolean isEmpty() {
    return map.isEmpty();
  }
  
  public int getNumKeys() {
    return map.size();
  }
  
  public Set<V> getOrNull(K key) {
    Set<V> query = map.get(key);
    // This is a view, not a copy, so later writes to the key show through.
    return query == null ? null : BlueCollections.unmodifiableSet(query);
  }
  
  /**
   * Returns an unmodifiable empty set, or an unmodifiable view of the actual.
   */
  public Set<V> getOrEmpty(K key) {
    Set<V> query = map.get(key);
    return query == null ? BlueCollections.EMPTY_SET :
      BlueCollections.unmodifiableSet(query);
  }
  
  public Set<V> getAllValues() {
    // A fresh mutable set. A value held under several keys appears once.
    HashSet<V> out = new HashSet<>();
    for (Map.Entry<K,HashSet<V>> entry : map.entrySet()) {
      out.addAll(entry.getValue());
    }
    return out;
  }
  
  public boolean containsKey(K key) {
    return map.containsKey(key);
  }
  
  /**
   * entrySet().getValue(), the collection itself,
   * is not immutable, only the mapping!
   */
  public Set<Map.Entry<K,HashSet<V>>> entrySet() {
    // The values are the live HashSets. Emptying one through this view leaves an empty set behind
    // the key.
    return BlueCollections.unmodifiableSet(map.entrySet());
  }
  
  // write
  
  /**
   * False means the entry was already present
   */
  public boolean add(K key, V value) {
    HashSet<V> set = map.get(key);
    if (set == null) {
      set = new HashSet<V>(1);
      map.put(key, set);
    }
    // False for a duplicate value. A new key is created only together with its first value.
    return set.add(value);
  }
  
  public void addAll(K key, Collection<V> values) {
    for (V v : values) {
      add(key, v);
    }
  }
  
  public void addAll(MapToSet<K, V> other) {
    for (Map.Entry<K,HashSet<V>> entry : other.entrySet()) {
      for (V v : entry.getValue()) {
        add(entry.getKey(), v);
      }
    }
  }
  
  /**
   * False means the entry was already absent
   */
  public boolean remove(K key)  {
    // Drops the key together with all its values.
    return map.remove(key) != null;
  }
  
  /**
   * False means the entry was already absent
   */
  public boolean remove(K key, V value) {
    // empty sets are dropped so that keys only exist while they have values
    HashSet<V> set = map.get(key);
    boolean changed = false;
    if (set != null) {
      changed = set.remove(value);
      if (set.isEmpty()) {
        map.remove(key);
      }
    }
    return changed;
  }
  
  @Override
  public String toString() {
    return map.toString();
  }
  
  public void clear() {
    map.clear();
  }

  @Override
  public int hashCode() {
    return map.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof MapToSet)) {
      return false;
    }
    MapToSet<K,V> o = (MapToSet) other;
    // Contents are compared; the element types cannot be checked at run time.
    return map.equals(o.map);
  }

}
