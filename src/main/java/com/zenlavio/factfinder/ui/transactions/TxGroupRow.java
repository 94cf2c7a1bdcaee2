/*
 * A tree row for a transaction group. It reports itself as a group and builds its child rows from
 * the group finder's member finders: one plain TxRow per finder, each with a new
 * RequestRollupMetric on the tab's model graph. The children are built on the first request and
 * reused after that.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.ms.txgroups.TxGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TxGroupRow extends TxRow {
	
	private List<TxRow> children;

	public TxGroupRow(TxRow parent, MyTransactionsDashboardTab tab,
			RequestRollupMetric itemMetric, int tickWidth,
			boolean isUserDashboard) {
		super(parent, tab, itemMetric, tickWidth, isUserDashboard);
	}

	@Override
	public boolean isTxGroup() {
		return true;
	}

	public TxGroup getTxGroup() {
		return ((TxGroupMetricFieldsFinder)metric.getMetricsFinder()).getTxGroup();
	}

	@Override
	public boolean hasChildren() {
		// Answers from the finder set without building the child rows.
		return ((TxGroupMetricFieldsFinder)metric.getMetricsFinder()).getFinders().size() > 0;
	}

	@Override
	public List<TxRow> getChildren() {
		// The cached list is never rebuilt, so finders added to the group later only appear in a
		// new TxGroupRow.
		if (children == null) {
			Set<ARequestMetricFieldsFinder> finders = ((TxGroupMetricFieldsFinder)metric.getMetricsFinder()).getFinders();
			children = new ArrayList<TxRow>();
			for(ARequestMetricFieldsFinder finder : finders) {
				RequestRollupMetric childMetric = new RequestRollupMetric(tab.getModelGraph(), finder);
				// Each child shares this row's tab, tick width and user-dashboard flag, and has
				// this row as its parent.
				TxRow child = new TxRow(this, tab, childMetric, tickWidth, isUserDashboard);
				children.add(child);
			}
		}
		return children;
	}
}
