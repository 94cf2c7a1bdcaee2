package app.graph;

import java.awt.Graphics;

/**
 * A view component that can fit the graph into its area and be printed; a Swing component meets
 * getWidth, getHeight and print.
 */
public interface PreparedView {

  /** Zooms and scrolls so that the whole graph is visible. */
  public void fitContent();

  public int getWidth();

  public int getHeight();

  public void print(Graphics g);
}
