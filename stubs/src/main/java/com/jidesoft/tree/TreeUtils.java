// Stub replacing JIDE's commercial com.jidesoft.tree.TreeUtils: expands or collapses all rows of a JTree.
package com.jidesoft.tree;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class TreeUtils {
    public static void expandAll(JTree tree, boolean expand) {
        TreeModel model = tree.getModel();
        if (model != null && model.getRoot() != null) {
            expandAll(tree, new TreePath(model.getRoot()), expand);
        }
    }

    private static void expandAll(JTree tree, TreePath path, boolean expand) {
        TreeModel model = tree.getModel();
        Object node = path.getLastPathComponent();
        for (int i = 0; i < model.getChildCount(node); i++) {
            expandAll(tree, path.pathByAddingChild(model.getChild(node, i)), expand);
        }
        if (expand) {
            tree.expandPath(path);
        } else if (path.getParentPath() != null || tree.isRootVisible()) {
            tree.collapsePath(path);
        }
    }
}
