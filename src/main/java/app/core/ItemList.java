package app.core;

import graph.PointChain;

/**
 * A linked list of items whose cursor can be read as a node or edge cursor.
 */
public class ItemList extends PointChain {

  public void append(final Object o) {
    add(o);
  }

  public ItemCursor cursor() {
    return new Items(this);
  }

  /** A live cursor over the list; node() and edge() cast the current item. */
  static class Items extends PointChain.Cursor implements NodeCursor, EdgeCursor {

    Items(final PointChain list) {
      super(list);
    }

    public GraphNode node() {
      return (GraphNode) current();
    }

    public GraphEdge edge() {
      return (GraphEdge) current();
    }
  }
}
