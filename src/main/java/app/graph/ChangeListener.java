package app.graph;

/**
 * Receives the change events of a {@link GraphView}.
 */
public interface ChangeListener {

  public void changed(ChangeEvent e);
}
