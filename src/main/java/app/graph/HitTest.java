package app.graph;

import app.core.EdgeCursor;
import app.core.NodeCursor;
import geom.Box2;
import geom.Point2;

import java.awt.geom.Line2D;

/**
 * Finds the item of a graph at a point. The item kinds are searched in the order given; the first
 * kind with an item at the point wins. An accurate test allows 1 unit of distance, otherwise 4.
 * Edge labels, ports and edge ends (kinds 4 to 6) have no geometry here and are never hit.
 */
public class HitTest {

  public static final int NODE = 0;

  public static final int EDGE = 1;

  public static final int BEND = 2;

  public static final int NODE_LABEL = 3;

  private Object hit;

  public HitTest(final GraphView g, final double x, final double y, final boolean accurate,
      final int... kinds) {
    final double tol = accurate ? 1 : 4;
    for (int k = 0; k < kinds.length && hit == null; k++) {
      switch (kinds[k]) {
      case NODE:
        for (NodeCursor nc = g.nodes(); nc.ok() && hit == null; nc.next()) {
          NodeRealizer r = g.nodeRealizerOf(nc.node());
          if (in(x, y, r.getX(), r.getY(), r.getWidth(), r.getHeight(), tol)) hit = nc.node();
        }
        break;
      case EDGE:
        for (EdgeCursor ec = g.edges(); ec.ok() && hit == null; ec.next()) {
          Point2[] p = g.edgeRealizerOf(ec.edge()).path();
          for (int i = 1; i < p.length && hit == null; i++)
            if (Line2D.ptSegDist(p[i - 1].getX(), p[i - 1].getY(), p[i].getX(), p[i].getY(), x,
                y) <= tol) hit = ec.edge();
        }
        break;
      case BEND:
        for (BendCursor bc = g.createBendCursor(); bc.ok() && hit == null; bc.next())
          if (bc.bend().isInBox(x - tol, y - tol, 2 * tol, 2 * tol)) hit = bc.bend();
        break;
      case NODE_LABEL:
        for (NodeCursor nc = g.nodes(); nc.ok() && hit == null; nc.next()) {
          NodeRealizer r = g.nodeRealizerOf(nc.node());
          for (int i = 0; i < r.labelCount() && hit == null; i++) {
            Box2 b = r.getLabel(i).getBox();
            if (in(x, y, b.getLocation().getX(), b.getLocation().getY(), b.getWidth(),
                b.getHeight(), tol)) hit = r.getLabel(i);
          }
        }
        break;
      }
    }
  }

  private static boolean in(final double x, final double y, final double bx, final double by,
      final double bw, final double bh, final double tol) {
    return x >= bx - tol && x <= bx + bw + tol && y >= by - tol && y <= by + bh + tol;
  }

  /** The item found (a node, edge, bend or node label), or null. */
  public Object getHit() {
    return hit;
  }
}
