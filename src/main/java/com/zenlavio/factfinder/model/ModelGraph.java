/*
 * Holds the whole network model for one session: machines indexed by IP, agent session, durable ID
 * and VM name, plus host systems, shared-IP groupings, generic metric stores, request ids, alert
 * history and DNS data. Callers keep the indexes consistent through paired add and remove methods;
 * lookups only read the maps. Model-side controllers and the composite filter are transient, so
 * they are rebuilt after deserialization. The static submodel methods temporarily fill
 * machinesToSerialize, linksToSerialize and isSubmodel on the live model, byteify it, and reset
 * those fields in a finally block; writeObject and shouldSerializeMachine read that state while
 * the bytes are produced. stasis freezes every part and then compacts the model for viewing.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.application.AppModel;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.application.ClientAppModel;
import com.zenlavio.factfinder.model.application.ServerAppModel;
import com.zenlavio.factfinder.model.filter.CompositeModelFilter;
import com.zenlavio.factfinder.model.filter.ModelFilter;
import com.zenlavio.factfinder.model.filter.ModelFilterHook;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.model.metric.raw.MetricFactory;
import com.zenlavio.factfinder.model.metric.raw.RegularMetricFactory;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.factfinder.model.policy.OrOverSetPolicy;
import com.zenlavio.factfinder.model.requestmetric.RequestIdManager;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.time.LiveTime;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.ms.rmi.RmiModel;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.IPvX;
import com.zenlavio.util.ProcessUUID;
import com.zenlavio.util.ReflectionUtils;
import com.zenlavio.util.io.BlueSerializable;

import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * This is the Model for a FactFinder session.
 * Really it's for either the viewer or the server.
 */
public class ModelGraph implements BlueSerializable {

    public static final long serialVersionUID = 416993907980360626L;

    /**
     * Milliseconds in ten minutes: 10 * 60 * 1000 = 600000.
     */
    public static final long DefaultTimeWidth = 10 * 60 * 1000;

    /**
     * Transient: readObject gives a deserialized model a new empty list, and the receiving side
     * registers its own controllers.
     */
    private transient ArrayList<ModelSideController> modelSideControllers = new ArrayList<ModelSideController>();

    /**
     * Serves as both the ModelFilter and the ModelFilterHook handed out below. Being transient, it
     * is replaced with an empty composite after deserialization.
     */
    private transient CompositeModelFilter modelFilters = new CompositeModelFilter();
    private transient AppModel appModel; // lazily created

    /**
     * Filled only by addAgentSessionIdMapping, so only machines that had a non-null agent session
     * id at that time appear here. The agent counts and getManagementServerProcess iterate this
     * map, not the machines set.
     */
    private final Map<UUID, Machine> agentSessionIdToMachine = new HashMap<UUID, Machine>();
    /**
     * Keyed by session id independently of agentSessionIdToMachine. A session can have a protocol
     * version recorded before or without a machine mapping.
     */
    private final Map<UUID, byte[]> agentSessionIdToProtocolVersion = new HashMap<UUID, byte[]>();
    /**
     * Each IP maps to exactly one Machine, which may be a SharedIpMachine standing for several
     * machines that claim the same address.
     */
    private final Map<IPv4, Machine> simpleIP4Map = new HashMap<IPv4, Machine>();
    private final Map<String, HostSystem> hostSystemName2Host = new HashMap<String, HostSystem>();
    /**
     * Holds every registered ID. getMachineByDurableID filters this same map down to machines with
     * a durable identity.
     */
    private final Map<String, Machine> IDToMachine = new HashMap<String, Machine>();
    private final HashSet<Machine> machines = new HashSet<Machine>();
    private final HashSet<SharedIpMachine> sharedIPs = new HashSet<SharedIpMachine>();
    private final RequestIdManager requestIdManager;
    private final DomainNameSystem domainNameSystem = new DomainNameSystem();
    private final Map<UUID, GenericMetricStore> genericMetricStoreMap = new HashMap<UUID, GenericMetricStore>();

    private IEventNode lastVMwareEvent;   // the last one, re-sent by serializeToEvents.

    private HashMap<String, Machine> machinesByVmName = new HashMap<String, Machine>();

    /**
     * Collector sessions are only ever added here; nothing shown removes them.
     */
    private final Set<UUID> modelLevelCollectorSessions = new HashSet<UUID>(1); // only expect to see one in practice, but do Sets in general.

    private TimeSelection timeSelection;
    private final MetricFactory metricFactory;

    private final ModelCreationParameters creationParameters;

    private int factFinderPort;
    /**
     * Cleared and refilled as a whole by setFactFinderIPsAndPort. It is read when writing events
     * and when locating the management server process.
     */
    private final Set<IPv4> factFinderIPs = new HashSet<IPv4>();

    /**
     * Receives this model while the object is still being constructed, so the history must not
     * depend on fields assigned later in the constructor.
     */
    private final ModelAlertHistory alertHistory = new ModelAlertHistory(this);

