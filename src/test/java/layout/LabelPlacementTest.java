package layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.GraphNode;
import app.graph.DefaultNodeRealizer;
import app.graph.GraphView;
import geom.LabelBox;
import geom.Point2;
import geom.Size2;
import graph.ChainLink;
import graph.PointChain;
import org.junit.Test;

/** Node label placement of MethodAlignment and BalancedLabelPlacer, and the label rating. */
public class LabelPlacementTest {

  /** Node at (0,0) sized 100x40; labels 30x10; gap 4. */
  private static NodeBox node() {
    DefaultNodeRealizer r = new DefaultNodeRealizer();
    r.setSize(100, 40);
    return r;
  }

  private static final Size2 LABEL = new Size2(30, 10);

  private static Point2 anchor(final int flag) {
    return new MethodAlignment().placeAt(LABEL, node(), flag).getAnchor();
  }

  @Test
  public void positionsAnchorOneLabelHeightBelowTheTopLeftCorner() {
    assertEquals(new Point2(35, 25), anchor(MethodAlignment.CENTER));
    assertEquals(new Point2(35, 36), anchor(MethodAlignment.BOTTOM));
    assertEquals(new Point2(35, -4), anchor(MethodAlignment.NORTH));
    assertEquals(new Point2(-34, 0), anchor(MethodAlignment.NORTH_WEST));
    assertEquals(new Point2(104, 50), anchor(MethodAlignment.SOUTH_EAST));
    assertEquals(new Point2(66, 36), anchor(MethodAlignment.BOTTOM_RIGHT));
    // A combined value is no position.
    assertTrue(Double.isNaN(anchor(MethodAlignment.NORTH | MethodAlignment.NORTH_EAST).getX()));
  }

  @Test
  public void defaultValueFollowsPriorityAndMatchesTestsAnyBit() {
    assertEquals(256, new MethodAlignment().getDefaultValue());
    assertEquals(4, new MethodAlignment(MethodAlignment.NORTH_EAST | MethodAlignment.NORTH).getDefaultValue());
    assertEquals(1, new MethodAlignment(MethodAlignment.NORTH | MethodAlignment.EAST).getDefaultValue());
    assertEquals(256, new MethodAlignment(MethodAlignment.SOUTH_EAST).getDefaultValue());

    MethodAlignment m = new MethodAlignment(MethodAlignment.NORTH_WEST);
    assertTrue(m.matches(3));
    assertFalse(m.matches(4));
    assertFalse(m.matches(null));
    assertFalse(m.matches("2"));
  }

  @Test
  public void candidatesFollowMaskAndMarkInnerPositions() {
    LabelNode label = new LabelNode();
    label.setBounds(new LabelBox(new Point2(0, 10), LABEL));

    PointChain inner = new MethodAlignment().layoutLabels(label, node());
    assertEquals(9, inner.size());
    for (ChainLink c = inner.firstCell(); c != null; c = c.getNext())
      assertTrue(((LabelCandidate) c.getValue()).isInside());

    PointChain sides = new MethodAlignment(MethodAlignment.SANDWICH_MASK).layoutLabels(label, node());
    assertEquals(2, sides.size());
    LabelCandidate below = (LabelCandidate) sides.last();
    assertEquals(MethodAlignment.SOUTH, below.getParameter());
    assertFalse(below.isInside());
    assertEquals(label, below.getItem());
  }

  @Test
  public void labelValueInvertsPlacement() {
    MethodAlignment m = new MethodAlignment(MethodAlignment.EIGHT_POS_MASK | MethodAlignment.INTERNAL_MASK);
    for (int i = 0; i < MethodAlignment.ALL_FLAGS.length; i++) {
      Object flag = MethodAlignment.ALL_FLAGS[i];
      assertEquals(flag, m.getLabelValue(m.placeWithObject(LABEL, node(), flag), node()));
    }
    // Bounds near, not at, a position give that position.
    assertEquals(MethodAlignment.SOUTH_EAST, m.getLabelValue(new LabelBox(new Point2(106, 51), LABEL), node()));
    // No known flag in the mask: the default value.
    assertEquals(256, new MethodAlignment(1 << 20).getLabelValue(new LabelBox(new Point2(0, 0), LABEL), node()));
  }

  @Test(expected = IllegalArgumentException.class)
  public void labelValueRejectsInvalidBounds() {
    new MethodAlignment().getLabelValue(new LabelBox(new Point2(Double.NaN, 0), LABEL), node());
  }

  @Test
  public void balancedPlacerMovesTheLabelAwayFromTheNeighbours() {
    GraphView g = new GraphView();
    GraphNode a = g.createSizedNode(15, 20, 30, 40, "a");
    Size2 size = new Size2(10, 6);
    // Without edges: centered in the node, anchored one label height lower.
    assertEquals(new Point2(10, 23), new BalancedLabelPlacer(g, a).placeWithObject(size, g.getNodeBounds(a), null).getAnchor());

    // A neighbour to the right: moved left by the diagonal 50 plus 10.
    g.createEdge(a, g.createSizedNode(215, 20, 30, 40, "b"));
    assertEquals(new Point2(-50, 23), new BalancedLabelPlacer(g, a).placeWithObject(size, g.getNodeBounds(a), null).getAnchor());

    // layoutLabels offers that one position for the node's 7x14 label.
    PointChain c = new BalancedLabelPlacer(g, a).layoutLabels(g.getNodeLabels(a)[0], g.getNodeBounds(a));
    assertEquals(1, c.size());
    assertEquals(new Point2(-48.5, 27), ((LabelCandidate) c.first()).getBox().getAnchor());
  }

  private static EdgeSegment edgeLabel(final int preference, final ArrowHead model) {
    return new EdgeSegment() {
      public byte getPreference() {
        return (byte) preference;
      }

      public ArrowHead getArrowHead() {
        return model;
      }
    };
  }

  private static double score(final CrossingItem item, final Object parameter) {
    return new ArrowCrossingMetric().getCrossingScore(new LabelCandidate(null, parameter, item, false));
  }

  @Test
  public void crossingScoreComparesPreferredAndCandidatePlace() {
    assertEquals(1, score(new LabelNode(), null), 0);
    // At the source, candidate near the source.
    assertEquals(0.9, score(edgeLabel(1, new ArrowCap()), 64), 1e-9);
    // At the target, candidate at the source end of a sliding label.
    assertEquals(-1, score(edgeLabel(2, new ArrowTip()), new ArrowTip.Value(0)), 1e-9);
    // Center preference (also for unknown bits), candidate in the middle.
    assertEquals(1, score(edgeLabel(4 | 8, new ArrowCap()), 16), 1e-9);
    // Another model: the candidate counts as at the source.
    assertEquals(0, score(edgeLabel(4, new ArrowHead() {}), null), 1e-9);
  }
}
