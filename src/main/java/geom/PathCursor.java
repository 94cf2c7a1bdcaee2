package geom;

import graph.GraphCursor;

/**
 * A cursor over the points of a {@link PointPath}.
 */
public interface PathCursor extends GraphCursor {

  /** The point at the current position. */
  public Point2 point();
}