    // Set only while serializing a submodel; null means the full model is written.
    private transient Set<Machine> machinesToSerialize;
    /**
     * Also set only during submodel serialization. When it is null, writeObject sends every
     * composite link.
     */
    private transient Collection<CompositeLink> linksToSerialize;
    private boolean inStasis; // Has it happened yet?
    /**
     * Not transient, so a submodel written while this is true is received with the flag still
     * true. The sender resets it in revertSubmodelSerialization.
     */
    private boolean isSubmodel;
    /**
     * Not transient, so whatever is set here goes out with the next serialization.
     * revertSubmodelSerialization clears it after each submodel is written.
     */
    private Serializable extraSubmodelData;

    public ModelGraph() {
        this(new ModelCreationParameters(), new LiveTime());
    }

    public ModelGraph(HistoricalTime historicalTime) {
        this(new ModelCreationParameters(), historicalTime);
    }

    /**
     * Uses the RegularMetricFactory when no factory is given.
     */
    public ModelGraph(ModelCreationParameters creationParameters, TimeSelection timeSelection) {
        this(creationParameters, timeSelection, new RegularMetricFactory());
    }

    /**
     * The RequestIdManager gets a reference to this graph before construction finishes.
     */
    public ModelGraph(ModelCreationParameters creationParameters, TimeSelection timeSelection, MetricFactory metricFactory) {
        this.timeSelection = timeSelection;
        this.creationParameters = creationParameters;
        this.metricFactory = metricFactory;
        requestIdManager = new RequestIdManager(this);
    }

    public ModelFilter getModelFilter() {
        return modelFilters;
    }

    public ModelFilterHook getModelFilterHook() {
        return modelFilters;
    }

    public Collection<ModelSideController> getModelSideControllers() {
        return BlueCollections.unmodifiableCollection(modelSideControllers);
    }

    /**
     * Duplicate adds are ignored. A newly added controller immediately rebuilds its derived state
     * from the current model.
     */
    public void addModelSideController(ModelSideController controller) {
        if (!modelSideControllers.contains(controller)) {
            modelSideControllers.add(controller);
            controller.recreateDerivedState();
        }
    }

    public void removeModelSideController(ModelSideController controller) {
        modelSideControllers.remove(controller);
    }

    /**
     * Pushes all machines first, then all links, so a filter sees every node before the edges that
     * join them. endBatch runs in finally, so the batch closes even if the filter throws partway
     * through.
     */
    public void sendAllMachinesAndLinksThroughFilter(ModelFilter modelFilter) {
        modelFilter.startBatch();
        try {

            for (Machine machine : getAllMachines()) {
                modelFilter.createMachineNode(machine);
            }
            for (CompositeLink compositeLink : getAllCompositeLinks()) {
                modelFilter.createLinkEdge(compositeLink);
            }

        } finally {
            modelFilter.endBatch();
        }
    }

    // Only machine/host nodes; no edges.
    public void sendAllMachinesThroughFilter(ModelFilter filter) {
        filter.startBatch();
        try {
            for (Machine machine : getAllMachines()) {
                filter.createMachineNode(machine);
            }
        } finally {
            filter.endBatch();
        }
    }

    public MetricFactory getMetricFactory() {
        return metricFactory;
    }

    public boolean isLive() {
        return timeSelection.isLive();
    }

    public TimeSelection getTimeSelection() {
        return timeSelection;
    }

    public void setTimeSelection(TimeSelection timeSelection) {
        this.timeSelection = timeSelection;
    }

    /**
     * Delegates to the current time selection, so the value can change after setTimeSelection.
     */
    public int getTickWidth() {
        return timeSelection.getTickWidth();
    }

    /**
     * Tell the request id manager and alert history about the new tick, so they can wrap up the tick and get ready for the next one.
     */
    public void tick(long tickTimeMillis) {
        getRequestIdManager().tick(tickTimeMillis);
        alertHistory.tick(tickTimeMillis);
    }

    /**
     * Puts the model in stasis: host systems, machines, request ids and alerts are put in stasis,
     * then the model is compacted for viewing.
     */
    public void stasis() {
        // Order matters: every part is put into stasis before inStasis is set, and
        // compactForViewing runs last because it throws unless inStasis is already true.
        for (HostSystem hs : getHostSystemMap().values()) {
            hs.stasis();
        }
        for (Machine machine : machines) {
            machine.stasis();
        }
        requestIdManager.stasis();
        alertHistory.stasis();

        inStasis = true;

        compactForViewing();
    }

    // Drops data not needed for viewing: DNS entries and request ids no machine uses.
    protected void compactForViewing() {
        // Guard that keeps compaction from discarding DNS and request-id data a live model still
        // needs.
        if (!inStasis) throw new IllegalStateException("Can't compactForViewing without being in stasis.");

        domainNameSystem.clear();  // don't need anymore.
        // Collects, across all machines, the request ids still referenced. Any id in the manager
        // that no machine reports is then dropped by retainAll.
        TLongHashSet usedRequestIds = new TLongHashSet();

        for (Machine machine : machines) {
            machine.addAllUsedRequestIds(usedRequestIds);
        }

        requestIdManager.retainAll(usedRequestIds);
    }

