package layout;

import geom.Box2;
import geom.PathCursor;
import geom.Point2;
import geom.PointPath;
import geom.Size2;
import graph.BaseGraph;
import graph.ChainLink;
import app.core.GraphEdge;
import app.core.EdgeCursor;
import graph.EdgeSet;
import graph.GraphCursor;
import app.core.GraphNode;
import app.core.NodeCursor;
import graph.PointChain;
import view.NodeAppearance;

import java.util.ArrayList;

public abstract class GraphLayouter extends BaseGraph implements GraphView {

  /**
   * When non-zero, loops of the layout classes stop after their first step.
   */
  public static int breakFlag = 0;

  public GraphLayouter() {
    super();
  }

  /**
   * Covers all nodes of g.
   */
  public GraphLayouter(final GraphLayouter g) {
    this(g, g.nodes());
  }

  public GraphLayouter(final GraphLayouter g, final GraphCursor c) {
    super(g, c);
  }

  /**
   * Gets the style of this graph.
   * 
   * @return The style of the underlying graph.
   */
  protected abstract NodeAppearance.Style getStyle();

  public abstract NodeBox getNodeBounds(GraphNode n);

  public abstract EdgeBends getEdgePath(GraphEdge e);

  /**
   * Gets the labels of a node.
   * 
   * @param g
   * @return Labels attached to the node.
   */
  public abstract NodeLabel[] getNodeLabels(GraphNode g);

  /**
   * Gets the labels of an edge.
   * 
   * @param e
   * @return Labels attached to the edge.
   */
  public abstract EdgeSegment[] getEdgeLabels(GraphEdge e);

  /**
   * Gets the node this label is attached to.
   * 
   * @param g
   */
  public abstract GraphNode getNodeOf(NodeLabelLayout g);

  /**
   * Gets the edge this label is attached to.
   * 
   * @param e
   */
  public abstract GraphEdge getEdgeOf(EdgeLabelLayout e);

  /**
   * Gets bounds of specified node.
   * 
   * @param n
   *          A node object of this graph.
   * @return An object that contains position left, top, width and height.
   */
  public NodeBox getNodeBoundsObj(final Object n) {
    return getNodeBounds((GraphNode) n);
  }

  /**
   * Gets to the path of the specified edge.
   * 
   * @param e
   *          A semantic edge object.
   * @return An object that contains the geometric information about the given
   *         edge.
   */
  public EdgeBends getEdgePathObj(final Object e) {
    return getEdgePath((GraphEdge) e);
  }

  /**
   * Gets all labels of specified node.
   * 
   * @param node
   *          The node to ask for its labels.
   */
  public NodeLabel[] getNodeLabelsObj(final Object node) {
    return getNodeLabels((GraphNode) node);
  }

  /**
   * Gets all labels of specified edge.
   * 
   * @param edge
   *          The edge to ask for its labels.
   */
  public EdgeSegment[] getEdgeLabelsObj(final Object edge) {
    return getEdgeLabels((GraphEdge) edge);
  }

  public double getCenterX(final GraphNode n) {
    NodeBox b = getNodeBounds(n);
    // Example: x 10 and width 100 give a center x of 60.
    return b.getX() + b.getWidth() / 2;
  }

  public double getCenterY(final GraphNode n) {
    NodeBox b = getNodeBounds(n);
    return b.getY() + b.getHeight() / 2;
  }

  public Point2 getCenter(final GraphNode n) {
    return new Point2(getCenterX(n), getCenterY(n));
  }

  public double getLeft(final GraphNode n) {
    return getNodeBounds(n).getX();
  }

  public double getTop(final GraphNode n) {
    return getNodeBounds(n).getY();
  }

  public Point2 getTopLeft(final GraphNode n) {
    NodeBox b = getNodeBounds(n);
    return new Point2(b.getX(), b.getY());
  }

  public double getWidth(final GraphNode n) {
    return getNodeBounds(n).getWidth();
  }

  public double getHeight(final GraphNode n) {
    return getNodeBounds(n).getHeight();
  }

  public Size2 getSize(final GraphNode n) {
    return new Size2(getWidth(n), getHeight(n));
  }

  public Box2 getBounds(final GraphNode n) {
    return new Box2(getTopLeft(n), getSize(n));
  }

  /**
   * Sets the center of a node.
   * 
   * @param v
   *          A semantic node object.
   * @param p
   *          New center of the node.
   */
  public void setCenter(final GraphNode v, final Point2 p) {
    setCenterXY(v, p.getX(), p.getY());
  }

