/*
 * Renames one transaction dashboard for the shared rename action. It fetches the client's current
 * dashboards configuration, renames the dashboard found by id, and returns a configuration that
 * carries the renamed dashboard. The base action decides what happens to the result.
 */
package com.zenlavio.factfinder.ui.admin.dashboards;

import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;

import java.awt.Component;
import java.util.UUID;

public class RenameTxDashboardAction extends
		ARenameDashboardAction
{
	public RenameTxDashboardAction(
		Component component,
		SelectionProvider<ManageDashboardsValueObject> provider)
	{
		super(component, provider);
	}

	@Override
	protected DashboardsConfiguration renameDashboardInConfiguration(
		UUID uuid,
		String name)
	{
		DashboardsConfiguration configCopy = ClientDashboardsConfiguration.getCurrentCopy();
		
		return configCopy.copyWithModifiedTxDashboard(
				configCopy.getTxDashboard(uuid).copyRename(name));
	}

}
