package app.core;

import graph.GraphCursor;

/**
 * A cursor over graph items or other objects held in an {@link ItemList}.
 */
public interface ItemCursor extends GraphCursor {
}
