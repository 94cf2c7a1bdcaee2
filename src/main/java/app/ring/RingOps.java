package app.ring;

import geom.Point2;

import java.util.Comparator;

/**
 * Point and edge operations a {@link ChainLocator} works with, here for {@link Point2}s in a plane
 * with y pointing up. An edge is a Point2[] of start and end.
 */
public class RingOps {

  /** By x, then by y. */
  private static final Comparator BY_X = new Comparator() {
    public int compare(final Object a, final Object b) {
      Point2 p = (Point2) a, q = (Point2) b;
      int c = Double.compare(p.getX(), q.getX());
      return c != 0 ? c : Double.compare(p.getY(), q.getY());
    }
  };

  /** By y, then by x. */
  private static final Comparator BY_Y = new Comparator() {
    public int compare(final Object a, final Object b) {
      Point2 p = (Point2) a, q = (Point2) b;
      int c = Double.compare(p.getY(), q.getY());
      return c != 0 ? c : Double.compare(p.getX(), q.getX());
    }
  };

  /** Orders by x, then y. */
  public Comparator firstComparator() {
    return BY_X;
  }

  /** Orders by y, then x. */
  public Comparator secondComparator() {
    return BY_Y;
  }

  /** The order of points: by x, then y. Its smallest point of a chain is a corner of its hull. */
  public Comparator pointComparator() {
    return BY_X;
  }

  public Object createEdge(final Object start, final Object end) {
    return new Point2[] { (Point2) start, (Point2) end };
  }

  public Object edgeStart(final Object edge) {
    return ((Point2[]) edge)[0];
  }

  public Object edgeEnd(final Object edge) {
    return ((Point2[]) edge)[1];
  }

  /**
   * 1 when a, b, c turn counter-clockwise, -1 when clockwise, 0 when collinear. For (0,0), (1,0)
   * and (0,1) it is 1.
   */
  public int orientation(final Object a, final Object b, final Object c) {
    Point2 p = (Point2) a, q = (Point2) b, r = (Point2) c;
    double cross = (q.getX() - p.getX()) * (r.getY() - p.getY())
        - (q.getY() - p.getY()) * (r.getX() - p.getX());
    return cross > 0 ? 1 : cross < 0 ? -1 : 0;
  }

  /** Whether p lies on the edge, end points included. */
  public boolean isOnEdge(final Object edge, final Object p) {
    Point2 s = (Point2) edgeStart(edge), t = (Point2) edgeEnd(edge), q = (Point2) p;
    return orientation(s, t, q) == 0
        && q.getX() >= Math.min(s.getX(), t.getX()) && q.getX() <= Math.max(s.getX(), t.getX())
        && q.getY() >= Math.min(s.getY(), t.getY()) && q.getY() <= Math.max(s.getY(), t.getY());
  }

  /**
   * The point where two edges cross, or null when they do not meet or are parallel.
   */
  public Object intersection(final Object edge1, final Object edge2) {
    Point2 a = (Point2) edgeStart(edge1), b = (Point2) edgeEnd(edge1);
    Point2 c = (Point2) edgeStart(edge2), d = (Point2) edgeEnd(edge2);
    double rx = b.getX() - a.getX(), ry = b.getY() - a.getY();
    double sx = d.getX() - c.getX(), sy = d.getY() - c.getY();
    double den = rx * sy - ry * sx;
    if (den == 0) return null;
    double qx = c.getX() - a.getX(), qy = c.getY() - a.getY();
    double t = (qx * sy - qy * sx) / den;
    double u = (qx * ry - qy * rx) / den;
    if (t < 0 || t > 1 || u < 0 || u > 1) return null;
    return new Point2(a.getX() + t * rx, a.getY() + t * ry);
  }
}
