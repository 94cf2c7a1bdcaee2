/*
 * Immutable pair of the pinned machine's identity policy and its offset from the canvas center,
 * kept as fractions of width and height so it can be reapplied to canvases of other sizes.
 */
package com.zenlavio.factfinder.ui.viewstate;

import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.util.io.XstreamSerializable;

import java.awt.geom.Point2D;

public class PinnedNodeState implements XstreamSerializable {

  
  public static final long serialVersionUID = -4053134198454274111L;

  private final MachineIdentityPolicy pinnedNode;

  /**
   * canvas coord as pinned node as % of width from center, % of height from center
   */
  private final Point2D pinnedNodeFromCenter;

  /**
   * Neither argument is checked, so null values are stored as given.
   */
  public PinnedNodeState(MachineIdentityPolicy pinnedNode, Point2D pinnedNodeFromCenter) {
    this.pinnedNode = pinnedNode;
    this.pinnedNodeFromCenter = pinnedNodeFromCenter;
  }
  
  public MachineIdentityPolicy getPinnedNode() {
    return pinnedNode;
  }

  public Point2D getPinnedNodeFromCenter() {
    return pinnedNodeFromCenter;
  }
  
  
}
