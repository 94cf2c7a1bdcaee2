package com.zenlavio.util;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A map of int k to V v - where k and v are canonical - kept around only via a weak reference.
 */
public class WeakValueIntMap<V> {

  /**
   * Weak reference that keeps a reference to key in case key is needed to remove the object from the trove collection.
   */
  private static class IntKeyedWeakRef<V> extends WeakReference<V> {
    /**
     * The reference queue hands back only the reference, so the key is kept here to find the map
     * entry.
     */
    private final int key;

    public IntKeyedWeakRef(int key, V referent, ReferenceQueue<V> q) {
      super(referent, q);
      this.key = key;
    }
  }

  private final TIntObjectHashMap<IntKeyedWeakRef<V>> map = new TIntObjectHashMap<IntKeyedWeakRef<V>>();
  private final ReferenceQueue<V> refQ = new ReferenceQueue<V>();

  /**
   * GC any dead references and remove the key from the map.
   */
  private void gc() {
    // Cleanup is lazy. It runs only at the start of get, put and size, not when the collector
    // clears a value.
    IntKeyedWeakRef<V> ref;
    while ((ref = (IntKeyedWeakRef<V>)refQ.poll()) != null)
      if (map.get(ref.key) == ref)
        map.remove(ref.key);
  }

  /**
   * Retrieve a value from the weak map.
   * 
   * @param key
   *          the key
   * @return the weak referenced value or null
   */
  public V get(int key) {
    gc();
    IntKeyedWeakRef<V> intKeyedWeakRef = map.get(key);

    // A referent can be cleared before it is queued, so null may come back for a key still in the
    // map.
    return intKeyedWeakRef == null ? null : intKeyedWeakRef.get();
  }

  /**
   * Put a value into the weak map.
   * 
   * @param key
   *          the key
   * @param value
   *          the value (won't be strongly referenced)
   */
  public void put(int key, V value) {
    gc();
    map.put(key, new IntKeyedWeakRef<V>(key, value, refQ));
  }

  /**
   * @return the size of the map, garbage collecting first to get a more accurate count of non-garbage values.
   */
  public int size() {
    gc();
    return map.size();
  }

}
