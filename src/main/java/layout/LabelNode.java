package layout;

import geom.Box2;
import geom.LabelBox;

/**
 * A free-standing node label holding only its bounds.
 */
public class LabelNode implements NodeLabel {

  private LabelBox bounds;

  public void setBounds(final LabelBox l) {
    bounds = l;
  }

  public LabelBox getLabel() {
    return bounds;
  }

  public Box2 getBox() {
    return bounds.getBox();
  }
}
