// Stub replacing JIDE's commercial com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer: adds a check item per
// column to show or hide it, and a "Reset Columns" item, to the header popup menu.
package com.jidesoft.grid;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class TableColumnChooserPopupMenuCustomizer implements TableHeaderPopupMenuCustomizer {
    private int[] _hiddenColumns = new int[0];

    /** Model columns left out of the menu. */
    public void setHiddenColumns(int[] hiddenColumns) {
        _hiddenColumns = hiddenColumns == null ? new int[0] : hiddenColumns.clone();
    }

    public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn) {
        final JTable table = header.getTable();
        for (int i = 0; i < table.getModel().getColumnCount(); i++) {
            final int modelIndex = i;
            if (java.util.Arrays.stream(_hiddenColumns).anyMatch(h -> h == modelIndex)) {
                continue;
            }
            final boolean visible = TableColumnChooser.isVisibleColumn(table, i);
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(table.getModel().getColumnName(i), visible);
            item.addActionListener(e -> {
                if (visible) {
                    if (table.getColumnCount() > 1) {
                        TableColumnChooser.hideColumn(table, modelIndex);
                    }
                } else {
                    TableColumnChooser.showColumn(table, modelIndex);
                }
            });
            popup.add(item);
        }
        popup.addSeparator();
        JMenuItem reset = new JMenuItem(getResourceString("TableColumnChooser.resetColumns"));
        reset.setName("TableColumnChooser.resetColumns");
        reset.addActionListener(e -> TableColumnChooser.resetColumnsToDefault(table));
        popup.add(reset);
    }

    protected String getResourceString(String key) {
        return GridResource.getResourceBundle(null).getString(key);
    }
}
