package app.graph;

import app.core.ItemCursor;

/**
 * A cursor over bends.
 */
public interface BendCursor extends ItemCursor {

  public Bend bend();
}
