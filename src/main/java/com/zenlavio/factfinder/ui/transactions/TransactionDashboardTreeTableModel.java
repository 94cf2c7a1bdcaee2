/*
 * Keeps the tree table's rows: one TxRow, or TxGroupRow for groups, per finder, with finderMap
 * linking each finder to its row. update rebuilds every row but keeps the groups that were
 * expanded open. update2 compares the new finder set with transactionFinders and removes, adds or
 * refreshes only the rows that differ. Both record the new set at the end, so each diff is against
 * the previous call's input. The Remove column is shown only when isUserDashboard is set.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

/**
 * 
 * NOTE: All rows of the TransactionDashboardTreeTableModel are TxRow rows (TxGroupRow for groups), so that
 * the TxGroup -> Tx hierarchy is shown in the TreeTable view.
 *
 */
public class TransactionDashboardTreeTableModel extends TreeTableModel<TxRow> implements HeaderStyleModel, TransactionTableConstants
{
	/**
	 * Remove must stay last, because getColumnCount hides it by dropping the final index.
	 */
	protected static final String[] COLUMN_NAMES = { "Transaction",
			"Status",
			"ART",
			"Max RT",
			"Load",
			"Errors",
			"Protocol",
			"Traces",
			"Explore",
			"Remove" };

	/**
	 * Holds the finder set from the latest update or update2; update2 diffs against it.
	 */
	private Set<ATxMetricFieldsFinder> transactionFinders = new HashSet<ATxMetricFieldsFinder>();
	private Map<ATxMetricFieldsFinder, TxRow> finderMap = new HashMap<ATxMetricFieldsFinder, TxRow>();
	
	/**
	 * Do we show the "Remove" column?
	 */
	private boolean isUserDashboard;
	private CellStyle defaultStyle;
	private CellStyle centerStyle;
	
	public TransactionDashboardTreeTableModel(final boolean isUserDashboard)
	{
		this.isUserDashboard = isUserDashboard;
		defaultStyle = new CellStyle();
		defaultStyle.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

		centerStyle = new CellStyle();
		centerStyle.setHorizontalAlignment(SwingConstants.CENTER);
	}

	public void update(final MyTransactionsDashboardTab tab, final Set<ATxMetricFieldsFinder> finders, final ModelGraph modelGraph, final int currentTimeIndex)
	{
		// Keep all expanded Tx groups expanded.
		// Save all expanded txGroups.
		List<Object> expandedItems = new ArrayList<Object>();
		// Groups are remembered by their TxGroup rather than by row object, because every row is
		// recreated below.
		for (int row=0; row<getRowCount(); row++)
		{
			TxRow tmp = this.getRowAt(row);
			if (tmp.isExpanded())
			{
				if (tmp instanceof TxGroupRow)
					expandedItems.add(((TxGroupRow) tmp).getTxGroup());
			}
		}
			
		removeAllRows();
		finderMap.clear();
		// finderMap is cleared first, so after addAll it refers only to the new rows.
		addAll(tab, finders, modelGraph, currentTimeIndex);
		transactionFinders = new HashSet<ATxMetricFieldsFinder>(finders);

		// Re-expand the groups that were expanded before, if they still have children.
		List<Row> rows = new ArrayList<Row>(getRows());
		for (Row row : rows)
		{
			if (row instanceof TxGroupRow)
			{
				TxGroupRow tmp = (TxGroupRow) row;
				// contains relies on equals, so a group no longer present is not matched. A group
				// without children stays collapsed.
				if (expandedItems.contains(tmp.getTxGroup()))
				{
					if (tmp.hasChildren())
						tmp.setExpanded(true);
				}
			}
		}
		refresh();
	}
	
	public void update2(final MyTransactionsDashboardTab tab, final Set<ATxMetricFieldsFinder> finders, final ModelGraph modelGraph, final int currentTimeIndex)
	{
		// Example: previous {A, B} and new {B, C} give toBeDeleted {A}, toBeAdded {C} and
		// toBeUpdated {B}.
		Set<ATxMetricFieldsFinder> toBeDeleted = new HashSet<ATxMetricFieldsFinder>(transactionFinders);
		Set<ATxMetricFieldsFinder> toBeAdded = new HashSet<ATxMetricFieldsFinder>();
		Set<ATxMetricFieldsFinder> toBeUpdated = new HashSet<ATxMetricFieldsFinder>();

		// Remove the ones that already exist, and get the sets updated correctly.
		for (ATxMetricFieldsFinder finder : finders)
		{
			toBeDeleted.remove(finder);
			// Whether a finder is new depends on finderMap, i.e. on whether it already has a row,
			// not on transactionFinders.
			TxRow row = finderMap.get(finder);
			if (row == null)
			{
				// Doesn't exist in the table yet.
				toBeAdded.add(finder);
			}
			else
			{
				toBeUpdated.add(finder);
			}
		}
		
		// Purge the missing ones.
		removeAll(toBeDeleted);

		// Add the missing ones.
		addAll(tab, toBeAdded, modelGraph, currentTimeIndex);
		
		// Update all other Txs.
		updateAll(toBeUpdated);
		

		// Save the current list.
		transactionFinders = new HashSet<ATxMetricFieldsFinder>(finders);
	}
	
	
	public void removeAll(final Set<ATxMetricFieldsFinder> finders)
	{
		for (ATxMetricFieldsFinder finder : finders)
		{
			// The row is looked up and removed before its map entry is dropped, since removeRow
			// needs the row from the map.
			removeRow(finderMap.get(finder));
			finderMap.remove(finder);
		}
	}

