/*
 * Admin panel for shared transaction dashboards. It matches the application variant except for its
 * admin action, keyed manageTxDashboards under the Transaction group, and its subheading text.
 */
package com.zenlavio.factfinder.ui.admin.dashboards;

import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminContext;

public class SharedTxDashboardsManagementPanel extends
		ASharedDashboardsManagementPanel
{
	public static final AdminAction ACTION = new AdminAction("manageTxDashboards",
		"Transaction", "Shared Tx Dashboards", null, 84);
	
	public SharedTxDashboardsManagementPanel(
		AdminContext context)
	{
		super(context, ACTION);
	}

	@Override
	public String getSubheading()
	{
		return "Create, rename, or delete Shared Tx Dashboards";
	}
}