    public boolean isInStasis() {
        return inStasis;
    }

    public Machine getMachineByIPv4(int ip) {
        // Converts the raw int through IPv4.get before the lookup, because the map is keyed by
        // IPv4 objects.
        return simpleIP4Map.get(IPv4.get(ip));
    }

    public Machine getMachineByIPv4(IPv4 ip) {
        return simpleIP4Map.get(ip);
    }

    public Map<IPv4, Machine> getIP4Map() {
        return BlueCollections.unmodifiableMap(simpleIP4Map);
    }

    public boolean isSharedIp(IPv4 ip) {
        // An IP with no entry gives false, since null fails instanceof.
        return simpleIP4Map.get(ip) instanceof SharedIpMachine;
    }

    // Mutates the map in place; an ip claimed by two connected machines becomes a SharedIpMachine.
    public void addIPv4s(Machine machineClaimingIps, Set<IPv4> ips) {
        // Handles four cases per IP. A free IP goes to the claimer. An existing SharedIpMachine
        // gains the claimer as a member. A machine whose agent never connected is replaced
        // outright. Otherwise a new SharedIpMachine wraps the old holder and the claimer. For
        // example, A with a connected agent holds X, and B claims X: X ends up mapped to a shared
        // machine with members A and B.
        for (IPv4 ip : ips) {
            Machine machineAtThisIp = simpleIP4Map.get(ip);
            if (machineAtThisIp == null) {
                simpleIP4Map.put(ip, machineClaimingIps);
            } else if (machineAtThisIp instanceof SharedIpMachine) {
                ((SharedIpMachine) machineAtThisIp).addMember(machineClaimingIps);
            } else if (!machineAtThisIp.hasAgentEverConnected()) {
                // make the claiming machine clobber a machine that never had an agent.
                simpleIP4Map.put(ip, machineClaimingIps);
            } else {
                // The new SharedIpMachine is built around this ip, and the map entry is then
                // pointed at it instead of the previous holder.
                SharedIpMachine sharedIp = new SharedIpMachine(this, ip);
                sharedIp.addMember(machineAtThisIp);
                sharedIp.addMember(machineClaimingIps);
                simpleIP4Map.put(ip, sharedIp);
            }
        }
    }

    // Mutates the map in place so we don't end up with orphan SharedIpMachines.
    public void removeIPv4s(Machine machine, Set<IPv4> ips) {
        // Undoes addIPv4s per IP. A direct entry is removed only if it holds exactly this machine.
        // For a shared entry, the machine leaves the group, and if one member remains, that member
        // gets the IP back. For example, with A and B sharing X, removing B maps X to A alone.
        for (IPv4 ip : ips) {
            Machine machineAtThisIp = simpleIP4Map.get(ip);
            // Identity comparison, so a removal from one machine never deletes an entry held by a
            // different machine.
            if (machineAtThisIp == machine) {  // the matching is important here, (not in add)
                simpleIP4Map.remove(ip);
            } else if (machineAtThisIp instanceof SharedIpMachine) {
                SharedIpMachine sm = (SharedIpMachine) machineAtThisIp;
                sm.removeMember(machine);
                if (sm.getMemberCount() == 1) {
                    Machine mainMember = sm.getMembers().iterator().next();
                    simpleIP4Map.put(ip, mainMember);
                    // Emptying the shared machine leaves no SharedIpMachine still listing the
                    // member that now owns the IP directly.
                    sm.removeMember(mainMember); // so the SharedIpMachine is left empty.
                }
            }
        }
    }

    public Machine getMachineByAgentSessionId(UUID sessionId) {
        return agentSessionIdToMachine.get(sessionId);
    }

    /**
     * Machines without an agent session id are skipped silently. A later call with the same id
     * replaces the earlier mapping.
     */
    public void addAgentSessionIdMapping(Machine machine) {
        UUID agentSessionId = machine.getAgentSessionId();
        if (agentSessionId != null) {
            agentSessionIdToMachine.put(agentSessionId, machine);
        }
    }

    /**
     * Removes by the machine's current session id. If that id has changed since it was added, the
     * old entry is left behind.
     */
    public void removeAgentSessionIdMapping(Machine machine) {
        UUID agentSessionId = machine.getAgentSessionId();
        if (agentSessionId != null) {
            agentSessionIdToMachine.remove(agentSessionId);
        }
    }

    public Map<UUID, Machine> getAgentSessionIdToMachineMap() {
        return BlueCollections.unmodifiableMap(agentSessionIdToMachine);
    }

    public byte[] getProtocolVersion(UUID sessionId) {
        return agentSessionIdToProtocolVersion.get(sessionId);
    }

    public void addConnectedAgent(UUID sessionId, byte[] protocolVersion) {
        agentSessionIdToProtocolVersion.put(sessionId, protocolVersion);
    }

