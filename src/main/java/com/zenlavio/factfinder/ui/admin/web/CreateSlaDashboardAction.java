/*
 * Lets an admin create an empty health monitoring dashboard with a chosen name. actionPerformed
 * snapshots the current configuration and prompts until the name is valid or the user cancels. It
 * then builds a deep copy with the new SlaDashboard appended and sends both the old and the new
 * configuration to the server in a SwingRmiCall. The action is enabled only for admin users.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.ui.automation.BlueAction;
import com.zenlavio.factfinder.ui.console.ClientSlaDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.ms.dashboards.sla.SlaDashboard;
import com.zenlavio.ms.dashboards.sla.SlaDashboardsConfiguration;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Create a new health monitoring dashboard.
 */
public class CreateSlaDashboardAction extends SwingRmiAdminAction implements BlueAction {
    private static final String ICON_PATH = "/com/zenlavio/factfinder/ui/resource/new_document_16x16.png";
    private static final ImageIcon ICON = new ImageIcon(CreateSlaDashboardAction.class.getResource(ICON_PATH));


    private final SelectionProvider selectionProvider;

    // ----------------------------------------------------------------------
    // Public constructors
    // ----------------------------------------------------------------------
    public CreateSlaDashboardAction(SelectionProvider selectionProvider) {
        super("New", ICON);
        this.selectionProvider = selectionProvider;
    }

    // ----------------------------------------------------------------------
    // Concrete ActionListener implementation
    // ----------------------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent e) {
        // The snapshot is taken once, before prompting. The duplicate checks use it, and it is
        // passed to the server as the prior configuration.
        final SlaDashboardsConfiguration currentConfig = ClientSlaDashboardsConfiguration.getCurrentCopy();

        String priorName = "";
        boolean inputGood = true;

        do {
            inputGood = true;
            // The prompt is pre-filled with the last trimmed entry, so a rejected name can be
            // edited rather than retyped. selectionProvider must be a Component for this cast.
            String name = (String) JOptionPane.showInputDialog((Component) selectionProvider, "Dashboard name:",
                "Create Health Monitoring Dashboard", JOptionPane.PLAIN_MESSAGE, null, null, priorName);

            // Bail if user cancelled
            if (name == null)
                return;

            // Trimming means "  Ops  " is stored as "Ops", and an entry of only spaces counts as
            // empty.
            name = name.trim();
            priorName = name;

            // Validate the name
            if (name.length() == 0) {
                JOptionPane.showMessageDialog((Component) selectionProvider, "Please enter a name.");
                inputGood = false;
            } else if (name.length() > 128) {
                JOptionPane.showMessageDialog((Component) selectionProvider, "Names must be 128 characters or less.");
                inputGood = false;
            }

            // The duplicate check runs separately from the length checks, against the snapshot
            // taken before the loop.
            if (currentConfig.containsDashboardWithName(name)) {
                JOptionPane.showMessageDialog((Component) selectionProvider, "Duplicate name.");
                inputGood = false;
            }
        } while (!inputGood);

        // After the loop, priorName holds the accepted, trimmed name.
        final SlaDashboardsConfiguration newConfig = addNewDashboardToConfiguration(priorName);

        new SwingRmiCall("Creating Service Level Dashboard") {
            @Override
            public void call() throws Exception {
                ConsoleMain.getServerConnection().changeSlaDashboardsConfiguration(currentConfig, newConfig);
            }
        }.start();
    }

    protected SlaDashboardsConfiguration addNewDashboardToConfiguration(String name) {
        // Works on a deep copy of a fresh current copy, so the list the new dashboard is appended
        // to is not the snapshot's.
        SlaDashboardsConfiguration newConfig = ClientSlaDashboardsConfiguration.getCurrentCopy().getDeepCopy();
        newConfig.getDashboards().add(new SlaDashboard(name));
        return newConfig;
    }

    // ----------------------------------------------------------------------
    // Concrete SwingAction implementation
    // ----------------------------------------------------------------------
    @Override
    public boolean shouldBeEnabled() {
        boolean isAdmin = ConsoleMain.getConnectedUser().isAdmin();
        return isAdmin;
    }

    @Override
    public void updateState() {
        // The admin check is re-evaluated each time the state is refreshed.
        setEnabled(shouldBeEnabled());
    }

}
