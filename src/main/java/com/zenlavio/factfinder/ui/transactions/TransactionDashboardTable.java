/*
 * Shows dashboard transactions in a flat sortable table. Each String cell is drawn as a 12-point
 * label, and shared setup comes from TransactionTableSupport. Clicks go to
 * TransactionDashboardTableMouseAdapter. Every sort change is written to the owning tab's UI
 * configuration under that tab's index.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortEvent;
import com.jidesoft.grid.SortableTableModel;

import java.awt.Component;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class TransactionDashboardTable extends BlueJideTable implements TransactionTableConstants
{
	private final ATransactionDashboardTab tab;
	
	public TransactionDashboardTable(final ATransactionDashboardTab tab)
	{
		// Store tab for saving the sort settings.
		this.tab = tab;

		// Set the default String renderer
		this.setDefaultRenderer(String.class, new TableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				// A new label is built for every painted cell, and value is cast to String, so
				// this renderer expects String cells only.
				return new BlueLabel((String)value).fontSize(12);
			}
		});

		TransactionTableSupport.init(this, tab);

		// Finally, create the mouse listener
		this.addMouseListener(new TransactionDashboardTableMouseAdapter(tab));
	}

	@Override
	public void sortChanged(SortEvent e)
	{
		super.sortChanged(e);
		// Only the first sorting column and its direction are stored; any secondary sort columns
		// are not kept.
		SortableTableModel model = (SortableTableModel) getModel();
		List<?> list = model.getSortingColumns();
		// An empty sorting list means the sort was cleared, which is stored as column index -1;
		// the stored direction is left unchanged.
		if ( list.size() > 0 )
		{
			ISortableTableModel.SortItem item = (ISortableTableModel.SortItem) list.get(0);
			// 1. Update sort info
			tab.getUIConfiguration().setTxDashboardSortingColumnIndex(item.getColumn(), tab.getTabIndex());
			tab.getUIConfiguration().setTxDashboardSortingDirection(item.isAscending(), tab.getTabIndex());
		}
		else
		{
			// 2. Remove sort info
			tab.getUIConfiguration().setTxDashboardSortingColumnIndex(-1, tab.getTabIndex());
		}
	}
	
	
	@Override
	public int getRowHeight()
	{
		// Fixed at 32 pixels whatever the font.
		return 32;
	}
}
