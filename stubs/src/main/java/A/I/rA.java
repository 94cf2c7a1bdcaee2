package A.I;

import A.A.H;
import A.A.Y;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Stand-in for the obfuscated commercial graph library's edit mode (A.I.rA): the mouse handler of a
 * {@link S} view. It selects the node clicked, shows node/edge tool tips from getNodeTip/getEdgeTip
 * and opens the menus of its popup mode ({@link j}) on the platform's popup trigger. Editing
 * (moving, creating, resizing) is not part of the stand-in; the allow... switches are kept as settings.
 */
public class rA extends MouseAdapter {
	protected S view;
	private j popupMode;
	private Cursor defaultCursor = Cursor.getDefaultCursor();
	private boolean nodeTips = true, edgeTips = true;
	private boolean bendCreation, edgeCreation, moveLabels, movePorts, nodeCreation, nodeEditing,
		resizeNodes, moveSelection, mixedSelection;
	private MouseAdapter selectionBoxMode;

	/** Called by the view this mode is added to. */
	void activate(S view) {
		this.view = view;
	}

	public void allowBendCreation(boolean b) {
		bendCreation = b;
	}

	public void allowEdgeCreation(boolean b) {
		edgeCreation = b;
	}

	public void allowMoveLabels(boolean b) {
		moveLabels = b;
	}

	public void allowMovePorts(boolean b) {
		movePorts = b;
	}

	public void allowNodeCreation(boolean b) {
		nodeCreation = b;
	}

	public void allowNodeEditing(boolean b) {
		nodeEditing = b;
	}

	public void allowResizeNodes(boolean b) {
		resizeNodes = b;
	}

	public void allowMoveSelection(boolean b) {
		moveSelection = b;
	}

	public void showNodeTips(boolean b) {
		nodeTips = b;
	}

	public void showEdgeTips(boolean b) {
		edgeTips = b;
	}

	public void setMixedSelectionEnabled(boolean b) {
		mixedSelection = b;
	}

	/** The mode for dragging a selection box; null turns selection boxes off. */
	public void setSelectionBoxMode(MouseAdapter mode) {
		selectionBoxMode = mode;
	}

	public void setPopupMode(j mode) {
		popupMode = mode;
	}

	public j getPopupMode() {
		return popupMode;
	}

	public void setDefaultCursor(Cursor cursor) {
		defaultCursor = cursor;
	}

	public Cursor getDefaultCursor() {
		return defaultCursor;
	}

	/** View x in pixels to world x. */
	public double translateX(int x) {
		return view.toWorldCoordX(x);
	}

	/** View y in pixels to world y. */
	public double translateY(int y) {
		return view.toWorldCoordY(y);
	}

	/** The topmost node at a world point, or null. */
	protected Y hitNode(double x, double y) {
		Y[] nodes = view.getGraph2D().ê();
		for (int k = nodes.length - 1; k >= 0; k--) {
			if (view.getGraph2D().f(nodes[k]).contains(x, y)) {
				return nodes[k];
			}
		}
		return null;
	}

	/** An edge at a world point, or null. */
	protected H hitEdge(double x, double y) {
		for (H e : view.getGraph2D().Ú()) {
			if (view.getGraph2D().X(e).contains(x, y)) {
				return e;
			}
		}
		return null;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopup(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopup(e);
		}
	}

	private void showPopup(MouseEvent e) {
		if (popupMode != null && view != null) {
			popupMode.show(view, e.getX(), e.getY());
		}
	}

	/** A left click selects the node under the mouse alone, or clears the node selection. */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (view == null || e.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		Y node = hitNode(translateX(e.getX()), translateY(e.getY()));
		QA graph = view.getGraph2D();
		graph.đ();
		if (node != null) {
			graph.A(node, true);
		}
		view.repaint();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if (view != null) {
			mouseMoved(translateX(e.getX()), translateY(e.getY()));
		}
	}

	/** The mouse moved to a world point: updates the view's tool tip. */
	public void mouseMoved(double x, double y) {
		String tip = null;
		Y node = hitNode(x, y);
		if (node != null) {
			if (nodeTips) {
				tip = getNodeTip(node);
			}
		} else if (edgeTips) {
			H edge = hitEdge(x, y);
			if (edge != null) {
				tip = getEdgeTip(edge);
			}
		}
		view.setToolTipText(tip);
	}

	protected String getNodeTip(Y node) {
		return null;
	}

	protected String getEdgeTip(H edge) {
		return null;
	}
}
