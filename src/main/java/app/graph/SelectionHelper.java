package app.graph;

import app.core.GraphNode;

/**
 * Selection of graph items.
 */
public class SelectionHelper {

  /** Selects a node. */
  public static void select(final GraphView g, final GraphNode n) {
    g.setNodeSelected(n, true);
  }
}
