/*
 * Builds the configuration for an app dashboard rename. It reads the current configuration, finds
 * the dashboard by id and makes a renamed copy with copyRename. The copy is then put back through
 * copyWithModifiedAppDashboard.
 */
package com.zenlavio.factfinder.ui.admin.dashboards;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;

import java.awt.Component;
import java.util.UUID;

public class RenameAppDashboardAction extends ARenameDashboardAction {

	public RenameAppDashboardAction(Component parentComponent,
			SelectionProvider<ManageDashboardsValueObject> selection) {
		super(parentComponent, selection);
	}
	
	@Override
	protected DashboardsConfiguration renameDashboardInConfiguration(UUID id, String newName) {

		DashboardsConfiguration config = ClientDashboardsConfiguration.getCurrentCopy();
		
		Dashboard<ApplicationPolicy> td = config.getAppDashboard(id);
		
		// The value returned by copyRename is what gets stored, so td must be reassigned before
		// the next step.
		td = td.copyRename(newName);
		
		return config.copyWithModifiedAppDashboard(td);
	}

}
