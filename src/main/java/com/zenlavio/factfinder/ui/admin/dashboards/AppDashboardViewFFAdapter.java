/*
 * Connects the app-dashboard management panel to the client's dashboards configuration. init gives
 * the panel create, rename and delete actions for app dashboards. It also registers listeners so
 * the table is rebuilt when the panel becomes visible, when the live subscription reports a dirty
 * model, or when ClientDashboardsConfiguration signals a change. refreshViewFromRemoteModel does
 * the rebuild and does nothing while the panel is hidden. The visibility listener then catches up
 * the next time the panel appears.
 */
package com.zenlavio.factfinder.ui.admin.dashboards;

import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.ConsoleUiClientModelSubscription;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.mvc.ViewAdapter;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;
import com.zenlavio.util.BlueEventListener;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class AppDashboardViewFFAdapter implements ViewAdapter {

	private SharedAppDashboardsManagementPanel dashboardView;
	
	private BlueEventListener liveModelListener;
	
	public AppDashboardViewFFAdapter(SharedAppDashboardsManagementPanel dashboardView) {

		this.dashboardView = dashboardView;
	}
	
	@Override
	public ViewAdapter init() {

		// Button actions

		List<Action> actions = new ArrayList<Action>();

		// Add a new dashboard
		actions.add(new CreateAppDashboardAction(dashboardView.getDashboardsTable()));

		// Rename selected dashboard
		actions.add(new RenameAppDashboardAction(dashboardView.getDashboardsTable(), 
				dashboardView.getDashboardsTable()));

		// Delete selected dashboards
		actions.add(new DeleteAppDashboardAction(dashboardView.getDashboardsTable(), 
				dashboardView.getDashboardsTable()));

		// The table serves each action as dialog parent and, for rename and delete, also as
		// selection provider; the panel receives the actions in create, rename, delete order.
		dashboardView.setTableActions(actions);
		
		/*
		 * Refresh whenever the view becomes visible
		 */
		
		dashboardView.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				
				// SHOWING_CHANGED is flagged on both showing and hiding, so the isShowing check
				// keeps only the case where the panel has just appeared.
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0L
						&& dashboardView.isShowing()) {
					refreshViewFromRemoteModel();
				}
			}
		});
		
		liveModelListener = new BlueEventListener() {
			@Override
			public void eventHappened(Object ignored) {
				refreshViewFromRemoteModel();
			}
		};
		
		ConsoleUiClientModelSubscription subscription = ConsoleMain.getLiveSubscription();
		// Without a live subscription, only configuration changes and visibility changes trigger a
		// refresh.
		if (subscription != null) {
			subscription.addDirtyModelGraphListener(liveModelListener);
		}
		ClientDashboardsConfiguration.addListener(liveModelListener);
		
		return this;
	}

	@Override
	public AbstractAdminPanel getView() {
		return dashboardView;
	}

	@Override
	public void refreshViewFromLocalModel() {
		
	}

	@Override
	public void refreshViewFromRemoteModel() {

		if (dashboardView != null && dashboardView.isShowing()) {

			ValueObjectListModel<ManageDashboardsValueObject> dashboardsViewModel = 
					dashboardView.getDashboardsViewModel();
			
			// Notifications are held back while the list is cleared and refilled, so listeners see
			// one change instead of one per row.
			dashboardsViewModel.suspendNotifications();
			dashboardsViewModel.removeAll();
			
			DashboardsConfiguration dashboardsConfig = ClientDashboardsConfiguration.getCurrentCopy();
			
			for (Dashboard<?> dashboard : dashboardsConfig.getAllAppDashboards()) {
				dashboardsViewModel.add(new ManageDashboardsValueObject(dashboard.getId(), dashboard.getName()));
			}
			
			dashboardsViewModel.resumeNotifications();
			
			// Previously selected rows may be gone after the rebuild, so the button states are
			// evaluated again.
			dashboardView.getActionPanel().updateActions();
		}
	}

}
