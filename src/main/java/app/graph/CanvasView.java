package app.graph;

/**
 * A view that displays a {@link GraphView}.
 */
public interface CanvasView {

  /** Repaints the whole view. */
  public void updateView();

  /** Repaints the given area of the view, in graph coordinates. */
  public void updateView(double x, double y, double w, double h);
}
