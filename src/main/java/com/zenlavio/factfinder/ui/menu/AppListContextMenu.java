/*
 * Builds the right-click menu for one application in the app list. The constructor picks items
 * from the frame's snapshot state, whether the app still has active roots, the user's admin flag
 * and whether the app was discovered. It then appends the shared items and finally runs extenders.
 * Actions that change server state never edit the live configuration: they take an old copy and a
 * new copy, change only the new one, and send the pair to the server through a SwingRmiCall.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.model.application.AppListConfiguration;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.console.ClientAlertConfiguration;
import com.zenlavio.factfinder.ui.console.ClientAppListConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.dashboards.AddToSharedAppDashboardAction;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.AlertUtils;
import com.zenlavio.ms.server.Globals;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class AppListContextMenu extends ABlueAppMapContextMenu {


	public AppListContextMenu(AppCenter appCenter, final Application app) {
		super(appCenter.getAppMap());
		final ApplicationPolicy appPolicy = app.getAppPolicy();
		final FactFinderFrame fff = appCenter.getOwningFrame();

		// frozen dash and when we are disconnected... don't allow this.
		//Hide the "Add to My Dashboard" menu item if the application is removed.
		if(!fff.isSnapshot() && app.hasActiveRoots()){
		    // DEFAULT Add to My Dashboard menu item
		    AbstractAction a = new SwingRmiAction("Add to My App Dashboard") {
		        public void actionPerformed(ActionEvent e) {
		            // Two separate copies are taken so that the untouched one can be sent as the
		            // old state next to the edited one. If one object were used for both, the two
		            // arguments would be identical.
		            final ProfileConfiguration oldProfile = fff.getProfileConfigurationCopy();
		            final ProfileConfiguration newProfile = fff.getProfileConfigurationCopy();
		            newProfile.addWatchedApp(appPolicy);
		            new SwingRmiCall("Modifying dashboard") {
		                public void call() throws Exception {
		                    ConsoleMain.getServerConnection().changeProfileConfiguration(oldProfile,newProfile);
		                }

		                @Override public void success() {
		                    // The switch is made from the call's success hook instead of right
		                    // after start(), so it waits on the server update.
		                    fff.switchToMyAppDashboardTab();
		                }
		            }.start();
		        }

		        public void setEnabled(boolean newValue) {
		            // Any later enable request is still refused while the app is already watched,
		            // so the item stays disabled for apps that are on the dashboard.
		            super.setEnabled(newValue && !fff.getProfileConfigurationCopy().isAppWatched(appPolicy));
		        }
		    };
		    // Initial state: enabled only when connected and only if the app is not yet watched.
		    a.setEnabled(SwingRmiAction.isConnectedToMS() && !fff.getProfileConfigurationCopy().isAppWatched(appPolicy));
		    add(a);

		    // Add To Shared App Dashboards
		    if(ConsoleMain.getConnectedUser().isAdmin()) {
		        // Only admins get the shared dashboard item, and like the item above it appears
		        // only for a live frame whose app has active roots.
		        add(showAddToSharedAppDashboardDialog(fff, appPolicy));
		    }
		}

		add(viewAppInExplorer(app));

		add(new ViewAppProperties(appCenter, app));
		// Discovered apps get no remove item.
		if (!app.isDiscovered()) {
		    add(removeApplication(appCenter, appPolicy));
		}

		add(manageAppSnapshots(appPolicy));

		addSeparator();
        // Both datasets come from the app's ART metric, one shown as average response time and one
        // as load. Both are frozen before being handed to the correlate item.
        List freezeList = new ArrayList<>();
        freezeList.add(DatasetBuilder.start().data(app.getArtMetric(), MetricDisplayInformation.MetricType.AverageResponseTime, app.getName()).frozen().create());
        freezeList.add(DatasetBuilder.start().data(app.getArtMetric(), MetricDisplayInformation.MetricType.Load, app.getName()).frozen().create());
		add(correlate(app, freezeList, appPolicy));
		addAlertOptions(app);
		add(generateReport(appPolicy,null));
		// Runs after every built-in item has been added.
		runExtenders(app);
	}

    protected JMenuItem showAddToSharedAppDashboardDialog(FactFinderFrame factFinderFrame, ApplicationPolicy appPolicy) {
        AddToSharedAppDashboardAction action = new AddToSharedAppDashboardAction(factFinderFrame, appPolicy);
        // The enabled state is set once, from the connection state at the moment the menu is
        // built.
        action.setEnabled(SwingRmiAction.isConnectedToMS());
        JMenuItem add = new JMenuItem(action);
        return add;
    }

    protected JMenuItem removeApplication(AppCenter appCenter, final ApplicationPolicy appPolicy) {
		return new JMenuItem(new SwingRmiAdminAction("Remove Application") {
			@Override public void actionPerformed(ActionEvent e) {
				List<String> msg = new ArrayList<String>();
				final String[] options = new String[] { "Yes", "No" };
				String applicationRemovingMessage = "Removing this application will remove it from the App List";
				// The dashboard wording is added only if the app is among the current profile's
				// watched apps.
				if (factFinderFrame.getProfileConfigurationCopy().getWatchedApps().contains(appPolicy)) {
					applicationRemovingMessage += " and Dashboard";
				}
				applicationRemovingMessage += ".";
				msg.add(applicationRemovingMessage);
				final AlertConfiguration alertConfigCopy = ClientAlertConfiguration.getCurrentCopy();
				int numAppAlerts = AlertUtils.getNumAppAlerts(alertConfigCopy, appPolicy);
				int numTxAlerts = AlertUtils.getNumTxAlerts(alertConfigCopy, appPolicy);
				// Example: 2 app alerts and 1 transaction alert give "Also, 2 App Alert(s) and 1
				// Transaction Alert(s) associated with this App will be removed.". With only
				// transaction alerts, the "and " is skipped.
				if (numAppAlerts > 0 || numTxAlerts > 0) {
					String alertsMessage = "Also, ";
					if (numAppAlerts > 0) {
						alertsMessage += numAppAlerts + " App Alert(s) ";
						if (numTxAlerts > 0) {
							alertsMessage += "and ";
						}
					}
					if (numTxAlerts > 0) {
						alertsMessage += numTxAlerts + " Transaction Alert(s) associated with this App ";
					}
					alertsMessage += "will be removed.";
					msg.add(alertsMessage);
				}
				// The blank entry separates the details from the final question in the dialog.
				msg.add(" ");
				msg.add("Are you sure?");

				// "No" is the default button. Closing the dialog also returns something other than
				// YES_OPTION, so it cancels as well.
				int result = JOptionPane.showOptionDialog(factFinderFrame, msg.toArray(), "Remove Application", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				if (result != JOptionPane.YES_OPTION) {
					return;
				}

				// Three independent updates follow: app list, alerts, then dashboard. Each is sent
				// only if its copy actually changed. If one server call throws, the later updates
				// in this method are not reached.
				new SwingRmiCall("Removing App") {
					@Override public void call() throws Exception {
						// remove app list stuff
						AppListConfiguration oldAppList = ClientAppListConfiguration.getCurrentCopy();
						AppListConfiguration newAppList = new AppListConfiguration(oldAppList);

						// The app list change is keyed by the app's root process policy, not by
						// the app policy itself.
						boolean modified = newAppList.removeAppModifications(appPolicy.getRootProcessPolicy());
						if (modified) {
							Globals.Log.info("Removing app from AppListConfiguration: " + appPolicy.getPrimaryLabel());
							ConsoleMain.getServerConnection().changeAppListConfiguration(oldAppList, newAppList);
						}

						// remove alert stuff
						AlertConfiguration oldAlertConfig = ClientAlertConfiguration.getCurrentCopy();
						AlertConfiguration newAlertConfig = new AlertConfiguration(oldAlertConfig);

						// The returned count drives both the log line and the decision to send.
						// Zero means no alert change is sent.
						int numRemoved = newAlertConfig.removeAllRulesForApp(appPolicy);
						if (numRemoved > 0) {
							Globals.Log.info("Removing " + numRemoved + " alert(s) associated with app: " + appPolicy.getPrimaryLabel());
							ConsoleMain.getServerConnection().changeAlertConfiguration(oldAlertConfig, newAlertConfig);
						}

						// remove dashboard stuff
						ProfileConfiguration oldProfile = factFinderFrame.getProfileConfigurationCopy();
						ProfileConfiguration newProfile = new ProfileConfiguration(oldProfile);

						if (newProfile.removeWatchedApp(appPolicy)) {
							Globals.Log.info("Removing watched app from dashboard: " + appPolicy.getPrimaryLabel());
							ConsoleMain.getServerConnection().changeProfileConfiguration(oldProfile, newProfile);
						}
					}
				}.start();
			}
		});
	}
}
