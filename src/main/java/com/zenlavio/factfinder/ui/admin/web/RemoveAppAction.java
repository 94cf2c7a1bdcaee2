/*
 * Removes the selected applications and tiers from the dashboard currently shown in the
 * application table. It edits a deep copy of the client's SLA dashboards configuration and sends
 * both the current and the edited copies to the server. Whole applications are removed before
 * tiers, and each tier is matched through its parent application's entry. The action is enabled
 * for admins with a non-empty selection while at least one dashboard row is selected.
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
import com.zenlavio.ms.server.Globals;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;

public class RemoveAppAction extends AbstractActionPanelAction {

    private static final String ICON_PATH = "/com/zenlavio/factfinder/ui/resource/remove_16x16.png";
    private static final ImageIcon ICON = new ImageIcon(RemoveAppAction.class.getResource(ICON_PATH));

    public RemoveAppAction(SelectionProvider selectionProvider) {
        super("Remove Apps", ICON, selectionProvider);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void actionPerformed(ActionEvent event) {
        Set<SlaDashboardAppValueObject> selection = (Set<SlaDashboardAppValueObject>) getSelectionProvider().getSelection();

        // This copy is the baseline sent with the edit; removeAppsFromDashboardConfiguration takes
        // its own copy to build the edited version.
        SlaDashboardsConfiguration currentConfig = ClientSlaDashboardsConfiguration.getCurrentCopy();
        final SlaDashboardsConfiguration newConfiguration =
                        removeAppsFromDashboardConfiguration(selection.toArray(new SlaDashboardAppValueObject[selection.size()]));

        // A null result means the selection was empty, so no server call is made.
        if (newConfiguration != null) {
            new SwingRmiCall("Removing Applications from Service Level Dashboard") {
                @Override
                public void call() throws Exception {
                    ConsoleMain.getServerConnection().changeSlaDashboardsConfiguration(currentConfig,
                                    newConfiguration);
                }

            }.start();
        }
    }

    /**
     * The selection provider must be the SlaDashboardAppTable, because its dashboard id picks
     * which dashboard to edit in the copy.
     */
    protected SlaDashboardsConfiguration removeAppsFromDashboardConfiguration(SlaDashboardAppValueObject apps[]) {
        SlaDashboardsConfiguration currentConfig = ClientSlaDashboardsConfiguration.getCurrentCopy();
        if ((apps == null) || (apps.length == 0)) {
            return null;// Nothing to do
        }

        SlaDashboardsConfiguration newConfiguration = currentConfig.getDeepCopy();
        SlaDashboard currentDashboard = newConfiguration.getDashboard((((SlaDashboardAppTable)getSelectionProvider()).getDashboardId()));

        // Remove apps
        for (SlaDashboardAppValueObject appToRemove : apps) {
            // The first pass drops the whole entry of each top-level application, and its tiers go
            // with it.
            if (!appToRemove.isTier()) {
                ApplicationPolicy appPolicyToRemove =
                                appToRemove.getAppPolicyWithTiers().getPolicy();
                SlaDashboardEntry entry = currentDashboard.getEntry(appPolicyToRemove);
                if (entry != null) {
                    currentDashboard.getAllEntries().remove(entry);
                } else {
                    Globals.Log.debug("Could not find entry for app " + appPolicyToRemove);
                }
            }
        }

        // Next, remove tiers
        for (SlaDashboardAppValueObject tierToRemove : apps) {
            // Tiers are handled only after all application removals, through their parent's entry;
            // a tier whose parent entry cannot be found is skipped.
            if (tierToRemove.isTier()) {
                SlaDashboardEntry entry = currentDashboard.getEntry(tierToRemove.parent.getAppPolicyWithTiers().getPolicy());
                if (entry != null) {
                    for (Iterator iterator = entry.getTiers().iterator(); iterator.hasNext();) {
                        ApplicationPolicy existingTier= (ApplicationPolicy)iterator.next();
                        // Only the first matching tier is removed for each selected tier row, and
                        // then the scan stops.
                        if (existingTier.equals(tierToRemove.appPolicy)) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }
        return newConfiguration;
    }

    protected boolean isValidSelection() {
        Set<SlaDashboardAppValueObject> selection = (Set<SlaDashboardAppValueObject>) getSelectionProvider().getSelection();
        if ((selection == null) || (selection.size() == 0)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean shouldBeEnabled() {
        // A selected dashboard row is also required, because the removal edits the dashboard
        // identified by the application table.
        return ConsoleMain.getConnectedUser().isAdmin()
                        && isValidSelection()
                        && ((SlaDashboardAppTable)getSelectionProvider()).getDashboardTable().getSelectedRowCount() > 0;
    }
}
