package layout;

/**
 * Rates label positions; higher is better.
 */
public interface CrossingMetric {

  public double getCrossingScore(CrossingSite t);
}
