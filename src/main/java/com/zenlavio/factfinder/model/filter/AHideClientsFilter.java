/*
 * Filter in the model chain that keeps client-only machines, and the links leaving them, in a
 * subclass-defined client set instead of passing them to the next filter. A machine belongs in the
 * set when its agent has not been full volume recently and it has no known incoming link.
 * knownLinks records every link seen, so that membership can be rechecked as links and volume
 * change. Machines move out when they gain an incoming link or full volume, and move back in when
 * they lose them. Subclasses supply the storage and the move-out step.
 */
package com.zenlavio.factfinder.model.filter;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;

import java.util.HashSet;

public abstract class AHideClientsFilter
        extends AModelFilter
{
    /**
     * Every link passed to createLinkEdge and not yet removed, whichever side it was routed to.
     */
    protected final HashSet<CompositeLink> knownLinks = new HashSet<CompositeLink>();

    public AHideClientsFilter(ModelFilter nextFilter)
    {
        super(nextFilter);
    }

    protected abstract boolean clientSetContainsMachine(Machine machine);

    protected abstract void removeClientLink(CompositeLink link);

    protected abstract void addClientLink(CompositeLink link);

    protected abstract void moveOutOfClientSet(Machine machine);

    protected abstract void addClientMachine(Machine machine);

    protected abstract void removeClientMachine(Machine machine);

    /**
     * Subclasses override to clear their own storage and must call this to clear knownLinks.
     */
    protected void reset() { knownLinks.clear(); }

    protected boolean shouldBeInClientSet(Machine machine)
    {
        return !machine.hasAgentBeenFullVolumeInRecentMemory() && !hasKnownInLinks(machine);
    }

    /**
     * The default true sends non-client machines and links on to the next filter. A subclass
     * returning false routes them to addHiddenMachine or addHiddenLink, which do nothing here.
     */
    protected boolean shouldBeInClientSetOrMap(Machine machine) { return true; }

    protected boolean hasKnownInLinks(Machine machine)
    {
        for (CompositeLink link : machine.getInCompositeLinks())
        {
            if (knownLinks.contains(link))
                return true;
        }
        return false;
    }

    @Override
    public void createLinkEdge(CompositeLink link)
    {
        // Recording the link first lets hasKnownInLinks count it. Example: server S is in the
        // client set and link C->S arrives, so S now has a known in-link and is moved out before
        // the link is routed.
        knownLinks.add(link);
        Machine serverMachine = link.getServerMachine();
        Machine clientMachine = link.getClientMachine();
        if (clientSetContainsMachine(serverMachine) && !shouldBeInClientSet(serverMachine))
            moveOutOfClientSet(serverMachine);
        // Where a link goes depends on its client end: links from a client-set machine stay in the
        // set, and the rest go to the next filter unless hidden.
        if (clientSetContainsMachine(clientMachine))
        {
            addClientLink(link);
        }
        else if (shouldBeInClientSetOrMap(link.getClientMachine()))
        {
            nextFilter.createLinkEdge(link);
        }
        else
        {
            addHiddenLink(link);
        }
    }

    @Override
    public void removeLinkEdge(CompositeLink link)
    {
        // Removing first means the check below no longer counts this link as an incoming link of
        // the server.
        knownLinks.remove(link);
        Machine clientMachine = link.getClientMachine();
        Machine serverMachine = link.getServerMachine();
        if (clientSetContainsMachine(clientMachine))
            removeClientLink(link);
        else
            nextFilter.removeLinkEdge(link);

        // The server may have just lost its last known incoming link, which makes it a client
        // again.
        if (shouldBeInClientSet(serverMachine))
            moveToClientSet(serverMachine);
    }

    /**
     * Known outgoing links are taken out of the next filter and put into the client set before the
     * machine node itself is removed downstream.
     */
    protected void moveToClientSet(Machine machine)
    {
        addClientMachine(machine);
        for (CompositeLink clientLink : machine.getOutCompositeLinks())
        {
            if (knownLinks.contains(clientLink))
            {
                nextFilter.removeLinkEdge(clientLink);
                addClientLink(clientLink);
            }
        }
        nextFilter.removeMachineNode(machine);
    }

    @Override
    public void createMachineNode(Machine machine)
    {
        // A new machine with no recent full volume and no known in-links starts in the client set.
        if (shouldBeInClientSet(machine))
            addClientMachine(machine);
        else if (shouldBeInClientSetOrMap(machine))
            nextFilter.createMachineNode(machine);
        else
        {
            addHiddenMachine(machine);
        }
    }

    protected void addHiddenMachine(Machine machine) {}

    @Override
    public void removeMachineNode(Machine machine)
    {
        if (clientSetContainsMachine(machine))
            removeClientMachine(machine);
        else
            nextFilter.removeMachineNode(machine);
    }

    @Override
    public void resetDerivedState()
    {
        reset();
        nextFilter.resetDerivedState();
    }

    @Override
    public void setAgentFullVolume(Machine machine, boolean fullVolume)
    {
        // The event is forwarded first, then membership is adjusted. Full volume forces the
        // machine out. Losing full volume moves it in only if it is outside the set and has no
        // known in-links.
        nextFilter.setAgentFullVolume(machine, fullVolume);
        if (fullVolume && clientSetContainsMachine(machine))
            moveOutOfClientSet(machine);
        if (!fullVolume && !clientSetContainsMachine(machine) && !hasKnownInLinks(machine))
            moveToClientSet(machine);
    }

    protected void addHiddenLink(CompositeLink compositeLink) {}
}