  /**
   * Sets the center of a node.
   * 
   * @param v
   *          A semantic node object.
   * @param x
   *          New coordinate of the center.
   * @param y
   *          New coordinate of the center.
   */
  public void setCenterXY(final GraphNode v, final double x,
      final double y) {
    NodeBox bounds = getNodeBounds(v);
    // Keeps the size and moves the corner: center (50,20) with size 100x40 gives location (0,0).
    double x0 = x - bounds.getWidth() / 2;
    double y0 = y - bounds.getHeight() / 2;
    // Only the object returned by getNodeBounds is changed; the setters below work the same way.
    bounds.setLocation(x0, y0);
  }

  /**
   * Sets the size of a node by updating the underlying bounds object.
   * 
   * @param v
   *          The node to set the size.
   * @param width
   *          New width of the node.
   * @param height
   *          New Height of the node.
   */
  public void setSize(final GraphNode v, final double width,
      final double height) {
    getNodeBounds(v).setSize(width, height);
  }

  /**
   * Sets the size of a node by updating the underlying bounds object.
   * 
   * @param v
   *          The node to set the size.
   * @param size
   *          New size of the node.
   */
  public void setSizeOf(final GraphNode v, final Size2 size) {
    setSize(v, size.getWidth(), size.getHeight());
  }

  /**
   * Sets the position of a node by updating the underlying bounds object.
   * 
   * @param x
   *          New x coordinate of the node.
   * @param y
   *          New y coordinate of the node.
   */
  public void setLocation(final GraphNode v, final double x,
      final double y) {
    getNodeBounds(v).setLocation(x, y);
  }

  /**
   * Sets the position of a node by updating the underlying bounds object.
   * 
   * @param newLocation
   *          New position of the node.
   */
  public void setLocationOf(final GraphNode v, final Point2 newLocation) {
    setLocation(v, newLocation.getX(), newLocation.getY());
  }

  /**
   * Moves a node by updating the underlying bounds object.
   * 
   * @param dx
   *          Displacement in x coordinate.
   * @param dy
   *          Displacement in y coordinate.
   */
  public void moveBy(final GraphNode v, final double dx, final double dy) {
    NodeBox b = getNodeBounds(v);
    b.setLocation(b.getX() + dx, b.getY()
        + dy);
  }

  // edge point operations

  /**
   * Gets the bend points of the edge.
   * 
   * @param edge
   * @return An ordered list of points.
   */
  public PointPath getEdgePathPoints(final GraphEdge edge) {
    // With breakFlag set only the first bend point is copied.
    boolean debug = GraphLayouter.breakFlag != 0;
    final EdgeBends path = getEdgePath(edge);
    final ArrayList points = new ArrayList(path.pointCount());
    for (int i = 0; i < path.pointCount(); i++) {
      points.add(path.getPoint(i));
      if (debug) break;
    }
    return new PointPath(points);
  }

  public PointChain getEdgePointChain(final GraphEdge edge) {
    boolean debug = GraphLayouter.breakFlag != 0;
    final EdgeBends path = getEdgePath(edge);
    final PointChain points = new PointChain();
    for (int i = 0; i < path.pointCount(); i++) {
      // Unlike getEdgePathPoints, the check comes before adding, so with breakFlag set the chain
      // stays empty.
      if (debug) break;
      points.add(path.getPoint(i));
    }
    return points;
  }

  /**
   * Gets all points on this edge, including implicit start and endpoint.
   * 
   * @param edge
   *          The edge to ask for.
   * @return A path of the source anchor, all bend points and the target
   *         anchor.
   */
  public PointPath getEdgeWaypoints(final GraphEdge edge) {
    // With no bend points the result is just source and target anchor. With breakFlag set it stops
    // after the first bend and lacks the target anchor.
    boolean debug = GraphLayouter.breakFlag != 0;
    ArrayList l = new ArrayList();
    l.add(getSourceAnchor(edge));
    GraphCursor it = getEdgePathPoints(edge).pathCursor();
    while (it.ok()) {
      l.add(it.current());
      it.next();
      if (debug) return new PointPath(l);
    }
    l.add(getTargetAnchor(edge));
    return new PointPath(l);
  }

