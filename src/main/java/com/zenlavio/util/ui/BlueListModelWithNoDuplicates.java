package com.zenlavio.util.ui;

import java.util.HashSet;

/**
 * A {@link javax.swing.ListModel} guaranteed not to have any duplicate entries
 * This relies on the objects added to this list to have a good implementation of
 *  {@link #equals(Object)} and {@link #hashCode()}.
 */
public class BlueListModelWithNoDuplicates<T> extends BlueListModel<T> {
  
  /**
   * Mirrors the list contents so lookups and duplicate checks do not scan the list.
   */
  private final HashSet<T> set = new HashSet<>();
  
  public boolean contains(T t) {
    return this.set.contains(t);
  }
  
  @Override
  public boolean addElement(T o) {
    // set.add is false for a duplicate, so the list is not touched, no event fires, and false is
    // returned.
    return set.add(o) && super.addElement(o);
  }
  
  @Override
  public boolean removeElement(T o) {
    // The list removal and its event happen only when the set held the element.
    return set.remove(o) && super.removeElement(o);
  }
  
  @Override
  public void clear() {
    set.clear();
    super.clear();
  }
  
}
