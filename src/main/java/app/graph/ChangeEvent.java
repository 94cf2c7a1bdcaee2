package app.graph;

import java.util.EventObject;

/**
 * A change of a {@link GraphView}, with data given by the code that fired it.
 */
public class ChangeEvent extends EventObject {

  private final Object data;

  public ChangeEvent(final Object source, final Object data) {
    super(source);
    this.data = data;
  }

  public Object getData() {
    return data;
  }
}
