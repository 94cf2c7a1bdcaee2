package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.ui.components.model.CheckBoxTableModel;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.ms.dashboards.sla.SlaDashboardsConfiguration;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.ImageIcon;

/**
 * Variant of the add action that adds tiers under one selected application instead of top-level
 * apps. It overrides the three hooks. The parent is the selected row, the existing apps are the
 * tier rows already under that parent, and chosen policies are appended to that parent's tier list
 * in a deep copy. The inherited actionPerformed() then sends the old and new configurations to the
 * server.
 */
public class AddAppTierAction extends AddAppAction {
	private static final String ICON_PATH = "/com/zenlavio/factfinder/ui/resource/app_tier_16x16.png";
	private static final ImageIcon ICON = new ImageIcon(AddAppTierAction.class.getResource(ICON_PATH));

	/**
	 * Uses the tier-specific default name and icon.
	 */
	public AddAppTierAction(SelectionProvider selectionProvider) {
		this("Add Tiers", ICON, selectionProvider);
	}

	public AddAppTierAction(String name, ImageIcon icon, SelectionProvider selectionProvider) {
		super(name, icon, selectionProvider);
	}

	protected SlaDashboardsConfiguration addNewAppsToConfiguration(final SlaDashboardsConfiguration currentConfig,
			final SlaDashboardAppValueObject[] newApps) {
		// Beyond the base checks, exactly one selected row is needed to know the parent; otherwise
		// currentConfig is returned unchanged.
		if (newApps != null && newApps.length > 0 && getSelectionProvider().getSelection().size() == 1) {
			UUID dashboardId = ((SlaDashboardAppTable) getSelectionProvider()).getDashboardId();
			SlaDashboardsConfiguration newConfig = currentConfig.getDeepCopy();
			// The tier list is looked up by the selected parent's policy, and adding to it changes
			// the deep copy returned below.
			List appTiers = newConfig
					.getDashboard(dashboardId)
					.getTiers(
							((SlaDashboardAppValueObject) getSelectionProvider().getSelection().iterator().next()).appPolicyHolderWithTiers
									.getPolicy());
			for (SlaDashboardAppValueObject newApp : newApps) {
				appTiers.add(newApp.appPolicy);
			}
			return newConfig;
		} else
			return currentConfig;
	}

	protected Set<SlaDashboardAppValueObject> getExistingApps(CheckBoxTableModel wstm) {
		System.out.println("get existing apps");
		Set<SlaDashboardAppValueObject> existingApps = new HashSet<SlaDashboardAppValueObject>();
		List viewModelList = wstm.getViewModel().getList();
		SlaDashboardAppValueObject parentApp = getParentApp();
		for (Iterator it = viewModelList.iterator(); it.hasNext();) {
			SlaDashboardAppValueObject appVO = (SlaDashboardAppValueObject) it.next();
			// Only tiers whose parent equals the selected app count as existing; this depends on
			// getParentApp() finding a selected row.
			if (appVO.isTier() && parentApp.equals(appVO.parent)) {
				System.out.println("  adding " + appVO.name + " to existing apps list");
				existingApps.add(appVO);
			}
		}
		return existingApps;
	}

	/**
	 * The selected row is the parent, and the first element is read without checking;
	 * shouldBeEnabled() is what ensures exactly one.
	 */
	protected SlaDashboardAppValueObject getParentApp() {
		return (SlaDashboardAppValueObject) getSelectionProvider().getSelection().iterator().next();
	}

	/**
	 * The size check comes first, so reading the first selected row is safe. A null parent keeps
	 * the action to top-level apps, since tiers are not added under tiers.
	 */
	public boolean shouldBeEnabled() {
		return ConsoleMain.getConnectedUser().isAdmin()
				&& getSelectionProvider().getSelection().size() == 1
				&& ((SlaDashboardAppValueObject) getSelectionProvider().getSelection().iterator().next()).parent == 
					null
				&& ((SlaDashboardAppTable) getSelectionProvider()).getDashboardTable().getSelectedRowCount() > 0;
	}
}
