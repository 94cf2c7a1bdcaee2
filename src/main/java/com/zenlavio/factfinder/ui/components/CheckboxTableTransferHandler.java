package com.zenlavio.factfinder.ui.components;

import com.zenlavio.ms.server.Globals;
import com.jidesoft.grid.ContextSensitiveTableTransferHandler;
import com.jidesoft.utils.BasicTransferable;

import java.awt.Component;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Copies the selected rows of a {@link CheckBoxTable} to the clipboard as tab-delimited text and
 * HTML, leaving out the check box column.
 */
public class CheckboxTableTransferHandler extends ContextSensitiveTableTransferHandler {
	private static final boolean INCLUDE_HEADER = true;
	private final CheckBoxTable table;

	public CheckboxTableTransferHandler(CheckBoxTable table) {
		super();
		assert table != null;
		this.table = table;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		try {
			int[] rows = table.getSelectedRows();
			// With no selected rows nothing is placed on the clipboard.
			if (rows == null || rows.length == 0) {
				return null;
			}
			int sortedColumn = 0;
			int[] sortDir = new int[] {};

			// Columns are taken in view order, 0 to count - 1, including hidden-from-copy ones,
			// which are skipped by name below.
			int cols_size = table.getColumnCount();
			int[] colNum = new int[cols_size];
			for (int i = 0; i < cols_size; i++) {
				colNum[i] = i;
			}

			// buffers for different formats
			StringBuilder sb = new StringBuilder();
			StringBuilder htmlBuffer = new StringBuilder();

			/* For Html String **/
			htmlBuffer.append("<html>\n<body>\n<table>\n");

			htmlBuffer.append("<tr>");

			// headers
			for (int i = 0; i < colNum.length; i++) {
				String colName = table.getColumnName(colNum[i]);
				// The check box column is identified only by its name, so renaming it would
				// include it in the copy.
				if (!colName.equals(CheckBoxTableConstants.SELECTED_COL_LABEL)) {
					sb.append(colName + "\t");
					
					htmlBuffer.append("<th>" + colName + "</th>");
				}
			}
			// remove trailing delimiter
			sb.deleteCharAt(sb.length() - 1).append("\n");

			htmlBuffer.append("</tr>\n");

			for (int row = 0; row < rows.length; row++) {

				// read down the table and add each cell to the row
				htmlBuffer.append("<tr>\n");

				for (int col = 0; col < colNum.length; col++) {
					Object value = table.getValueAt(rows[row], colNum[col]);

					String colName = table.getColumnName(colNum[col]);
					if(colName.equals(CheckBoxTableConstants.SELECTED_COL_LABEL)) {
						continue;
					}
					// Cells are copied as their rendered text, so the clipboard matches what the
					// table shows. Non-label renderers fall back to the cell value's toString().
					TableCellRenderer renderer = table.getCellRenderer(rows[row], col);
					Component comp = renderer.getTableCellRendererComponent(table, value, false, false, rows[row], col);
					String text_val = "";
					
					if (comp instanceof JLabel) {
						text_val = ((JLabel) comp).getText();
					} else {
						text_val = value == null ? "" : value.toString();
					}

					// A null text is copied as an empty cell.
					if (text_val == null) {
						text_val = "";
					}
					sb.append(text_val + "\t");
					
					htmlBuffer.append("  <td>" + StringEscapeUtils.escapeHtml4(text_val) + "</td>\n");
				}
				// remove trailing delimiter
				sb.deleteCharAt(sb.length() - 1).append("\n");
				
				htmlBuffer.append("</tr>\n");
			}

			// remove final newline character
			sb.deleteCharAt(sb.length() - 1);

			
			htmlBuffer.append("</table>\n</body>\n</html>");
			// The clipboard gets both a plain tab-separated flavor and an HTML flavor.
			return new BasicTransferable(sb.toString(), htmlBuffer.toString());
		} catch (Exception ex) {
			// Any failure is logged and nothing is copied.
			Globals.Log.error("Error exporting trace table to clipboard: " + ex.getMessage());
			return null;
		}
	}
}
