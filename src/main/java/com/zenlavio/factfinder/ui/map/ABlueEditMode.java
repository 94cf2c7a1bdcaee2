/*
 * Handles mouse input on the map view: left-button drags pan the view, and tooltips, clicks, menus
 * and selection are resolved to the Swing component under the pointer inside a node. The
 * constructor turns off bend, edge, node, label, port and resize editing, moving the selection and
 * the selection box, and enables node tips only. A press records the world position and view
 * point, a drag moves the view centre by the world delta since the last event, and a release
 * resets the cursor and drag state. For lookups, the node's renderer component is laid out in the
 * view for a moment, the deepest child under the mouse is found, and its ancestors are searched
 * for the matching marker interface.
 */
package com.zenlavio.factfinder.ui.map;

import A.A.H;
import A.A.Y;
import A.I.o;
import A.I.rA;

import com.zenlavio.factfinder.ui.map.render.ABlueNodeRealizer;
import com.zenlavio.factfinder.ui.map.render.IBlueContextMenu;
import com.zenlavio.factfinder.ui.map.render.IBlueSelection;
import com.zenlavio.factfinder.ui.map.render.IBlueSingleClick;
import com.zenlavio.factfinder.ui.map.render.IBlueToolTip;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public abstract class ABlueEditMode extends rA {

	/**
	 * A press may set CAN_DRAG, the first drag afterwards turns it into DRAGGING, and a release
	 * clears it to null.
	 */
	private enum MouseDragState {
		CAN_DRAG, DRAGGING
	}

	protected final ABlueAppMap appMap;

	public ABlueEditMode(final ABlueAppMap appMap) {
		this.appMap = appMap;
		allowBendCreation(false);
		allowEdgeCreation(false);
		allowMoveLabels(false);
		allowMovePorts(false);
		allowNodeCreation(false);
		allowNodeEditing(false);
		allowResizeNodes(false);
		allowMoveSelection(false);

		showNodeTips(true);
		showEdgeTips(false);

		setMixedSelectionEnabled(false);
		setSelectionBoxMode(null); // don't allow selection box
	}

	protected ABlue2DView getView() {
		// Casts the inherited view field, so this mode must be attached to an ABlue2DView or a
		// ClassCastException follows.
		return (ABlue2DView) super.view;
	}

	protected YFilesModelMapper getYFilesModelMapper() {
		return getView().getYFilesModelMapper();
	}

	/*****************************************************************************
 * Dragging
 ****************************************************************************/

	@Override
	public void mousePressed(final MouseEvent mouseEvent) {
		// cache current (mouse) location
		setMouseLocationInWorldCoords(getView().toWorldCoordX(mouseEvent.getX()), getView().toWorldCoordY(mouseEvent.getY()));
		// The press point in view pixels becomes the origin of the first drag delta.
		setLastPointInViewCoords(mouseEvent);
		super.mousePressed(mouseEvent);
		// Begin dragging.
		if (getView().allowMapDragging() && SwingUtilities.isLeftMouseButton(mouseEvent)) {
			dragState = MouseDragState.CAN_DRAG;
			setCurrentCursor(ABlue2DView.ClosedHandCursor);
		}
	}

	@Override
	public void mouseReleased(final MouseEvent mouseEvent) {
		super.mouseReleased(mouseEvent);
		Cursor curs;
		// A press and release with no drag in between leaves CAN_DRAG, which gets the default
		// cursor; the open hand appears only after an actual pan.
		if (dragState == MouseDragState.DRAGGING) {
			curs = ABlue2DView.OpenHandCursor;
		}
		else {
			curs = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		}
		setCurrentCursor(curs);
		// Cleared after the cursor is chosen, so the next gesture starts fresh.
		dragState = null;
	}

	/**
	 * Null when no press enabled panning; mouseReleased reads it to pick the cursor.
	 */
	private MouseDragState dragState;

	private Point lastCenter = new Point();

	private void setLastPointInViewCoords(final MouseEvent mouseEvent) {
		// Kept in view pixels despite the field name; each drag converts it to world units again.
		lastCenter = mouseEvent.getPoint();
	}

	@Override
	public void mouseMoved(final double x, final double y) {
		// x and y are stored unconverted, and these are the values later set against node
		// positions; every move also resets the view's redraw timer.
		setMouseLocationInWorldCoords(x, y);
		super.mouseMoved(x, y);
		getView().resetRedrawTimer();
	}

	private double mouseX, mouseY;

	private void setMouseLocationInWorldCoords(final double x, final double y) {
		mouseX = x;
		mouseY = y;
	}

	/**
	 * Holds whatever the last tip lookup touched: a node, an edge, or the IBlueToolTip component
	 * that produced node text; null before any lookup.
	 */
	private Object mostRecentTip = null;

	@Override
	protected String getNodeTip(final Y node) {
		mostRecentTip = node;
		final Component mouseComponent = getToolTipComponentUnderMouse(node);
		// With no IBlueToolTip in the chain under the mouse, null is returned and mostRecentTip
		// stays the node itself.
		if (mouseComponent instanceof IBlueToolTip) {
			mostRecentTip = mouseComponent;
			final Point2D.Double relPoint = getRelativeMouseLocation(node);
			return ((IBlueToolTip) mouseComponent).getToolTipString(relPoint);
		}
		return null;
	}


	public Object getMostRecentTipComponent() {
		return mostRecentTip;
	}

	@Override
	protected String getEdgeTip(final H edge) {
		mostRecentTip = edge;
		// The tip text is the decimal identity hash of the edge object.
		return String.valueOf(System.identityHashCode(edge));
	}


	@Override
	public void mouseDragged(final MouseEvent mouseEvent) {
		super.mouseDragged(mouseEvent);

		// The first drag after a qualifying press turns CAN_DRAG into DRAGGING; a drag after any
		// other press does nothing here beyond super.
		if (dragState == MouseDragState.CAN_DRAG) {
			dragState = MouseDragState.DRAGGING;
		}
		if (dragState == MouseDragState.DRAGGING) {
			setCurrentCursor(ABlue2DView.ClosedHandCursor);

			// Deltas are measured since the previous drag event, not since the press. The centre
			// moves opposite to the mouse by the same distance converted to world units, so the map
			// tracks the pointer at any zoom level.
			final double dx = getView().toWorldCoordX(mouseEvent.getX()) - getView().toWorldCoordX(lastCenter.x);
			final double dy = getView().toWorldCoordY(mouseEvent.getY()) - getView().toWorldCoordY(lastCenter.y);

			// For example, positions that convert to world x 40 and 55 give dx 15, so the centre x
			// drops by 15.
			final Point2D center = view.getCenter();
			center.setLocation(center.getX() - dx, center.getY() - dy);
			// Called while the old centre is still in effect, before setCenter applies the new
			// one.
			getView().calculatePinnedNode();
			getView().setCenter(center.getX(), center.getY());
			// The four checks below are independent and each nudges by a fixed 100 units, so one
			// event can apply two nudges, one per axis.
			final Rectangle vr = getView().getVisibleRect();
			final Rectangle content = getView().calculateContentBounds();
			// left edge and by how much
			if (vr.x + vr.width < 0) {
				center.setLocation(center.getX() + 100, center.getY());
				getView().setCenter(center.getX(), center.getY());
			}
			// right edge
			if (vr.x > content.width) {
				center.setLocation(center.getX() - 100, center.getY());
				getView().setCenter(center.getX(), center.getY());
			}
			// upper edge
			if (vr.y > content.height) {
				center.setLocation(center.getX(), center.getY() - 100);
				getView().setCenter(center.getX(), center.getY());
			}
			// lower edge
			if (vr.y + vr.height + content.height < 0) {
				center.setLocation(center.getX(), center.getY() + 100);
				getView().setCenter(center.getX(), center.getY());
			}
			getView().getYFilesModelMapper().getYFilesGraph().ġ();

			// Updated only while dragging, so the next delta starts from this event's point.
			setLastPointInViewCoords(mouseEvent);
		}
	}

	/** Sets the cursor on both this mode and the view. */
	protected void setCurrentCursor(final Cursor curs) {
			setDefaultCursor(curs);
			view.setViewCursor(curs);
	}

	/*****************************************************************************
 * ToolTipping
 ****************************************************************************/

	private Component getToolTipComponentUnderMouse(final Y node) {
		// getNodeComponent adds the component to the view, and it is removed again before
		// returning, whether or not a match is found.
		final JComponent nodeComponent = getNodeComponent(node);
		if (nodeComponent == null) {
			return null;
		}
		Component mouseComponent = getTopComponent(node, nodeComponent);
		// Since the component now sits in the view, the walk can go past it into the view and its
		// ancestors; the result is null if none implements IBlueToolTip.
		while ((mouseComponent != null) && !(mouseComponent instanceof IBlueToolTip)) {
			mouseComponent = mouseComponent.getParent();
		}
		getView().remove(nodeComponent);
		return mouseComponent;
	}

	/*****************************************************************************
 * SingleClicking
 ****************************************************************************/

	protected Component getSingleClickComponentUnderMouse(final Y node) {
		// Same steps as the tooltip lookup, matching IBlueSingleClick instead.
		final JComponent nodeComponent = getNodeComponent(node);
		if (nodeComponent == null) {
			return null;
		}
		Component mouseComponent = getTopComponent(node, nodeComponent);
		while ((mouseComponent != null) && !(mouseComponent instanceof IBlueSingleClick)) {
			mouseComponent = mouseComponent.getParent();
		}
		getView().remove(nodeComponent);
		return mouseComponent;
	}

	/*****************************************************************************
 * ContextMenus
 ****************************************************************************/

	public Component getContextMenuComponentUnderMouse(final Y node) {
		// Same steps as the tooltip lookup, matching IBlueContextMenu instead.
		final JComponent nodeComponent = getNodeComponent(node);
		if (nodeComponent == null) {
			return null;
		}
		Component mouseComponent = getTopComponent(node, nodeComponent);
		while ((mouseComponent != null) && !(mouseComponent instanceof IBlueContextMenu)) {
			mouseComponent = mouseComponent.getParent();
		}
		getView().remove(nodeComponent);
		return mouseComponent;
	}

	/*****************************************************************************
	 * Selection
	 ****************************************************************************/

	public Component getSelectionComponentUnderMouse(final Y node) {
		// Same steps as the tooltip lookup, matching IBlueSelection instead.
		final JComponent nodeComponent = getNodeComponent(node);
		if (nodeComponent == null) {
			return null;
		}
		Component mouseComponent = getTopComponent(node, nodeComponent);
		while ((mouseComponent != null) && !(mouseComponent instanceof IBlueSelection)) {
			mouseComponent = mouseComponent.getParent();
		}
		getView().remove(nodeComponent);
		return mouseComponent;
	}

	/*****************************************************************************
 * Utility
 ****************************************************************************/

	private Component getTopComponent(final Y node, final JComponent nodeComponent) {
		final Point2D.Double relPoint = getRelativeMouseLocation(node);
		// The int casts truncate toward zero, so a relative point of (50.9, 30.2) is searched at
		// (50, 30).
		return nodeComponent.findComponentAt((int) relPoint.getX(), (int) relPoint.getY());
	}

	private Point2D.Double getRelativeMouseLocation(final Y node) {
		// The mouse position minus the graph's U and N values for the node: a mouse at (250, 130)
		// with U 200 and N 100 gives (50, 30), which is passed to findComponentAt as coordinates
		// within the component.
		final double relX = mouseX - getYFilesModelMapper().getYFilesGraph().U(node);
		final double relY = mouseY - getYFilesModelMapper().getYFilesGraph().N(node);
		final Point2D.Double relPoint = new Point2D.Double(relX, relY);
		return relPoint;
	}

	private JComponent getNodeComponent(final Y node) {
		final ABlueNodeRealizer nodeRealizer = getYFilesModelMapper().getModelNodeRealizer(node);
		final JComponent nodeComponent = getYFilesModelMapper().getNodeRenderer(node, getView()).getNodeCellRendererComponent(nodeRealizer, false);
		// The component is placed at the realizer's bounds, truncated to int, and validated so its
		// children are laid out before findComponentAt searches them; callers must remove it from
		// the view afterwards.
		getView().add(nodeComponent);
		nodeComponent.setBounds((int) nodeRealizer.getX(), (int) nodeRealizer.getY(), (int) nodeRealizer.getWidth(), (int) nodeRealizer.getHeight());
		nodeComponent.validate();
		return nodeComponent;
	}

	protected boolean isMouseOverEdgeOrNode(final double x, final double y) {
		return isMouseOverNode(x, y) || isMouseOverEdge(x, y);
	}

	protected boolean isMouseOverNode(final double x, final double y) {
		final ABlueNodeRealizer hit = findNodeRealizerUnderMouse(x, y);
		return hit != null;
	}

	protected boolean isMouseOverEdge(final double x, final double y) {
		final H edge = findEdgeUnderMouse(x, y);
		return edge != null;
	}

	protected ABlueNodeRealizer findNodeRealizerUnderMouse(final double x, final double y) {
		// Returns the first realizer, in iteration order, that contains the point; nodes with no
		// realizer are skipped, and null means no hit.
		for (final Y node : getYFilesModelMapper().getYFilesGraph().ê()) {
			final ABlueNodeRealizer hit = getYFilesModelMapper().getModelNodeRealizer(node);
			if ((hit != null) && hit.contains(x, y)) {
				return hit;
			}
		}
		return null;
	}

	protected H findEdgeUnderMouse(final double x, final double y) {
		// Returns the first edge whose X result is non-null and contains the point, or null.
		for (final H edge : getYFilesModelMapper().getYFilesGraph().Ú()) {
			final o hit = getYFilesModelMapper().getYFilesGraph().X(edge);
			if ((hit != null) && hit.contains(x, y)) {
				return edge;
			}
		}
		return null;
	}
}
