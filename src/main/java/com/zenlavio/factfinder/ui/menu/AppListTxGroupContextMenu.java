/*
 * Builds the right-click menu for a transaction-group application, keyed throughout by the
 * TxGroupMetricFieldsFinder taken from its policy. It follows the same order as the plain
 * application menu, but it watches the transaction rather than the app. It offers the shared
 * transaction dashboard without an admin check and always adds a remove item. It also attaches
 * alert options to a request rollup metric instead of to the application.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.model.policy.TxGroupApplicationPolicy;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.dashboards.AddToSharedTxDashboardAction;
import com.zenlavio.factfinder.ui.transactions.RemoveTxGroup;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class AppListTxGroupContextMenu extends ABlueAppMapContextMenu {


	public AppListTxGroupContextMenu(AppCenter appCenter, final Application app) {
		super(appCenter.getAppMap());
		// The cast requires the application's policy to be a TxGroupApplicationPolicy; any other
		// policy type throws ClassCastException here.
		TxGroupApplicationPolicy appPolicy = (TxGroupApplicationPolicy) app.getAppPolicy();

		final TxGroupMetricFieldsFinder txGroupFinder = appPolicy.getFinder();
		final FactFinderFrame fff = appCenter.getOwningFrame();

		//Hide the "Add to My Dashboard" menu item if the application is removed.
		if(!fff.isSnapshot() && app.hasActiveRoots()){
			// DEFAULT Add to My Tx Dashboard menu item
			AbstractAction a = new SwingRmiAction("Add to My Tx Dashboard") {
				public void actionPerformed(ActionEvent e) {
					final ProfileConfiguration oldProfile = fff.getProfileConfigurationCopy();
					final ProfileConfiguration newProfile = fff.getProfileConfigurationCopy();
					// Only the second copy is changed, so the first one still holds the old state
					// sent alongside it.
					newProfile.addWatchedTransaction(txGroupFinder);
					new SwingRmiCall("Updating My Tx Dashboard") {
						public void call() throws Exception {
							ConsoleMain.getServerConnection().changeProfileConfiguration(oldProfile, newProfile);
						}

						@Override public void success() {
                            // The tab switch is queued on the Swing event thread rather than run
                            // directly inside the success hook.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    fff.switchToMyTxDashboardTab();
                                }
                            });
						}
					}.start();
				}

				public void setEnabled(boolean newValue) {
					// Later enable requests are still refused while the transaction is already on
					// the user's dashboard.
					super.setEnabled(newValue && !fff.getProfileConfigurationCopy().isTransactionWatched(txGroupFinder));
				}
			};
			a.setEnabled(SwingRmiAction.isConnectedToMS() && !fff.getProfileConfigurationCopy().isTransactionWatched(txGroupFinder));
			add(a);

			// Add To Shared Tx Dashboards
			AddToSharedTxDashboardAction addToSharedTxDashboardAction = new AddToSharedTxDashboardAction(txGroupFinder, fff, fff);
            addToSharedTxDashboardAction.setEnabled(SwingRmiAction.isConnectedToMS());
            add(addToSharedTxDashboardAction);
		}

		add(viewAppInExplorer(app));

		add(new ViewAppProperties(appCenter, app));
		// No discovery check here: every transaction group gets the remove item.
		add(removeTxGroup(appCenter,txGroupFinder));

		add(manageAppSnapshots(appPolicy));

		addSeparator();
		List freezeList = new ArrayList<>();
		freezeList.add(DatasetBuilder.start().data(app.getArtMetric(), MetricDisplayInformation.MetricType.AverageResponseTime, app.getName()).frozen().create());
		freezeList.add(DatasetBuilder.start().data(app.getArtMetric(), MetricDisplayInformation.MetricType.Load, app.getName()).frozen().create());
		add(correlate(app, freezeList, appPolicy));
		// Alert options are attached to a rollup metric built from the model graph and the group's
		// finder.
		addAlertOptions(new RequestRollupMetric(getModelGraph(), txGroupFinder));
		add(generateReport(appPolicy,null));
		runExtenders(app);
	}

	private JMenuItem removeTxGroup(AppCenter appCenter, TxGroupMetricFieldsFinder txFinder) {
		return new JMenuItem(new RemoveTxGroup(factFinderFrame, txFinder));
	}
}
