/*
 * Lets an admin delete the dashboards selected in a SlaDashboardTable. actionPerformed builds an
 * HTML confirmation that lists the selected dashboards. On confirmation it snapshots the current
 * configuration, builds a deep copy without those dashboards, sends both to the server in a
 * SwingRmiCall, and clears the table's selection. The action is enabled only for an admin with at
 * least one dashboard selected.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.ui.automation.BlueAction;
import com.zenlavio.factfinder.ui.console.ClientSlaDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.factfinder.ui.util.BlueDialog;
import com.zenlavio.ms.dashboards.sla.SlaDashboard;
import com.zenlavio.ms.dashboards.sla.SlaDashboardsConfiguration;
import com.zenlavio.util.BlueStringUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;

/**
 * Delete the selected health monitoring dashboards.
 */
public class DeleteSlaDashboardAction extends SwingRmiAdminAction implements BlueAction {
    private static final String ICON_PATH = "/com/zenlavio/factfinder/ui/resource/remove_16x16.png";
    private static final ImageIcon ICON = new ImageIcon(DeleteSlaDashboardAction.class.getResource(ICON_PATH));

    @SuppressWarnings("rawtypes")
    private final SelectionProvider<SlaDashboardValueObject> selectionProvider;

    // ----------------------------------------------------------------------
    // Public constructors
    // ----------------------------------------------------------------------
    public DeleteSlaDashboardAction(@SuppressWarnings("rawtypes") SelectionProvider<SlaDashboardValueObject> selectionProvider) {
        super("Delete", ICON);
        this.selectionProvider = selectionProvider;
        putValue(SHORT_DESCRIPTION, "Delete selected dashboards");
    }

    // ----------------------------------------------------------------------
    // Concrete ActionListener implementation
    // ----------------------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent e) {
        Set<SlaDashboardValueObject> dashboardSet = selectionProvider.getSelection();
        // The count chooses between singular and plural wording through BlueStringUtils, in both
        // the message and the title.
        int numDashboards = dashboardSet.size();
        String message =
            "<html>Delete " + BlueStringUtils.pluralWord(numDashboards, "these ", "the ")
                + BlueStringUtils.pluralWord(numDashboards, "" + numDashboards + " dashboards", "dashboard")
                + BlueStringUtils.pluralWord(numDashboards, "?<br><blockquote>", " ") + "<b>"
                + StringUtils.join(dashboardSet, "<br>")
                + BlueStringUtils.pluralWord(numDashboards, "", "</b>?");
        String title = BlueStringUtils.pluralize(numDashboards, "Delete Dashboard", "s");
        // Nothing is changed unless the user confirms with Delete.
        boolean ok = BlueDialog.showConfirmationDialog((Component) selectionProvider, title, message, "Delete");
        if (!ok)
            return; // user cancelled

        // The snapshot is taken after confirmation and sent as the prior configuration, alongside
        // the edited copy.
        final SlaDashboardsConfiguration currentConfig = ClientSlaDashboardsConfiguration.getCurrentCopy();
        final SlaDashboardsConfiguration newConfig = removeDashboardsFromConfiguration(dashboardSet);

        new SwingRmiCall("Deleting SLA dashboard(s)") {
            @Override
            public void call() throws Exception {
                ConsoleMain.getServerConnection().changeSlaDashboardsConfiguration(currentConfig, newConfig);
            }
        }.start();

        SlaDashboardTable table = (SlaDashboardTable) selectionProvider;
        // The table's selection is cleared once the call has been started.
        table.setSelection(null);
    }

    protected SlaDashboardsConfiguration removeDashboardsFromConfiguration(Set<SlaDashboardValueObject> dashboardSet) {
        // Removes dashboards from a deep copy, finding each one by uuid, so the snapshot is
        // untouched and removal does not depend on the value objects matching SlaDashboard
        // instances.
        SlaDashboardsConfiguration newConfig = ClientSlaDashboardsConfiguration.getCurrentCopy().getDeepCopy();
        for (SlaDashboardValueObject dashboardVO : dashboardSet) {
            SlaDashboard dashboard = newConfig.getDashboard(dashboardVO.uuid);
            newConfig.getDashboards().remove(dashboard);
        }
        return newConfig;
    }

    // ----------------------------------------------------------------------
    // Concrete SwingActivity implementation
    // ----------------------------------------------------------------------
    @Override
    public boolean shouldBeEnabled() {
        boolean isAdmin = ConsoleMain.getConnectedUser().isAdmin();
        // An empty selection keeps the action disabled, even for admins.
        boolean hasNonzeroSelection = selectionProvider.getSelection().size() > 0;
        return isAdmin && hasNonzeroSelection;
    }

    @Override
    public void updateState() {
        setEnabled(shouldBeEnabled());
    }

}
