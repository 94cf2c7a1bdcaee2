package app.graph;

import app.core.GraphNode;
import geom.Box2;
import geom.LabelBox;
import geom.Size2;
import layout.LabelPlacer;
import layout.MethodAlignment;
import layout.NodeLabelLayout;

/**
 * A text label of a node. Its size is measured with a fixed 7x14 cell per character; it is placed
 * centered in the node by a {@link MethodAlignment}.
 */
public class NodeLabel implements NodeLabelLayout, SelectableItem {

  private static final LabelPlacer PLACER = new MethodAlignment();

  private final NodeRealizer owner;

  private String text;

  private boolean selected;

  NodeLabel(final NodeRealizer owner, final String text) {
    this.owner = owner;
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setText(final String text) {
    this.text = text;
  }

  public GraphNode getNode() {
    return owner.getNode();
  }

  public Size2 getSize() {
    return new Size2(7 * (text == null ? 0 : text.length()), 14);
  }

  public LabelBox getLabel() {
    return PLACER.placeWithObject(getSize(), owner, PLACER.getDefaultValue());
  }

  public Box2 getBox() {
    return getLabel().getBox();
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(final boolean selected) {
    this.selected = selected;
  }
}
