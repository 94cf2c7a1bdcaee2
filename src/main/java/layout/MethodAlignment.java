package layout;

import geom.Box2;
import geom.LabelBox;
import geom.Point2;
import geom.Size2;
import graph.PointChain;

/**
 * A node label strategy that places a node label on predefined positions
 * around or inside the node. The positions that may be chosen are selected by
 * a mask of position flags.
 * 
 */
public class MethodAlignment implements LabelPlacer {

  /**
   * Position flag: horizontally centered above the node.
   * 
   */
  public static final int NORTH = 1;

  /**
   * Position flag: above the node, left of it.
   * 
   */
  public static final int NORTH_WEST = 2;

  /**
   * Position flag: above the node, right of it.
   * 
   */
  public static final int NORTH_EAST = 4;

  /**
   * Position flag: right of the node, vertically centered.
   * 
   */
  public static final int EAST = 8;

  /**
   * Position flag: left of the node, vertically centered.
   * 
   */
  public static final int WEST = 16;

  /**
   * Position flag: horizontally centered below the node.
   * 
   */
  public static final int SOUTH = 32;

  /**
   * Position flag: below the node, left of it.
   * 
   */
  public static final int SOUTH_WEST = 64;

  /**
   * Position flag: below the node, right of it.
   * 
   */
  public static final int SOUTH_EAST = 128;

  /**
   * Position flag: at the center of the node.
   * 
   */
  public static final int CENTER = 256;

  /**
   * Position flag: inside the node, at the bottom center.
   * 
   */
  public static final int BOTTOM = 512;

  /**
   * Position flag: inside the node, at the top center.
   * 
   */
  public static final int TOP = 1024;

  /**
   * Position flag: inside the node, at the left side.
   * 
   */
  public static final int LEFT = 2048;

  /**
   * Position flag: inside the node, at the right side.
   * 
   */
  public static final int RIGHT = 4096;

  /**
   * Position flag: inside the node, at the upper left corner.
   * 
   */
  public static final int TOP_LEFT = 8192;

  /**
   * Position flag: inside the node, at the upper right corner.
   * 
   */
  public static final int TOP_RIGHT = 16384;

  /**
   * Position flag: inside the node, at the lower left corner.
   * 
   */
  public static final int BOTTOM_LEFT = 32768;

  /**
   * Position flag: inside the node, at the lower right corner.
   * 
   */
  public static final int BOTTOM_RIGHT = 65536;

  /**
   * The positions centered above and centered below the node.
   * 
   */
  public static final int SANDWICH_MASK = 33;

  /**
   * The center position and all positions inside the node.
   * 
   */
  public static final int INTERNAL_MASK = 130816;

  /**
   * The positions above, below, left and right of the node.
   * 
   */
  public static final int SIDE_MASK = 57;

  /**
   * The four positions at the outer corners of the node.
   * 
   */
  public static final int CORNER_MASK = 198;

  /**
   * All eight positions outside the node.
   * 
   */
  public static final int EIGHT_POS_MASK = 255;
  /**
   * Candidate order for layoutLabels. Each entry is exactly one flag, because placeAt switches on
   * the exact value and a combined value reaches no case.
   */
  static final Integer[] ALL_FLAGS = { new Integer(NORTH),
      new Integer(NORTH_WEST), new Integer(NORTH_EAST), new Integer(EAST),
      new Integer(WEST), new Integer(SOUTH), new Integer(SOUTH_WEST),
      new Integer(SOUTH_EAST), new Integer(CENTER), new Integer(BOTTOM),
      new Integer(TOP), new Integer(LEFT), new Integer(RIGHT),
      new Integer(TOP_LEFT), new Integer(TOP_RIGHT), new Integer(BOTTOM_LEFT),
      new Integer(BOTTOM_RIGHT) };
  /**
   * Shared results of getDefaultValue; each holds a single flag, so placeAt accepts it.
   */
  private static final Object CENTER_OBJECT = new Integer(CENTER);
  private static final Object NORTH_EAST_OBJECT = new Integer(NORTH_EAST);
  private static final Object NORTH_OBJECT = new Integer(NORTH);
  private static final Object EAST_OBJECT = new Integer(EAST);
  private double gap;
  /**
   * Any OR of the single flags. INTERNAL_MASK is 130816 = 131072 − 256, i.e. CENTER through
   * BOTTOM_RIGHT; EIGHT_POS_MASK is 255, i.e. NORTH through SOUTH_EAST; SANDWICH_MASK 33 = 1 + 32,
   * SIDE_MASK 57 = 1 + 8 + 16 + 32, CORNER_MASK 198 = 2 + 4 + 64 + 128.
   */
  private final int mask;

