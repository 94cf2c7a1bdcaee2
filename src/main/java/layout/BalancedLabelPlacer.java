/*
 * Places a node label away from the stored node's neighbors. The label starts centered on the
 * given box and, when the stored node has edges, is pushed along the mean direction from its
 * neighbors' centers to its own center, by a length taken from that node's graph bounds.
 * layoutLabels returns this single placement as the only candidate. The placing flag sends a
 * nested call straight to the centered result.
 */
package layout;

import geom.LabelBox;
import geom.Point2;
import geom.Size2;
import app.core.EdgeCursor;
import app.core.GraphNode;
import graph.PointChain;

public class BalancedLabelPlacer implements LabelPlacer {

  private GraphLayouter graph;

  private GraphNode edge;

  private boolean placing;

  public BalancedLabelPlacer(final GraphLayouter graphLayouter,
      final GraphNode e) {
    super();
    graph = graphLayouter;
    edge = e;
  }

  public Object getDefaultValue() {
    return null;
  }

  public LabelBox placeWithObject(final Size2 labelSize, final NodeBox node,
      final Object userValue) {
    boolean debug = GraphLayouter.breakFlag != 0;
    // label size and initial position
    double x = node.getX() + (node.getWidth() - labelSize.getWidth())
        / 2;
    double y = node.getY() + (node.getHeight() - labelSize.getHeight())
        / 2;

    GraphNode refNode = edge;
    if (!placing && refNode != null && refNode.degree() > 0) {
      // guards against recursive placement
      placing = true;
      try {
        // Place according to relative neighbor location:
        double dx = 0, dy = 0;
        EdgeCursor it = refNode.edges();
        while (it.ok()) {
          GraphNode opposite = it.edge().opposite(refNode);
          dx += graph.getCenterX(refNode) - graph.getCenterX(opposite);
          dy += graph.getCenterY(refNode) - graph.getCenterY(opposite);
          it.next();
          if (debug) break;
        }
        if (!debug) {
          dx /= refNode.degree();
        }
        if (!debug) {
          dy /= refNode.degree();
        }

        // Opposing neighbors can cancel to zero, leaving no direction; the centered fallback is
        // used then, which also avoids dividing by dlen = 0.
        if (!(dx == 0 && dy == 0)) {
          double dlen = Math.sqrt(dx * dx + dy * dy);
          // Node diagonal plus 10: for a 30x40 node, 50 + 10 = 60, so one neighbor 60 above the
          // center moves the label 60 down.
          double distance = Math.sqrt(graph.getHeight(refNode)
              * graph.getHeight(refNode) + graph.getWidth(refNode)
              * graph.getWidth(refNode))
              + 10;
          x += dx * distance / dlen;
          y += dy * distance / dlen;
          y += labelSize.getHeight();
          return new LabelBox(new Point2(x, y), labelSize);
        }
      } finally {
        placing = false;
      }
    }
    // The anchor is one label height below the top-left corner, as in the offset return.
    return new LabelBox(new Point2(x, y
        + labelSize.getHeight()), labelSize);
  }

  public Object getLabelValue(final LabelBox l,
      final NodeBox hostNode) {
    return null;
  }

  public PointChain layoutLabels(final NodeLabel label,
      final NodeBox hostNode) {
    PointChain candidates = new PointChain();
    LabelBox labelBox = placeWithObject(label.getLabel().getSize(), hostNode, null);

    candidates.add(new LabelCandidate(labelBox, null, label, false));

    return candidates;
  }
}
