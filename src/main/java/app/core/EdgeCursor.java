package app.core;

/**
 * A cursor over edges.
 */
public interface EdgeCursor extends ItemCursor {

  /** The edge at the current position. */
  public GraphEdge edge();
}
