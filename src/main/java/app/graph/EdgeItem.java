package app.graph;

import app.core.Graph;
import app.core.GraphEdge;
import app.core.GraphNode;

/**
 * An edge of a {@link GraphView}, drawn by its realizer.
 */
public class EdgeItem extends GraphEdge {

  EdgeRealizer realizer;

  public EdgeItem(final GraphView g, final GraphNode s, final GraphEdge sourceRef,
      final GraphNode t, final GraphEdge targetRef, final int sidx, final int tidx,
      final EdgeRealizer er) {
    super(g, s, sourceRef, t, targetRef, sidx, tidx);
    realizer = er;
    er.bindEdge(this);
  }

  /** The copy gets a copy of the realizer. */
  protected GraphEdge copyTo(final Graph g, final GraphNode s, final GraphNode t) {
    return new EdgeItem((GraphView) g, s, null, t, null, 0, 0, realizer.createCopy());
  }
}
