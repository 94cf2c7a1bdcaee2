package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.ui.components.BlueTree;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

/**
 * Sets the navigation tree's font and node icons. If a node represents a
 * category, i.e., it is a child node of the root, then display the node in the
 * category color, bold unless it is a leaf. If the node represents a search
 * result, i.e. is some other node in the tree, then display the node bold and
 * in the search result color.
 * 
 */
public class NavigationCellRenderer extends DefaultTreeCellRenderer {
	private Font defaultFont;

	/**
	 * 
	 * @param tree the navigation tree (not used by the renderer)
	 */
	public NavigationCellRenderer(BlueTree tree) {
		
		// clear icons
		setLeafIcon(null);
		setOpenIcon(null);
		setClosedIcon(null);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object leaf,
			boolean selected, boolean expanded, boolean leafFlag, int row, boolean hasFocus) {

		super.getTreeCellRendererComponent(tree, leaf, selected, expanded,
				leafFlag, row, hasFocus);

		// The renderer instance is reused for every row and setFont persists between calls. The
		// font is therefore captured once, on the first call, before any bold font is derived.
		// Category leaves fall back to it.
		if (defaultFont == null) {
			defaultFont = getFont();
		}

		// Assumes the model root is a DefaultMutableTreeNode and every value is a TreeNode. The
		// root is not its own child, so it takes the bold search-result branch.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
		if (root.isNodeChild((TreeNode)leaf)) {
			setForeground(ZenlaVioColors.SEARCH_CATEGORY_COLOR);
			if (leafFlag) {
				setFont(defaultFont);
			} else {
				setFont(getFont().deriveFont(Font.BOLD));
			}
		} else {
			setFont(getFont().deriveFont(Font.BOLD));
			setForeground(ZenlaVioColors.SEARCH_RESULT_COLOR);
		}

		return this;
	}

}
