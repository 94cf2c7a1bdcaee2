/*
 * Renders navigation tree rows: each row gets the large body font, and a node with a parent whose
 * user object is an AdminAction shows its tree label with no icon, in bold dark gray for an
 * AdminCategoryAction and plain black otherwise.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminCategoryAction;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

@SuppressWarnings("serial")
public class NavigationTreeNodeRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
            int row, boolean hasFocus) {
        // The cast holds because DefaultTreeCellRenderer returns itself, so one instance is
        // reconfigured for every row.
        NavigationTreeNodeRenderer component = (NavigationTreeNodeRenderer) super.getTreeCellRendererComponent(tree,
                value, sel, expanded, leaf, row, hasFocus);

        // Set before the node checks so that rows which are not AdminAction nodes still get the
        // large font.
        component.setFont(BlueFonts.LARGE_BODYTEXT_FONT);

        if (value instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            // A node without a parent, such as the root, keeps the default text and icon.
            if (node.getParent() != null) {
                Object object = node.getUserObject();
                if (object instanceof AdminAction) {
                    AdminAction action = (AdminAction) object;
                    boolean isCategory = object instanceof AdminCategoryAction;

                    component.setFont(
                            isCategory ? BlueFonts.LARGE_BOLD_BODYTEXT_FONT : BlueFonts.LARGE_BODYTEXT_FONT);
                    // Both cases set font and color, so no style carries over from a previous row
                    // on the shared component.
                    component.setForeground(isCategory ? ZenlaVioColors.DARK_GRAY_60 : ZenlaVioColors.BLACK);
                    component.setIcon(null);
                    component.setText(action.getTreeLabel());

                }
            }
        }

        return component;

    }

}
