// Stub replacing JIDE's commercial com.jidesoft.grid.ContextSensitiveTableTransferHandler: copies the selected table
// cells as tab-separated text, one row a line.
package com.jidesoft.grid;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

public class ContextSensitiveTableTransferHandler extends TransferHandler {
    public ContextSensitiveTableTransferHandler() {
        super();
    }

    public ContextSensitiveTableTransferHandler(String property) {
        super(property);
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    /** The text of one cell. */
    protected String convertElementToString(JTable table, int row, int column, Object value) {
        // Values are turned into text with plain toString here, whereas JIDE's handler converts
        // each value through the cell's ConverterContext.
        return value == null ? "" : value.toString();
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        if (!(c instanceof JTable)) {
            return null;
        }
        JTable table = (JTable) c;
        int[] rows = table.getSelectedRows();
        if (rows.length == 0) {
            return null;
        }
        int[] columns = table.getColumnSelectionAllowed() && table.getSelectedColumns().length > 0 ? table.getSelectedColumns() : null;
        StringBuilder sb = new StringBuilder();
        for (int row : rows) {
            int n = columns == null ? table.getColumnCount() : columns.length;
            for (int i = 0; i < n; i++) {
                int column = columns == null ? i : columns[i];
                if (i > 0) {
                    sb.append('\t');
                }
                sb.append(convertElementToString(table, row, column, table.getValueAt(row, column)));
            }
            sb.append('\n');
        }
        return new StringSelection(sb.toString());
    }
}
