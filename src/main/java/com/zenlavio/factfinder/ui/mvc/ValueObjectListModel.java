package com.zenlavio.factfinder.ui.mvc;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * A model for storing a list of objects with support for notifying listeners of modification.
 */
public class ValueObjectListModel<T> {
  /**
   * Not final because dispose() sets it to null; any later call on this model throws
   * NullPointerException.
   */
  private List<T> objectList = new ArrayList<T>();
  private boolean suspendNotifications = false; // whether to suspend notifications of changes.
  private boolean listChanged = false; // whether the list changed while suppressing notifications.

  public ValueObjectListModel() {
  }

  /**
   * Cleanup memory references that could lead to leaks.
   */
  public void dispose() {
    objectList.clear();
    objectList = null;
  }

  public List<T> getList() {
    // This is the live backing list, and changes made through it fire no notification.
    return objectList;
  }

  public int getCount() {
    return objectList.size();
  }

  public void add(T newItem) {
    objectList.add(newItem);
    fireListChanged();
  }

  public T get(int row) {
    return objectList.get(row);
  }

  public void removeAll() {
    objectList.clear();
    fireListChanged();
  }


  /**
   * a convenience class for storing listeners.
   */
  protected EventListenerList listenerList = new EventListenerList();

  public void addListListener(ListListener listener) {
    listenerList.add(ListListener.class, listener);
  }

  public void removeListListener(ListListener listener) {
    listenerList.remove(ListListener.class, listener);
  }

  public void fireListChanged() {
    // While suspended, a change is only recorded, so resuming fires one event however many changes
    // happened.
    if (isSuspendNotifications()) {
      listChanged = true;
      return;
    }
    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      // The listener array holds class and listener in pairs, so index i is a class and i + 1 is
      // its listener.
      if (listeners[i] == ListListener.class) {
        ((ListListener) listeners[i + 1]).listChanged();
      }
    }
  }

  public boolean isSuspendNotifications() {
    return suspendNotifications;
  }

  public void suspendNotifications() {
    this.suspendNotifications = true;
  }

  public void resumeNotifications() {
    // Only a suspended model fires on resume, and only if something changed in the meantime.
    if (suspendNotifications) {
      this.suspendNotifications = false;
      if (listChanged) {
        fireListChanged();
      }
    }
    // Cleared in every case, so a stale flag cannot cause a later spurious event.
    listChanged = false;
  }
}
