package layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A chain of layout algorithms that are run one after another.
 *
 */
public class LayouterChain implements Layouter {

  /**
   * add and the constructor keep this to Layouter elements, but getLayouters hands out the live
   * list and setLayouters keeps the caller's list itself.
   */
  List layouters;

  /**
   * Constructs a new Layouter chain that contains no algorithms.
   *
   */
  public LayouterChain() {
    layouters = new ArrayList();
  }

  /**
   * An empty chain accepts every graph.
   */
  public boolean isAccepted(final GraphLayouter g) {
    for (Iterator it = layouters.iterator(); it.hasNext();) {
      Layouter l = (Layouter) it.next();
      if (!l.isAccepted(g)) return false;
    }
    return true;
  }

  public void applyAll(final GraphLayouter g) {

    // With breakFlag set only the first layouter runs.
    boolean debug = GraphLayouter.breakFlag != 0;
    if (layouters.size() > 0) {
      for (Iterator it = layouters.iterator(); it.hasNext();) {
        Layouter l = (Layouter) it.next();
        l.applyAll(g);
        if (debug) break;
      }
    }
  }

  public void add(final Layouter l) {
    layouters.add(l);
  }

  /**
   * Adds all algorithms from specified list to the end of this chain.
   *
   * @param l
   *          A list of {@link Layouter}.
   * @throws IllegalArgumentException
   *           If the list contains an object that is not of type
   *           <code>Layouter</code>
   */
  public void addAll(final List l) {
    // Checked first, so a rejected list leaves the chain unchanged.
    checkLayouters(l);
    layouters.addAll(l);
  }

  public List getLayouters() {
    return layouters;
  }

  /**
   * Overwrites this chain's algorithms sequence with a new one that is given as
   * parameter.
   *
   * @param l
   *          The new list of layouters to be executed in this order.
   * @throws IllegalArgumentException
   *           If the list contains an object that is not of type
   *           <code>Layouter</code>
   */
  public void setLayouters(final List l) {
    checkLayouters(l);
    layouters = l;
  }

  private static void checkLayouters(final List l) {
    for (Iterator it = l.iterator(); it.hasNext();) {
      // A null element also fails instanceof and is rejected.
      if (!(it.next() instanceof Layouter))
        throw new IllegalArgumentException(
            "Given list does not contain Layouter objects only.");
    }
  }

  public void clear() {
    layouters.clear();
  }
}
