package layout;

import geom.LabelBox;
import geom.Size2;
import graph.PointChain;

/**
 * A node label model: turns a model parameter into label bounds around a node and back.
 */
public interface LabelPlacer {

  /** The parameter used when none is given. */
  public Object getDefaultValue();

  /** Bounds of a label of the given size for the parameter. */
  public LabelBox placeWithObject(Size2 labelSize, NodeBox node, Object param);

  /** The parameter that best describes the given bounds. */
  public Object getLabelValue(LabelBox l, NodeBox node);

  /** All positions this model offers for the label, as {@link LabelCandidate}s. */
  public PointChain layoutLabels(NodeLabel label, NodeBox node);
}
