package app.core;

/**
 * A node of a {@link Graph}. It keeps its incident edges in the order they were attached.
 */
public class GraphNode {

  Graph graph;

  graph.ChainLink cell;

  /** Incident edges; a self-loop is listed twice. */
  final EdgeList adj = new EdgeList();

  /** Creates a node and adds it to g; no event is fired. */
  protected GraphNode(final Graph g) {
    graph = g;
    cell = g.nodeList.add(this);
  }

  /** The number of edge ends at this node. */
  public int degree() {
    return adj.size();
  }

  /** The incident edges. */
  public EdgeCursor edges() {
    return adj.edgeCursor();
  }

  /** The graph holding this node, or null once it has been removed. */
  public Graph getGraph() {
    return graph;
  }

  /** Creates the counterpart of this node in g when a graph is copied. */
  protected GraphNode copyTo(final Graph g) {
    return new GraphNode(g);
  }
}