  /**
   * Constructs a new instance that accepts the center and all inside
   * positions, with a gap of 4.
   * 
   */
  public MethodAlignment() {
    // The default mask holds only the center and inside positions, so no candidate lies outside
    // the node.
    this(INTERNAL_MASK, 4);
  }

  /**
   * Constructs a new instance that accepts only positions specified by the
   * mask.
   * 
   * @param flags
   *          The position flags this instance may choose from.
   */
  public MethodAlignment(final int flags) {
    this(flags, 4);
  }

  /**
   * Constructs a new instance with specified position mask and a
   * user-specified gap.
   * 
   * @param mask
   *          The position flags this instance may choose from.
   * @param gap
   *          The distance kept between node border and label.
   */
  public MethodAlignment(final int mask, final double gap) {
    this.gap = gap;
    this.mask = mask;
  }

  /**
   * Gets the position flags this instance may choose from.
   * 
   * @return {@link #NORTH} etc combined using bitwise or (|)
   */
  public int getMask() {
    return mask;
  }

  /**
   * Gets the distance kept between node border and label.
   * 
   * @return Distance between node border and label.
   */
  public double getGap() {
    return gap;
  }

  /**
   * Sets the distance kept between node border and label.
   * 
   * @param gap
   *          Distance between node border and label.
   */
  public void setGap(final double gap) {
    this.gap = gap;
  }

  /* (non-Javadoc)
   * @see layout.LabelPlacer#getDefaultValue()
   */
  public Object getDefaultValue() {
    // Priority is CENTER, NORTH_EAST, NORTH, EAST. When the mask holds none of them, CENTER
    // is returned anyway, so the result need not pass matches().
    if ((mask & CENTER) != 0)
      return CENTER_OBJECT;
    else if ((mask & NORTH_EAST) != 0)
      return NORTH_EAST_OBJECT;
    else if ((mask & NORTH) != 0)
      return NORTH_OBJECT;
    else if ((mask & EAST) != 0)
      return EAST_OBJECT;
    else
      return CENTER_OBJECT;
  }
  /* (non-Javadoc)
   * @see layout.LabelPlacer#matches(java.lang.Object)
   */
  public boolean matches(final Object pos) {
    // Anything other than an Integer, null included, never matches.
    if (!(pos instanceof Integer)) {
      return false;
    } else {
      int flags = ((Integer) pos).intValue();
      // A combined value matches when any one of its bits is in the mask, e.g. 3 matches a mask of
      // 2.
      return ((mask & flags) != 0);
    }
  }

  public LabelBox placeWithObject(final Size2 labelSize,
      final NodeBox hostNode, final Object pos) {
    // pos must be an Integer; a value that is not exactly one flag gives a box with NaN
    // coordinates.
    return placeAt(labelSize, hostNode, ((Integer) pos).intValue());
  }

  public PointChain layoutLabels(final NodeLabel label, final NodeBox host) {
    // With breakFlag set the loop stops after ALL_FLAGS[0], so at most the NORTH candidate is
    // produced.
    boolean debug = GraphLayouter.breakFlag != 0;
    final PointChain candidates = new PointChain();
    // Only the width and height of this box are read by placeAt; its current position plays no
    // part.
    Box2 transfLabelBox = label.getBox();
    for (int i = 0; i < ALL_FLAGS.length; ++i) {
      if ((mask & ALL_FLAGS[i].intValue()) != 0) {
        // set for the center and all positions inside the node
        boolean isInside = false;
        switch (ALL_FLAGS[i].intValue()) {
        case CENTER:
        case BOTTOM:
        case TOP:
        case LEFT:
        case RIGHT:
        case TOP_LEFT:
        case TOP_RIGHT:
        case BOTTOM_LEFT:
        case BOTTOM_RIGHT:
          isInside = true;
        }
        LabelBox labelBox = placeAt(transfLabelBox, host,
            ALL_FLAGS[i].intValue());

        candidates.add(new LabelCandidate(labelBox, ALL_FLAGS[i], label, isInside));

      }
      if (debug) break;
    }
    return candidates;
  }

