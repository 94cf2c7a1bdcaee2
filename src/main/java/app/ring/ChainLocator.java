package app.ring;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Classifies points against a chain of points. The constructor fixes the edges, the extreme points
 * under two comparators and the side.
 */
public class ChainLocator {
 public final static int BOUNDARY = 0;

 /** 
  * Inside
  * @see app.ring.ChainLocator.regionOf
  */
 public final static int INSIDE = 1;

 public final static int SIDE_A = 0;

 public final static int SIDE_B = 1;

 /** 
  * Outside
  * @see app.ring.ChainLocator.regionOf
  */
 public final static int OUTSIDE = 2;

 protected RingOps ops;

 private Object[] values;
 private Object[] edges;
 private Object minA;
 private Object maxA;
 private Object minB;
 private Object maxB;
 int side;

 /** 
  * Creates a new instance of ChainLocator 
  */
 public ChainLocator(Object[]  points, boolean isClosedRing, RingOps ops) {
  this.ops = ops;
  // Runs before anything is stored. An empty points array fails inside it on pts[0].
  int orientation = computeOrientation(points);
  boolean isReversed = false;

  if (isClosedRing) {
   side = orientation;
  } else {

   /* An open chain is always kept on SIDE_A; its points are stored
    * in reverse order when the chain is oriented towards SIDE_B.
    */
   side = SIDE_A;

   // Open chains are normalised to SIDE_A by reversing them, so later region answers stay
   // comparable.
   if (orientation == SIDE_B) {
    isReversed = true;
   }
  }

  values = new Object[points.length];
  edges = new Object[points.length];

  Comparator compA = ops.firstComparator();
  Comparator compB = ops.secondComparator();
  minA = points[0];
  maxA = points[0];
  minB = points[0];
  maxB = points[0];

  for (int idx = 0; idx < points.length; idx++) {
   Object  pt = points[idx];

   // When reversed, each point gets the edge to its predecessor. For three points p0, p1, p2 this
   // gives values [p2, p1, p0] and edges[0]=(p2,p1), edges[1]=(p1,p0), edges[2]=(p0,p2).
   if (isReversed) {
    values[points.length - idx - 1] = pt;
    edges[points.length - idx - 1] = ops.createEdge(pt, points[(idx + points.length - 1) % points.length]);
   } else {
    values[idx] = pt;
    // The modulo wraps the last edge back to the first point, so the chain is closed here even
    // when isClosedRing is false.
    edges[idx] = ops.createEdge(pt, points[(idx + 1) % points.length]);
   }

   if (compA.compare(pt, minA) < 0) {
    minA = pt;
   }

   if (compA.compare(pt, maxA) > 0) {
    maxA = pt;
   }

   if (compB.compare(pt, minB) < 0) {
    minB = pt;
   }

   if (compB.compare(pt, maxB) > 0) {
    maxB = pt;
   }
  }
 }

 /** 
  * Returns the region of the given point with respect to
  * the chain. The region may be BOUNDARY, INSIDE or OUTSIDE.
  */
 public int regionOf(Object pt) {
  Comparator order = ops.firstComparator();
  int cmpMinA = order.compare(pt, minA);
  int cmpMaxA = order.compare(pt, maxA);
  // The B extrema come from the second comparator, so they are compared in its order.
  int cmpMinB = ops.secondComparator().compare(pt, minB);
  int cmpMaxB = ops.secondComparator().compare(pt, maxB);

  /* Point is outside of the extrema of the edges.
   */
  if (cmpMinA < 0 || cmpMaxA > 0 || cmpMinB < 0 || cmpMaxB > 0) {
   return OUTSIDE;
  }

  for (int idx = 0; idx < edges.length; idx++) {
   if (ops.isOnEdge(edges[idx], pt)) {
    return BOUNDARY;
   }
  }

  // Since the point is not on the boundary, count how many edges fall to its left.
  Comparator compA = ops.firstComparator();
  int numEdgesLeft = 0;

  for (int idx = 0; idx < edges.length; idx++) {
   Object  corners = edges[idx];
   Object  cornerA = ops.edgeStart(corners);
   Object  cornerB = ops.edgeEnd(corners);
   int cmpAB = compA.compare(cornerA, cornerB);

   /* At this point, the point cannot touch the edge, so we
    * don't have to verify that.
    */
   if (cmpAB != 0) {
    // Sort the edge corners.
    if (cmpAB > 0) {
     Object  tmp = cornerA;
     cornerA = cornerB;
     cornerB = tmp;
    }

    // Only edges spanning the point are counted.
    if (compA.compare(cornerA, pt) <= 0 && compA.compare(pt, cornerB) < 0) {
     if (ops.orientation(cornerA, cornerB, pt) < 0) {
      numEdgesLeft++;
     }
    }
   }
  }

  // An odd number of crossings means the point is enclosed.
  return (numEdgesLeft % 2) == 0 ? OUTSIDE : INSIDE;
 }

 /** 
  * Returns the side of the chain, SIDE_A or SIDE_B, the
  * input point is located.
  * @see app.ring.ChainLocator.regionOf
  * @see app.ring.ChainLocator.side
  */
 public int sideOf(Object pt) {
  int region = regionOf(pt);
  switch (region) {
  case BOUNDARY:
   return 0;
  case INSIDE:
   return (side == SIDE_A) ? 1 : -1;
  case OUTSIDE:
   return (side == SIDE_A) ? -1 : 1;
  default:
   // Unreachable while regionOf returns only the three region constants.
   throw new RuntimeException("Illegal return value of regionOf: " + region);
  }
 }

 public Object[] intersections(Object p) {
  ArrayList pts = new ArrayList();

  for (int idx = 0; idx < edges.length; idx++) {
   // A null result means no intersection with this edge, so the returned array may be empty.
   Object  pt = ops.intersection(p, edges[idx]);

   if (pt != null) {
    pts.add(pt);
   }
  }

  return pts.toArray();
 }

 public int getSide() {
  return side;
 }

 /** 
  * Computes the orientation of the given chain as SIDE_A or SIDE_B.
  */
 protected int computeOrientation(Object[]  pts) {
  final int numPts = pts.length;

  // Find extreme point.
  Object  extremePt = pts[0];
  int extremePtIndex = 0;

  Comparator pointOrder = ops.pointComparator();

  for (int idx = 1; idx < numPts; idx++) {
   Object  pt2 = pts[idx];
   int cmp = pointOrder.compare(pt2, extremePt);

   // Strictly smaller only, so on ties the first minimal point wins.
   if (cmp < 0) {
    extremePt = pt2;
    extremePtIndex = idx;
   }
  }

  /* Walk forward from the extreme point until the corners are no longer
   * collinear or the walk reaches the corner preceding the extreme point.
   */
  Object  corner1 = (extremePtIndex > 0) ? pts[extremePtIndex - 1] : pts[numPts - 1];
  Object  corner2 = extremePt;
  int idx = extremePtIndex;
  Object  corner3;
  int orientation;

  while (true) {
   // The first pass uses idx = extremePtIndex, so corner3 is the extreme point itself. The walk
   // then advances. With a single point, corner3 == corner1 at once.
   corner3 = pts[(idx++) % numPts];
   orientation = ops.orientation(corner1, corner2, corner3);

   // This is a reference comparison, and it ends the walk after at most numPts steps.
   if (orientation != 0 || corner3 == corner1) {
    break;
   }
  }

  // A fully collinear chain yields 0 and is treated as SIDE_A.
  return orientation >= 0 ? SIDE_A : SIDE_B;
 }
}
