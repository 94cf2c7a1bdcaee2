package app.graph;

import app.core.ItemList;
import graph.PointChain;

/**
 * A list of bends.
 */
public class BendList extends ItemList {

  public void addBend(final Bend b) {
    add(b);
  }

  public BendCursor bendCursor() {
    return new Bends(this);
  }

  /** A live cursor over a list of bends. */
  static class Bends extends PointChain.Cursor implements BendCursor {

    Bends(final PointChain list) {
      super(list);
    }

    public Bend bend() {
      return (Bend) current();
    }
  }
}
