package com.zenlavio.util.ui;

import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A simple {@link javax.swing.ListModel}.
 * This supports adding and removing objects from the source list.
 * It also supports iteration.
 * 
 * @param <T> generic type of the list
 */
public class BlueListModel<T> extends AbstractListModel implements Iterable<T> {
  
  private final List<T> data = new ArrayList<>();
  
  /**
   * Wraps addElement in a Runnable passed to BlueSwingUtilities.invokeNowOrLater; the boolean
   * result of addElement is not returned.
   */
  public void addElementAsync(final T t) {
    BlueSwingUtilities.invokeNowOrLater(new Runnable() {
      @Override
      public void run() {
        addElement(t);
      }
    });
  }
  
  /**
   * Same as addElementAsync, for removeElement.
   */
  public void removeElementAsync(final T t) {
    BlueSwingUtilities.invokeNowOrLater(new Runnable() {
      @Override
      public void run() {
        removeElement(t);
      }
    });
  }
  
  /** Add a collection of items to this list */
  public void addAll(Collection<T> collection) {
    Iterator<T> i = collection.iterator();
    while (i.hasNext()) {
      addElement(i.next());
    }
  }
  
  /** Add an element to this list */
  public boolean addElement(T o) {
    // The size before the add is the new element's index: with 3 elements the item goes to 3 and
    // the event covers [3, 3].
    int pos = data.size();
    data.add(o);
    fireIntervalAdded(this, pos, pos);
    return true;
  }
  
  /** Remove an element from this list */
  public boolean removeElement(T o) {
    // The index must be read before removing. remove(Object) drops the first equal element, which
    // is the one at this index, and -1 means nothing was removed, so no event is fired.
    int pos = data.indexOf(o);
    boolean success = data.remove(o);
    //only update if there was something to update
    if (pos >= 0)
      fireIntervalRemoved(this, pos, pos);
    return success;
  }
  
  /** Clear the entire contents of this list */
  public void clear() {
    // Last index before clearing: 5 elements give an event over 0..4, and an empty list gives -1,
    // so no event is fired.
    int count = data.size() - 1;
    data.clear();
    if (count >= 0) {
      fireIntervalRemoved(this, 0, count);
    }
  }
  
  /** Return an Iterator over the elements in this list*/
  public Iterator<T> iterator() {
    // Reads the live list by index on every call, so changes made during iteration are seen, and
    // no ConcurrentModificationException is thrown.
    return new Iterator<T>() {
      private int i = 0;
      
      public boolean hasNext() {
        return i < getSize();
      }
      
      public T next() {
        return BlueListModel.this.getElementAt(i++);
      }
      
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }
  
  /** Return a List containing a copy of all the elements in this list */
  public List<T> getListCopy() {
    // A new list, so later changes to the model do not show up in it.
    return new ArrayList<>(this.data);
  }
  
  /** Return the size of the list */
  public int size() {
    return getSize();
  }
  
  /** Return the size of the list */
  @Override
  public int getSize() {
    return this.data.size();
  }
  
  /** Return the element at a specific location in the list*/
  @Override
  public T getElementAt(int i) {
    return this.data.get(i);
  }
  
}
