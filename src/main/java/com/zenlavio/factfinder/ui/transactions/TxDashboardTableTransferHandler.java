/*
 * Builds clipboard data for the selected row of a transaction table in two flavours at once:
 * tab-separated plain text and an HTML table, each with a header row and a value row. Only the
 * columns up to and including the protocol column are copied. Values come from the name
 * converter's toString or from the text of the rendered label, so the copy matches what each cell
 * shows. With no selected row, or on any exception (which is logged), the result is null.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.ui.components.BlueTable;
import com.zenlavio.ms.server.Globals;
import com.jidesoft.grid.ContextSensitiveTableTransferHandler;
import com.jidesoft.utils.BasicTransferable;

import java.awt.Component;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang3.StringEscapeUtils;

public class TxDashboardTableTransferHandler extends ContextSensitiveTableTransferHandler {

	/**
	 * PROTOCOL_COLUMN + 1 gives 7 columns, indexes 0 to 6; the traces, explore and remove columns
	 * are left out.
	 */
	protected static final int COPY_COLUMN_COUNT = TransactionTableConstants.PROTOCOL_COLUMN + 1;

	private final BlueTable txDashboardTable;

	/**
	 * Fixed at true, so every copy starts with a header row.
	 */
	private static final boolean INCLUDE_HEADER = true;

	public TxDashboardTableTransferHandler(String name,  BlueTable txDashboardTable) {
		super(name);
		assert txDashboardTable != null;
		this.txDashboardTable = txDashboardTable;
	}


	protected Transferable createTransferable(JComponent c) {
		try {            
			int row = txDashboardTable.getSelectedRow();
			if(row != -1) {

				StringBuilder sbPlain = new StringBuilder();
				StringBuilder sbHtml = new StringBuilder();

				// make it an html doc with a table
				sbHtml.append("<html>\n<body>\n<table>\n");


				// table headers, assume they are in the same order as the column indexes
				int countCols = COPY_COLUMN_COUNT;
				// cols holds view indexes 0 to 6 in order. Headers and values are read at these
				// view positions, so a table with reordered columns copies in its on-screen order.
				// The name test below uses the model index instead.
				int[] cols = new int[countCols];
				for(int col = 0; col < countCols; col ++) {
					cols[col] = col;
				}
				if(INCLUDE_HEADER) {

					sbHtml.append("<tr>");

					for (int i = 0; i < cols.length; ++i) {
						int mappedCol = txDashboardTable.convertColumnIndexToModel(cols[i]);
						String headerText = txDashboardTable.getColumnName(cols[i]);
						// In a tree table, the name header reads "Tx Group" when the copied row is
						// a group, so the header describes the kind of row.
						if (txDashboardTable instanceof TransactionDashboardTreeTable && mappedCol == TransactionTableConstants.NAME_COLUMN) {
							Object nameObject = txDashboardTable.getValueAt(row, cols[i]);
							if (nameObject instanceof MetricToTxNameConverter
									&& ((MetricToTxNameConverter)nameObject).getMetric().getMetricsFinder() instanceof TxGroupMetricFieldsFinder) {
								headerText = "Tx Group";
							}
						}
						sbPlain.append(headerText + "\t");
						sbHtml.append("<th>" + headerText + "</th>");
					}

					// Drops the tab after the last header and ends the line.
					sbPlain.deleteCharAt(sbPlain.length() - 1).append("\n");
					sbHtml.append("</tr>\n");
				}

				sbHtml.append("<tr>\n");
				for (int i = 0; i < cols.length; ++i) {
					// value
					Object txValue = txDashboardTable.getValueAt(row, cols[i]);
					String valueText;
					if (txValue instanceof MetricToTxNameConverter) {
						// Name cells use the converter's own toString and skip the renderer.
						valueText = txValue.toString();
					} else {
						TableCellRenderer r = txDashboardTable.getCellRenderer(row, cols[i]);
						Component comp = r.getTableCellRendererComponent((javax.swing.JTable) txDashboardTable, txValue, false, false, row, cols[i]);
						if (comp instanceof JLabel) {
							valueText = ((JLabel) comp).getText();
							// A blank label, such as an icon-only cell, falls back to the
							// component's toString; for a TransactionStatusPanel that gives its
							// state text, or an empty string when the transaction is inactive.
							if (valueText == null || valueText.trim().length() == 0) {
								valueText = comp.toString();
							} else if (valueText.indexOf('<') != -1) {
								// HTML label text has its tags stripped and is then unescaped, so
								// "<html><b>5 ms</b>" becomes "5 ms".
								valueText = StringEscapeUtils.unescapeHtml4(valueText.replaceAll("<[^>]+>", ""));

							}
						} else {
							valueText = comp.toString();
						}
					}
					// A null value is copied as an empty field, so the row keeps the header's fields.
					if (valueText == null) {
						valueText = "";
					}
					sbPlain.append(valueText + "\t");
					// Each HTML value is escaped, while the plain-text copy keeps the value raw.
					sbHtml.append("  <td>" + StringEscapeUtils.escapeHtml4(valueText) + "</td>\n");
				}
				sbPlain.deleteCharAt(sbPlain.length() - 1).append("\n");
				sbHtml.append("</tr>\n");

				// Removes the final newline, so the plain text has exactly one line break, between
				// the header line and the value line.
				sbPlain.deleteCharAt(sbPlain.length() - 1);
				sbHtml.append("</table>\n</body>\n</html>");

				// The plain and HTML strings are offered as alternative flavours of a single
				// transfer.
				return new BasicTransferable(sbPlain.toString(), sbHtml.toString());
			}
		} catch(Exception e) {
			Globals.Log.error("Error exporting trace table to clipboard: " + e.getMessage());
		}

		return null;
	}


}
