/*
 * A movable point on an edge's polyline that keeps its own selection flag; moving it marks the
 * owning realizer's cached path stale.
 */
package app.graph;

/**
 * A bend point of an edge.
 */
public class Bend implements SelectableItem {

  private final EdgeRealizer owner;

  private double x;

  private double y;

  private boolean selected;

  Bend(final EdgeRealizer owner, final double x, final double y) {
    this.owner = owner;
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  void setLocation(final double x, final double y) {
    this.x = x;
    this.y = y;
    // Without this the owner keeps drawing and hit-testing the old cached path.
    owner.setDirty();
  }

  public void moveBy(final double dx, final double dy) {
    setLocation(x + dx, y + dy);
  }

  /** Whether the bend lies in the box, borders included. */
  public boolean isInBox(final double bx, final double by, final double bw, final double bh) {
    // Borders count: a bend at (10,10) lies in the box (0,0,10,10).
    return x >= bx && x <= bx + bw && y >= by && y <= by + bh;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(final boolean selected) {
    this.selected = selected;
  }
}
