package layout;

/**
 * Edge label model with continuous positions: a candidate's parameter is a {@link Value} whose
 * ratio runs from 0 at the source to 1 at the target.
 */
public class ArrowTip implements ArrowHead {

  /** A position along the edge. */
  public static class Value {

    private final double ratio;

    public Value(final double ratio) {
      this.ratio = ratio;
    }

    public double getRatio() {
      return ratio;
    }
  }
}
