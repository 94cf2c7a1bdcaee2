package app.graph;

import app.core.EdgeCursor;
import app.core.GraphNode;
import layout.NodeLayout;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Bounds, labels, ports, layer and selection state of a node of a {@link GraphView}.
 */
public abstract class NodeRealizer implements NodeLayout, SelectableItem {

  private double x;

  private double y;

  private double width = 30;

  private double height = 30;

  private boolean selected;

  private byte layer;

  private final ArrayList labels = new ArrayList();

  private final ArrayList ports = new ArrayList();

  private GraphNode node;

  /** A 30x30 node at (0,0) without labels. */
  protected NodeRealizer() {
  }

  /** Copies bounds, layer and label texts of r; the copy is unselected and unbound. */
  protected NodeRealizer(final NodeRealizer r) {
    x = r.x;
    y = r.y;
    width = r.width;
    height = r.height;
    layer = r.layer;
    for (int i = 0; i < r.labelCount(); i++)
      labels.add(new NodeLabel(this, r.getLabel(i).getText()));
  }

  public abstract NodeRealizer createCopy();

  public void bindNode(final GraphNode n) {
    node = n;
  }

  GraphNode getNode() {
    return node;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public double getCenterX() {
    return x + width / 2;
  }

  public double getCenterY() {
    return y + height / 2;
  }

  public void setLocation(final double x, final double y) {
    this.x = x;
    this.y = y;
    edgesMoved();
  }

  public void setCenter(final double cx, final double cy) {
    setLocation(cx - width / 2, cy - height / 2);
  }

  /** Keeps the top left corner. */
  public void setSize(final double width, final double height) {
    this.width = width;
    this.height = height;
    edgesMoved();
  }

  public void moveBy(final double dx, final double dy) {
    setLocation(x + dx, y + dy);
  }

  /** The edges at this node end at its center, so their paths change with it. */
  private void edgesMoved() {
    if (node == null || !(node.getGraph() instanceof GraphView)) return;
    GraphView g = (GraphView) node.getGraph();
    for (EdgeCursor ec = node.edges(); ec.ok(); ec.next())
      g.edgeRealizerOf(ec.edge()).setDirty();
  }

  /** Whether the node lies completely in the box. */
  public boolean isInBox(final double bx, final double by, final double bw, final double bh) {
    return x >= bx && y >= by && x + width <= bx + bw && y + height <= by + bh;
  }

  /** Adds the node and its label boxes to r; an r with negative size counts as empty. */
  public void calcUnionRect(final Rectangle r) {
    add(r, x, y, width, height);
    for (int i = 0; i < labelCount(); i++) {
      geom.Box2 b = getLabel(i).getBox();
      add(r, b.getLocation().getX(), b.getLocation().getY(), b.getWidth(), b.getHeight());
    }
  }

  static void add(final Rectangle r, final double x, final double y, final double w, final double h) {
    int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
    r.add(new Rectangle(x0, y0, (int) Math.ceil(x + w) - x0, (int) Math.ceil(y + h) - y0));
  }

  /** Adds to r only when this node is on the layer. */
  public void calcUnionRect(final Rectangle r, final byte layer) {
    if (this.layer == layer) calcUnionRect(r);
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

  public int labelCount() {
    return labels.size();
  }

  public NodeLabel getLabel(final int i) {
    return (NodeLabel) labels.get(i);
  }

  public void removeLabel(final NodeLabel l) {
    labels.remove(l);
  }

  /** Sets the text of the first label, creating it if there is none. */
  public void setLabelText(final String text) {
    if (labels.isEmpty()) labels.add(new NodeLabel(this, text));
    else getLabel(0).setText(text);
  }

  /** The text of the first label, or "" when there is none. */
  public String getLabelText() {
    return labels.isEmpty() ? "" : getLabel(0).getText();
  }

  public int portCount() {
    return ports.size();
  }

  public Iterator ports() {
    return ports.iterator();
  }

  public Port getPort(final int i) {
    return (Port) ports.get(i);
  }

  public void removePort(final int i) {
    ports.remove(i);
  }
}
