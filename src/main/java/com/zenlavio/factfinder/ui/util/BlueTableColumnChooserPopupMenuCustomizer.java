/*
 * Replaces the column chooser popup's built-in reset item with one that also re-hides a set of
 * columns. After the library builds the popup, the item named by the reset resource key is
 * removed. A new item with the same name and label is inserted just before the last entry. When
 * chosen, it resets the columns to their defaults and then hides each index in hiddenColumnList.
 * The list is kept by reference, so changes the caller makes later show up on the next reset.
 */
package com.zenlavio.factfinder.ui.util;

import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableScrollPane;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class BlueTableColumnChooserPopupMenuCustomizer extends TableColumnChooserPopupMenuCustomizer {
    private final JTable table;

    /**
     * Column indexes to hide again after every reset.
     */
    private final List<Integer> hiddenColumnList;

    public BlueTableColumnChooserPopupMenuCustomizer(List<Integer> hiddenColumnList, JTable table) {
        this.table = table;
        this.hiddenColumnList = hiddenColumnList;
    }

    @Override
    public void customizePopupMenu(JTableHeader tableHeader, JPopupMenu popup, int columnIndexAtPoint) {
        super.customizePopupMenu(tableHeader, popup, columnIndexAtPoint);

        for (int i = 0; i < popup.getComponentCount(); i++) {
            // The library's own item is found by its component name, not its position.
            if ("TableColumnChooser.resetColumns".equals(popup.getComponent(i).getName())) {
                popup.remove(popup.getComponent(i));
            }
        }

        JMenuItem resetColumnsMenuItem = new JMenuItem(new AbstractAction(getResourceString("TableColumnChooser.resetColumns")) {
           private static final long serialVersionUID = 1363294215712070529L;

           @Override
           public void actionPerformed(ActionEvent e) {
               TableColumnChooser.resetColumnsToDefault(table);
               hideHiddenColumns(table);
           }
       });
        // Reusing the library's name means another customizePopupMenu pass on this popup finds and
        // removes this item too.
        resetColumnsMenuItem.setName("TableColumnChooser.resetColumns");
        // Inserted before the last entry; on an empty popup the index is -1, which Container.add
        // treats as append.
        popup.add(resetColumnsMenuItem, popup.getComponentCount() - 1);
    }

    /**
     * Reset shows every column, so this step re-hides the configured ones afterward. Inside a
     * TableScrollPane, each index is routed by its column type to the row header, row footer or
     * main table, and other types are skipped. A plain table hides each index directly.
     */
    protected void hideHiddenColumns(JTable table) {
        if (table.getClientProperty("TableScrollPane.Parent") instanceof TableScrollPane) {
            TableScrollPane tableScrollPane = (TableScrollPane) table.getClientProperty("TableScrollPane.Parent");

            for (int index : hiddenColumnList) {
                // Each index is looked up in the scroll pane's combined model, and the same number
                // is then passed to hideColumn on whichever table is chosen.
                int columnType = tableScrollPane.getModel().getColumnType(index);

                // 1 = header column, 2 = footer column, 0 = regular column
                JTable theTable = null;
                if (columnType == 1) {
                    theTable = tableScrollPane.getRowHeaderTable();
                }
                else if (columnType == 2) {
                    theTable = tableScrollPane.getRowFooterTable();
                }
                else if (columnType == 0) {
                    theTable = tableScrollPane.getMainTable();
                }

                if (theTable != null) {
                    TableColumnChooser.hideColumn(theTable, index);
                }
            }
        }
        else {
            for (int index : hiddenColumnList) {
                TableColumnChooser.hideColumn(table, index);
            }
        }
    }
}
