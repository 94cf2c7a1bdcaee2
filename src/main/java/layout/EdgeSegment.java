package layout;

/**
 * A label attached to an edge.
 */
public interface EdgeSegment extends CrossingItem {

  /**
   * Preferred place along the edge, in the low three bits: 1 at the source, 2 at the target, 4 at
   * the center.
   */
  public byte getPreference();

  /** The model that gives the label's possible positions along the edge. */
  public ArrowHead getArrowHead();
}
