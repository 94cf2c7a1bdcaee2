package layout;

import geom.Box2;
import geom.LabelBox;

/**
 * A label attached to a node.
 */
public interface NodeLabel extends CrossingItem {

  /** The current bounds of the label. */
  public LabelBox getLabel();

  /** The rectangle covered by the label. */
  public Box2 getBox();
}
