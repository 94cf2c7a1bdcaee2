package app.core;

import java.util.EventObject;

/**
 * A change of a {@link Graph}: the type says what happened, the data is the node or edge
 * concerned (null for the update brackets).
 */
public class GraphEvent extends EventObject {

  public static final byte NODE_CREATION = 0;

  public static final byte EDGE_CREATION = 1;

  public static final byte NODE_REMOVAL = 2;

  public static final byte EDGE_REMOVAL = 3;

  /** The outermost beginUpdate. */
  public static final byte PRE_EVENT = 4;

  /** The outermost endUpdate. */
  public static final byte POST_EVENT = 5;

  private final byte type;

  private final Object data;

  public GraphEvent(final Graph source, final byte type, final Object data) {
    super(source);
    this.type = type;
    this.data = data;
  }

  public byte getType() {
    return type;
  }

  public Object getData() {
    return data;
  }
}
