/*
 * Switches the selected collectors to full volume on the server. actionPerformed reads the current
 * selection from the SelectionProvider and gathers the machine identity id of each selected row.
 * It then sends all the ids in one remote call run through SwingRmiCall. shouldBeEnabled and
 * updateState decide whether the action can be clicked, based on the edition, the admin connection
 * and the state of the selected rows, so both paths read the same selection provider.
 */
package com.zenlavio.factfinder.ui.admin.collectors;

import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.ui.automation.BlueAction;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ImageIcon;

public class ActivateCollectorsAction extends SwingRmiAdminAction implements BlueAction
{
    private static final String ACTIVATE_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/activate_16x16.png";
    /**
     * The icon is loaded once from the classpath resource path above and is shared by every
     * instance.
     */
    private static final ImageIcon ACTIVATE_ICON = new ImageIcon(ActivateCollectorsAction.class.getResource(ACTIVATE_ICON_PATH));
    private final SelectionProvider selectionProvider;

    public ActivateCollectorsAction(SelectionProvider selectionProvider)
    {
        this(null, selectionProvider);
    }

    public ActivateCollectorsAction(String actionLabel, SelectionProvider selectionProvider)
    {
        // A null label falls back to the default caption, which is how the one-argument
        // constructor gets its text.
        super(actionLabel == null? "Activate Collector(s)" : actionLabel, ACTIVATE_ICON);
        this.selectionProvider = selectionProvider;

        putValue(Action.SHORT_DESCRIPTION, "Activate selected Collector(s)");
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        Set selection = selectionProvider.getSelection();
        // The ids go into a final set so the anonymous SwingRmiCall below can capture them. A
        // HashSet drops repeated ids. Each row's matching policy is cast to MachineIdentityPolicy
        // to reach its id.
        final Set machineIds = new HashSet();
        for (Object selection1 : selection)
        {
            CollectorValueObject collectorValueObject = (CollectorValueObject) selection1;
            machineIds.add(((MachineIdentityPolicy) collectorValueObject.getMachineMatchingPolicy()).getId());
        }

        new SwingRmiCall("Activating Collector(s)")
        {
            public void call() throws Exception
            {
                // Passing true requests full volume for every id in the set, in a single server
                // call.
                ConsoleMain.getServerConnection().setCollectorsFullVolume(machineIds, true);
            }
        }.start();
    }

    public boolean shouldBeEnabled()
    {
        // The express edition and a connection without admin rights never enable this action,
        // whatever is selected.
        if (ConsoleMain.isExpressEdition() || !isConnectedAsAdmin())
            return false;

        Set selection = selectionProvider.getSelection();
        if (selection != null && selection.size() != 0)
        {
            for (Object aSelection : selection)
            {
                CollectorValueObject o = (CollectorValueObject) aSelection;
                // One connected, not-yet-full-volume collector is enough. For example, a selection
                // of one active row and one connected inactive row enables the action, while an
                // empty or null selection does not.
                if (!o.fullVolume && o.connected)
                    return true;
            }
            return false;
        }
        else
            return false;
    }

    public void updateState()
    {
        setEnabled(shouldBeEnabled());
    }
}
