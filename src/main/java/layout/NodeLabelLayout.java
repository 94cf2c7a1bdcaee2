package layout;

/**
 * A node label as kept by a drawn graph.
 */
public interface NodeLabelLayout extends NodeLabel {
}
