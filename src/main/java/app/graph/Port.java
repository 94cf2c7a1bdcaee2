package app.graph;

/**
 * A port of a node.
 */
public class Port implements SelectableItem {

  private boolean selected;

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(final boolean selected) {
    this.selected = selected;
  }
}
