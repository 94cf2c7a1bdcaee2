package app.display;

import view.NodeAppearance;

/**
 * Styles of the application's graph displays.
 */
public class Styles {

  /** The style of a displayed graph. */
  public interface Style extends NodeAppearance.Style {
  }
}
