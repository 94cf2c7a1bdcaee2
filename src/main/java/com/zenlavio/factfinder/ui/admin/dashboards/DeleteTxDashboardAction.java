/*
 * Removes the selected Tx dashboards from the configuration one at a time, each removal starting
 * from the result of the previous one.
 */
package com.zenlavio.factfinder.ui.admin.dashboards;

import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;

import java.awt.Component;
import java.util.Set;

public class DeleteTxDashboardAction extends ADeleteDashboardAction {

	public DeleteTxDashboardAction(Component owner,
			SelectionProvider<ManageDashboardsValueObject> selection) {
		super(owner, selection);
	}

	@Override
	protected DashboardsConfiguration removeDashboardsFromConfiguration(Set<ManageDashboardsValueObject> selection) {
		DashboardsConfiguration newConfiguration = ClientDashboardsConfiguration.getCurrentCopy();
		
		// Each dashboard is looked up by id in the configuration being built. An empty selection
		// returns the configuration exactly as read, and the set holds each id once.
		for (ManageDashboardsValueObject vo : selection) {
			Dashboard<ATxMetricFieldsFinder> dashboard = newConfiguration.getTxDashboard(vo.id);
			
			newConfiguration = newConfiguration.copyWithRemovedTxDashboard(dashboard);
		}
		
		return newConfiguration;
	}
	
}
