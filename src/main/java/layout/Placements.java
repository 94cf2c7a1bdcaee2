package layout;

import geom.Point2;
import graph.ChainLink;
import graph.PointChain;

/**
 * Choices among label candidates.
 */
public class Placements {

  /**
   * The {@link LabelCandidate} whose anchor lies nearest to p; on a tie the earlier one.
   */
  public static LabelCandidate nearest(final PointChain candidates, final Point2 p) {
    LabelCandidate best = null;
    double bestDist = Double.POSITIVE_INFINITY;
    for (ChainLink c = candidates.firstCell(); c != null; c = c.getNext()) {
      LabelCandidate lc = (LabelCandidate) c.getValue();
      double d = lc.getBox().getAnchor().distance(p);
      if (d < bestDist) {
        best = lc;
        bestDist = d;
      }
    }
    return best;
  }
}
