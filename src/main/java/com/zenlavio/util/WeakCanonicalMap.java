package com.zenlavio.util;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * A weak canonical hash map. Basically, map<a,a> where the values are hashed and compared, and value[h], the
 * referent, is weak (so when it is GC'd, it will be removed automatically).
 */
public class WeakCanonicalMap<T> {

  /**
   * The value holds its referent weakly too. A strong value would keep the key reachable, and the
   * entry would never be dropped.
   */
  private final WeakHashMap<T, WeakReference<T>> map = new WeakHashMap<T, WeakReference<T>>();

  public synchronized T getCanonicalValue(T t) {
    WeakReference<T> weakReference = map.get(t);
    if (weakReference != null) {
      T old = weakReference.get();
      if (old != null) return old;
    }

    map.put(t, new WeakReference<T>(t));
    return t;
  }

}
