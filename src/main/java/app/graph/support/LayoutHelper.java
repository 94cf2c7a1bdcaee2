package app.graph.support;

/**
 * Holder for layout information a {@link app.graph.GraphView} hands to the code that lays it out.
 * It carries no state of its own.
 */
public class LayoutHelper {
}
