package geom;

/**
 * An axis-parallel rectangle: a {@link Size2} placed at its smaller-x, smaller-y corner.
 */
public class Box2 extends Size2 {

  private final Point2 location;

  public Box2(final Point2 location, final Size2 size) {
    super(size.getWidth(), size.getHeight());
    this.location = location;
  }

  public Point2 getLocation() {
    return location;
  }

  public String toString() {
    return "[" + location + " " + super.toString() + "]";
  }
}