    public void removeConnectedAgent(UUID sessionId) {
        agentSessionIdToProtocolVersion.remove(sessionId);
    }

    // we're called when a Machine existing as a placeholder is now getting connected to an Agent.  we'll want to move the links
    // to host real processes rather than placeholders.
    public void consolidateMachines(Machine consolidateMe, Machine intoThis) {
        // Precondition: the target machine must not yet report a connected agent.
        if (intoThis.isAgentConnected()) throw new IllegalStateException("not expecting agent connected just yet");
        // The loop body calls removeThyself on processes and links, which changes the machine's
        // collections. Iterating a copy keeps that from disturbing the loop.
        HashSet<Process> connectedProcesses = new HashSet<Process>(consolidateMe.getAllProcesses()); // avoid concurrent modification
        for (Process currentPlaceholder : connectedProcesses) {
            // A placeholder server process stands in for a listening port. Its incoming
            // client-created links are rebuilt against the exactly matching bound port, faulted in
            // on the real machine, and the originals are then removed.
            if (currentPlaceholder instanceof PlaceholderServerProcess) {
                PlaceholderServerProcess placeholderProc = (PlaceholderServerProcess) currentPlaceholder;
                BoundPort currentPlaceholderPort = placeholderProc.getPlaceholderBoundPort();
                BoundPort newPort = intoThis.faultInExactBoundPort(currentPlaceholderPort.getIpPort());
                {
                    HashSet<CompositeLink> inCopy = new HashSet<CompositeLink>(currentPlaceholderPort.getInCompositeLinks());

                    for (CompositeLink link : inCopy) {
                        ClientCreatedLink originalLink = (ClientCreatedLink) link;
                        // Builds a replacement link copied from the original but attached to the
                        // port on intoThis, before the original link is removed.
                        ClientCreatedLink c = new ClientCreatedLink(originalLink, newPort);
                        originalLink.removeThyself();
                    }
                }
            } else if (currentPlaceholder instanceof PlaceholderClientProcess) {
                HashSet<CompositeLink> outLinksCopied = new HashSet<CompositeLink>(currentPlaceholder.getOutCompositeLinks());
                for (CompositeLink link : outLinksCopied) {
                    ServerCreatedLink serverCreatedLink = (ServerCreatedLink) link; // we know we have a PlaceholderClientProcess,
                    // so all the links are by definition server created.
                    BoundPort port = serverCreatedLink.getBoundPort();
                    IPvX client = serverCreatedLink.getClientIP();
                    serverCreatedLink.removeThyself();
                    PlaceholderClientProcess placeholderClientProcess = null;
                    // Must come after removeThyself: createLinkIfNecessary would otherwise find
                    // the existing link and create nothing.
                    port.createLinkIfNecessary(client, intoThis); // after the old one's removed, so it can be recreated.

                }
            } else {
                // Any non-placeholder process aborts consolidation, even if earlier processes in
                // the loop have already been moved.
                throw new IllegalStateException("Can only consolidate Machines with Placeholder processes");
            }
            // Each placeholder process is removed once its links are moved. The emptied machine
            // itself is removed after the loop.
            currentPlaceholder.removeThyself();
        }
        consolidateMe.removeThyself();
    }

    public Set<Machine> getAllMachines() {
        return BlueCollections.unmodifiableSet(machines);
    }

    public Map<String, HostSystem> getHostSystemMap() {
        return BlueCollections.unmodifiableMap(hostSystemName2Host);
    }

    /**
     * Builds a fresh set on each call by unioning every machine's links, so a link reachable from
     * both its client and server machine is held once. The cost grows with the total number of
     * links.
     */
    public Set<CompositeLink> getAllCompositeLinks() {
        final HashSet<CompositeLink> result = new HashSet();

        for (Machine machine : machines) {
            result.addAll(machine.getAllCompositeLinks());
        }
        return result;
    }

    /**
     * The non-transient fields are written first, then one link collection: the submodel's chosen
     * links if one is being serialized, otherwise all links.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        Collection<CompositeLink> toSend;

        // linksToSerialize is only set while a submodel is being serialized.
        if (linksToSerialize == null)
            toSend = getAllCompositeLinks();
        else
            toSend = linksToSerialize;
        out.writeObject(toSend);
        // the receiving end will refill modelSideControllers.
    }

    /**
     * Restores the transient controller list and filter, which default deserialization leaves
     * null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        modelSideControllers = new ArrayList<ModelSideController>();
        modelFilters = new CompositeModelFilter(); // transient, so recreate it here.

        @SuppressWarnings("unused")
        Collection<CompositeLink> links = (Collection) in.readObject();
    }

    /**
     * A non-live model is returned as is, not copied, so callers may receive this same instance.
     */
    public ModelGraph makeHistoricalCopyOfLiveIfNecessary() throws Exception {
        if (timeSelection.isLive()) {
            return makeHistoricalCopyOfLive();
        }
        return this;
    }

