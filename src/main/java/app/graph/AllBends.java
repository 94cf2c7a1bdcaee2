package app.graph;

import app.core.EdgeCursor;

/**
 * A cursor over the bends of all edges of a graph, as they were when it was created.
 */
public class AllBends extends BendList.Bends {

  public AllBends(final GraphView g) {
    super(collect(g));
  }

  private static BendList collect(final GraphView g) {
    BendList all = new BendList();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
      for (BendCursor bc = g.edgeRealizerOf(ec.edge()).bends(); bc.ok(); bc.next())
        all.addBend(bc.bend());
    return all;
  }
}
