package app.graph;

/**
 * Marks an object registered with {@link GraphView#addModelListener}; the graph only keeps the
 * registrations and hands them out through iterateModelListeners.
 */
public interface ModelListener {
}