  /**
   * Gets all points on this edge, including implicit start and endpoint.
   * 
   * @param edge
   *          The edge to ask for.
   * @return A list of the source anchor, all bend points and the target
   *         anchor.
   */
  public PointChain getEdgeChain(final GraphEdge edge) {
    boolean debug = GraphLayouter.breakFlag != 0;
    final PointChain l = new PointChain();
    l.add(getSourceAnchor(edge));
    GraphCursor it = getEdgePathPoints(edge).pathCursor();
    while (it.ok()) {
      l.add(it.current());
      it.next();
      if (debug) return l;
    }
    l.add(getTargetAnchor(edge));
    return l;
  }

  /**
   * Sets all points on this edge, including implicit start and endpoint.
   * 
   * @param edge
   *          The edge to alter.
   * @param l
   *          The new list of edge points; the first and last point become the
   *          source and target anchors.
   */
  public void setEdgePointList(final GraphEdge edge, final PointPath l) {
    // Anchors are stored relative to the current node centers, so the nodes must be at their final
    // place before this runs.
    boolean debug = GraphLayouter.breakFlag != 0;
    final EdgeBends path = getEdgePath(edge);
    path.clearPoints();
    PathCursor it = l.pathCursor();
    setSourceAnchor(edge, it.point());
    Point2 last = l.last();
    it.next();
    // Compared by identity: if the last Point2 object also occurs earlier in the list, the bends
    // end there and later points are dropped.
    while (it.current() != last) {
      Point2 p = it.point();
      path.addPoint(p.getX(), p.getY());
      it.next();
      if (debug) return;
    }
    setTargetAnchor(edge, last);
  }

  /**
   * Sets a new list of bend points for an edge. The first item of the list and
   * the last item of the list must represent the start and end point of the
   * edge.
   * 
   * @param edge
   * 
   * @param l
   */
  public void setEdgePointChain(final GraphEdge edge, final PointChain l) {
    // Same rules as setEdgePointList: first element becomes the source anchor, identity with the
    // last element ends the bends.
    boolean debug = GraphLayouter.breakFlag != 0;
    final EdgeBends path = getEdgePath(edge);
    path.clearPoints();
    GraphCursor it = l.cursor();
    setSourceAnchor(edge, (Point2) it.current());
    Point2 last = (Point2) l.last();
    it.next();
    while (it.current() != last) {
      Point2 p = (Point2) it.current();
      path.addPoint(p.getX(), p.getY());
      it.next();
      if (debug) return;
    }
    setTargetAnchor(edge, last);
  }

  /**
   * Replaces the bend points of this path.
   * 
   * @param edge
   *          A semantic edge.
   * @param w
   *          New bend points.
   */
  public void setEdgePoints(final GraphEdge edge, final PointPath w) {
    // Only bend points change; the anchors are kept.
    boolean debug = GraphLayouter.breakFlag != 0;
    final EdgeBends path = getEdgePath(edge);
    path.clearPoints();
    for (PathCursor it = w.pathCursor(); it.ok();) {
      Point2 point = it.point();
      path.addPoint(point.getX(), point.getY());
      it.next();
      if (debug) break;
    }
  }

  /**
   * Sets a new list of bend points for an edge.
   * 
   * @param edge
   *          The target of change.
   * @param l
   *          The list of bend points. Maybe empty but must not be a
   *          <code>null</code> reference.
   */
  public void setEdgeChain(final GraphEdge edge, final PointChain l) {
    // An empty chain removes all bends; the anchors are kept.
    boolean debug = GraphLayouter.breakFlag != 0;
    final EdgeBends path = getEdgePath(edge);
    path.clearPoints();
    ChainLink it = l.firstCell();
    while (it != null) {
      Point2 p = (Point2) it.getValue();
      path.addPoint(p.getX(), p.getY());
      it = it.getNext();
      if (debug) break;
    }
  }

  /**
   * Sets the source and target anchors of an edge.
   * 
   * @param e
   *          An semantic edge.
   */
  public void setEdgeEnds(final GraphEdge e, final Point2 start,
      final Point2 end) {
    setSourceAnchor(e, start);
    setTargetAnchor(e, end);
  }

  /**
   * Gets the edge source point relative to source node center.
   * 
   * @param e
   */
  public Point2 getSourcePoint(final GraphEdge e) {
    return getEdgePath(e).getSourcePoint();
  }

  /**
   * Gets the edge target point relative to target node center.
   * 
   * @param e
   */
  public Point2 getTargetPoint(final GraphEdge e) {
    return getEdgePath(e).getTargetPoint();
  }

  /**
   * Sets the edge source point relative to source node center.
   * 
   * @param v
   * @param p
   */
  public void setSourcePoint(final GraphEdge v, final Point2 p) {
    getEdgePath(v).setSourcePoint(p);
  }

