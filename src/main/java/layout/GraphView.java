package layout;

/**
 * Geometric view of a graph: bounds of nodes, paths of edges and the labels of both, looked up by
 * the graph's node and edge objects.
 */
public interface GraphView {

  public NodeBox getNodeBoundsObj(Object node);

  public EdgeBends getEdgePathObj(Object edge);

  public NodeLabel[] getNodeEdgesObj(Object node);

  public EdgeSegment[] getEdgeBendsObj(Object edge);

  public java.awt.Rectangle getBoundingBox();
}
