package layout;

/**
 * A layout algorithm.
 */
public interface Layouter {

  /** Whether this algorithm can lay out g. */
  public boolean isAccepted(GraphLayouter g);

  /** Lays out g. */
  public void applyAll(GraphLayouter g);
}
