/*
 * Renames the single selected dashboard after prompting for a new name. The prompt repeats until
 * the trimmed name is non-empty, at most 128 characters and not already used by a dashboard in the
 * configuration. The rename is applied to a deep copy and sent to the server with the current copy
 * as baseline. Cancelling, or leaving the name unchanged, ends the action without a server call.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.ui.automation.BlueAction;
import com.zenlavio.factfinder.ui.console.ClientSlaDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.ms.dashboards.sla.SlaDashboardsConfiguration;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.UUID;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Admin-only action enabled when exactly one item is selected; the selection provider is also cast
 * to Component to parent its dialogs.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"} )
public class RenameSlaDashboardAction extends SwingRmiAdminAction implements BlueAction {

    private static final String ICON_PATH = "/com/zenlavio/factfinder/ui/resource/edit_16x16.png";
    private static final ImageIcon ICON = new ImageIcon(RenameSlaDashboardAction.class.getResource(ICON_PATH));
    private final SelectionProvider selectionProvider;

    public RenameSlaDashboardAction(SelectionProvider selectionProvider) {
        super("Rename", ICON);
        this.selectionProvider = selectionProvider;
        putValue(Action.SHORT_DESCRIPTION, "Rename selected dashboard");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Taking the first element relies on shouldBeEnabled keeping the selection at exactly one
        // dashboard.
        SlaDashboardValueObject sharedDashboard = (SlaDashboardValueObject)selectionProvider.getSelection().iterator().next();

        SlaDashboardsConfiguration currentConfig = ClientSlaDashboardsConfiguration.getCurrentCopy();

        UUID dashboardUuid = sharedDashboard.uuid;
        String originalName = sharedDashboard.name;
        String newName = originalName;

        while (true) {
            boolean valid = true;
            // Each retry prefills the dialog with the last text entered, so the user edits the
            // rejected name instead of retyping it.
            newName = (String)JOptionPane.showInputDialog((Component)selectionProvider,
                            "Dashboard name:", "Rename Health Monitoring Dashboard", JOptionPane.PLAIN_MESSAGE, null, null, newName);
            if (newName == null) {
                return;
            }

            // This comparison runs before trimming, so " Sales " entered for a dashboard named
            // "Sales" is not treated as unchanged and goes on to the checks below.
            if (sharedDashboard.name.equals(newName)) {
                return;
            }

            newName = newName.trim();
            if (newName.length() == 0) {
                JOptionPane.showMessageDialog((Component)selectionProvider, "Please enter a name.");
                valid = false;
            } else if (newName.length() > 128) {
                JOptionPane.showMessageDialog((Component)selectionProvider, "Names must be 128 characters or less.");
                valid = false;
            }

            // The duplicate check also runs after a length error, so one attempt can show two
            // messages; names are checked against the configuration copy taken before the loop.
            if (currentConfig.containsDashboardWithName(newName)) {
                JOptionPane.showMessageDialog((Component)selectionProvider, "Duplicate name.");
                valid = false;
            }

            if (valid) {
                break;
            }
        }

        // The new name is applied by uuid to a fresh deep copy, while currentConfig is sent
        // unchanged as the baseline.
        final SlaDashboardsConfiguration newConfig = renameDashboardInConfiguration(sharedDashboard.uuid, newName);

        new SwingRmiCall("Renaming shared dashboard") {
            @Override
            public void call() throws Exception {
                ConsoleMain.getServerConnection().changeSlaDashboardsConfiguration(
                                currentConfig, newConfig);
            }
        }.start();
    }

    protected SlaDashboardsConfiguration renameDashboardInConfiguration(UUID dashboardUuid, String newName) {
        SlaDashboardsConfiguration currentConfig = ClientSlaDashboardsConfiguration.getCurrentCopy();
        SlaDashboardsConfiguration newConfiguration = currentConfig.getDeepCopy();
        // The dashboard must exist in the copy under this uuid, since the result of getDashboard
        // is used without a check.
        newConfiguration.getDashboard(dashboardUuid).setName(newName);
        return newConfiguration;
    }

    @Override
    public boolean shouldBeEnabled() {
        return ConsoleMain.getConnectedUser().isAdmin()
                        && selectionProvider.getSelection().size() == 1;
    }

    @Override
    public void updateState() {
        // Re-evaluates admin status and selection size each time the state is refreshed.
        setEnabled(shouldBeEnabled());
    }
}
