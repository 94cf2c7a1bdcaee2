/*
 * Base for actions that reorder an application, or one of its tiers, inside an SLA dashboard.
 * actionPerformed() takes the selected row and has moveApp() build a moved deep copy of the
 * current configuration. It then sends the old and new configurations to the server. Subclasses
 * set the direction through isValidIndex() and swapEntries(). canAppBeMoved() repeats moveApp's
 * search on a fresh copy without changing anything, so shouldBeEnabled() can disable the action
 * where no move is possible. The selection provider must be an SlaDashboardAppTable.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.actions.AbstractActionPanelAction;
import com.zenlavio.factfinder.ui.console.ClientSlaDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.ms.dashboards.sla.SlaDashboard;
import com.zenlavio.ms.dashboards.sla.SlaDashboardEntry;
import com.zenlavio.ms.dashboards.sla.SlaDashboardsConfiguration;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.ImageIcon;

public abstract class AbstractMoveAppAction extends AbstractActionPanelAction {

	public AbstractMoveAppAction(String name, ImageIcon icon, SelectionProvider selectionProvider) {
		super(name, icon, selectionProvider);
	}

	public void actionPerformed(ActionEvent e) {
		final Set selection = getSelectionProvider().getSelection();
		final int cnt = selection.size();
		if (cnt == 0)
			return;
		SlaDashboardAppValueObject appVO = (SlaDashboardAppValueObject) selection.iterator().next();

		final SlaDashboardsConfiguration currentConfig = ClientSlaDashboardsConfiguration.getCurrentCopy();
		// A null result means the item was not found or cannot move, and then no server call is
		// made.
		final SlaDashboardsConfiguration newConfig = moveApp(currentConfig, appVO);

		if (newConfig != null) {
			new SwingRmiCall("Moving SLA Dashboard App Entry") {
				public void call() throws Exception {
					ConsoleMain.getServerConnection().changeSlaDashboardsConfiguration(currentConfig,
							newConfig);
				}
			}.start();
		}
	}
	
	/**
	 * Says whether the element at index, in a list of size elements, may move in this subclass's
	 * direction; both moveApp() and canAppBeMoved() use it as the only boundary check.
	 */
	protected abstract boolean isValidIndex(int index, int size);

	/**
	 * Must reorder the given list in place around position i; moveApp() returns the copy it
	 * changed, so an implementation that built a new list would leave the copy unmoved.
	 */
	protected abstract void swapEntries(List entries, int i);

	protected SlaDashboardsConfiguration moveApp(SlaDashboardsConfiguration currentConfig,
			SlaDashboardAppValueObject appVO) {
		if (appVO == null)
			return null;
		UUID dashboardId = ((SlaDashboardAppTable) getSelectionProvider()).getDashboardId();
		// The deep copy is the one modified, so currentConfig stays intact and can still be sent
		// as the old state.
		SlaDashboardsConfiguration swapped = currentConfig.getDeepCopy();
		SlaDashboard dashboard = swapped.getDashboard(dashboardId);
		boolean isTier = appVO.isTier();
		List dashboardEntries = dashboard.getAllEntries();
		int idx = 0;
		for (Iterator de = dashboardEntries.iterator(); de.hasNext();) {
			SlaDashboardEntry entry = (SlaDashboardEntry) de.next();
			// A tier is found through its parent's entry, because tiers sit inside that entry's
			// tier list; a top-level app matches its own entry.
			ApplicationPolicy appPolicy = isTier ? appVO.parent.appPolicyHolderWithTiers.getPolicy()
					: appVO.appPolicyHolderWithTiers.getPolicy();
			if (entry.getPolicy().equals(appPolicy)) {
				if (!isTier) {
					// A top-level app at an index the subclass rejects yields null, so nothing is
					// sent.
					if (isValidIndex(idx, dashboardEntries.size())) {
						swapEntries(dashboardEntries, idx);
						return swapped;
					} else
						return null;
				} else {
					List tiers = entry.getTiers();
					int tierIdx = 0;
					for (Iterator it = tiers.iterator(); it.hasNext();) {
						ApplicationPolicy tier = (ApplicationPolicy) it.next();
						// A matching tier at a rejected index does not stop the scan, which goes
						// on with later tiers and entries and normally ends with null below.
						if (tier.equals(appVO.appPolicy) && isValidIndex(tierIdx, tiers.size())) {
							swapEntries(tiers, tierIdx);
							return swapped;
						}
						tierIdx++;
					}
				}
			}
			idx++;
		}

		return null;
	}
	
	protected boolean canAppBeMoved() {
		UUID dashboardId = ((SlaDashboardAppTable) getSelectionProvider()).getDashboardId();
		SlaDashboardAppValueObject appVO = (SlaDashboardAppValueObject) getSelectionProvider().getSelection().iterator().next();
		boolean isTier = appVO.isTier();
		final SlaDashboardsConfiguration cfg = ClientSlaDashboardsConfiguration.getCurrentCopy();
		SlaDashboard dashboard = cfg.getDashboard(dashboardId);
		// A dashboard missing from the current copy leaves the action disabled.
		if (dashboard != null) {
			List dashboardEntries = dashboard.getAllEntries();
			int idx = 0;
			for (Iterator de = dashboardEntries.iterator(); de.hasNext();) {
				SlaDashboardEntry entry = (SlaDashboardEntry) de.next();
				ApplicationPolicy appPolicy = isTier ? appVO.parent.appPolicyHolderWithTiers.getPolicy()
						: appVO.appPolicyHolderWithTiers.getPolicy();
				if (entry.getPolicy().equals(appPolicy)) {
					if (!isTier) {
						return isValidIndex(idx, dashboardEntries.size());
					} else {
						List tiers = entry.getTiers();
						int tierIdx = 0;
						for (Iterator it = tiers.iterator(); it.hasNext();) {
							ApplicationPolicy tier = (ApplicationPolicy) it.next();
							if (tier.equals(appVO.appPolicy)) {
								return isValidIndex(tierIdx, tiers.size());
							}
							tierIdx++;
						}
					}
				}
				idx++;
			}
		}

		return false;
	}

	/**
	 * The size check runs before canAppBeMoved(), which reads the first selected row, so an empty
	 * selection never reaches that read.
	 */
	public boolean shouldBeEnabled() {
		return ConsoleMain.getConnectedUser().isAdmin()
				&& getSelectionProvider().getSelection().size() == 1
				&& canAppBeMoved();
	}

}
