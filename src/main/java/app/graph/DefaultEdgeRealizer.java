/*
 * Concrete edge realizer with no extra state; createCopy copies bends, end points, layer and
 * labels through the base constructor.
 */
package app.graph;

/**
 * The plain polyline edge realizer.
 */
public class DefaultEdgeRealizer extends EdgeRealizer {

  public DefaultEdgeRealizer() {
  }

  public DefaultEdgeRealizer(final EdgeRealizer r) {
    super(r);
  }

  public EdgeRealizer createCopy() {
    return new DefaultEdgeRealizer(this);
  }
}