    public ModelGraph makeHistoricalCopyOfLive() throws Exception {
        // Only the copy's time selection is replaced with a historical one; the original keeps its
        // live selection.
        ModelGraph modelCopy = ReflectionUtils.copyModelGraph(this);
        modelCopy.timeSelection = getTimeSelection().makeHistorical();

        return modelCopy;
    }

    public void addMachine(Machine machine) {
        machines.add(machine);
    }

    public void removeMachine(Machine machine) {
        machines.remove(machine);
    }

    public void addSharedIp(SharedIpMachine sharedIp) {
        sharedIPs.add(sharedIp);
    }

    public void removeSharedIp(SharedIpMachine sharedIp) {
        sharedIPs.remove(sharedIp);
    }

    public Set<SharedIpMachine> getSharedIps() {
        return BlueCollections.unmodifiableSet(sharedIPs);
    }

    public void markDirty() {
        // Each controller is called in its own try, so an exception from one is logged and the
        // remaining controllers are still marked.
        for (ModelSideController controller : getModelSideControllers()) {
            try {
                controller.markLayoutDirty();
            } catch (Exception e) {
                Globals.Log.error("ModelSideController dispatch error: " + e, e);
            }
        }
    }

    public void markEverythingDirtyAndReapplyRules() {
        ModelFilter modelFilter = getModelFilter();
        try {
            modelFilter.startBatch();
            // Iterates a snapshot array, so changes to the machines set during the per-machine
            // calls do not affect this loop.
            Machine[] machineSnapshot = getAllMachines().toArray(new Machine[machines.size()]);
            for (Machine machine : machineSnapshot) {
                machine.markEverythingDirtyAndReapplyRules();
            }
            // Controllers rebuild derived state only after every machine has been re-marked. The
            // whole pass runs inside one filter batch, ended in finally.
            for (ModelSideController controller : getModelSideControllers()) {
                controller.recreateDerivedState();
            }
        } finally {
            modelFilter.endBatch();
        }
    }

    public void createHostSystem(HostSystem hostSystem) {
        // Keyed by name, so a second host system with the same name replaces the first. Removal is
        // also by name.
        hostSystemName2Host.put(hostSystem.getName(), hostSystem);
    }

    public void removeHostSystem(HostSystem hostSystem) {
        hostSystemName2Host.remove(hostSystem.getName());
    }

    public Machine getMachineByDurableID(String durableID) {
        // null unless the machine found has a durable identity.
        Machine machine = IDToMachine.get(durableID);
        // An ID that maps to a machine without a durable identity gives null here, while
        // getMachineByID would still return that machine.
        return (machine == null || !machine.hasDurableIdentity()) ?
                null : machine;
    }

    public Machine getMachineByID(String machineID) {
        return IDToMachine.get(machineID);
    }

    public void removeMachineID(String ID) {
        IDToMachine.remove(ID);
    }

    public void addMachineID(String ID, Machine machine) {
        IDToMachine.put(ID, machine);
    }

    /**
     * Replaces the whole IP set rather than merging it. A port of 0 makes
     * getManagementServerProcess return null.
     */
    public void setFactFinderIPsAndPort(Set<IPv4> localIPs, int factFinderPort) {
        factFinderIPs.clear();
        factFinderIPs.addAll(localIPs);
        this.factFinderPort = factFinderPort;
    }

    public void serializeToEvents(long timeMillis, ZenlaVioEventListener listener) {
        // All model-level events are sent under this process's UUID. AgentConnected events instead
        // use each agent's session UUID.
        UUID id = ProcessUUID.get();

        EventNode node = new EventNode();
        node.addStringData("Type", "FactFinderInformation");

        node.addIntData("Port", factFinderPort);

        // Keys are numbered in set iteration order, so two IPs become LocalIPv4.0 and LocalIPv4.1.
        // Which IP receives which index is not fixed.
        int i = 0;
        for (final IPv4 ip : factFinderIPs) {
            node.addIntData(("LocalIPv4." + i++).intern(), ip.getInt());
        }

        listener.eventsHappened(EventBundle.singleton(id, node, timeMillis));

        // One AgentConnected event per recorded session, carrying the protocol bytes stored by
        // addConnectedAgent.
        for (final Map.Entry<UUID, byte[]> entry : agentSessionIdToProtocolVersion.entrySet()) {
            EventNode node2 = new EventNode();
            node2.addStringData("Type", "AgentConnected");
            node2.addByteData("ZenlaVioProtocolVersion", entry.getValue());

            listener.eventsHappened(EventBundle.singleton(entry.getKey(), node2, timeMillis));
        }

        // Absent until setLastVMwareEvent is called; only the most recent node is kept and resent.
        if (lastVMwareEvent != null) {
            listener.eventsHappened(EventBundle.singleton(id, lastVMwareEvent, timeMillis));
        }

        // Other non-Machine-centric stuff.
        requestIdManager.serializeToEvents(id, timeMillis, listener);
        // Machine-centric stuff.
        for (Machine machine : getAllMachines()) {
            // Events are sent in a set order: FactFinder info, agents, VMware, request ids,
            // machines, alerts, then DNS.
            machine.serializeToEvents(timeMillis, listener);
        }

        alertHistory.serializeToEvents(id, listener, timeMillis); // after the Machines.

        domainNameSystem.serializeToEvents(id, timeMillis, listener);
    }

