/*
 * Shared static setup for tables that list transactions. init makes a table single-selection and
 * installs the copy transfer handler. getColumnClass maps each column index to the class the table
 * uses to pick renderers and editors. AlignmentStyleProvider centres the error column and pads the
 * protocol column. Column indexes come from TransactionTableConstants.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.ui.components.BlueTable;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.TableStyleProvider;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/** 
 * Static initialization and service methods
 * for any table based tx dashboard table (My Tx Dashboard and Client Transactions)
 * 
 */
public class TransactionTableSupport implements TransactionTableConstants {
	
	public static final int ROW_HEIGHT = 32; 
	
	/**
	 * Initialize the given transaction table
	 */
	public static void init(final BlueTable table, final ATransactionDashboardTab tab) {
		// Single selection fits the transfer handler, which copies only the one row from
		// getSelectedRow().
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
			// The handler gets a null name and copies from this same table.
			table.setTransferHandler(new TxDashboardTableTransferHandler(null, table));
	}
	
	/*
	 * Used by table to find cellRenderering/Editing components
	 */
	public static Class<?> getColumnClass(int columnIndex, boolean model) {
		// The model flag picks either the class the model stores or the class the view renders.
		// Numeric columns hold NumberUnitsFormatter in the model but render as DoublePanel. For
		// example, getColumnClass(ART_COLUMN, true) returns NumberUnitsFormatter.class, and with
		// false it returns DoublePanel.class.
		switch (columnIndex) {
		case PROTOCOL_COLUMN:
			return String.class;
		case MAX_RT_COLUMN:
			return model ? NumberUnitsFormatter.class : DoublePanel.class ;
		case ART_COLUMN:
			return model ? NumberUnitsFormatter.class : DoublePanel.class ;
		case LOAD_COLUMN:
			return model ? NumberUnitsFormatter.class : DoublePanel.class ;
		case ERROR_COUNT_COLUMN:
			return model ? NumberUnitsFormatter.class : DoublePanel.class ;
		case VIEW_TRACES_COLUMN:
			return ViewTracesPanel.class ;
		case EXPLORE_COLUMN:
			return ViewMapPanel.class ;
		case REMOVE_COLUMN:
			return RemoveTransactionPanel.class;
		default:
			// Only NAME_COLUMN and STATUS_COLUMN get their own class here; the name column is
			// RequestRollupMetric in the model but TransactionInfoPanel in the view. Any index
			// outside 0 to 9 falls to JPanel in both branches.
			if (model) {
				switch (columnIndex) {
				case NAME_COLUMN:
					return RequestRollupMetric.class;
				case STATUS_COLUMN:
					return TransactionStatusPanel.class;
				default:
					return JPanel.class;
				}
			} else {
				switch (columnIndex) {
				case NAME_COLUMN:
					return TransactionInfoPanel.class;
				case STATUS_COLUMN:
					return TransactionStatusPanel.class;
				default:
					return JPanel.class;
				}
			}
		}
		
	}


	public static class AlignmentStyleProvider implements TableStyleProvider {
	
		private CellStyle defaultStyle = new CellStyle();
		private CellStyle centerStyle;
		
		public AlignmentStyleProvider() {
			defaultStyle.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
			centerStyle = new CellStyle();
			centerStyle.setHorizontalAlignment(SwingConstants.CENTER);
		}
				
		@Override
		public CellStyle getCellStyleAt(JTable table, int row, int column) {
			// errors
			if (column == ERROR_COUNT_COLUMN) {
				return centerStyle;
			}
			if (column == PROTOCOL_COLUMN) {
				return defaultStyle;
			}
			// Columns other than errors and protocol get no style from this provider.
			return null;
		}
	}
}
