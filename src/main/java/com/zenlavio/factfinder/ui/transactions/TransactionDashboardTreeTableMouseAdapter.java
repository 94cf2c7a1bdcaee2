/*
 * Uses the flat table's click handling, but reads the metric from the tree table's column 0, whose
 * cells are MetricToTxNameConverter objects rather than TransactionInfoPanel.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.ui.components.BlueTable;

public class TransactionDashboardTreeTableMouseAdapter extends TransactionDashboardTableMouseAdapter
{
	public TransactionDashboardTreeTableMouseAdapter(ATransactionDashboardTab tab)
	{
		super(tab);
	}

	@Override
	protected RequestRollupMetric getMetric(final int row)
	{
		BlueTable table = tab.getTransactionsTable();
		int column = table.convertColumnIndexToView(0);
		MetricToTxNameConverter txInfo = (MetricToTxNameConverter)table.getValueAt(row, column);
		return txInfo.getMetric();
	}
}
