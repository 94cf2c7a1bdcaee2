package app.graph;

import app.display.Styles;

/**
 * Styles of {@link GraphView}s.
 */
public class GraphStyles {

  /** The plain style. */
  public static class DefaultStyle implements Styles.Style {
  }
}
