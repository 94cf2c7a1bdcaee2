// Stub replacing JIDE's commercial com.jidesoft.grid.TreeTableCellRenderer: renders the tree column of a TreeTable by
// wrapping the cell's own renderer into a TreeExpandablePanel.
package com.jidesoft.grid;

import java.awt.Component;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class TreeTableCellRenderer implements TableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        TreeTable tree = (TreeTable) table;
        TableCellRenderer actual = tree.getActualCellRenderer(row, column);
        Component c = actual.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Row r = tree.getRowAt(row);
        int level = r instanceof DefaultExpandableRow ? ((DefaultExpandableRow) r).getLevel() : 0;
        boolean hasChildren = r instanceof Expandable && ((Expandable) r).hasChildren();
        boolean expanded = hasChildren && ((Expandable) r).isExpanded();
        return new TreeExpandablePanel(c, level, hasChildren, expanded);
    }
}
