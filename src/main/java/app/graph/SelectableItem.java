package app.graph;

/**
 * A graph item that can be selected.
 */
public interface SelectableItem {

  public boolean isSelected();

  public void setSelected(boolean selected);
}
