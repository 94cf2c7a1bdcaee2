package app.graph;

import app.core.GraphEdge;
import geom.Point2;
import layout.EdgeBends;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Bends, end points, labels, layer and selection state of an edge of a {@link GraphView}. The
 * absolute path (source anchor, bends, target anchor) is cached until {@link #setDirty()}.
 */
public abstract class EdgeRealizer implements EdgeBends, SelectableItem {

  private final ArrayList bends = new ArrayList();

  private Point2 sourcePoint;

  private Point2 targetPoint;

  private final ArrayList labels = new ArrayList();

  private boolean selected;

  private byte layer;

  private GraphEdge edge;

  private Point2[] path;

  protected EdgeRealizer() {
  }

  /** Copies bends, end points, layer and label texts of r; the copy is unselected and unbound. */
  protected EdgeRealizer(final EdgeRealizer r) {
    for (int i = 0; i < r.pointCount(); i++)
      addPoint(r.getPoint(i).getX(), r.getPoint(i).getY());
    sourcePoint = r.sourcePoint;
    targetPoint = r.targetPoint;
    layer = r.layer;
    for (int i = 0; i < r.labelCount(); i++)
      labels.add(new EdgeLabel(this, r.getLabel(i).getText()));
  }

  public abstract EdgeRealizer createCopy();

  public void bindEdge(final GraphEdge e) {
    edge = e;
    setDirty();
  }

  GraphEdge getEdge() {
    return edge;
  }

  /** Drops the cached path; it is rebuilt on next use. */
  public void setDirty() {
    path = null;
  }

  /** Source anchor, bends and target anchor; only the bends while the edge is in no GraphView. */
  Point2[] path() {
    if (path == null) {
      ArrayList l = new ArrayList();
      boolean inView = edge != null && edge.getGraph() instanceof GraphView;
      if (inView) l.add(((GraphView) edge.getGraph()).getSourceAnchor(edge));
      for (int i = 0; i < pointCount(); i++)
        l.add(getPoint(i));
      if (inView) l.add(((GraphView) edge.getGraph()).getTargetAnchor(edge));
      path = (Point2[]) l.toArray(new Point2[l.size()]);
    }
    return path;
  }

  /** Adds the points of the path to r; an r with negative size counts as empty. */
  public void calcUnionRect(final Rectangle r) {
    Point2[] p = path();
    for (int i = 0; i < p.length; i++)
      NodeRealizer.add(r, p[i].getX(), p[i].getY(), 0, 0);
  }

  public int pointCount() {
    return bends.size();
  }

  public Point2 getPoint(final int i) {
    Bend b = (Bend) bends.get(i);
    return new Point2(b.getX(), b.getY());
  }

  public void setPoint(final int i, final double x, final double y) {
    ((Bend) bends.get(i)).setLocation(x, y);
  }

  public void addPoint(final double x, final double y) {
    bends.add(new Bend(this, x, y));
    setDirty();
  }

  public void clearPoints() {
    bends.clear();
    setDirty();
  }

  public Point2 getSourcePoint() {
    return sourcePoint;
  }

  public Point2 getTargetPoint() {
    return targetPoint;
  }

  public void setSourcePoint(final Point2 p) {
    sourcePoint = p;
    setDirty();
  }

  public void setTargetPoint(final Point2 p) {
    targetPoint = p;
    setDirty();
  }

  public int bendCount() {
    return bends.size();
  }

  /** A cursor over the current bends; later changes do not affect it. */
  public BendCursor bends() {
    BendList l = new BendList();
    for (int i = 0; i < bends.size(); i++)
      l.addBend((Bend) bends.get(i));
    return l.bendCursor();
  }

  public void removeBend(final Bend b) {
    bends.remove(b);
    setDirty();
  }

  public int labelCount() {
    return labels.size();
  }

  public EdgeLabel getLabel(final int i) {
    return (EdgeLabel) labels.get(i);
  }

  public void removeLabel(final EdgeLabel l) {
    labels.remove(l);
  }

  /** Sets the text of the first label, creating it if there is none. */
  public void setLabelText(final String text) {
    if (labels.isEmpty()) labels.add(new EdgeLabel(this, text));
    else getLabel(0).setText(text);
  }

  /** The text of the first label, or "" when there is none. */
  public String getLabelText() {
    return labels.isEmpty() ? "" : getLabel(0).getText();
  }

  public byte getLayer() {
    return layer;
  }

  public void setLayer(final byte layer) {
    this.layer = layer;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(final boolean selected) {
    this.selected = selected;
  }
}