	public void addAll(final MyTransactionsDashboardTab tab, final Set<ATxMetricFieldsFinder> finders,
			final ModelGraph modelGraph, final int currentTimeIndex)
	{
		for (ATxMetricFieldsFinder finder : finders)
		{
			// Each new finder gets a fresh RequestRollupMetric over modelGraph, with the explore
			// menu enabled.
			addTxRow(tab, new RequestRollupMetric(modelGraph, finder), currentTimeIndex, true);
		}
	}

	public void updateAll(final Set<ATxMetricFieldsFinder> finders)
	{
		for (ATxMetricFieldsFinder finder : finders)
		{
			TxRow row = finderMap.get(finder);
			if (row != null)
			{
				// A negative index means the row is not currently shown in the table, and no update
				// event is fired for it.
				int rowIndex = getRowIndex(row);
				if (rowIndex >= 0)
				{
					// Auto-updates the cell editors, etc.
					fireTableRowsUpdated(rowIndex, rowIndex);
				}
				
				if (row instanceof TxGroupRow)
				{
					TxGroupRow txGroupRow = (TxGroupRow) row;
					// The cast holds because addTxRow creates a TxGroupRow only for a
					// TxGroupMetricFieldsFinder. Member rows are refreshed along with their group,
					// and members with no finderMap entry are skipped.
					for (ARequestMetricFieldsFinder childFinder : ((TxGroupMetricFieldsFinder) txGroupRow.getMetric().getMetricsFinder()).getFinders())
					{
						TxRow childRow = finderMap.get(childFinder);
						if (childRow != null)
						{
							rowIndex = getRowIndex(childRow);
							if (rowIndex >= 0)
								fireTableRowsUpdated(rowIndex, rowIndex);
						}
					}
				}
			}
		}
	}
	

	@Override
	public String getColumnName(int column)
	{
		return COLUMN_NAMES[column];
	}

	@Override
	public int getColumnCount()
	{
		// Returns 10 columns for a user dashboard and 9 otherwise.
		return isUserDashboard ? COLUMN_NAMES.length : COLUMN_NAMES.length-1;
	}

	@Override
	public CellStyle getHeaderStyleAt(int row, int col)
	{
		if ( col == 1 || (col >= 2 && col <= 5))
			return centerStyle;
		return defaultStyle;
	}

	@Override
	public boolean isHeaderStyleOn()
	{
		return true;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		// The true flag selects the tree-table column classes.
		return TransactionTableSupport.getColumnClass(columnIndex, true);
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		// Transaction, Status, Traces, Explore and Remove are editable; the numeric and Protocol
		// columns are not.
		return column == 1 || column == 0
				|| column == 8
				|| column == 7 || column == 9;
	}

	
	// Add row
	public TxRow addTxRow(final MyTransactionsDashboardTab tab, final RequestRollupMetric metric,
			final int currentTimeIndex, final boolean addExploreTableMenu)
	{
		TxRow row = null;
		ATxMetricFieldsFinder finder = metric.getMetricsFinder();
		// Rows are added at top level with a null parent. Adding an equal finder again replaces
		// its finderMap entry.
		if (finder instanceof TxGroupMetricFieldsFinder)
			row = new TxGroupRow(null, tab, metric, currentTimeIndex, addExploreTableMenu);
		else
			row = new TxRow(null, tab, metric, currentTimeIndex, addExploreTableMenu);
		this.addRow(row);
		finderMap.put(finder, row);
		return row;
	}
	
	// Remove all rows
	public void removeAllRows()
	{
		// Row 0 is removed repeatedly until none remain; finderMap is not touched here.
		while ( getRowCount() > 0 )
			this.removeRow(0);
	}
}
