package com.zenlavio.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Something like a {@link Set} but where the values are weak references, and a value in a {@link Set} will disappear
 * if there are no longer references to it.
 * 
 * Implementation is a bit inefficient at the moment.
 */
public class WeakHashSet<T> implements Set<T> {

  /**
   * Membership is the key set, and the Boolean is only a marker. Entries drop out as their keys
   * are collected, so size and iteration can change between calls.
   */
  private final WeakHashMap<T, Boolean> set = new WeakHashMap<T, Boolean>();


  @Override
  public boolean add(T t) {
    return set.put(t, true) == null;
  }


  @Override
  public Iterator<T> iterator() {
    return set.keySet().iterator();
  }

  @Override
  public int size() {
    return set.size();
  }

  @Override
  public boolean isEmpty() {
    return set.isEmpty();
  }


  @Override
  public boolean contains(Object o) {
    return set.keySet().contains(o);
  }


  @Override
  public Object[] toArray() {
    return set.keySet().toArray();
  }


  @Override
  public <E> E[] toArray(E[] a) {
    return set.keySet().toArray(a);
  }


  @Override
  public boolean remove(Object o) {
    return set.remove(o) != null;
  }


  @Override
  public boolean containsAll(Collection<?> c) {
    return set.keySet().containsAll(c);
  }


  @Override
  public boolean addAll(Collection<? extends T> c) {
    boolean diff = false;
    for (T t : c)
      diff = add(t) || diff;
    return diff;
  }


  @Override
  public boolean retainAll(Collection<?> c) {
    boolean diff = false;
    // Iterates a snapshot, so removing elements doesn't disturb a live key-set iterator.
    for (Object t : toArray()) {
      if (!c.contains(t)) {
        diff = true;
        remove(t);
      }
    }

    return diff;
  }


  @Override
  public boolean removeAll(Collection<?> c) {
    boolean diff = false;
    for (Object t : c)
      diff = remove(t) || diff;
    return diff;
  }

  @Override
  public void clear() {
    set.clear();
  }

}
