/*
 * Copies the selected rows of the trace viewer's tables to the clipboard as tab-separated text and
 * as an HTML table. The panel's scroll pane holds either a tree table first, possibly with a
 * second table beside it, or one plain table; selected rows come from the second table if there is
 * one and from the tree table otherwise. The tree table adds a "Transaction" column holding each
 * row's entry pattern. Header names are looked up in the panel's column list by model index, the
 * "Timeline" column is skipped, and each cell's text comes from running its renderer and reading a
 * JLabel's text, or the component's toString for other components.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.ms.server.Globals;
import com.jidesoft.grid.ContextSensitiveTableTransferHandler;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.utils.BasicTransferable;

import java.awt.Component;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A TransferHandler that exports the trace viewer table to the clipboard.
 */
public class TraceViewerTableTransferHandler extends ContextSensitiveTableTransferHandler {
    private final TraceViewerPanel traceViewerPanel;
    private static final boolean INCLUDE_HEADER = true;

    public TraceViewerTableTransferHandler(String name, TraceViewerPanel traceViewerPanel) {
        super(name);
        // The assert is checked only when assertions are enabled.
        assert traceViewerPanel != null;

        this.traceViewerPanel = traceViewerPanel;
    }

    @Override
    protected Transferable createTransferable(JComponent comp) {
        try {
            JTable otherTable = null;
            JTable treeTable = null;

            final JTable firstTable = traceViewerPanel.getTableScrollPane().getTableAtColumn(0).getTable();

            if (firstTable instanceof TreeTable) {
                treeTable = (TreeTable) firstTable;
                if(traceViewerPanel.getTableScrollPane().getColumnCount() > 1)
                    otherTable = traceViewerPanel.getTableScrollPane().getTableAtColumn(1).getTable();   // The "other" table
            } else {
                otherTable = firstTable;
            }

            // The row indices are taken from one table and then used to read both tables.
            final int rows[] = otherTable != null ? otherTable.getSelectedRows() : treeTable.getSelectedRows();
            // With nothing selected, no transferable is created and nothing is copied.
            if (rows == null || rows.length == 0)
                return null;

            // Without a second table, the column list is empty and only the Transaction column is
            // written.
            final int cols[] = (otherTable == null) ? new int[0] : new int[otherTable.getColumnCount()];
            final StringBuilder sbTable = new StringBuilder();
            final StringBuilder sbHtml = new StringBuilder();

            sbHtml.append("<html>\n<body>\n<table>\n");

            // export every column of the other table, in view order
            for (int i=0; i < cols.length; i++) {
                cols[i] = i;
            }

            // write column names to clipboard
            sbHtml.append("<tr>");

            if(treeTable != null) {
                sbTable.append("Transaction\t");
                sbHtml.append("<th>Transaction</th>");
            }

            if(otherTable != null) {
                for (int i=0; i < cols.length; i++) {
                    final String colName = traceViewerPanel.getColumns().get(otherTable.convertColumnIndexToModel(cols[i]));

                    if(!colName.equals("Timeline")) {
                        sbTable.append(colName + "\t");
                        sbHtml.append("<th>" + colName + "</th>");
                    }
                }
            }

            // Replaces the header's trailing tab with a line break.
            int l = sbTable.length();
            sbTable.deleteCharAt(l-1);
            sbTable.append("\n");

            sbHtml.append("</tr>\n");

            for (int i=0; i < rows.length; i++)  {
                sbHtml.append("<tr>\n");

                if(treeTable != null) {
                    Object value = treeTable.getValueAt(rows[i], 0);
                    
                    // Values that are not an EventColumn give an empty cell so the remaining
                    // columns stay aligned.
                    if(value instanceof TraceViewerPanel.EventColumn) {
                        final String s = ((TraceViewerPanel.EventColumn) value).getEntry().getPattern();
                        sbTable.append(s + "\t");
                        sbHtml.append("  <td>" + StringEscapeUtils.escapeHtml4(s) + "</td>\n");
                    } else {
                        sbTable.append("\t");
                        sbHtml.append("  <td></td>\n");
                    }
                }

                if(otherTable != null) {
                    for (int j=0; j < cols.length; j++) {
                        Object value = otherTable.getValueAt(rows[i], cols[j]);
                        final String colName = traceViewerPanel.getColumns().get(otherTable.convertColumnIndexToModel(cols[j]));

                        if(colName.equals("Timeline"))
                            continue;
                    
                        //row, column
                        TableCellRenderer tcr = otherTable.getCellRenderer(rows[i], j);
                        // The cell is rendered as unselected and unfocused; column j works as the
                        // view index because cols[j] equals j.
                        Component c = tcr.getTableCellRendererComponent(otherTable, value, false, false, rows[i], j);

                        String s = null;

                        if(c instanceof JLabel)
                            s = ((JLabel)c).getText();
                        else
                            s = c.toString();

                        // A null text omits the cell from both outputs, so that row has one cell
                        // fewer.
                        if(s != null) {
                            sbTable.append(s + "\t");
                            sbHtml.append("  <td>" + StringEscapeUtils.escapeHtml4(s) + "</td>\n");
                        }
                    }
                }

                // Each row's trailing tab becomes a line break.
                l = sbTable.length();
                sbTable.deleteCharAt(l-1);
                sbTable.append("\n");

                sbHtml.append("</tr>\n");
            }

            // Removes the final line break so the plain text ends at the last cell.
            l = sbTable.length();
            sbTable.deleteCharAt(l-1);

            sbHtml.append("</table>\n</body>\n</html>");

            // The first string is the plain-text flavour and the second is the HTML flavour.
            return new BasicTransferable(sbTable.toString(), sbHtml.toString());
        } catch (Exception e) {
            Globals.Log.error("Error exporting trace table to clipboard: " + e.getMessage());
        }

        return null;
    
	}
}
