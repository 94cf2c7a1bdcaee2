package app.graph;

/**
 * Receives property changes of a {@link GraphView} and its items.
 */
public interface PropertyListener {

  public void propertyChanged(PropertyEvent e);
}
