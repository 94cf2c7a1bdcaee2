/*
 * Keeps client machines and their links in a ClientCloud. Every client-set operation delegates to
 * the cloud, and reset clears both the cloud and the known links.
 */
package com.zenlavio.factfinder.model.filter;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.model.ClientCloud;

public class ClientCloudFilter
        extends AHideClientsFilter
{
    private final ClientCloud clientCloud;

    public ClientCloudFilter(ModelFilter modelFilter, ClientCloud clientCloud)
    {
        super(modelFilter);
        this.clientCloud = clientCloud;
        // reset is overridden to use clientCloud, so it is called here after the field is
        // assigned, leaving the cloud empty at start.
        reset();
    }

    @Override
    protected void reset()
    {
        clientCloud.reset();
        super.reset();
    }

    @Override
    protected void addClientLink(CompositeLink clientLink) { clientCloud.addCompositeLink(clientLink); }

    @Override
    protected boolean clientSetContainsMachine(Machine machine) { return clientCloud.containsMachine(machine); }

    @Override
    protected void removeClientLink(CompositeLink clientLink) { clientCloud.removeCompositeLink(clientLink); }

    @Override
    protected void removeClientMachine(Machine machine) { clientCloud.removeClientMachine(machine); }

    @Override
    protected void addClientMachine(Machine machine) { clientCloud.addClientMachine(machine); }

    /**
     * The machine node is created downstream before its links, so each moved edge has its
     * endpoint. Each known outgoing link is then moved from the cloud to the next filter.
     */
    @Override
    protected void moveOutOfClientSet(Machine machine)
    {
        removeClientMachine(machine);
        nextFilter.createMachineNode(machine);
        for (CompositeLink clientLink : machine.getOutCompositeLinks())
        {
            if (knownLinks.contains(clientLink))
            {
                removeClientLink(clientLink);
                nextFilter.createLinkEdge(clientLink);
            }
        }
    }

}
