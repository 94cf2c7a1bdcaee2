/*
 * Stores edges in the inherited linked list; edgeCursor reads them back through the shared Items
 * cursor.
 */
package app.core;

/**
 * A list of edges.
 */
public class EdgeList extends ItemList {

  public EdgeList() {
  }

  public EdgeList(final GraphEdge e) {
    addEdge(e);
  }

  public void addEdge(final GraphEdge e) {
    add(e);
  }

  public EdgeCursor edgeCursor() {
    return new Items(this);
  }
}