  /**
   * Sets the edge target point relative to target node center.
   * 
   * @param v
   * @param p
   */
  public void setTargetPoint(final GraphEdge v, final Point2 p) {
    getEdgePath(v).setTargetPoint(p);
  }

  /**
   * Gets the absolute location of the source point of the edge.
   * 
   * @param e
   *          A semantic edge object.
   * @return Source point coordinate of the edge.
   */
  public Point2 getSourceAnchor(final GraphEdge e) {
    // A null relative point means the node center. Example: source center (50,20) and stored
    // (10,−5) give (60,15).
    Point2 anchor = getEdgePath(e).getSourcePoint();
    if (anchor == null)
      return getCenter(e.source());
    else
      return new Point2(getCenterX(e.source())
          + anchor.getX(), getCenterY(e.source())
          + anchor.getY());
  }

  /**
   * Gets the absolute location of the target point of the edge.
   * 
   * @param e
   * @return Target point coordinate of the edge.
   */
  public Point2 getTargetAnchor(final GraphEdge e) {
    Point2 anchor = getEdgePath(e).getTargetPoint();
    if (anchor == null)
      return getCenter(e.target());
    else
      return new Point2(getCenterX(e.target())
          + anchor.getX(), getCenterY(e.target())
          + anchor.getY());
  }

  /**
   * Sets the source point of the edge from an absolute location. It is stored
   * relative to the current center of the source node.
   * 
   * @param v
   * @param p
   */
  public void setSourceAnchor(final GraphEdge v, final Point2 p) {
    // Inverse of getSourceAnchor: (60,15) with center (50,20) is stored as (10,−5), so the anchor
    // follows the node when it moves later.
    Point2 p2 = new Point2(p.getX()
        - getCenterX(v.source()), p.getY()
        - getCenterY(v.source()));
    getEdgePath(v).setSourcePoint(p2);
  }

  /**
   * Sets the target point of the edge from an absolute location. It is stored
   * relative to the current center of the target node.
   * 
   * @param v
   * @param p
   */
  public void setTargetAnchor(final GraphEdge v, final Point2 p) {
    // Same conversion, relative to the target node center.
    Point2 p2 = new Point2(p.getX()
        - getCenterX(v.target()), p.getY()
        - getCenterY(v.target()));
    getEdgePath(v).setTargetPoint(p2);
  }

  public EdgeSet getEdgeSet() {
    return new EdgeSet(edges());
  }

  /**
   * Gets the rectangular area covered by the graph.
   * 
   * @return Bounding box of the drawn graph.
   */
  public java.awt.Rectangle getBoundingBox() {
    boolean debug = GraphLayouter.breakFlag != 0;
    // Start at the extremes so the first node or point sets each bound.
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;

    NodeCursor vc = nodes();
    while (vc.ok()) {
      Point2 pos = getTopLeft(vc.node());
      // With breakFlag set the node loop ends before any node counts.
      if (debug) break;
      Size2 size = getSize(vc.node());

      minX = Math.min(pos.getX(), minX);
      minY = Math.min(pos.getY(), minY);
      maxX = Math.max(pos.getX() + size.getWidth(), maxX);
      maxY = Math.max(pos.getY() + size.getHeight(), maxY);
      vc.next();
    }
    EdgeCursor ec = edges();
    while (ec.ok()) {

      // Only bend points widen the box; anchors are not included.
      GraphCursor it = getEdgePathPoints(ec.edge()).cursor();
      while (it.ok()) {
        Point2 p = (Point2) it.current();
        minX = Math.min(p.getX(), minX);
        minY = Math.min(p.getY(), minY);
        maxX = Math.max(p.getX(), maxX);
        maxY = Math.max(p.getY(), maxY);
        it.next();
        if (debug) break;
      }
      ec.next();
      if (debug) break;
    }
    // With no nodes and no bend points the start values remain, giving an empty rectangle
    // (0,0,−1,−1).
    if ((minX == Double.MAX_VALUE) && (minY == Double.MAX_VALUE)) {
      return new java.awt.Rectangle(0, 0, -1, -1);
    } else {
      // Round outward so the integer rectangle covers fractional bounds: minX 1.5 and maxX 10.2
      // give x 1 and width 10.
      minX = Math.floor(minX);
      minY = Math.floor(minY);
      maxX = Math.ceil(maxX);
      maxY = Math.ceil(maxY);
      return new java.awt.Rectangle((int) minX, (int) minY, (int) (maxX - minX),
          (int) (maxY - minY));
    }
  }
}
