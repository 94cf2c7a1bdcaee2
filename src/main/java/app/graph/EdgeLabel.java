package app.graph;

import app.core.GraphEdge;
import layout.ArrowHead;
import layout.ArrowTip;
import layout.EdgeLabelLayout;

/**
 * A text label of an edge; it prefers the middle of the edge and may slide along it.
 */
public class EdgeLabel implements EdgeLabelLayout, SelectableItem {

  private static final ArrowHead MODEL = new ArrowTip();

  private final EdgeRealizer owner;

  private String text;

  private boolean selected;

  EdgeLabel(final EdgeRealizer owner, final String text) {
    this.owner = owner;
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setText(final String text) {
    this.text = text;
  }

  public GraphEdge getEdge() {
    return owner.getEdge();
  }

  /** 4: the center of the edge. */
  public byte getPreference() {
    return 4;
  }

  public ArrowHead getArrowHead() {
    return MODEL;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(final boolean selected) {
    this.selected = selected;
  }
}
