package graph;

import app.core.EdgeCursor;
import app.core.EdgeList;

/**
 * A list of edges taken from a cursor.
 */
public class EdgeSet extends EdgeList {

  /** Collects the edges from the cursor's current position on. */
  public EdgeSet(final EdgeCursor c) {
    for (; c.ok(); c.next())
      addEdge(c.edge());
  }
}
