/*
 * Handles mouse input on the dashboard table. A click first selects the row under the pointer. A
 * double left click opens the Transaction Explorer for that row's finder, and a right click opens
 * TransactionDashboardContextMenu. Leaving the table ends any cell edit. Subclasses override
 * getMetric where column 0 holds a different cell type.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.ui.components.BlueTable;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class TransactionDashboardTableMouseAdapter extends MouseAdapter
{
	protected final ATransactionDashboardTab tab;
	
	public TransactionDashboardTableMouseAdapter(final ATransactionDashboardTab tab)
	{
		this.tab = tab;
	}
	
	@Override
	public void mouseClicked(final MouseEvent me)
	{
		BlueTable table = tab.getTransactionsTable();
		Component source = (Component) me.getSource();
		// The event source may be a component other than the table, so the point is converted into
		// table coordinates. A click outside any row gives -1 and is ignored.
		int row = table.rowAtPoint(SwingUtilities.convertPoint(source, me.getPoint(), (JTable) table));
		if (row < 0)
		{
			return;
		}
		table.setRowSelectionInterval(row, row);

		RequestRollupMetric tx = getMetric(row);

		if (SwingUtilities.isLeftMouseButton(me) && me.getClickCount() == 2)
		{
			tab.getOwningFrame().showTransactionExplorer(tx.getMetricsFinder(), tab.getModelGraph());
		}
		else if (SwingUtilities.isRightMouseButton(me))
		{
			TxRow metricRow = null;
			// Only the My Transactions tab supplies a TxRow; on other tabs the menu receives null.
			if  (tab instanceof MyTransactionsDashboardTab)
			{
				MyTransactionsDashboardTab mytab = (MyTransactionsDashboardTab) tab;
				metricRow = mytab.getTransactionsTableModel().getRowAt(row);
			}
			new TransactionDashboardContextMenu(tab, tx, metricRow).show(me);
		}
	}

	protected RequestRollupMetric getMetric(final int row)
	{
		BlueTable table = tab.getTransactionsTable();
		// Model column 0 holds the transaction info, and it is converted to its view position
		// because columns may be reordered.
		int column = table.convertColumnIndexToView(0);
		TransactionInfoPanel ti = (TransactionInfoPanel)table.getValueAt(row, column);
		return ti.metric;
	}

	@Override
	public void mouseExited(final MouseEvent me)
	{
		tab.getTransactionsTable().removeEditor();
	}
}
