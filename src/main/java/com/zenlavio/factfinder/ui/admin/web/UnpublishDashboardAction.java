/*
 * Turns off SCOM publishing for the selected SLA dashboards and sends the change to the server.
 * actionPerformed edits a deep copy of the client's current dashboard configuration. It then
 * passes both the old and new configurations to the server in an RMI call run by SwingRmiCall.
 * shouldBeEnabled requires an admin and at least one selected dashboard that is still marked for
 * publishing.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.ui.actions.AbstractActionPanelAction;
import com.zenlavio.factfinder.ui.console.ClientSlaDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.ms.dashboards.sla.SlaDashboard;
import com.zenlavio.ms.dashboards.sla.SlaDashboardsConfiguration;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.ImageIcon;

@SuppressWarnings("serial")
public class UnpublishDashboardAction extends AbstractActionPanelAction
{

	private static final String ICON_PATH = "/com/zenlavio/factfinder/ui/resource/deactivate_16x16.png";
	private static final ImageIcon ICON = new ImageIcon(StatusThresholdAction.class.getResource(ICON_PATH));
	
	private SlaDashboardFFAdapter adapter;

	public UnpublishDashboardAction(SelectionProvider<SlaDashboardValueObject> selProvider, SlaDashboardFFAdapter adapter)
	{
		super("Unpublish", ICON, selProvider);
		this.adapter = adapter;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{

		Set<SlaDashboardValueObject> dashboards = this.getSelectionProvider().getSelection();

		if (dashboards.size() == 0)
			return;

		final SlaDashboardsConfiguration currentDashboardsConfig = ClientSlaDashboardsConfiguration.getCurrentCopy();

		// Changes go into a deep copy so the current configuration stays untouched and can be sent
		// alongside the new one as its base.
		final SlaDashboardsConfiguration newDashboardsConfig = currentDashboardsConfig.getDeepCopy();
		
		for (SlaDashboardValueObject dashboard : dashboards)
		{
			// Dashboards are found in the copy by UUID; ones already unpublished are left as they
			// are.
			SlaDashboard d = newDashboardsConfig.getDashboard(dashboard.uuid);

			if (d.isPublishToScom())
			{
				d.setPublishToScom(false);
			}
		}

		new SwingRmiCall("Publishing SLA Dashboards to SCOM")
		{

			@Override
			public void call() throws Exception
			{

				// Both the previous and the new configuration are sent in one call.
				ConsoleMain.getServerConnection().changeSlaDashboardsConfiguration(currentDashboardsConfig, newDashboardsConfig);
			}

			@Override
			public void doFinally()
			{}

		}.start();
	}

	@Override
	public boolean shouldBeEnabled()
	{
		if (!ConsoleMain.getConnectedUser().isAdmin())
			return false;

		Set<SlaDashboardValueObject> dashboards = this.getSelectionProvider().getSelection();

		if (dashboards == null || dashboards.size() == 0)
			return false;
		
		for (SlaDashboardValueObject d : dashboards)
		{
			// One published dashboard in the selection is enough to enable the action.
			if (d.publishToScom)
				return true;
		}

		return false;
	}
}
