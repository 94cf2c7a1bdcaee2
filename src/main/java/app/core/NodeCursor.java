package app.core;

/**
 * A cursor over nodes.
 */
public interface NodeCursor extends ItemCursor {

  /** The node at the current position. */
  public GraphNode node();
}
