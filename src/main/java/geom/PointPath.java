package geom;

import graph.GraphCursor;

import java.util.List;

/**
 * An immutable ordered sequence of points.
 */
public class PointPath {

  private final Point2[] points;

  /**
   * @param points
   *          A list of {@link Point2}; it is copied.
   */
  public PointPath(final List points) {
    this.points = (Point2[]) points.toArray(new Point2[points.size()]);
  }

  /** The last point, or null for an empty path. */
  public Point2 last() {
    return points.length == 0 ? null : points[points.length - 1];
  }

  public GraphCursor cursor() {
    return pathCursor();
  }

  public PathCursor pathCursor() {
    return new PathCursor() {
      private int i;

      public boolean ok() {
        return i < points.length;
      }

      public void next() {
        i++;
      }

      public Object current() {
        return ok() ? points[i] : null;
      }

      public Point2 point() {
        return (Point2) current();
      }

      public void toFirst() {
        i = 0;
      }

      public int size() {
        return points.length;
      }
    };
  }
}
