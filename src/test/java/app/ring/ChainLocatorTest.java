package app.ring;

import static org.junit.Assert.assertEquals;

import geom.Point2;
import org.junit.Test;

/** Classification of points against chains of points (y pointing up). */
public class ChainLocatorTest {

  private static Point2 p(final double x, final double y) {
    return new Point2(x, y);
  }

  private static ChainLocator chain(final boolean closed, final Point2... pts) {
    return new ChainLocator(pts, closed, new RingOps());
  }

  /** Counter-clockwise triangle whose highest corner lies left of much of its inside. */
  private static final Point2[] TRIANGLE = { p(100, 0), p(-50, 87), p(-50, -87) };

  @Test
  public void regionsOfClosedRing() {
    ChainLocator c = chain(true, TRIANGLE);
    assertEquals(ChainLocator.INSIDE, c.regionOf(p(0, 0)));
    assertEquals(ChainLocator.INSIDE, c.regionOf(p(50, 10)));
    assertEquals(ChainLocator.BOUNDARY, c.regionOf(p(100, 0)));
    assertEquals(ChainLocator.BOUNDARY, c.regionOf(p(-50, 10)));
    assertEquals(ChainLocator.OUTSIDE, c.regionOf(p(200, 0)));
    assertEquals(ChainLocator.OUTSIDE, c.regionOf(p(60, 60)));
    assertEquals(ChainLocator.OUTSIDE, c.regionOf(p(0, -100)));
  }

  @Test
  public void concaveRingCountsCrossingsThroughCorners() {
    // A U shape: the notch between the arms is outside; a point level with a corner is counted
    // once.
    ChainLocator u = chain(true, p(0, 0), p(30, 0), p(30, 30), p(20, 30), p(20, 10), p(10, 10),
        p(10, 30), p(0, 30));
    assertEquals(ChainLocator.OUTSIDE, u.regionOf(p(15, 20)));
    assertEquals(ChainLocator.INSIDE, u.regionOf(p(5, 20)));
    assertEquals(ChainLocator.INSIDE, u.regionOf(p(10, 5)));
    assertEquals(ChainLocator.INSIDE, u.regionOf(p(15, 5)));
    assertEquals(ChainLocator.BOUNDARY, u.regionOf(p(15, 10)));
  }

  @Test
  public void sideFollowsOrientation() {
    ChainLocator ccw = chain(true, p(0, 0), p(10, 0), p(10, 10), p(0, 10));
    assertEquals(ChainLocator.SIDE_A, ccw.getSide());
    assertEquals(1, ccw.sideOf(p(5, 5)));
    assertEquals(-1, ccw.sideOf(p(15, 5)));
    assertEquals(0, ccw.sideOf(p(10, 5)));

    ChainLocator cw = chain(true, p(0, 0), p(0, 10), p(10, 10), p(10, 0));
    assertEquals(ChainLocator.SIDE_B, cw.getSide());
    assertEquals(-1, cw.sideOf(p(5, 5)));
    assertEquals(1, cw.sideOf(p(15, 5)));

    // An open chain is kept on SIDE_A whatever its direction and still classifies points.
    ChainLocator open = chain(false, p(0, 0), p(0, 10), p(10, 10), p(10, 0));
    assertEquals(ChainLocator.SIDE_A, open.getSide());
    assertEquals(1, open.sideOf(p(5, 5)));

    // Collinear points count as SIDE_A.
    assertEquals(ChainLocator.SIDE_A, chain(true, p(0, 0), p(1, 1), p(2, 2)).getSide());
  }

  @Test
  public void intersectionsWithASegment() {
    ChainLocator sq = chain(true, p(0, 0), p(10, 0), p(10, 10), p(0, 10));
    Object[] hits = sq.intersections(new RingOps().createEdge(p(-5, 5), p(15, 5)));
    assertEquals(2, hits.length);
    assertEquals(p(10, 5), hits[0]);
    assertEquals(p(0, 5), hits[1]);
    assertEquals(0, sq.intersections(new RingOps().createEdge(p(20, 0), p(20, 10))).length);
  }
}
