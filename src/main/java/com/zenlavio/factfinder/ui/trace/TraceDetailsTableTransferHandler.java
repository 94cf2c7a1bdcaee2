/*
 * Copies the selected cells of a trace details table to the clipboard in two forms at once:
 * tab-separated plain text and an HTML table. createTransferable gets the row and column sets from
 * getSelectedRows and getSelectedColumns and checks them with isValidSelection. It then walks
 * every row and column pair, writing output only for selected cells that hold a TraceProperty. Any
 * failure is logged and produces no transferable, so the copy simply does nothing.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.ms.server.Globals;
import com.jidesoft.grid.ContextSensitiveTableTransferHandler;
import com.jidesoft.grid.JideTable;
import com.jidesoft.utils.BasicTransferable;
import com.jidesoft.utils.PortingUtils;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTable;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Extends {@link ContextSensitiveTableTransferHandler} to include copying HTML content to the
 * clipboard.
 */
public class TraceDetailsTableTransferHandler extends ContextSensitiveTableTransferHandler {
    private TraceDetailsPanel traceDetailsPanel;

    public TraceDetailsTableTransferHandler(String exportType, TraceDetailsPanel traceDetailsPanel) {
        super(exportType);
        this.traceDetailsPanel = traceDetailsPanel;
    }

    @Override
    protected String convertElementToString(JTable table,
                                            int rowIndex, int columnIndex, Object o) {
        return super.convertElementToString(table, rowIndex, columnIndex, o);
    }

    /**
     * Custom export. The HTML content holds the selected cells as a simple table, while the plain
     * text representation holds the cell values separated by tabs, one row per line.
     */
    @Override
    protected Transferable createTransferable(JComponent component) {
        try {
            // Only JTable components can be exported; returning null tells Swing there is nothing
            // to transfer.
            if (!(component instanceof JTable)) return null;

            JTable table = (JTable) component;

            // The BasicTableTransferHandler uses selection.
            int[] rows = getSelectedRows(table);
            int[] cols = getSelectedColumns(table);
            // Both arrays must be non-empty, and for a non-contiguous selection they must form a
            // full rectangle. Otherwise the code falls through to notify the user instead of
            // copying a partial grid.
            if (rows != null && cols != null && rows.length != 0 && cols.length != 0 &&
                    isValidSelection(table, rows, cols)) {
                // Construct a string representation of the selected cells. The enclosing table's
                // selection mode determines how blocks consisting of multiple rows or columns
                // are interpreted. Cells are delimited by tabs. Records are delimited by newlines (\n).
                final StringBuffer sbPlain = new StringBuffer();
                final StringBuffer sbHtml = new StringBuffer();
                final String newline = "\n";  // Use platform independent newline
                sbHtml.append("<html>\n<body>\n<table>\n");

                // Process each selected row.
                for (int row : rows) {
                    sbHtml.append("<tr>");

                    // Process each column in current row.
                    for (int col : cols) {
                        final Object value;
                        // With a non-contiguous selection the row-by-column grid can include cells
                        // the user did not pick. Treating those as null means they are skipped
                        // below and add neither a td nor a tab.
                        if (!table.isCellSelected(row, col))
                            value = null;
                        else
                            value = table.getValueAt(row, col);

                        // TODO: handle other types
                        if (value instanceof TraceProperty) {
                            TraceProperty prop = (TraceProperty) value;
                            String strValue = null;

                            // The column position picks the field: 0 is the key, 1 the client
                            // value and 2 the server value. Any other column leaves strValue null,
                            // which then becomes an empty cell; the casts expect these fields to
                            // hold strings.
                            switch (col) {
                                case 0:
                                    strValue = (String) prop.getKey();
                                    break;

                                case 1:
                                    strValue = (String) prop.getClientValue();
                                    break;

                                case 2:
                                    strValue = (String) prop.getServerValue();
                                    break;
                            }

                            // A null value becomes an empty string so the cell still takes its
                            // slot and the tab positions stay aligned across rows.
                            if (strValue == null) {
                                strValue = "";
                            }

                            // HTML escaping stops values containing characters such as < or & from
                            // breaking the table markup, while the plain text keeps them raw.
                            sbHtml.append("<td>" + StringEscapeUtils.escapeHtml4(strValue) + "</td>");
                            sbPlain.append(strValue).append("\t");
                        }
                    }

                    // Remove trailing tab, add newline
                    if (sbPlain.length() > 0 && sbPlain.charAt(sbPlain.length() - 1) == '\t')
                        sbPlain.deleteCharAt(sbPlain.length() - 1);
                    // The check above looks only at the last character of the whole buffer, so a
                    // row written as "a\tb\t" becomes "a\tb" followed by this newline; a row with
                    // no property cells adds just the newline.
                    sbPlain.append(newline);

                    sbHtml.append("</tr>\n");
                }
                // Remove the trailing newline
                sbPlain.deleteCharAt(sbPlain.length() - 1);
                // rows is non-empty at this point, so at least one newline was appended and the
                // trailing-newline deletion above never runs on an empty buffer.
                sbHtml.append("</table>\n</body>\n</html>");
                // The transferable carries the plain string and the HTML string together, so a
                // paste target can take whichever form it supports.
                return new BasicTransferable(sbPlain.toString(), sbHtml.toString());
            }

            // Reached when no rows or columns are available or when a non-contiguous selection is
            // not rectangular; the user gets feedback and nothing is copied.
            PortingUtils.notifyUser(table);

            return null;
        } catch (Exception ex) {
            // The exception is logged rather than rethrown, so control falls through to return
            // null.
            Globals.Log.error("Error exporting trace details table to clipboard: " + ex);
        }

        return null;
    }

