package app.core;

import graph.GraphCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A directed graph of {@link GraphNode}s and {@link GraphEdge}s with change events.
 */
public class Graph {

  /** Receives the {@link GraphEvent}s of a graph. */
  public interface Listener {
    public void onGraphEvent(GraphEvent e);
  }

  final NodeList nodeList = new NodeList();

  final EdgeList edgeList = new EdgeList();

  private final ArrayList listeners = new ArrayList();

  private int updateDepth;

  public Graph() {
  }

  /**
   * Copies the nodes c yields (from its current position on) and the edges of g between them.
   * Nodes and edges copy themselves through copyTo.
   */
  public Graph(final Graph g, final GraphCursor c) {
    Map copies = new HashMap();
    for (; c.ok(); c.next()) {
      GraphNode n = (GraphNode) c.current();
      copies.put(n, n.copyTo(this));
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      GraphEdge e = ec.edge();
      GraphNode s = (GraphNode) copies.get(e.source());
      GraphNode t = (GraphNode) copies.get(e.target());
      if (s != null && t != null) e.copyTo(this, s, t);
    }
  }

  public NodeCursor nodes() {
    return nodeList.nodeCursor();
  }

  public EdgeCursor edges() {
    return edgeList.edgeCursor();
  }

  public GraphNode createNode() {
    GraphNode n = new GraphNode(this);
    if (hasGraphListeners()) fireGraphEvent(new GraphEvent(this, GraphEvent.NODE_CREATION, n));
    return n;
  }

  public GraphEdge createEdge(final GraphNode s, final GraphNode t) {
    GraphEdge e = new GraphEdge(this, s, null, t, null, 0, 0);
    if (hasGraphListeners()) fireGraphEvent(new GraphEvent(this, GraphEvent.EDGE_CREATION, e));
    return e;
  }

  /**
   * Moves the ends of e to sn and tn, placed next to the reference edges src and tgt as in the
   * {@link GraphEdge} constructor.
   */
  public void updateEdge(final GraphEdge e, final GraphNode sn, final GraphEdge src,
      final int sidx, final GraphNode tn, final GraphEdge tgt, final int tidx) {
    e.detach();
    e.attach(sn, src, sidx, tn, tgt, tidx);
  }

  /** Moves the ends of e to the end of the edge orders of sn and tn. */
  public void reconnectEdge(final GraphEdge e, final GraphNode sn, final GraphNode tn) {
    updateEdge(e, sn, null, 0, tn, null, 0);
  }

  public void removeEdge(final GraphEdge e) {
    if (e.graph != this) return;
    e.detach();
    edgeList.removeCell(e.cell);
    e.graph = null;
    if (hasGraphListeners()) fireGraphEvent(new GraphEvent(this, GraphEvent.EDGE_REMOVAL, e));
  }

  /** Removes n together with its edges. */
  public void removeNode(final GraphNode n) {
    if (n.graph != this) return;
    while (n.degree() > 0)
      removeEdge((GraphEdge) n.adj.first());
    nodeList.removeCell(n.cell);
    n.graph = null;
    if (hasGraphListeners()) fireGraphEvent(new GraphEvent(this, GraphEvent.NODE_REMOVAL, n));
  }

  /** Opens an update bracket; brackets nest and only the outermost fires PRE_EVENT. */
  public void beginUpdate() {
    if (updateDepth++ == 0 && hasGraphListeners())
      fireGraphEvent(new GraphEvent(this, GraphEvent.PRE_EVENT, null));
  }

  /** Closes an update bracket; the outermost fires POST_EVENT. */
  public void endUpdate() {
    if (--updateDepth == 0 && hasGraphListeners())
      fireGraphEvent(new GraphEvent(this, GraphEvent.POST_EVENT, null));
  }

  public void addListener(final Listener l) {
    listeners.add(l);
  }

  public void removeListener(final Listener l) {
    listeners.remove(l);
  }

  public boolean hasGraphListeners() {
    return !listeners.isEmpty();
  }

  public void fireGraphEvent(final GraphEvent e) {
    Listener[] ls = (Listener[]) listeners.toArray(new Listener[listeners.size()]);
    for (int i = 0; i < ls.length; i++)
      ls[i].onGraphEvent(e);
  }
}
