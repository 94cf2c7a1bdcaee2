package app.graph;

import app.core.Graph;
import app.core.GraphNode;

/**
 * A node of a {@link GraphView}, drawn by its realizer.
 */
public class NodeItem extends GraphNode {

  NodeRealizer realizer;

  public NodeItem(final GraphView g, final NodeRealizer nr) {
    super(g);
    realizer = nr;
    nr.bindNode(this);
  }

  /** The copy gets a copy of the realizer. */
  protected GraphNode copyTo(final Graph g) {
    return new NodeItem((GraphView) g, realizer.createCopy());
  }
}
