/*
 * Compares and hashes by exact coordinate values, with no tolerance.
 */
package geom;

/**
 * An immutable point in the plane.
 */
public class Point2 {

  private final double x;

  private final double y;

  public Point2(final double x, final double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  /**
   * Euclidean distance to another point, e.g. 5 from (0,0) to (3,4).
   */
  public double distance(final Point2 p) {
    return Math.hypot(x - p.x, y - p.y);
  }

  public boolean equals(final Object o) {
    // Plain == on doubles: 0.0 equals -0.0, and a point with a NaN coordinate equals no point,
    // itself included.
    return o instanceof Point2 && ((Point2) o).x == x && ((Point2) o).y == y;
  }

  public int hashCode() {
    // Adding 0.0 turns -0.0 into +0.0, so (0, -0.0) and (0, 0), which equals() treats as equal,
    // also get the same hash.
    return Double.hashCode(x + 0.0) * 31 + Double.hashCode(y + 0.0);
  }

  public String toString() {
    return "(" + x + ", " + y + ")";
  }
}
