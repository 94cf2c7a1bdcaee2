package layout;

/**
 * Describes a layout algorithm that delegates work to an inner layouter.
 *
 */
public interface CompositeLayouter extends Layouter {

  /**
   * Gets the managed inner Layouter.
   *
   * @return The inner {@link Layouter}.
   */
  public Layouter getInner();

  /**
   * Adds a new Layouter to this one.
   *
   * @param l
   *          A new inner algorithm.
   */
  public void addLayouter(Layouter l);
}
