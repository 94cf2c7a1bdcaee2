package layout;

/**
 * An edge label as kept by a drawn graph.
 */
public interface EdgeLabelLayout extends EdgeSegment {
}
