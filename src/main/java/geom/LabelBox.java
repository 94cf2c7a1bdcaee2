package geom;

/**
 * The bounds of a label, given by its anchor and size. The anchor is the corner with the smaller x
 * and the larger y, so a box anchored at (35, 25) sized 30x10 covers x 35..65 and y 15..25.
 */
public class LabelBox {

  private final Point2 anchor;

  private final Size2 size;

  public LabelBox(final Point2 anchor, final Size2 size) {
    this.anchor = anchor;
    this.size = size;
  }

  public Point2 getAnchor() {
    return anchor;
  }

  public Size2 getSize() {
    return size;
  }

  /**
   * The covered rectangle, located at its smaller-y corner.
   */
  public Box2 getBox() {
    return new Box2(new Point2(anchor.getX(), anchor.getY() - size.getHeight()), size);
  }

  public String toString() {
    return "LabelBox" + getBox();
  }
}