    /**
     * Returns the rows to export. A non-contiguous JideTable uses its selected rows directly.
     * Otherwise, when only column selection is allowed every row counts, so a column pick in a
     * 5-row table yields {0,1,2,3,4}; when row selection is allowed the selected rows are used.
     * When neither is allowed the result is null, which createTransferable treats as nothing to
     * copy.
     */
    private int[] getSelectedRows(JTable table) {
        int[] rows;
        if (table instanceof JideTable && ((JideTable) table).isNonContiguousCellSelection()) {
            rows = table.getSelectedRows();
        } else {
            if (table.getRowSelectionAllowed() || table.getColumnSelectionAllowed()) {
                if (!table.getRowSelectionAllowed()) {
                    rows = new int[table.getRowCount()];
                    for (int i = 0; i < rows.length; i++) {
                        rows[i] = i;
                    }
                } else {
                    rows = table.getSelectedRows();
                }
            } else {
                return null;
            }
        }
        return rows;
    }

    /**
     * Column counterpart of getSelectedRows with the same rules. When only row selection is
     * allowed every column is exported, so selecting row 3 in a 3-column table copies columns
     * {0,1,2}.
     */
    private int[] getSelectedColumns(JTable table) {
        int[] columns;
        if (table instanceof JideTable && ((JideTable) table).isNonContiguousCellSelection()) {
            columns = table.getSelectedColumns();
        } else {
            if (table.getRowSelectionAllowed() || table.getColumnSelectionAllowed()) {
                if (!table.getColumnSelectionAllowed()) {
                    columns = new int[table.getColumnCount()];
                    for (int i = 0; i < columns.length; i++) {
                        columns[i] = i;
                    }
                } else {
                    columns = table.getSelectedColumns();
                }
            } else {
                return null;
            }
        }
        return columns;
    }

    /**
     * Only a non-contiguous JideTable can hold a selection that is not a rectangle, so only there
     * must every row and column combination be selected. For example, rows {1,4} with columns
     * {0,2} fail if cell (4,0) was not picked; every other table passes.
     */
    private boolean isValidSelection(JTable table, int[] selectedRows, int[] selectedCols) {
        if (table instanceof JideTable && ((JideTable) table).isNonContiguousCellSelection()) {
            for (int i : selectedRows) {
                for (int j : selectedCols) {
                    if (!table.isCellSelected(i, j)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
