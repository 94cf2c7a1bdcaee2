/*
 * Connects the shared transaction dashboards panel to the client's dashboards configuration. init
 * wires create, rename and delete actions to the panel's table and then registers refresh
 * triggers: the panel becoming visible, a dirty model graph on the live subscription, and any
 * change reported by ClientDashboardsConfiguration. Each trigger calls refreshViewFromRemoteModel,
 * which rebuilds the table's list from the current configuration, but only while the panel is
 * showing. Nothing refreshes until init has run, and init returns this so calls can be chained.
 */
package com.zenlavio.factfinder.ui.admin.dashboards;

import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.ConsoleUiClientModelSubscription;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.mvc.ViewAdapter;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.util.BlueEventListener;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.List;

public class TxDashboardViewFFAdapter implements
		ViewAdapter
{
	private BlueEventListener liveModelListener;

	private SharedTxDashboardsManagementPanel dashboardView;
	
	public TxDashboardViewFFAdapter(
		SharedTxDashboardsManagementPanel dashboardView)
	{
		this.dashboardView = dashboardView;
	}
	
	@Override
	public ViewAdapter init()
	{
		// The dashboards table is both the parent component and the selection provider, so rename
		// and delete act on the rows selected there.
		List actions = new ArrayList();
		
		actions.add(new CreateTxDashboardAction(
			dashboardView.getDashboardsTable()));
		actions.add(new RenameTxDashboardAction(
			dashboardView.getDashboardsTable(),
			dashboardView.getDashboardsTable()));
		actions.add(new DeleteTxDashboardAction(
			dashboardView.getDashboardsTable(),
			dashboardView.getDashboardsTable()));
				
		dashboardView.setTableActions(actions);
		
		dashboardView.addHierarchyListener(new HierarchyListener()
		{
			@Override
			public void hierarchyChanged(HierarchyEvent e)
			{
				// Only a showing-state change that leaves the panel visible triggers a refresh, so
				// changes skipped while it was hidden appear when it is shown again.
				if ((HierarchyEvent.SHOWING_CHANGED & e.getChangeFlags()) != 0 &&
					dashboardView.isShowing())
				{
					refreshViewFromRemoteModel();
				}
			}
		});
		
		/*
		 * Register listener for new console-based transaction dashboards
		 */
		liveModelListener = new BlueEventListener()
		{
			@Override
			public void eventHappened(Object event)
			{
				refreshViewFromRemoteModel();
			}
		};		
		ConsoleUiClientModelSubscription clientLiveSubscription =
			ConsoleMain.getLiveSubscription();
		// Without a live subscription, only visibility and configuration changes refresh the list.
		if (clientLiveSubscription != null)
		{
			clientLiveSubscription.addDirtyModelGraphListener(liveModelListener);
		}
		ClientDashboardsConfiguration.addListener(liveModelListener);
		
		return this;
	}

	@Override
	public AbstractAdminPanel getView()
	{
		return dashboardView;
	}

	@Override
	public void refreshViewFromLocalModel()
	{
	}

	@Override
	public void refreshViewFromRemoteModel()
	{
		if (dashboardView == null || !dashboardView.isShowing())
		{
			return;
		}

		ValueObjectListModel txDashboardListModel =
			dashboardView.getDashboardsViewModel();
		
		// The list is cleared and refilled while notifications are suspended, and notifications
		// resume once it holds every transaction dashboard.
		txDashboardListModel.suspendNotifications();
		txDashboardListModel.removeAll();
		
		for (Dashboard dash :
			ClientDashboardsConfiguration.getCurrentCopy().getAllTxDashboards())
		{
			txDashboardListModel.add(new ManageDashboardsValueObject(dash.getId(),
				dash.getName()));
		}
		
		txDashboardListModel.resumeNotifications();
		
		// Actions are updated after the rebuild so that their enabled state matches the new rows.
		dashboardView.getActionPanel().updateActions();
    }
}
