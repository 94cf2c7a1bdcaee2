package layout;

/**
 * Geometric view of a graph: bounds of nodes, paths of edges and the labels of both, looked up by
 * the graph's node and edge objects.
 */
public interface GraphView {

  public NodeBox getNodeBoundsObj(Object node);

  public EdgeBends getEdgePathObj(Object edge);

  public NodeLabel[] getNodeLabelsObj(Object node);

  public EdgeSegment[] getEdgeLabelsObj(Object edge);

  public java.awt.Rectangle getBoundingBox();
}
