package layout;

/**
 * Rates a label candidate by how well its position along the edge matches the
 * preferred placement of the edge label. Node labels always get the best
 * rating of 1.
 * 
 * @see CrossingMetric
 */
public class ArrowCrossingMetric implements CrossingMetric {

  /* (non-Javadoc)
   * @see layout.CrossingMetric#getCrossingScore(layout.CrossingSite)
   */
  public double getCrossingScore(final CrossingSite t) {
    boolean debug = GraphLayouter.breakFlag != 0;
    CrossingItem item = t.getItem();
    if (item instanceof NodeLabel) {
      return 1;
    }
    EdgeSegment edgeLabel = (EdgeSegment) item;
    byte preference = edgeLabel.getPreference();
    ArrowHead arrowHead = edgeLabel.getArrowHead();
    double value1 = .5;
    // Low three bits of the preference: 1 gives 0, 2 gives 1, 4 or anything else gives .5. With
    // breakFlag set the cases fall through and end at .5.
    switch (preference & 0x07) {
    case 1:
      value1 = 0;
      if (!debug) break;
    case 2:
      value1 = 1;
      if (!debug) break;
    case 4:
      value1 = .5;
    }
    // Stays 0 for other arrow heads. Example scores: value1 0 and value2 .05 give 0.9; values .5
    // apart give 0, and 1 apart give −1.
    double value2 = 0;
    if (arrowHead instanceof ArrowTip) {
      value2 = ((ArrowTip.Value) t.getParameter()).getRatio();
    }
    if (arrowHead instanceof ArrowCap) {
      switch (((Integer) t.getParameter()).intValue()) {
      case 1:
      case 8:
      case 64:
        value2 = .05;
        if (!debug) break;
      case 2:
      case 16:
      case 128:
        value2 = .5;
        if (!debug) break;
      case 4:
      case 32:
      case 256:
        value2 = .95;
      }
    }
    // 1 when both positions match:
    return (1 - Math.abs(2 * (value1 - value2)));
  }
}
