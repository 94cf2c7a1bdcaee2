/*
 * Adds applications to the selected SLA dashboard. actionPerformed() collects the apps already in
 * the table through getExistingApps() and opens an AppPickerDialog with them and getParentApp().
 * On confirmation it builds a new configuration with addNewAppsToConfiguration() and sends the old
 * and new configurations to the server in a SwingRmiCall. The three methods are hooks that
 * AddAppTierAction overrides to add tiers under an app instead. The selection provider must be an
 * SlaDashboardAppTable that is also a CheckBoxTable placed inside a JFrame.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.ui.actions.AbstractActionPanelAction;
import com.zenlavio.factfinder.ui.components.CheckBoxTable;
import com.zenlavio.factfinder.ui.components.model.CheckBoxTableModel;
import com.zenlavio.factfinder.ui.console.ClientSlaDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.ms.dashboards.sla.SlaDashboardEntry;
import com.zenlavio.ms.dashboards.sla.SlaDashboardsConfiguration;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AddAppAction extends AbstractActionPanelAction {
	private static final String ICON_PATH = "/com/zenlavio/factfinder/ui/resource/app_16x16.png";
	private static final ImageIcon ICON = new ImageIcon(AddAppAction.class.getResource(ICON_PATH));

	/**
	 * Uses this class's default name and icon.
	 */
	public AddAppAction(SelectionProvider selectionProvider) {
		this("Add Applications", ICON, selectionProvider);
	}

	public AddAppAction(String name, ImageIcon icon, SelectionProvider selectionProvider) {
		super(name, icon, selectionProvider);
	}

	public void actionPerformed(ActionEvent e) {
		final JFrame frm = (JFrame) SwingUtilities.getWindowAncestor((Component) getSelectionProvider());
		Set<SlaDashboardAppValueObject> existingApps = getExistingApps(((CheckBoxTable) getSelectionProvider())
				.getCheckBoxTableModel());
		AppPickerDialog dialog = new AppPickerDialog(frm, existingApps, getParentApp());
		dialog.packAndShow();
		// Any dialog result other than -1 is treated as a confirmed choice.
		if (dialog.getDialogResult() != -1) {
			final Set<SlaDashboardAppValueObject> newApps = dialog.getSelectedApps();
			final SlaDashboardsConfiguration currentConfig = ClientSlaDashboardsConfiguration.getCurrentCopy();
			// Both configurations are final so the anonymous RMI call below can use them.
			final SlaDashboardsConfiguration newConfiguration = addNewAppsToConfiguration(currentConfig,
					newApps.toArray(new SlaDashboardAppValueObject[newApps.size()]));

			new SwingRmiCall("Adding Applications to Service Level Dashboard") {
				@Override
				public void call() throws Exception {
					ConsoleMain.getServerConnection()
							.changeSlaDashboardsConfiguration(currentConfig, newConfiguration);
				}
			}.start();
		}

	}

	protected SlaDashboardsConfiguration addNewAppsToConfiguration(final SlaDashboardsConfiguration currentConfig,
			final SlaDashboardAppValueObject[] newApps) {
		// With no apps chosen, the unchanged currentConfig is returned, so the call below sends
		// the same object as old and new.
		if (newApps != null && newApps.length > 0) {
			UUID dashboardId = ((SlaDashboardAppTable) getSelectionProvider()).getDashboardId();
			SlaDashboardsConfiguration newConfig = currentConfig.getDeepCopy();
			// New entries are appended to the deep copy's entry list, so they land after every
			// existing entry in chosen-set order.
			List dashboardEntries = newConfig.getDashboard(dashboardId).getAllEntries();
			for (SlaDashboardAppValueObject newApp : newApps) {
				dashboardEntries.add(new SlaDashboardEntry(newApp.getAppPolicy()));
			}
			return newConfig;
		} else
			return currentConfig;
	}

	/**
	 * Gathers the top-level rows, skipping tiers, so the picker receives the apps already on the
	 * dashboard.
	 */
	protected Set<SlaDashboardAppValueObject> getExistingApps(CheckBoxTableModel wstm) {
		Set<SlaDashboardAppValueObject> existingApps = new HashSet<SlaDashboardAppValueObject>();
		for (Iterator it = wstm.getViewModel().getList().iterator(); it.hasNext();) {
			SlaDashboardAppValueObject appVO = (SlaDashboardAppValueObject) it.next();
			if (!appVO.isTier())
				existingApps.add(appVO);
		}
		return existingApps;
	}

	/**
	 * Null means there is no parent app, so the picker works with top-level applications.
	 */
	protected SlaDashboardAppValueObject getParentApp() {
		return null;
	}

	/**
	 * Enablement follows the dashboard table's row selection, not the app table's selection.
	 */
	public boolean shouldBeEnabled() {
		return ConsoleMain.getConnectedUser().isAdmin()
				&& ((SlaDashboardAppTable) getSelectionProvider()).getDashboardTable().getSelectedRowCount() == 1;
	}
}
