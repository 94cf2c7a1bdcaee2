/*
 * Concrete node realizer with no extra state; createCopy copies bounds, layer and label texts
 * through the base constructor.
 */
package app.graph;

/**
 * The plain rectangular node realizer.
 */
public class DefaultNodeRealizer extends NodeRealizer {

  public DefaultNodeRealizer() {
  }

  public DefaultNodeRealizer(final NodeRealizer r) {
    super(r);
  }

  public NodeRealizer createCopy() {
    return new DefaultNodeRealizer(this);
  }
}
