package layout;

/**
 * A model of the positions an edge label may take along its edge.
 */
public interface ArrowHead {
}
