// Stub replacing JIDE's commercial com.jidesoft.grid.TableColumnChooser: hides and shows table columns by model index
// (hidden TableColumns are kept on the table so they come back with their settings).
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableColumnChooser {
    private static final String HIDDEN = "TableColumnChooser.hiddenColumns";

    @SuppressWarnings("unchecked")
    static Map<Integer, TableColumn> hidden(JTable table) {
        Object o = table.getClientProperty(HIDDEN);
        if (!(o instanceof Map)) {
            o = new TreeMap<Integer, TableColumn>();
            table.putClientProperty(HIDDEN, o);
        }
        return (Map<Integer, TableColumn>) o;
    }

    public static boolean isVisibleColumn(JTable table, int modelIndex) {
        return table.convertColumnIndexToView(modelIndex) >= 0;
    }

    public static void hideColumn(JTable table, int modelIndex) {
        TableColumnModel cm = table.getColumnModel();
        int view = table.convertColumnIndexToView(modelIndex);
        if (view >= 0) {
            TableColumn column = cm.getColumn(view);
            hidden(table).put(modelIndex, column);
            cm.removeColumn(column);
        }
    }

    public static void hideColumns(JTable table, int[] modelIndices) {
        for (int i : modelIndices) {
            hideColumn(table, i);
        }
    }

    /** Shows a hidden column again, placed after the visible columns of lower model index. */
    public static void showColumn(JTable table, int modelIndex) {
        TableColumn column = hidden(table).remove(modelIndex);
        if (column == null) {
            if (isVisibleColumn(table, modelIndex) || modelIndex < 0 || modelIndex >= table.getModel().getColumnCount()) {
                return;
            }
            column = new TableColumn(modelIndex);
            column.setHeaderValue(table.getModel().getColumnName(modelIndex));
        }
        TableColumnModel cm = table.getColumnModel();
        cm.addColumn(column);
        int target = 0;
        for (int v = 0; v < cm.getColumnCount() - 1; v++) {
            if (cm.getColumn(v).getModelIndex() < modelIndex) {
                target = v + 1;
            }
        }
        cm.moveColumn(cm.getColumnCount() - 1, target);
    }

    public static void showAllColumns(JTable table) {
        for (Integer i : new ArrayList<>(hidden(table).keySet())) {
            showColumn(table, i);
        }
    }

    /** Shows all columns in model order. */
    public static void resetColumnsToDefault(JTable table) {
        showAllColumns(table);
        TableColumnModel cm = table.getColumnModel();
        for (int target = 0; target < cm.getColumnCount(); target++) {
            int min = target;
            for (int v = target; v < cm.getColumnCount(); v++) {
                if (cm.getColumn(v).getModelIndex() < cm.getColumn(min).getModelIndex()) {
                    min = v;
                }
            }
            if (min != target) {
                cm.moveColumn(min, target);
            }
        }
    }
}
