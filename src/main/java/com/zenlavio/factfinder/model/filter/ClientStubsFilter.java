/*
 * Shows client-set machines as stub nodes per server instead of as individual machines. Each
 * server reached by a link from a client-set machine gets one ClientStubNode that holds those
 * links. Three structures are kept in step: allClients for membership, serverToStubMap from server
 * to stub, and clientToStubsMap from client to the stubs it appears in. A stub is dropped from
 * both maps and from the yFiles mapper once it has no client machines left.
 */
package com.zenlavio.factfinder.model.filter;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.model.ClientStubNode;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.util.MapToSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientStubsFilter
        extends AHideClientsFilter
{
    /**
     * One stub per server; the entry is removed together with the stub.
     */
    private final Map<Machine, ClientStubNode> serverToStubMap = new HashMap<Machine, ClientStubNode>();
    private final Set<Machine> allClients = new HashSet<Machine>();
    /**
     * A client maps to every stub its links feed, which lets removeClientMachine find them.
     */
    private final MapToSet<Machine, ClientStubNode> clientToStubsMap = new MapToSet<Machine, ClientStubNode>();
    private final YFilesModelMapper yFilesModelMapper;

    public ClientStubsFilter(ModelFilter modelFilter, YFilesModelMapper yFilesModelMapper)
    {
        super(modelFilter);
        this.yFilesModelMapper = yFilesModelMapper;
        // Called after yFilesModelMapper is assigned, so every map starts empty.
        reset();
    }

    @Override
    protected void reset()
    {
        serverToStubMap.clear();
        allClients.clear();
        clientToStubsMap.clear();
        super.reset();
    }

    @Override
    protected boolean clientSetContainsMachine(Machine machine) { return allClients.contains(machine); }

    /**
     * The stub is created on the first client link to its server. Example: links C1->S and C2->S
     * share one stub, and clientToStubsMap gets entries C1->stub and C2->stub.
     */
    @Override
    protected void addClientLink(CompositeLink compositeLink)
    {
        Machine serverMachine = compositeLink.getServerMachine();
        Machine clientMachine = compositeLink.getClientMachine();
        if (!serverToStubMap.containsKey(serverMachine))
            serverToStubMap.put(serverMachine, new ClientStubNode(yFilesModelMapper, serverMachine));
        ClientStubNode stubNode = serverToStubMap.get(serverMachine);
        stubNode.addCompositeLink(compositeLink);
        clientToStubsMap.add(clientMachine, stubNode);
    }

    @Override
    protected void removeClientLink(CompositeLink compositeLink)
    {
        Machine clientMachine = compositeLink.getClientMachine();
        Machine serverMachine = compositeLink.getServerMachine();
        ClientStubNode stubNode = serverToStubMap.get(serverMachine);
        if (stubNode != null)
        {
            stubNode.removeCompositeLink(compositeLink);
            // The client may still reach this server over another link, so its mapping to the stub
            // is dropped only once the stub no longer lists it.
            if (!stubNode.getClientMachines().contains(clientMachine))
                clientToStubsMap.remove(clientMachine, stubNode);
            if (stubNode.getClientMachines().isEmpty())
            {
                removeStub(stubNode);
                clientToStubsMap.remove(clientMachine, stubNode);
            }
        }
    }

    /**
     * Unmaps the stub from every client it still lists and from its server, then removes it from
     * the yFiles mapper.
     */
    private void removeStub(ClientStubNode stubNode)
    {
        for (Machine clientMachine : stubNode.getClientMachines())
            clientToStubsMap.remove(clientMachine, stubNode);
        serverToStubMap.remove(stubNode.getServerMachine());
        yFilesModelMapper.removeClientStubNode(stubNode);
    }

    @Override
    protected void removeClientMachine(Machine machine)
    {
        // The stubs are copied because the loop removes entries from the set being read.
        List<ClientStubNode> nodes = new ArrayList<ClientStubNode>(clientToStubsMap.getOrEmpty(machine));
        for (ClientStubNode node : nodes)
        {
            node.removeClientMachine(machine);
            if (node.getClientMachines().isEmpty())
            {
                removeStub(node);
                clientToStubsMap.remove(machine, node);
            }
        }
        allClients.remove(machine);
    }

    @Override
    protected void addClientMachine(Machine machine)
    {
        allClients.add(machine);
    }

    /**
     * The node is created downstream before the links are moved. Stub entries are cleaned link by
     * link through removeClientLink, and membership is dropped last.
     */
    @Override
    protected void moveOutOfClientSet(Machine machine)
    {
        nextFilter.createMachineNode(machine);
        for (CompositeLink link : machine.getOutCompositeLinks())
        {
            if (knownLinks.contains(link))
            {
                removeClientLink(link);
                nextFilter.createLinkEdge(link);
            }
        }
        allClients.remove(machine);
    }
}
