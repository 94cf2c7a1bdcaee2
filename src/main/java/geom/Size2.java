/*
 * A plain pair of doubles with no range check; toString gives e.g. "30.0x10.0" for a 30 by 10
 * size.
 */
package geom;

/**
 * An immutable width and height.
 */
public class Size2 {

  private final double width;

  private final double height;

  public Size2(final double width, final double height) {
    this.width = width;
    this.height = height;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public String toString() {
    return width + "x" + height;
  }
}
