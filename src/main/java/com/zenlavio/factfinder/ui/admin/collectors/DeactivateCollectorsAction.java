/*
 * Sends the selected collectors' machine identity ids to the server to turn full volume off,
 * mirroring the activate action. actionPerformed gathers the ids from the SelectionProvider's
 * current selection and runs one remote call through SwingRmiCall. shouldBeEnabled and updateState
 * enable the action based on the edition, the admin connection and the state of the selected rows.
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

public class DeactivateCollectorsAction extends SwingRmiAdminAction implements BlueAction
{
    private static final String DEACTIVATE_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/deactivate_16x16.png";
    private static final ImageIcon DEACTIVATE_ICON = new ImageIcon(DeactivateCollectorsAction.class.getResource(DEACTIVATE_ICON_PATH));
    private SelectionProvider selectionProvider;

    public DeactivateCollectorsAction(SelectionProvider selectionProvider)
    {
        this(null, selectionProvider);
    }

    public DeactivateCollectorsAction(String actionLabel, SelectionProvider selectionProvider)
    {
        super(actionLabel == null? "Deactivate Collector(s)" : actionLabel, DEACTIVATE_ICON);
        this.selectionProvider = selectionProvider;

        putValue(Action.SHORT_DESCRIPTION, "Deactivate selected Collector(s)");
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        Set selection = selectionProvider.getSelection();
        // Only selected items that are CollectorValueObjects contribute ids; any others are
        // skipped, so a mixed selection sends just the collector ids. The set is final so the
        // anonymous call below can capture it, and a HashSet drops repeated ids.
        final Set machineIds = new HashSet();
        for (Object selection1 : selection)
        {
            if (selection1 instanceof CollectorValueObject)
            {
                CollectorValueObject collectorValueObject = (CollectorValueObject) selection1;
                machineIds.add(((MachineIdentityPolicy) collectorValueObject.getMachineMatchingPolicy()).getId());
            }
        }

        new SwingRmiCall("Deactivating Collectors")
        {
            public void call() throws Exception
            {
                // Passing false asks that every listed collector leave full volume, all in one
                // server call.
                ConsoleMain.getServerConnection().setCollectorsFullVolume(machineIds, false);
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
                // One selected collector that is connected and at full volume is enough to enable
                // the action. A selection of only inactive or disconnected collectors leaves it
                // disabled, as does an empty or null selection.
                if (o.fullVolume && o.connected)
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
