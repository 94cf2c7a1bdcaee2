/*
 * Stores nodes in the inherited linked list; nodeCursor reads them back through the shared Items
 * cursor.
 */
package app.core;

/**
 * A list of nodes.
 */
public class NodeList extends ItemList {

  public NodeList() {
  }

  public NodeList(final GraphNode n) {
    addNode(n);
  }

  public void addNode(final GraphNode n) {
    add(n);
  }

  public NodeCursor nodeCursor() {
    return new Items(this);
  }
}
