package graph;

import app.core.Graph;

/**
 * The graph structure the layout classes work on.
 */
public class BaseGraph extends Graph {

  public BaseGraph() {
    super();
  }

  /**
   * Creates a copy of the nodes of g that c yields and of the edges between them.
   */
  public BaseGraph(final BaseGraph g, final GraphCursor c) {
    super(g, c);
  }
}
