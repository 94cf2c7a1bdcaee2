package layout;

import geom.LabelBox;

/**
 * A label position offered by a {@link LabelPlacer}.
 */
public class LabelCandidate implements CrossingSite {

  private final LabelBox box;

  private final Object parameter;

  private final CrossingItem item;

  private final boolean inside;

  /**
   * @param inside
   *          Whether the position lies within the node.
   */
  public LabelCandidate(final LabelBox box, final Object parameter, final CrossingItem item,
      final boolean inside) {
    this.box = box;
    this.parameter = parameter;
    this.item = item;
    this.inside = inside;
  }

  public LabelBox getBox() {
    return box;
  }

  public Object getParameter() {
    return parameter;
  }

  public CrossingItem getItem() {
    return item;
  }

  public boolean isInside() {
    return inside;
  }

  public String toString() {
    return parameter + "@" + box;
  }
}
