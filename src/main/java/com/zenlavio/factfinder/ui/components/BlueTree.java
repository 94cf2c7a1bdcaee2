package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.model.nav.NavigationCellRenderer;
import com.zenlavio.factfinder.model.nav.PortAndLabel;
import com.zenlavio.factfinder.ui.components.model.BlueTreeNode;
import com.zenlavio.factfinder.ui.util.NamedHandle;
import com.zenlavio.util.BlueStringUtils;

import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * JTree that provides specialized displays for navigation. It uses a
 * NavigationCellRenderer for elements of the tree.
 */
public class BlueTree extends JTree {

	public BlueTree(TreeModel model) {
		super(model);
		setToolTipText(""); // enables the tooltip capabilities
		setCellRenderer(new NavigationCellRenderer(this));
	}

	/** Return the tooltip for a given location. */
	public String getToolTipText(MouseEvent event) {
		String tip = null;
		TreePath selPath = getPathForLocation(event.getX(), event.getY());

		/* no paths were selected */
		if (getRowForLocation(event.getX(), event.getY()) == -1) {
			return tip;
		}

		Object lastPathComponent = selPath.getLastPathComponent();
		// The node's string form is the default tip; PortAndLabel keys get their long form
		// instead.
		String tipText = String.valueOf(lastPathComponent);
		if (lastPathComponent instanceof BlueTreeNode) {
			Object userObject = ((BlueTreeNode) lastPathComponent)
					.getUserObject();
			if (userObject instanceof NamedHandle) {
				NamedHandle namedUserObject = (NamedHandle) userObject;
				if (namedUserObject.getKey() instanceof PortAndLabel) {
					PortAndLabel pal = (PortAndLabel) namedUserObject.getKey();
					tipText = pal.toLongString();
				}
			}
		}

		// Escaped before the "<html>" prefix is added, so node text is shown literally, then
		// broken at 80.
		tipText = BlueStringUtils.escapeHtml(tipText);
		tipText = BlueStringUtils.addHtmlBreaksToHtml("<html>" + tipText, 80);
		return tipText;
	}

	/**
	 * Update the root of a tree in a clever fashion. If the number of children
	 * of the oldRoot is the same as the newRoot, then preserve the open/closed
	 * state of the original nodes on the new nodes.
	 * 
	 * @param newRoot
	 *            the new root node for the tree
	 */
	public void setBlueRoot(BlueTreeNode newRoot) {
		DefaultMutableTreeNode oldRoot = (DefaultMutableTreeNode) getModel()
				.getRoot();

		if (oldRoot == null || oldRoot.getChildCount() != newRoot.getChildCount()) {
			((DefaultTreeModel) getModel()).setRoot(newRoot);
			return;
		}

		// Expansion is recorded by child index before setRoot drops the old paths. It is restored
		// by position only, and only for top-level children.
		boolean[] rootExpanded = new boolean[oldRoot.getChildCount()];
		for (int i = 0; i < oldRoot.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) oldRoot
					.getChildAt(i);
			TreePath treePath = new TreePath(child.getPath());
			rootExpanded[i] = isExpanded(treePath);
		}

		((DefaultTreeModel) getModel()).setRoot(newRoot);

		for (int i = 0; i < rootExpanded.length; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) newRoot
					.getChildAt(i);
			if (rootExpanded[i]) {
				expandPath(new TreePath(child.getPath()));
			}
		}
	}

	public void collapseAll() {
		// Collapsing from the last row keeps the indices of rows not yet visited valid.
		for (int i = getRowCount() - 1; i >= 0; i--) {
			collapseRow(i);
		}
	}

	public void expandAll() {
		// getRowCount is re-read each pass, so rows revealed by expanding are expanded too,
		// opening the whole tree.
		for (int i = 0; i < getRowCount(); i++) {
			expandRow(i);
		}
	}
}
