package layout;

/**
 * The bounds of a node as kept by a drawn graph.
 */
public interface NodeLayout extends NodeBox {
}