    public void addModelLevelCollectorSession(UUID collectorSession) {
        modelLevelCollectorSessions.add(collectorSession);
    }

    public Set<UUID> getAllModelLevelCollectorSessions() {
        return BlueCollections.unmodifiableSet(modelLevelCollectorSessions);
    }

    public void setLastVMwareEvent(IEventNode node) {
        lastVMwareEvent = node;
    }

    public void clearAllVmAndHostNames() {
        // Clears the name index and each machine's own VM state together, so the two cannot
        // disagree afterward.
        machinesByVmName.clear();
        for (Machine machine : machines) {
            machine.clearVMState();
        }
    }

    public void removeVMNameForMachine(String oldVmName, Machine oldMachine) {
        if (oldVmName != null) {
            // The name is removed even when it pointed to a different machine. The mismatch is
            // only logged.
            Machine removedMachine = machinesByVmName.remove(oldVmName);
            if (removedMachine != oldMachine) {
                Globals.Log.warn("old machine named '" + oldVmName + "' did not match deleted one ("
                                                         + ObjectUtils.toString(removedMachine) + ")");
            }
        }
    }

    public void setVMNameForMachine(Machine machine, String name) {
        // A name already in use is reassigned to this machine without any check.
        machinesByVmName.put(name, machine);
    }

    public Machine getMachineByVMName(String vmName) {
        return machinesByVmName.get(vmName);
    }

    public Set<Machine> getMachinesByPolicies(Set<ModelElementMatchingPolicy<Machine>> policies) {
        // Scans over all Machines.
        Set<Machine> result = new HashSet<Machine>();
        // A machine is included if any one of the given policies matches it.
        OrOverSetPolicy<Machine> orOverPolicies = new OrOverSetPolicy<Machine>(policies);
        for (Machine m : machines) {
            if (orOverPolicies.matches(m)) result.add(m);
        }
        return result;
    }

    public Machine findMachineByPolicy(ModelElementMatchingPolicy<Machine> policy) {
        // Returns the first match in HashSet iteration order. When several machines match, which
        // one comes back is not defined.
        for (Machine m : machines) {
            if (policy.matches(m)) return m;
        }
        return null;
    }

    public String getRequestPattern(long zenlaVioId) {
        return requestIdManager.get(zenlaVioId);
    }

    public RequestIdManager getRequestIdManager() {
        return requestIdManager;
    }

    public void setRequestPattern(final long zenlaVioId, String requestPattern) {
        requestIdManager.setRequestPattern(zenlaVioId, requestPattern);
    }

    /**
     * Logs every machine with its processes, each process's out links and bound ports, and each
     * bound port's in links and processes. It then logs every link with its client and bound port.
     */
    public void debug_dumpDetails(Logger logger, Priority priority) {
        logger.log(priority, "====Machines===");
        for (Machine machine : getAllMachines()) {
            logger.log(priority, "Machine " + machine + " connected=" + machine.isAgentConnected()
                    + " FullVolume=" + machine.isAgentFullVolume());

            for (Process process : machine.getAllProcesses()) {
                logger.log(priority, "    Process " + processDetailString(process));
                for (CompositeLink link : process.getOutCompositeLinks()) {
                    logger.log(priority, "        Out link " + link);
                }
                for (BoundPort port : process.getBoundPorts()) {
                    logger.log(priority, "        Bound port " + port);
                }
            }

            for (BoundPort port : machine.getAllBoundPorts()) {
                logger.log(priority, "    Bound port " + port);

                for (CompositeLink link : port.getInCompositeLinks()) {
                    logger.log(priority, "        In link " + link);
                }

                logger.log(priority, "        Binding process " + processDetailString(port.getBindingProcess()));
                for (Process accepting : port.getAcceptingProcesses()) {
                    logger.log(priority, "        Accepting process " + processDetailString(accepting));
                }
            }
        }

        logger.log(priority, "====Links===");
        for (CompositeLink compositeLink : getAllCompositeLinks()) {
            // The identity hash code tells apart distinct link objects that print the same.
            logger.log(priority, "Link " + compositeLink + " (" + System.identityHashCode(compositeLink) + ")");
            logger.log(priority, "    Client " + compositeLink.getClient().getName());
            logger.log(priority, "    Bound port " + compositeLink.getBoundPort());
        }
    }

    private String processDetailString(Process process) {
        return "name=" + process.getName() +
                " FFpid=" + process.getFFPid() +
                " processName=" + process.getExecutableName() +
                " groupName as seen by policy=" + process.getGroup().getName();
    }

    public void debug_dumpContents(Logger logger, Priority priority) {
        logger.log(priority, "Machines:\n\t" + StringUtils.join(getAllMachines(), "\n\t"));
        logger.log(priority, "Links:\n\t" + StringUtils.join(getAllCompositeLinks(), "\n\t"));
    }

