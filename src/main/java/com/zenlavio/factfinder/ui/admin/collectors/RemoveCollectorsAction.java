/*
 * Removes the selected collector license entries from the server after the user confirms.
 * `actionPerformed` shows a count-based confirmation dialog, collects the identity policy ids of
 * the selected rows and sends them in a single `SwingRmiCall`. `shouldBeEnabled` gates the action
 * on edition, admin connection, a non-empty selection and, under a limited license, on no selected
 * collector being connected.
 */
package com.zenlavio.factfinder.ui.admin.collectors;

import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.ui.automation.BlueAction;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class RemoveCollectorsAction extends SwingRmiAdminAction implements BlueAction {
    
    private static final String REMOVE_ICON_PATH = 
        "/com/zenlavio/factfinder/ui/resource/remove_16x16.png";

    /**
     * Loaded once per class from the classpath.
     */
    private static final ImageIcon REMOVE_ICON = new ImageIcon(
            RemoveCollectorsAction.class
                    .getResource(REMOVE_ICON_PATH));

    private SelectionProvider selectionProvider;

    public RemoveCollectorsAction(SelectionProvider selectionProvider) {
        this(null,selectionProvider);
    }

    /**
     * A null text falls back to the default label, which is how the one-argument constructor gets
     * it.
     */
    public RemoveCollectorsAction(String text, SelectionProvider selectionProvider) {
        super(text == null ? "Remove Collector(s)" : text,REMOVE_ICON);
        this.selectionProvider = selectionProvider;
        putValue(Action.SHORT_DESCRIPTION, "Remove selected Collector(s)");
    }
    
    public void actionPerformed(ActionEvent event) {
        // Assumes a non-null selection; `shouldBeEnabled` keeps the action disabled when it is
        // null or empty.
        Set selection =  selectionProvider.getSelection();
        int selectionSize = selection.size();
        final String[] options = {"Remove","Cancel"};
        String messageFormat =
                "<html><b>{0} collector entr{1} will be removed.</b><p/><p/>" +
                "Note that if discovery is enabled, this collector may be discovered " +
                "and added back to the \"Manage Collectors\" dialog.<p/><p/>" +
                "If you wish to discover this collector again, you may need to " +
                "enable discovery and&#47;or modify your discovery rules.<br/>" +
                "Additional information about discovering collectors is available in " +
                "Help and the Administrator Guide.";
        // The count picks the plural ending: 1 gives "1 collector entry", 3 give "3 collector
        // entries".
        Object[] messages = new Object[] {MessageFormat.format(
                messageFormat,
                new Object[] {selectionSize, selectionSize != 1 ? "ies" : "y"})
        };
        // Cancel is the default button; closing the dialog returns -1, so only an explicit Remove
        // (index 0) continues.
        int choice = JOptionPane.showOptionDialog(
                JOptionPane.getFrameForComponent((Component) selectionProvider),
                messages, 
                "Remove Collectors",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE, 
                null,
                options,
                options[1]);
        if (choice != 0) {
            return;
        }

        // A HashSet, so rows that share a policy id send that id once.
        final Set ids = new HashSet();
        for (Iterator iter = selection.iterator(); iter.hasNext();) {
            CollectorValueObject rowItem = (CollectorValueObject) iter.next();
            ids.add(((MachineIdentityPolicy)rowItem.machineMatchingPolicy).getId());
        }
        // The progress title reads e.g. "Removing 2 Licensed Collectors ".
        new SwingRmiCall(MessageFormat.format("Removing {0} Licensed Collector{1} ",
                new Object[] {selectionSize, selectionSize != 1 ? "s" : ""})) {
            public void call() throws Exception {
                ConsoleMain.getServerConnection().deleteCollectorLicenseEntries(
                        ids);
                // No call to super
            }

            // Success takes no action here; the dialog does not change the table itself.
            public void success() {
                // No call to super
            }
        }.start();
    }
    
    /**
     * Checks run cheapest first: edition, then admin connection, then selection, then the per-row
     * scan.
     */
    public boolean shouldBeEnabled() {
        if (ConsoleMain.isExpressEdition()) {
            return false;
        }
        boolean isConnectedAsAdmin = isConnectedAsAdmin();
        if (!isConnectedAsAdmin) {
            return false;
        }
        Set selection = selectionProvider.getSelection();
        if (selection == null || selection.size() == 0) {
            return false;
        }
        String numCollectorsText = ConsoleMain.getServerLicense().getNumCollectorsText();
        // An exact match against "Unlimited"; under any other license text, a selection with a
        // connected collector cannot be removed.
        if (!numCollectorsText.equals("Unlimited")) {
            for (Iterator iter = selection.iterator(); iter.hasNext(); ) {
                CollectorValueObject rowItem = (CollectorValueObject) iter.next();
                if (rowItem.connected) {
                    return false;
                }
            }
        }
        return true;
    }

    public void updateState() {
        setEnabled(shouldBeEnabled());
    }
}
