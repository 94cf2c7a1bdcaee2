/*
 * Attractions panel of the system summary that routes each attraction by the kind of its metric
 * source. A double click turns the source into an application policy, opens the app explorer with
 * that policy, then selects the alert on a later Swing event. The context menu adds an explore
 * entry that matches the source, followed by alert editing, copy and extender entries.
 */
package com.zenlavio.factfinder.ui.appcenter.system;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelEdge;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.model.metric.raw.RequestMetricSource;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.attraction.Attraction;
import com.zenlavio.factfinder.ui.map.attraction.AttractionsPanel;
import com.zenlavio.factfinder.ui.menu.ABlueAppMapContextMenu;
import com.zenlavio.factfinder.ui.menu.ABlueContextMenu;
import com.zenlavio.ms.alerts.metric.MetricSource;

import javax.swing.SwingUtilities;

public class SystemSummaryAttractionsPanel extends AttractionsPanel {
	public SystemSummaryAttractionsPanel(AppCenter appCenter) {
		super(appCenter);
	}

	@Override
	protected void handleDoubleClick(Attraction attraction) {
		// The order of checks decides the policy. An Application uses its own policy, and each
		// request source type builds a transaction policy from its metrics finder. Any other
		// source with a machine gets that machine's list policy.
		MetricSource source = attraction.getSource();
		final ApplicationPolicy appPolicy;
		if (source instanceof Application) {
			appPolicy = ((Application) source).getAppPolicy();
		} else if (source instanceof RequestRollupMetric) {
			appPolicy = ApplicationPolicyBuilder.makeTransactionPolicy(((RequestRollupMetric) source).getMetricsFinder());
		} else if (source instanceof RequestMetricSource) {
			appPolicy = ApplicationPolicyBuilder.makeTransactionPolicy(((RequestMetricSource) source).getGlobalMetricsFinder());
		} else if (source.getMachine() != null) {
			appPolicy = source.getMachine().makeMachineListPolicy();
		} else {
			// With no policy, the double click does nothing.
			appPolicy = null;
		}
		if (appPolicy != null) {
			appCenter.getOwningFrame().showAppExplorer(appPolicy, appCenter.getModelGraph());
			// Selection is queued to a later pass of the Swing event queue, after showAppExplorer
			// has returned.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					selectAlertInExplorer(appPolicy, attraction);
				}
			});
		}
	}

	@Override
	protected ABlueContextMenu getContextMenu(Attraction attraction) {
		return new SystemSummaryAlertsContextMenu(appCenter.getAppMap(), attraction);
	}

	/**
	 * Unlike the double click, machine entries appear only for a Machine source or, for a
	 * ModelEdge, its client machine. Other sources get no explore entry.
	 */
	private static class SystemSummaryAlertsContextMenu extends ABlueAppMapContextMenu {
		public SystemSummaryAlertsContextMenu(ABlueAppMap map, Attraction attraction) {
			super(map);

			MetricSource source = attraction.getSource();
			if (source instanceof Application) {
				Application app = (Application) source;
				add(viewAppInExplorer(app));
			} else if (source instanceof RequestRollupMetric) {
				RequestRollupMetric rollupMetric = (RequestRollupMetric) source;
				add(exploreTransactionInTransactionExplorer(rollupMetric.getMetricsFinder(),
						rollupMetric.getModelGraph()));
			} else if (source instanceof RequestMetricSource) {
				RequestMetricSource requestSource = (RequestMetricSource) source;
				add(exploreTransactionInTransactionExplorer(requestSource.getGlobalMetricsFinder(),
						requestSource.getModelGraph()));
			} else if (source instanceof Machine) {
				add(exploreMachineInMachineView((Machine) source));
			} else if (source instanceof ModelEdge) {
				add(exploreMachineInMachineView(((ModelEdge) source).getClientMachine()));
			}
			// These entries are added for every source, after any explore entry.
			addEditAlertIfApplicable(attraction);
			addCopyToClipboard(attraction.getFocusText());
			runExtenders(attraction);
		}
	}

}
