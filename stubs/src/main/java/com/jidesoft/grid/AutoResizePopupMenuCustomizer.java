// Stub replacing JIDE's commercial com.jidesoft.grid.AutoResizePopupMenuCustomizer: adds items fitting one or all column widths to their contents.
package com.jidesoft.grid;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class AutoResizePopupMenuCustomizer implements TableHeaderPopupMenuCustomizer {
    public void customizePopupMenu(JTableHeader header, JPopupMenu popup, final int clickingColumn) {
        final JTable table = header.getTable();
        java.util.ResourceBundle texts = GridResource.getResourceBundle(null);
        if (clickingColumn >= 0) {
            JMenuItem one = new JMenuItem(texts.getString("AutoResize.resizeColumn"));
            one.addActionListener(e -> TableUtils.autoResizeColumn(table, clickingColumn));
            popup.add(one);
        }
        JMenuItem all = new JMenuItem(texts.getString("AutoResize.resizeAllColumns"));
        all.addActionListener(e -> TableUtils.autoResizeAllColumns(table));
        popup.add(all);
    }
}