    public ModelAlertHistory getAlertHistory() {
        return alertHistory;
    }

    /**
     * Counts only machines reachable through agent session ids whose agent is definitely
     * connected, not all machines.
     */
    public int getNumConnectedAgents() {
        int agents = 0;
        for (final Map.Entry<UUID, Machine> e : agentSessionIdToMachine.entrySet()) {
            if (e.getValue().isAgentDefinitelyConnected()) agents++;
        }
        return agents;
    }

    /**
     * Same population as getNumConnectedAgents, further limited to agents in full-volume mode.
     */
    public int getNumFullVolumeAgents() {
        int agents = 0;
        for (final Map.Entry<UUID, Machine> e : agentSessionIdToMachine.entrySet()) {
            final Machine m = e.getValue();
            if (m.isAgentDefinitelyConnected() && m.isAgentFullVolume()) agents++;
        }
        return agents;
    }

    public HashSet<UUID> getCurrentFullVolumeAgentSessions() {
        // Passes null as minVersion; what that means is decided by isCollectorVersionAtLeast.
        return getCurrentFullVolumeAgentSessions(null);
    }

    /**
     * Gathers session ids of machines whose agent is definitely connected, runs at full volume,
     * and meets the collector version check.
     */
    public HashSet<UUID> getCurrentFullVolumeAgentSessions(String minVersion) {
        HashSet<UUID> sessionIds = new HashSet<UUID>();
        for (Machine machine : getAgentSessionIdToMachineMap().values()) {
            if (machine.isAgentDefinitelyConnected() &&
                    machine.isAgentFullVolume() &&
                    machine.isCollectorVersionAtLeast(minVersion)) {
                sessionIds.add(machine.getAgentSessionId());
            }
        }
        return sessionIds;
    }

    public ModelCreationParameters getModelCreationParameters() {
        return creationParameters;
    }

    public AppModel getAppModel() {
        // Built on first use because the field is transient; after deserialization a new one is
        // created on the next call. The server or client variant is chosen by Globals.isMs().
        if (appModel == null)
            appModel = Globals.isMs() ?
                    new ServerAppModel(this) :
                    new ClientAppModel(this);
        return appModel;
    }

    public boolean isSubmodel() {
        return isSubmodel;
    }

    public boolean isFullModel() {
        return !isSubmodel;
    }

    public static byte[] serializeMachineFullDetailsSubmodel(Machine machine) throws IOException {
        // Works on the machine's own live model, not a copy. The submodel fields stay set only
        // until the finally block resets them.
        ModelGraph modelGraph = machine.getModelGraph();
        Set<Machine> submodelMachines = null;
        Collection<CompositeLink> links = null;

        try {

            modelGraph.isSubmodel = true;
            modelGraph.machinesToSerialize = new HashSet<Machine>();
            modelGraph.machinesToSerialize.add(machine);
            // Links included: all of the machine's own links, plus all links of any
            // SharedIpMachine client. Machines included: the machine, its neighbors on both sides,
            // and the clients of those shared-IP neighbors. For example, a machine with one out
            // link to server S and one in link from a shared IP with member clients P and Q yields
            // the machine, S, the shared IP, P and Q.
            modelGraph.linksToSerialize = new HashSet<CompositeLink>(machine.getAllCompositeLinks());

            // include the machines at the other end of each in and out link.
            for (CompositeLink stuff : machine.getOutCompositeLinks()) {
                modelGraph.machinesToSerialize.add(stuff.getServerMachine());
            }
            for (CompositeLink stuff : machine.getInCompositeLinks()) {
                Machine theirMachine = stuff.getClientMachine();
                modelGraph.machinesToSerialize.add(theirMachine);
                if (theirMachine instanceof SharedIpMachine) {
                    // expand around Shared Ip Machines as well.
                    modelGraph.linksToSerialize.addAll(theirMachine.getAllCompositeLinks());
                    for (CompositeLink compositeLink : theirMachine.getInCompositeLinks()) {
                        modelGraph.machinesToSerialize.add(compositeLink.getClientMachine());
                    }
                }
            }

            // writeObject and shouldSerializeMachine read the submodel fields while this byteifies
            // the model, so the fields must be set beforehand.
            return RmiModel.byteifyModelGraph(modelGraph);

        } finally {
            modelGraph.revertSubmodelSerialization();
        }
    }

    /**
     * Serializes exactly the application's machines and links, without adding neighbors the way
     * the other submodel methods do.
     */
    public static byte[] serializeAppSubmodel(Application application) throws IOException {
        ModelGraph modelGraph = application.getModelGraph();

        try {
            modelGraph.isSubmodel = true;


            modelGraph.machinesToSerialize = new HashSet(application.getAppContents().getAllMachinesInApp());
            modelGraph.linksToSerialize = new HashSet(application.getAppContents().getAllLinksInApp());

            return RmiModel.byteifyModelGraph(modelGraph);

        } finally {
            modelGraph.revertSubmodelSerialization();
        }
    }

