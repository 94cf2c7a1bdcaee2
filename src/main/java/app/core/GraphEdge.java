package app.core;

import graph.ChainLink;

/**
 * A directed edge of a {@link Graph}. At each end node it may be placed next to a reference edge
 * of that node: index 0 puts it after the reference edge in the node's edge order, any other index
 * in front of it. Without a reference edge it is appended.
 */
public class GraphEdge {

  Graph graph;

  ChainLink cell;

  private GraphNode source;

  private GraphNode target;

  private ChainLink sourceCell;

  private ChainLink targetCell;

  /** Creates an edge and adds it to g; no event is fired. */
  protected GraphEdge(final Graph g, final GraphNode s, final GraphEdge sRef,
      final GraphNode t, final GraphEdge tRef, final int sidx, final int tidx) {
    graph = g;
    attach(s, sRef, sidx, t, tRef, tidx);
    cell = g.edgeList.add(this);
  }

  final void attach(final GraphNode s, final GraphEdge sRef, final int sidx,
      final GraphNode t, final GraphEdge tRef, final int tidx) {
    source = s;
    sourceCell = s.adj.insert(this, sRef == null ? null : sRef.cellAt(s), sidx != 0);
    target = t;
    targetCell = t.adj.insert(this, tRef == null ? null : tRef.cellAt(t), tidx != 0);
  }

  final void detach() {
    source.adj.removeCell(sourceCell);
    target.adj.removeCell(targetCell);
  }

  private ChainLink cellAt(final GraphNode n) {
    return source == n ? sourceCell : target == n ? targetCell : null;
  }

  public GraphNode source() {
    return source;
  }

  public GraphNode target() {
    return target;
  }

  /** The other end; for a self-loop the node itself. */
  public GraphNode opposite(final GraphNode n) {
    return n == source ? target : source;
  }

  public Graph getGraph() {
    return graph;
  }

  /** Creates the counterpart of this edge in g, between s and t, when a graph is copied. */
  protected GraphEdge copyTo(final Graph g, final GraphNode s, final GraphNode t) {
    return new GraphEdge(g, s, null, t, null, 0, 0);
  }
}
