/*
 * The tests build small graphs through GraphView calls and check geometry, selection removal and
 * subgraph copies only through GraphView's public answers. One test moves a node and then the
 * whole drawing. Another removes a mixed selection of a bend, an edge and a node. The last copies
 * the part of a graph induced by a node list.
 */
package app.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.GraphEdge;
import app.core.GraphNode;
import app.core.NodeList;
import geom.Point2;
import geom.PointPath;
import java.awt.Rectangle;
import java.util.Arrays;
import org.junit.Test;

/** Laying out, selecting, removing and copying through GraphView. */
public class GraphViewTest {

  @Test
  public void edgeEndsFollowTheirNodesAndBoundsCoverEverything() {
    GraphView g = new GraphView();
    GraphNode a = g.createSizedNode(0, 0, 20, 20, "");
    GraphNode b = g.createSizedNode(100, 0, 20, 20, "");
    GraphEdge e = g.createEdge(a, b);
    // The expected values below fit (0,0) and (100,0) being node centers: the first point sits 10
    // right of a's center and keeps that offset when a moves.
    g.setEdgePointList(e, new PointPath(Arrays.asList(new Point2(10, 0), new Point2(50, 40), new Point2(90, 0))));

    // Anchors are kept relative to the node centers, so they move with the node.
    g.setCenterXY(a, 0, 20);
    assertEquals(new Point2(10, 20), g.getSourceAnchor(e));
    assertEquals(3, g.getEdgeChain(e).size());
    // a now spans -10..10 by 10..30, b spans 90..110 by -10..10, and the middle point reaches y
    // 40: 120 wide, 50 high from (-10,-10).
    assertEquals(new Rectangle(-10, -10, 120, 50), g.getBoundingBox());

    // The shift is (+10,+10), so the middle point (50,40) becomes (60,50) and is the path's first
    // point.
    g.translateTo(0, 0);
    assertEquals(new Point2(10, 30), g.getCenter(a));
    assertEquals(new Point2(60, 50), g.getEdgePath(e).getPoint(0));
    assertEquals(new Rectangle(0, 0, 120, 50), g.getBoundingBox());
  }

  @Test
  public void removeSelectionStripsSelectedPartsAndRemovesSelectedItems() {
    GraphView g = new GraphView();
    GraphNode a = g.createNodeAt(0, 0), b = g.createNodeAt(100, 0), c = g.createNodeAt(50, 100);
    GraphEdge kept = g.createEdge(a, b), dropped = g.createEdge(b, a);
    g.createEdge(b, c);
    g.getEdgePath(kept).addPoint(50, -50);
    g.getEdgePath(kept).addPoint(50, 50);

    // The box covers x 40..60 and y -60..-40, which holds the bend (50,-50) and no node.
    g.selectInBox(40, -60, 20, 20); // only the first bend
    g.setEdgeSelected(dropped, true);
    g.setNodeSelected(c, true);
    assertFalse(g.hasSingleSelection()); // a node and a bend
    // Removing c also takes its edge b->c, so only kept remains, with its second bend left.
    g.removeSelection();

    assertEquals(2, g.nodes().size());
    assertEquals(1, g.edges().size());
    assertEquals(kept, g.edges().edge());
    assertEquals(new Point2(50, 50), g.getEdgePath(kept).getPoint(0));
    assertEquals(1, g.getEdgePath(kept).pointCount());
    assertTrue(g.hasNoFixedSelection());
  }

  @Test
  public void subgraphCopyKeepsRealizers() {
    GraphView g = new GraphView();
    GraphNode a = g.createLabeledNodeAt(0, 0, "a"), b = g.createLabeledNodeAt(100, 0, "b");
    GraphNode c = g.createLabeledNodeAt(50, 100, "c");
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.getEdgePath(g.edges().edge()).addPoint(50, 20);

    NodeList ab = new NodeList(a);
    ab.addNode(b);
    // Only a and b are passed, so the edge b->c, whose end c is not among them, is not copied.
    GraphView copy = new GraphView(g, ab.nodeCursor());
    assertEquals(2, copy.nodes().size());
    assertEquals(1, copy.edges().size());
    GraphNode b2 = copy.edges().edge().target();
    assertEquals("b", copy.getNodeLabelText(b2));
    assertEquals(new Point2(100, 0), copy.getCenter(b2));
    // The bend (50,20) was added to the first edge, a->b, and comes along with its copy.
    assertEquals(1, copy.getEdgePath(copy.edges().edge()).pointCount());
  }
}
