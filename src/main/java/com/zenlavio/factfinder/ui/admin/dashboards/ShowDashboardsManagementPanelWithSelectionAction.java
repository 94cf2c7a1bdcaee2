package com.zenlavio.factfinder.ui.admin.dashboards;

import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.dashboards.ISharedDashboardHolder;

import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.AbstractAction;

public class ShowDashboardsManagementPanelWithSelectionAction extends
		AbstractAction
{
	private final AdminAction baseAction;
	private final ISharedDashboardHolder holder;
	
	public ShowDashboardsManagementPanelWithSelectionAction(
		AdminAction baseAction, ISharedDashboardHolder holder)
	{
		super("...");

		this.baseAction = baseAction;
		this.holder = holder;
		
		putValue(SHORT_DESCRIPTION, "Dashboard Administration");
		
		// Evaluate the admin check once up front so the
		// initial enabled state reflects the connected user
		setEnabled(true);
	}

	@Override
	public void setEnabled(boolean flag)
	{
	    // Every call rechecks the connected user, including the one in the constructor. Non-admins
	    // therefore always get a disabled action, whatever flag is passed.
	    super.setEnabled( flag && ConsoleMain.getConnectedUser().isAdmin() );
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{            
	    // The cast assumes the key maps to an ASharedDashboardsManagementPanel. Any other panel
	    // type throws ClassCastException.
	    ASharedDashboardsManagementPanel panel = (ASharedDashboardsManagementPanel)
			AdminFrame.getInstance().getPanel(
				baseAction.getKey());
	    
	    // Switch admin to the corresponding
	    // dashboards management panel - they
	    // are indistinguishable externally
	    // and as long as selection isn't
	    // maintained across panels, only
	    // one panel's state will be used
	    baseAction.actionPerformed(e);
	    
	    // The selection is set after the switch, on the panel now shown. The holder's dashboard
	    // becomes the only selected row.
	    panel.getDashboardsTable().setSelection(Collections.singleton(
	    	new ManageDashboardsValueObject(holder.getSelectedDashboard())));
	}
}
