package A.I;

import A.A.H;
import A.A.Y;

import java.awt.event.MouseAdapter;

import javax.swing.JPopupMenu;

/**
 * Stand-in for the obfuscated commercial graph library's popup mode (A.I.j): picks the context menu for
 * the point clicked: getSelectionPopup over a selected node (or over paper while nodes are selected),
 * getNodePopup over another node, getEdgePopup over an edge, getPaperPopup elsewhere.
 */
public class j extends MouseAdapter {
	protected S view;

	public JPopupMenu getNodePopup(Y node) {
		return null;
	}

	public JPopupMenu getEdgePopup(H edge) {
		return null;
	}

	public JPopupMenu getPaperPopup(double x, double y) {
		return null;
	}

	public JPopupMenu getSelectionPopup(double x, double y) {
		return null;
	}

	/** Shows the menu for view point (px, py), if there is one. */
	public void show(S view, int px, int py) {
		this.view = view;
		QA graph = view.getGraph2D();
		double x = view.toWorldCoordX(px), y = view.toWorldCoordY(py);
		JPopupMenu menu = null;
		Y hit = null;
		Y[] nodes = graph.ê();
		for (int k = nodes.length - 1; k >= 0 && hit == null; k--) {
			if (graph.f(nodes[k]).contains(x, y)) {
				hit = nodes[k];
			}
		}
		if (hit != null) {
			menu = graph.f(hit).isSelected() ? getSelectionPopup(x, y) : getNodePopup(hit);
		} else {
			H edge = null;
			for (H e : graph.Ú()) {
				if (graph.X(e).contains(x, y)) {
					edge = e;
					break;
				}
			}
			if (edge != null) {
				menu = getEdgePopup(edge);
			} else {
				menu = graph.Ģ().C() ? getSelectionPopup(x, y) : getPaperPopup(x, y);
			}
		}
		if (menu != null) {
			menu.show(view, px, py);
		}
	}
}
