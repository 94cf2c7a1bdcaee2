/*
 * Creates a shared Tx dashboard by adding a new Dashboard with the entered name through
 * copyWithNewTxDashboard to the configuration read when the method runs.
 */
package com.zenlavio.factfinder.ui.admin.dashboards;

import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;

import java.awt.Component;

public class CreateTxDashboardAction extends ACreateDashboardAction {

	public CreateTxDashboardAction(Component parentComponent) {
		super(parentComponent);
	}

	@Override
	protected DashboardsConfiguration addNewDashboardToConfiguration(String name) {
		return ClientDashboardsConfiguration.getCurrentCopy().copyWithNewTxDashboard(new Dashboard<>(name));
	}
	
}
