// Stub replacing JIDE's commercial com.jidesoft.grid.TableUtils: saves and restores selection, column layout and sort
// order of tables as strings, and fits column widths to their contents.
package com.jidesoft.grid;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableUtils {
    /** The selected rows as rows of the innermost model. */
    public static int[] saveSelection(JTable table) {
        int[] rows = table.getSelectedRows();
        int[] actual = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            actual[i] = TableModelWrapperUtils.getActualRowAt(table.getModel(), rows[i]);
        }
        return actual;
    }

    public static void loadSelection(JTable table, int[] selection) {
        table.clearSelection();
        if (selection == null) {
            return;
        }
        for (int actual : selection) {
            int row = TableModelWrapperUtils.getRowAt(table.getModel(), actual);
            if (row >= 0 && row < table.getRowCount()) {
                table.addRowSelectionInterval(row, row);
            }
        }
    }

    /** "name\twidth" of each visible column, in view order, one a line. */
    public static String getTablePreferenceByName(JTable table) {
        StringBuilder sb = new StringBuilder();
        TableColumnModel cm = table.getColumnModel();
        for (int v = 0; v < cm.getColumnCount(); v++) {
            TableColumn c = cm.getColumn(v);
            sb.append(table.getModel().getColumnName(c.getModelIndex())).append('\t').append(c.getWidth()).append('\n');
        }
        return sb.toString();
    }

    /** Shows the named columns in the stored order and widths; other columns are hidden. */
    public static void setTablePreferenceByName(JTable table, String preference) {
        if (preference == null || preference.isEmpty()) {
            return;
        }
        List<Integer> order = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        for (String line : preference.split("\n")) {
            int tab = line.lastIndexOf('\t');
            if (tab < 0) {
                continue;
            }
            for (int m = 0; m < table.getModel().getColumnCount(); m++) {
                if (table.getModel().getColumnName(m).equals(line.substring(0, tab))) {
                    order.add(m);
                    widths.add(Integer.parseInt(line.substring(tab + 1).trim()));
                    break;
                }
            }
        }
        if (order.isEmpty()) {
            return;
        }
        for (int m = 0; m < table.getModel().getColumnCount(); m++) {
            if (!order.contains(m)) {
                TableColumnChooser.hideColumn(table, m);
            }
        }
        TableColumnModel cm = table.getColumnModel();
        for (int i = 0; i < order.size(); i++) {
            TableColumnChooser.showColumn(table, order.get(i));
            int view = table.convertColumnIndexToView(order.get(i));
            if (view >= 0) {
                cm.moveColumn(view, Math.min(i, cm.getColumnCount() - 1));
                cm.getColumn(Math.min(i, cm.getColumnCount() - 1)).setPreferredWidth(widths.get(i));
            }
        }
    }

    /** Columns of the row header, main and footer tables, each part separated by a line "--". */
    public static String getTablePreferenceByName(TableScrollPane pane) {
        StringBuilder sb = new StringBuilder();
        for (JTable t : pane.getTables()) {
            sb.append(getTablePreferenceByName(t)).append("--\n");
        }
        return sb.toString();
    }

    public static void setTablePreferenceByName(TableScrollPane pane, String preference) {
        if (preference == null) {
            return;
        }
        String[] parts = preference.split("--\n", -1);
        List<JTable> tables = pane.getTables();
        for (int i = 0; i < tables.size() && i < parts.length; i++) {
            setTablePreferenceByName(tables.get(i), parts[i]);
        }
    }

    /** "column,ascending" of each sorted column, separated by ";". */
    public static String getSortableTablePreference(SortableTable table, boolean byName) {
        StringBuilder sb = new StringBuilder();
        ISortableTableModel m = table.getSortableTableModel();
        if (m != null) {
            for (ISortableTableModel.SortItem item : m.getSortingColumns()) {
                sb.append(byName ? table.getModel().getColumnName(item.getColumn()) : String.valueOf(item.getColumn()))
                        .append(',').append(item.isAscending()).append(';');
            }
        }
        return sb.toString();
    }

    public static void setSortableTablePreference(SortableTable table, String preference, boolean byName) {
        if (preference == null || table.getSortableTableModel() == null) {
            return;
        }
        boolean first = true;
        for (String item : preference.split(";")) {
            int comma = item.lastIndexOf(',');
            if (comma < 0) {
                continue;
            }
            String key = item.substring(0, comma);
            int column = -1;
            for (int m = 0; m < table.getModel().getColumnCount(); m++) {
                if (byName ? table.getModel().getColumnName(m).equals(key) : String.valueOf(m).equals(key)) {
                    column = m;
                    break;
                }
            }
            if (column >= 0) {
                table.sortColumn(column, first, Boolean.parseBoolean(item.substring(comma + 1)));
                first = false;
            }
        }
    }

    /** Fits a view column's width to its header and cells. */
    public static void autoResizeColumn(JTable table, int column) {
        TableColumn tc = table.getColumnModel().getColumn(column);
        int width = 20;
        TableCellRenderer hr = tc.getHeaderRenderer() != null ? tc.getHeaderRenderer()
                : table.getTableHeader() != null ? table.getTableHeader().getDefaultRenderer() : null;
        if (hr != null) {
            width = hr.getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, -1, column).getPreferredSize().width;
        }
        for (int row = 0; row < Math.min(table.getRowCount(), 500); row++) {
            Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
            width = Math.max(width, c.getPreferredSize().width);
        }
        tc.setPreferredWidth(width + table.getIntercellSpacing().width + 4);
    }

    public static void autoResizeAllColumns(JTable table) {
        for (int c = 0; c < table.getColumnCount(); c++) {
            autoResizeColumn(table, c);
        }
    }

    public static void ensureRowSelectionVisible(JTable table) {
        int row = table.getSelectedRow();
        if (row >= 0) {
            table.scrollRectToVisible(table.getCellRect(row, 0, true));
        }
    }
}
