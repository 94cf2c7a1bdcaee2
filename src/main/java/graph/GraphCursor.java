package graph;

/**
 * A cursor over a sequence of items. It starts at the first item; {@link #ok()} is false once it
 * has moved past the last one.
 */
public interface GraphCursor {

  public boolean ok();

  public void next();

  /** The item at the current position, or null when the cursor is not ok. */
  public Object current();

  /** Moves back to the first item. */
  public void toFirst();

  /** The number of items in the sequence. */
  public int size();
}
