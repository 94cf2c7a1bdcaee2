/*
 * Admin panel for shared application dashboards. All table behaviour comes from the shared base
 * panel; this class only binds it to its own admin action, keyed manageAppDashboards, and supplies
 * the subheading.
 */
package com.zenlavio.factfinder.ui.admin.dashboards;

import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminContext;

public class SharedAppDashboardsManagementPanel extends
		ASharedDashboardsManagementPanel
{
	public static final AdminAction ACTION = new AdminAction("manageAppDashboards",
		"Application", "Shared App Dashboards", null, 80);
	
	public SharedAppDashboardsManagementPanel(
		AdminContext context)
	{
		super(context, ACTION);
	}

	@Override
	public String getSubheading()
	{
		return "Create, rename, or delete Shared App Dashboards";
	}
}
