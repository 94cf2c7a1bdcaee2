/*
 * A white, padded label for one rollup metric in a dashboard tab, showing the transaction's
 * request pattern or regex as both its text and its tooltip. Its mouse handling depends on what
 * kind of table the tab has. Its custom tooltip and its lowercase string form come from the same
 * metric finder.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.jidesoft.grid.TreeTable;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JToolTip;

public class TransactionInfoPanel extends BlueLabel {
	
	protected final RequestRollupMetric metric;

	
	public TransactionInfoPanel(ATransactionDashboardTab owningTab, RequestRollupMetric metric) {
		this.metric = metric;
		String text = metric.getMetricsFinder().getName_RequestPatternOrRegex();
		setText(text);
		setToolTipText(text);
		fontSize(12f);
		background(Color.WHITE);
		setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
		
		// The listener is chosen once, at construction. A TreeTable gets the tree-aware adapter
		// and any other table gets the plain one.
		if (owningTab.getTransactionsTable() instanceof TreeTable) {
			addMouseListener(new TransactionDashboardTreeTableMouseAdapter(owningTab));
		} else {
			addMouseListener(new TransactionDashboardTableMouseAdapter(owningTab));
		}
	}
	
	public JToolTip createToolTip() {
		return new ATransactionDashboardTab.TransactionToolTip(this, metric.getMetricsFinder());
	}

	@Override
	public String toString() {
		// Lowercased, so two patterns that differ only in case give equal strings.
		return metric.getMetricsFinder().getName_RequestPatternOrRegex().toLowerCase();
	}

}
