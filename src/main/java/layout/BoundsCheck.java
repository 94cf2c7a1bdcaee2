package layout;

import geom.LabelBox;

/**
 * Validity of label bounds.
 */
public class BoundsCheck {

  /** True for null bounds, a non-finite coordinate or size, or a negative size. */
  public static boolean isInvalid(final LabelBox l) {
    if (l == null || l.getAnchor() == null || l.getSize() == null) return true;
    double x = l.getAnchor().getX(), y = l.getAnchor().getY();
    double w = l.getSize().getWidth(), h = l.getSize().getHeight();
    return !(Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(w) && Double.isFinite(h))
        || w < 0 || h < 0;
  }
}
