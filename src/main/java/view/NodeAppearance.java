package view;

/**
 * Appearance settings of drawn graphs.
 */
public class NodeAppearance {

  /** The drawing style of a graph. */
  public interface Style {
  }
}