    public static byte[] serializeCorrelatronSubmodel(Application application) throws IOException {
        ModelGraph modelGraph = application.getModelGraph();

        try {

            // Copied first so that adding neighbors to machinesToSerialize below does not extend
            // the loop over the app's machines.
            Set<Machine> machinesInApp = new HashSet(application.getAppContents().getAllMachinesInApp());


            modelGraph.isSubmodel = true;
            modelGraph.machinesToSerialize = new HashSet<Machine>(machinesInApp);

            // include all links of the app's machines and the machines at the other end of them.
            {
                modelGraph.linksToSerialize = new HashSet<CompositeLink>();
                for (Machine machine : machinesInApp) {
                    modelGraph.linksToSerialize.addAll(machine.getAllCompositeLinks());
                    for (CompositeLink stuff : machine.getInCompositeLinks()) {
                        modelGraph.machinesToSerialize.add(stuff.getClientMachine());
                    }
                    for (CompositeLink stuff : machine.getOutCompositeLinks()) {
                        modelGraph.machinesToSerialize.add(stuff.getServerMachine());
                    }
                }
            }

            return RmiModel.byteifyModelGraph(modelGraph);

        } finally {
            modelGraph.revertSubmodelSerialization();
        }
    }

    /**
     * Called during byteifying to decide which machines go into the stream.
     */
    public boolean shouldSerializeMachine(Machine machine) {
        // this should work when we are serializing a full model, since machinesToSerialize will be null then.
        return machinesToSerialize == null || machinesToSerialize.contains(machine);
    }

    public void setExtraSubmodelData(Serializable extraDataToSerializeIfCollectionCorrelatron) {
        extraSubmodelData = extraDataToSerializeIfCollectionCorrelatron;
    }

    public Serializable getExtraSubmodelData() {
        return extraSubmodelData;
    }

    /**
     * Resets all four fields, so a later full serialization writes every machine and link and is
     * not flagged as a submodel.
     */
    private void revertSubmodelSerialization() {
        machinesToSerialize = null;
        linksToSerialize = null;
        isSubmodel = false;
        extraSubmodelData = null;
    }

    public DomainNameSystem getDomainNameSystem() {
        return domainNameSystem;
    }

    public GenericMetricStore findGenericMetricStore(UUID sessionId) {
        return genericMetricStoreMap.get(sessionId);
    }

    public void addGenericMetricStore(UUID sessionId, GenericMetricStore store) {
        // The new store always replaces the old one. A warning is logged only when a different,
        // non-null store was already registered under this id.
        GenericMetricStore oldStore = genericMetricStoreMap.put(sessionId, store);
        if (oldStore != store && oldStore != null) {
            Globals.Log.warn("Already had a different GenericMetricStore with this GUID " + sessionId);
        }
    }

    public void removeGenericMetric(UUID sessionId, GenericMetricStore store) {
        // Removes only if the registered store is this exact instance. Otherwise, including when
        // nothing is registered, the map is left alone and a warning is logged.
        GenericMetricStore oldStore = genericMetricStoreMap.get(sessionId);
        if (oldStore == store) {
            genericMetricStoreMap.remove(sessionId);
        } else {
            Globals.Log.warn("Attempted to remove a GenericMetricStore that didn't match what should have been removed " + sessionId);
        }

    }

    public boolean shouldInsertRequestMetricZeroes() {
        return true;
    }


    public ProcessPool getManagementServerProcess() {

        // We'd like a machine whose IPs include all these local ips.

        if (factFinderIPs == null || factFinderIPs.isEmpty() || factFinderPort == 0) return null;

        // Only machines with an agent session are searched. A machine must hold every FactFinder
        // IP, and the first ZenlaVio pool listening on the port wins.
        for (final Machine machine : agentSessionIdToMachine.values()) {
            // For example, with FactFinder IPs {A, B} and port 9000, a machine with IPs {A, B, C}
            // and a ZenlaVio pool listening on 9000 without a bound IP is a match.
            if (machine.getIPv4s().containsAll(factFinderIPs)) {
                for (ProcessPool pool : machine.getAllProcessPools()) {
                    if (pool.isZenlaVioProduct() && pool.getPortsWithoutIPs().contains(factFinderPort)) {
                        return pool;
                    }
                }
            }
        }
        return null;
    }

    public Set<Machine> getCollectorMachinesInApps(Set<ApplicationPolicy> allowableApplications) {

        // A local set shadowing the machines field. It gathers the union across all allowed
        // applications, so a machine in several apps is included once.
        Set<Machine> machines = new HashSet();
        for (ApplicationPolicy appPolicy : allowableApplications) {
            // Calls findOrCreateApplication for each policy, then keeps only machines whose agent
            // has connected in recent memory.
            Application app = getAppModel().findOrCreateApplication(appPolicy);
            for (Machine machine : (app.getAppContents().getAllMachinesInApp())) {
                if (machine.hasAgentConnectedInRecentMemory()) machines.add(machine);
            }
        }

        return machines;
    }
}
