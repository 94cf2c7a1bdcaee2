/*
 * Carries one property change of a graph item: the source, the item as data, the property name,
 * and its old and new values, all fixed at construction.
 */
package app.graph;

import java.util.EventObject;

/**
 * A changed property of an item (the data) of a {@link GraphView}.
 */
public class PropertyEvent extends EventObject {

  private final Object data;

  private final String propertyName;

  private final Object oldValue;

  private final Object newValue;

  /**
   * None of data, name or values is checked, so any may be null.
   */
  public PropertyEvent(final Object source, final Object data, final String propertyName,
      final Object oldValue, final Object newValue) {
    super(source);
    this.data = data;
    this.propertyName = propertyName;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public Object getData() {
    return data;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public Object getOldValue() {
    return oldValue;
  }

  public Object getNewValue() {
    return newValue;
  }
}