  /**
   * Creates label position on one of the predefined positions on the node.
   * 
   */
  protected LabelBox placeAt(final Size2 labelSize, final NodeBox hostNode,
      final int flags) {
    boolean debug = GraphLayouter.breakFlag != 0;
    // Stay NaN when flags is not exactly one known flag.
    double x = Double.NaN;
    double y = Double.NaN;
    // With breakFlag set, each case falls through to the following ones.
    switch (flags) {
    // Worked example, node at (0,0) sized 100x40, label 30x10, gap 4: here x is 35 and y is 15.
    case CENTER:
      x = hostNode.getX()
          + (hostNode.getWidth() - labelSize.getWidth()) / 2;
      y = hostNode.getY()
          + (hostNode.getHeight() - labelSize.getHeight()) / 2;
      if (!debug) break;
    // Same numbers: y = 40 − 10 − 4 = 26, so the label ends gap short of the node's larger-y edge.
    case BOTTOM:
      x = hostNode.getX()
          + (hostNode.getWidth() - labelSize.getWidth()) / 2;
      y = hostNode.getY()
          + (hostNode.getHeight() - labelSize.getHeight()) - getGap();
      if (!debug) break;
    case TOP:
      x = hostNode.getX()
          + (hostNode.getWidth() - labelSize.getWidth()) / 2;
      y = hostNode.getY() + getGap();
      if (!debug) break;
    case LEFT:
      x = hostNode.getX() + getGap();
      y = hostNode.getY()
          + (hostNode.getHeight() - labelSize.getHeight()) / 2;
      if (!debug) break;
    case RIGHT:
      x = hostNode.getX()
          + (hostNode.getWidth() - labelSize.getWidth()) - getGap();
      y = hostNode.getY()
          + (hostNode.getHeight() - labelSize.getHeight()) / 2;
      if (!debug) break;
    case TOP_LEFT:
      x = hostNode.getX() + getGap();
      y = hostNode.getY() + getGap();
      if (!debug) break;
    case TOP_RIGHT:
      x = hostNode.getX()
          + (hostNode.getWidth() - labelSize.getWidth()) - getGap();
      y = hostNode.getY() + getGap();
      if (!debug) break;
    case BOTTOM_LEFT:
      x = hostNode.getX() + getGap();
      y = hostNode.getY()
          + (hostNode.getHeight() - labelSize.getHeight()) - getGap();
      if (!debug) break;
    case BOTTOM_RIGHT:
      x = hostNode.getX()
          + (hostNode.getWidth() - labelSize.getWidth()) - getGap();
      y = hostNode.getY()
          + (hostNode.getHeight() - labelSize.getHeight()) - getGap();
      if (!debug) break;
    // Same numbers: y = −10 − 4 = −14, so the label ends gap before the node's top y.
    case NORTH:
      x = hostNode.getX()
          + (hostNode.getWidth() - labelSize.getWidth()) / 2;
      y = hostNode.getY()
          - labelSize.getHeight() - getGap();
      if (!debug) break;
    // NORTH_WEST and NORTH_EAST keep a horizontal gap only; the label's far edge touches the node's
    // top y.
    case NORTH_WEST:
      x = hostNode.getX()
          - labelSize.getWidth() - getGap();
      y = hostNode.getY()
          - labelSize.getHeight();
      if (!debug) break;
    case NORTH_EAST:
      x = hostNode.getX() + hostNode.getWidth()
          + getGap();
      y = hostNode.getY()
          - labelSize.getHeight();
      if (!debug) break;
    case EAST:
      x = hostNode.getX() + hostNode.getWidth()
          + getGap();
      y = hostNode.getY()
          + (hostNode.getHeight() - labelSize.getHeight()) / 2;
      if (!debug) break;
    case WEST:
      x = hostNode.getX()
          - labelSize.getWidth() - getGap();
      y = hostNode.getY()
          + (hostNode.getHeight() - labelSize.getHeight()) / 2;
      if (!debug) break;
    case SOUTH:
      x = hostNode.getX()
          + (hostNode.getWidth() - labelSize.getWidth()) / 2;
      y = hostNode.getY() + hostNode.getHeight()
          + getGap();
      if (!debug) break;
    // SOUTH_WEST and SOUTH_EAST also keep a horizontal gap only; the label starts exactly at the
    // node's bottom y.
    case SOUTH_WEST:
      x = hostNode.getX()
          - labelSize.getWidth() - getGap();
      y = hostNode.getY() + hostNode.getHeight();
      if (!debug) break;
    case SOUTH_EAST:
      x = hostNode.getX() + hostNode.getWidth()
          + getGap();
      y = hostNode.getY() + hostNode.getHeight();
      if (!debug) break;
    }
    // x and y above are the label's smaller-y corner; the anchor is placed one label height
    // further, e.g. (35, 25) for the CENTER example.
    return new LabelBox(new Point2(x, y
        + labelSize.getHeight()), labelSize);
  }

  /**
   * Inverts placement: rebuilds every candidate for this label's size and returns the parameter of
   * the candidate Placements.nearest picks for l's anchor.
   */
  public Object getLabelValue(final LabelBox l, final NodeBox box) {
    if (BoundsCheck.isInvalid(l))
      throw new IllegalArgumentException("Invalid label bounds: " + l);
    LabelNode label = new LabelNode();
    label.setBounds(l);
    PointChain candidates = layoutLabels(label, box);
    // A mask with none of the known flags yields no candidates, so the default value is returned.
    if (candidates.isEmpty()) return getDefaultValue();
    return Placements.nearest(candidates, l.getAnchor()).getParameter();
  }

}
