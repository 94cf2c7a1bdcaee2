package layout;

import geom.Point2;

/**
 * An interface providing all manipulation functions for edge paths.
 * 
 */
public interface EdgeBends {
  /**
   * Number of waypoints for this edge.
   * 
   */
  public int pointCount();

  /**
   * Gets a specified edge way point.
   * 
   * @param i
   *          Index of the way point, starting from 0.
   * @return The way point.
   */
  public Point2 getPoint(int i);

  /**
   * Sets a specified edge way point.
   * 
   * @param i
   *          Index of the way point, starting from 0.
   * @param x
   *          New coordinate for the point.
   * @param y
   *          New coordinate for the point.
   */
  public void setPoint(int i, double x, double y);

  /**
   * Adds a specified edge bend point at the end of this edge path.
   * 
   * @param x
   *          New coordinate for the point.
   * @param y
   *          New coordinate for the point.
   */
  public void addPoint(double x, double y);

  /**
   * Removes all way points from this edge.
   * 
   */
  public void clearPoints();

  /**
   * Gets the source point bend of this edge.
   * 
   * @return Coordinate of source point relative to its node, or
   *         <code>null</code> if center of node is to be taken.
   */
  public Point2 getSourcePoint();

  /**
   * Gets the target point bend of this edge.
   * 
   * @return Coordinate of target point relative to its node, or
   *         <code>null</code> if center of node is to be taken.
   */
  public Point2 getTargetPoint();

  /**
   * Defines the source point bend of this edge.
   * 
   * @param p
   *          Coordinate of source point relative to its node, or
   *          <code>null</code> if center of node is to be taken.
   */
  public void setSourcePoint(Point2 p);

  /**
   * Defines the target point bend of this edge.
   * 
   * @param p
   *          Coordinate of target point relative to its node, or
   *          <code>null</code> if center of node is to be taken.
   */
  public void setTargetPoint(Point2 p);
}
