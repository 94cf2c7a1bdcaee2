package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.menu.ABlueContextMenu;
import com.zenlavio.factfinder.ui.menu.ViewAppProperties;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.txgroups.TxGroup;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.RootExpandableRow;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

/**
 * Right-click menu for one transaction or transaction group row. Which entries appear depends on
 * whether the finder is a group finder, a request finder, and whether the tab is My Transactions.
 */
public class TransactionDashboardContextMenu extends ABlueContextMenu
{
	protected TransactionDashboardContextMenu(final ATransactionDashboardTab tab, final RequestRollupMetric metric,
			final TxRow row)
	{
		super(tab.getOwningFrame());

		// The menu is built from the metric's finder.
		final ATxMetricFieldsFinder finder = metric.getMetricsFinder();
		// Decides between group-only entries (Properties, remove group) and per-transaction
		// entries further down.
		boolean isTxGroup = finder instanceof TxGroupMetricFieldsFinder;

		// Open the Transactions Explorer
		add(new AbstractAction("Open Transaction Explorer")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				tab.getOwningFrame().showTransactionExplorer(finder, tab.getModelGraph());
			}
		});

		// If TxGroup -> Open the Properties dialog for the "transaction"
		if (isTxGroup)
		{
			// Building the policy from the finder lets the app model find or create the
			// Application that backs the Properties dialog.
			ApplicationPolicy tap = ApplicationPolicyBuilder.makeTransactionPolicy(finder);
			Application ta = tab.getModelGraph().getAppModel().findOrCreateApplication(tap);
			add(new ViewAppProperties(tab, ta)); // View Properties
		}

		// Traces
		{
			add(new ViewTracesAction(tab, finder));
		}

		// Correlate
		AverageResponseTimeMetric metricART = metric.createArtMetric();
		List<DatasetBuilder> correlatedData = new ArrayList<DatasetBuilder>();
		// Correlation starts from four datasets on the same ART metric (average, max, load,
		// errors), all labelled with the row's metric name.
		correlatedData.add(
				DatasetBuilder.start().data(metricART, MetricType.AverageResponseTimeRequest, metric.getName()));
		correlatedData
				.add(DatasetBuilder.start().data(metricART, MetricType.MaxResponseTimeRequest, metric.getName()));
		correlatedData.add(DatasetBuilder.start().data(metricART, MetricType.LoadRequest, metric.getName()));
		correlatedData.add(DatasetBuilder.start().data(metricART, MetricType.ErrorsRequest, metric.getName()));
		add(correlate(metric, correlatedData, ApplicationPolicyBuilder.makeTransactionPolicy(finder)));

		addSeparator();

		// Alerts
		addAlertOptions(new RequestRollupMetric(tab.getModelGraph(), finder.createFinder(tab.getAggregationTypeForAlerting())));

		addSeparator();

		// Adding to a Dashboard
		if (tab instanceof MyTransactionsDashboardTab)
		{
			MyTransactionsDashboardTab dashboardTab = (MyTransactionsDashboardTab)tab;
			if (isTxGroup)
			{
				// Is a TxGroup->Remove TxGroup from dashboard
				add(new RemoveTxGroupFromTxDashboard(dashboardTab, finder, dashboardTab.getSelectedDashboard()));
			}
			else // Is a Tx
			{
				// Is part of a group?
				if (!isTxGroupMember(finder, row))
				{
					// Add option to remove Tx from dashboard
					add(new RemoveTxFromTxDashboardAction(dashboardTab, finder, dashboardTab.getSelectedDashboard()));
				}
			}
		}
		else // Anywhere but the My Transactions dashboard. aka Shared dashboard
		{
			// The watched check uses a copy of the profile configuration. The entry is offered
			// only when the transaction is not already watched.
			if (!tab.getOwningFrame().getProfileConfigurationCopy().isTransactionWatched(finder))
			{
				add(addToMyTransactions(finder));
			}
			add(addToSharedTxDashboard(finder, factFinderFrame)); // Add To -> Shared Transactions
		}
		
		
		// Methods below only for Tx.
		if (finder instanceof ARequestMetricFieldsFinder)
		{
			addSeparator();
			ARequestMetricFieldsFinder rmFinder = (ARequestMetricFieldsFinder) finder;
			
			// Remove Tx From TxGroup ...
			if (factFinderFrame.isSnapshot() == false && row != null && row.getParent() instanceof TxGroupRow)
			{
				TxGroupRow txGroupRow = (TxGroupRow) row.getParent();
				// Prevent removing last Tx from group.
				TxGroup group = TxGroupMetricFieldsFinder.findTxGroup(txGroupRow.getTxGroup());
				// At least one transaction must stay in a group, and findTxGroup may return null.
				if (group != null && group.getNumFinders() > 1)
					add(new JMenuItem(
							new RemoveTxFromTxGroup(tab.getOwningFrame(), group, (ARequestMetricFieldsFinder) finder)));
			}
			
			// ADD TO A TxGroup
			addToTxGroupMenuItem(rmFinder);
			
			// Copy Pattern, open if exact Pattern
			addSeparator();
			addCopyToClipboard(rmFinder.getRequestPatternPolicy().getRequestPatternOrRegex()); // Regex
			addOpenIfExactUrl(rmFinder);
			
		}

		// Runs after all built-in entries, so extensions add to the end of the menu.
		runExtenders(metric);
	}

	/**
	 * The finder is a request metric and the row has to be a TxRow & the row has to be a member of a group.
	 * @param finder The finder the metric is based on
	 * @param row The table row the metric is in.
	 * @return True is the row is a member of a group.
	 */
	private static boolean isTxGroupMember(ATxMetricFieldsFinder finder, TxRow row)
	{
		// Is a request metric (aka Tx and not a TxGroup)?
		if (!(finder instanceof TxGroupMetricFieldsFinder))
		{
			// For a transaction finder, row must be non-null. A root parent means the row is
			// top-level and not in a group. Any other parent is logged, and the method still
			// returns false.
			Expandable parent = row.getParent();
			if (parent instanceof TxRow)
				return ((TxRow) parent).metric.getMetricsFinder() instanceof TxGroupMetricFieldsFinder;
			else
				Globals.Log.assertLog(parent instanceof RootExpandableRow,
						"Expected parent of TxRow to be a TxRow or RootExpandableRow, but parent is "
								+ parent.getClass().getSimpleName() + ": " + parent.toString());
		}
		return false;
	}
}
