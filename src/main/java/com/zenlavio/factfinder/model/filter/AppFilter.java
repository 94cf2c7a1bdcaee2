/*
 * Decides which machines, processes, bound ports and links belong to one application view, and
 * passes only those on to the next filter in the chain. Model events update the sets of root and
 * policy-included processes and then call gc(), which is a mark-and-sweep. It marks every in-app
 * entry FALSE, walks backwards from the roots and forwards from the roots and included processes,
 * marking what it reaches TRUE. It then drops unmarked entries and sends the differences to the
 * next filter. The forward walk can instead follow transaction causality, and startBatch/endBatch
 * postpone gc until the outermost batch closes.
 */
package com.zenlavio.factfinder.model.filter;

import static com.zenlavio.ms.server.Globals.Log;
import static com.zenlavio.util.BlueCollections.EMPTY_SET;
import static com.zenlavio.util.BlueCollections.unmodifiableCollection;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.ProcessPoolIpPort;
import com.zenlavio.factfinder.model.application.AppContents;
import com.zenlavio.factfinder.model.application.AppListConfiguration;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ServerRequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;
import com.zenlavio.factfinder.model.policy.TraceApplicationPolicy;
import com.zenlavio.factfinder.model.policy.TransactionApplicationPolicy;
import com.zenlavio.factfinder.model.tx.MutableOutputCausality;
import com.zenlavio.factfinder.model.tx.OutputCausality;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.trace.TraceViewerUtils;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.MapToSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

/**
 * Acts both as a link in the filter chain and as the queryable record of the current app contents;
 * the membership maps below are the shared state that every event handler and query reads.
 */
public class AppFilter implements ModelFilter, AppContents
{
    /**
     * Read once when the class loads; when true, the causality-guided traversal prints its input
     * and output transactions to standard output.
     */
    public static final boolean FbsDebugLogging = Globals.getConfigBoolean("factfinder.fbs.debug", false);

    /**
     * The factory method that creates an AppFilter.
     */
    public static AppFilter createAppFilter(CompositeModelFilter filter, ApplicationPolicy appPolicy, AppListConfiguration appListConfig)
    {
        // Both the inclusion and the exclusion policies are derived from the app list
        // configuration relative to this app's root policy, so they stay consistent with whatever
        // root policy the app uses.
        ApplicationRootPolicy rootsPolicy = appPolicy.getRootProcessPolicy();
        return new AppFilter(filter,
                             appPolicy,
                             appListConfig.getPolicyForAllInclusions(rootsPolicy),
                             appListConfig.getPolicyForAllExclusions(rootsPolicy));
    }

    /////////////////////////////////////////////////////////////////
    //                Construction
    /////////////////////////////////////////////////////////////////

    /**
     * The next filter in the chain.
     */
    private final ModelFilter next;

    /**
     * A policy that identifies processes to be included in the app.
     */
    private final ModelElementMatchingPolicy<Process> includedProcessesPolicy;

    /**
     * A policy that identifies processes to be excluded from the app.
     */
    private final ModelElementMatchingPolicy<Process> excludedProcessesPolicy;

    /**
     * Constructs AppFilter.
     */
    public AppFilter(ModelFilter next,
                     ApplicationPolicy appPolicy,
                     ModelElementMatchingPolicy<Process> includedProcessesPolicy,
                     ModelElementMatchingPolicy<Process> excludedProcessesPolicy)
    {
        this.next = next;
        this.appPolicy = appPolicy;
        this.includedProcessesPolicy = includedProcessesPolicy;
        this.excludedProcessesPolicy = excludedProcessesPolicy;

        // The non-transactional visibility starts at the policy default and can later be toggled
        // through setShowNonTransactionalComponents.
        showNonTransactionalComponents = appPolicy.showNonTransactionalComponentsByDefault();
    }

    /**
     * Copies the given filter, replacing its exclusion policy.
     */
    public AppFilter(AppFilter original, ModelElementMatchingPolicy<Process> excludePolicy)
    {
        // Only the policies and the next filter are copied; membership state starts empty and the
        // non-transactional setting goes back to the policy default rather than the original's
        // current value.
        this(original.next, original.appPolicy, original.includedProcessesPolicy, excludePolicy);
    }

    /////////////////////////////////////////////////////////////////
    //                ModelFilter contract
    ///////////////////////////////////////////////////////////////// 

    public void createLinkEdge(CompositeLink link) 
    {
        // A new link can make a root or included process visible on either end, or extend the app
        // through a client or port that is already in it; each of these cases ends in gc, and only
        // a link already in the app is forwarded directly.
        Process client = link.getClient();
        BoundPort bp = link.getBoundPort();
        boolean didGC = false;

        // Register any new roots or included processes on either end of the link first.
        if (checkRootOrIncluded(client))
            didGC = true;
        // A server process only counts when it is traversable both as a process and on this
        // particular bound port, matching the test the forward walk uses.
        for (Process candidate : bp.getAcceptingProcesses())
            if (isTraversable(candidate) && isTraversable(bp, candidate) && checkRootOrIncluded(candidate))
                didGC = true;

        // gc runs at most once for all the new roots found above, so the contains checks below see
        // recomputed membership.
        if (didGC)
            gc();

        // A link already marked in the app is forwarded; the other two branches recompute because
        // the backward walk reaches a new link from its port, and the forward walk reaches it from
        // its client.
        if (contains(link))
        {
            next.createLinkEdge(link);
        }
        else if (isTraversable(client) && contains(bp))
        {
            // The port is already in the app, so the backward walk will now follow this inbound
            // link to its traversable client.
            gc();
        }
        else if (processesInApp.containsKey(client))
        {
            // The client is in the app, so the forward walk from it may now reach this link and
            // its servers.
            gc();
        }
    }

    private boolean checkRootOrIncluded(Process candidate)
    {
        // Root matching is tested first, so a process matching both policies is recorded only as a
        // root. The method returns true whenever a policy matches, even if the process was already
        // registered, so callers recompute each time.
        if (appPolicy.getRootProcessPolicy().matches(candidate))
        {
            roots.put(candidate, Boolean.TRUE);
            return true;
        }

        if (includedProcessesPolicy.matches(candidate))
        {
            includedByPolicy.put(candidate, Boolean.TRUE);
            return true;
        }

        return false;
    }

    public void removeLinkEdge(CompositeLink link)
    {
        // Links outside the app were never forwarded, so their removal is ignored; otherwise the
        // removal is forwarded and membership recomputed, because the link may have been the only
        // path to other entries.
        if (contains(link))
        {
            next.removeLinkEdge(link);
            gc();
        }
    }

    public void createMachineNode(Machine machine)
    {
        // The machine itself is not forwarded here; it reaches the next filter only through gc, if
        // the traversal marks it.
        boolean wantGC = false;
        for (Process process : machine.getAllProcesses())
            wantGC |= checkRootOrIncluded(process);

        if (wantGC)
            gc();
    }

    public void removeMachineNode(Machine machine)
    {
        // Processes on the removed machine are dropped from both seed sets before gc, so they
        // cannot restart a traversal.
        if (contains(machine))
        {
            next.removeMachineNode(machine);
            for (Process proc : machine.getAllProcesses())
            {
                roots.remove(proc);
                includedByPolicy.remove(proc);
            }
            gc();
        }
    }

    public void associateProcessWithPort(BoundPort bp, Process proc)
    {
        // This first gc registers any new root or included process before the membership tests
        // below.
        if (checkRootOrIncluded(proc))
            gc();

        // A port or process already in the app can change what either walk reaches, so membership
        // is recomputed at once.
        if (contains(bp) || contains(proc))
        {
            gc();
            return;
        }

        /*
         * If the port has a single accepting process, or not all of its accepting processes are traversable,
         * recompute the app contents when one of its inbound links comes from a client already in the app.
         */
        Set<Process> boundPorts = bp.getAcceptingProcesses();
        // Example: a port with three accepting processes, of which two are traversable, gives 3 !=
        // 2 and the inbound links are checked; with three processes that are all traversable the
        // check is skipped.
        if (boundPorts.size() == 1 || (boundPorts.size() != countTraversableServerProcesses(bp)))
        {
            for (CompositeLink link : bp.getInCompositeLinks())
            {
                if (contains(link.getClient()))
                {
                    gc();
                    return;
                }
            }
        }
    }

    public void dissociateProcessFromPort(BoundPort bp, Process proc)
    {
        // Dissociation does not trigger a recomputation of the app contents.
    }

    public void propertyMapChanged(Process process, Set<String> props)
    {
        // The property change is forwarded before any recomputation, so the next filter already
        // holds the new properties when gc sends it updates.
        next.propertyMapChanged(process, props);

        // The root set is kept in step with the current properties: a process that starts or stops
        // matching the root policy is added or removed, and the app is recomputed.
        boolean matches = appPolicy.getRootProcessPolicy().matches(process);
        if (matches != roots.containsKey(process))
        {
            if (matches)
                roots.put(process, Boolean.TRUE);
            else
                roots.remove(process);
            gc();
        }
        else if (contains(process) && props != null
                 && (props.contains("TransactionalPorts") || props.contains("NonTransactionalPorts")))
        {
            // For a process already in the app, a change to either of these two properties also
            // triggers a recomputation.
            gc();
        }
    }

    public void debug_gc() { gc(); }

    private boolean isFBSTransactionalApp()
    {
        // Causality-guided traversal is used only when the policy is transaction-based and its
        // finder is a ServerRequestMetricFieldsFinder; every other policy uses the plain forward
        // walk.
        return appPolicy instanceof TransactionApplicationPolicy && 
            ((TransactionApplicationPolicy) appPolicy).getFinder() instanceof ServerRequestMetricFieldsFinder;
    }

    /**
     * Delivers the app contents to the next filter for rendering.
     */
    private void gc()
    {
        // Inside a batch the work is only flagged; endBatch runs it once the outermost batch
        // closes.
        if (batch > 0)
        {
            gcNeeded = true;
            return;
        }

        // The flag is cleared before the work, so a request that arrives during this run is not
        // lost to a later reset.
        gcNeeded = false;

        // Seeds that were removed from the model or no longer match their policy are dropped
        // before the walks start, because both walks start from these sets.
        reconsiderItemsMatchingPolicy(roots.keySet(), appPolicy.getRootProcessPolicy());
        reconsiderItemsMatchingPolicy(includedByPolicy.keySet(), includedProcessesPolicy);

        // Mark phase setup: every current entry becomes FALSE, and the walks set TRUE on what they
        // still reach. An entry that stays FALSE is removed afterwards.
        falsify(leftMachinesInApp);
        falsify(rightMachinesInApp);
        falsify(linksInApp);
        falsify(processesInApp);
        falsify(bpsInApp);

        // These collect only entries whose put returned null, meaning they were absent before this
        // run, not merely re-marked from FALSE.
        Collection<Machine> cNewLeftMachines = new HashSet<Machine>(1);
        Collection<Machine> cNewRightMachines = new HashSet<Machine>(1);
        Collection<CompositeLink> cNewLinks = new HashSet<CompositeLink>(1);

        // The backward walk runs first, so both walks share processesInApp, bpsInApp and
        // linksInApp, while each keeps its own machine map.
        markToTheLeft(cNewLeftMachines, cNewLinks);
        markToTheRight(cNewRightMachines, cNewLinks);

        // Sweep: the keys removed from the machine and link maps are kept so that the next filter
        // can be told; port and process removals are local only.
        Iterable<Machine> leftRemoved = removeAndReturnFalses(leftMachinesInApp);
        Iterable<Machine> rightRemoved = removeAndReturnFalses(rightMachinesInApp);
        Iterable<CompositeLink> linksRemoved = removeAndReturnFalses(linksInApp);
        removeFalses(bpsInApp);
        removeFalses(processesInApp);

        /*
         * Update the filter for newly added entries, but don't add a machine twice.
         */
        for (Machine newLeft : cNewLeftMachines)
        {
            // Example: a machine new on both sides is created here, and the right loop then skips
            // it because it is now in leftMachinesInApp. A machine that is new on the left but was
            // already on the right is skipped, since the next filter already has it.
            if (!rightMachinesInApp.containsKey(newLeft) || cNewRightMachines.contains(newLeft))
                next.createMachineNode(newLeft);
        }
        for (Machine newRight : cNewRightMachines)
        {
            // Machines were created before links above, so the next filter has both end machines
            // when each link edge arrives.
            if (!leftMachinesInApp.containsKey(newRight))
                next.createMachineNode(newRight);
        }
        for (CompositeLink newLink : cNewLinks)
            next.createLinkEdge(newLink);

        /*
         * Remove entries that no longer are in the app, again don't remove a machine twice.
         */
        for (CompositeLink l : linksRemoved)
            next.removeLinkEdge(l);

        // Links were removed before machines, and a machine still on the other side stays with the
        // next filter.
        for (Machine m : leftRemoved)
        {
            if (!rightMachinesInApp.containsKey(m))
                next.removeMachineNode(m);
        }

        for (Machine m : rightRemoved)
        {
            if (!leftMachinesInApp.containsKey(m))
                next.removeMachineNode(m);
        }
    }

    private <T> Iterable<T> removeAndReturnFalses(Map<T, Boolean> map)
    {
        // A list is returned because the map entries are removed while iterating and the caller
        // still needs the keys afterwards.
        List<T> removedKeys = new ArrayList<T>();
        for (Iterator<Entry<T, Boolean>> it = map.entrySet().iterator(); it.hasNext();)
        {
            Entry<T, Boolean> entry = it.next();
            // The values are always TRUE or FALSE, since only falsify and the walks write them, so
            // unboxing cannot meet null.
            if (!entry.getValue())
            {
                removedKeys.add(entry.getKey());
                it.remove();
            }
        }
        return removedKeys;
    }

    private <T> void removeFalses(Map<T, Boolean> map)
    {
        for (Iterator<Entry<T, Boolean>> it = map.entrySet().iterator(); it.hasNext();)
        {
            Entry<T, Boolean> entry = it.next();
            if (!entry.getValue())
            {
                it.remove();
            }
        }
    }

    private <T> void falsify(Map<T, Boolean> map)
    {
        // Setting values through the entries leaves the key set unchanged, so the sweep can tell
        // re-marked entries from stale ones.
        for (Entry<T, Boolean> entry : map.entrySet())
            entry.setValue(FALSE);
    }

    private static void reconsiderItemsMatchingPolicy(Set<Process> items, ModelElementMatchingPolicy<Process> be)
    {
        // Removing through the key set iterator also removes the entry from the backing map.
        for (Iterator<Process> p = items.iterator(); p.hasNext();)
        {
            Process process = p.next();
            if (process.isRemoved() || !be.matches(process))
                p.remove();
        }
    }

    /**
     * The UI specifies roots for the application to be displayed. Here we go in the left
     * direction - backwards through the application's links. We find Processes that are
     * within the view and (again working our way backwards) to the Machines that the
     * Processes reside on. 
     */
    private void markToTheLeft(Collection<Machine> cNewMachines, Collection<CompositeLink> cNewLinks)
    {
        Set<Process> visited = new HashSet<Process>();
        Stack<Process> toVisit = new Stack<Process>();

        // Only roots seed the backward walk; processes included by policy are reached backwards
        // only if a walk from a root gets to them.
        Set<Process> roots = this.roots.keySet();
        int rootsSize = roots.size();
        if (rootsSize < 0)
        {
            Log.warn("AppFilter markToTheLeft numProcs=" + rootsSize + " toVisit=" + toVisit.size() + 
                    " for " + appPolicy.toString());
        }
        else if (rootsSize > 0)
            toVisit.addAll(roots);

        while (!toVisit.isEmpty())
        {
            Process process = toVisit.pop();
            if (visited.contains(process))
                continue;
            visited.add(process);

            // A non-traversable process is marked visited but not in the app, so it is neither
            // expanded nor retried in this walk.
            if (!isTraversable(process))
                continue;

            processesInApp.put(process, TRUE);
            // The machine is recorded as newly in the app only when the put returns null; a
            // machine that held FALSE from falsify is an existing member.
            if (null == leftMachinesInApp.put(process.getMachine(), TRUE))
                cNewMachines.add(process.getMachine());

            // In a one-hop view a non-root process is added but not expanded, so the view stops
            // one link away from the roots.
            if(appPolicy.isOneHopView() && ! this.roots.containsKey(process))
                continue;

            for (BoundPort bp : getTraversableBoundPorts(process))
            {
                // The port joins the app even when none of its inbound links is accepted.
                bpsInApp.put(bp, TRUE);

                for (CompositeLink link : bp.getInCompositeLinks())
                {
                    // Only trace policies skip links here; for any other policy every inbound link
                    // is considered.
                    if(shouldSkipLink(link))
                        continue;

                    Process client = link.getClient();
                    if (isTraversable(client))
                    {
                        // The link is marked and its client queued, but the client's machine is
                        // added only when the client itself is popped and found traversable.
                        if (null == linksInApp.put(link, TRUE))
                            cNewLinks.add(link);

                        if (!visited.contains(client))
                            toVisit.add(client);
                    }
                }
            }

            // Explore IPC relations as well
            for (Process ipcclient : process.getIpcGroupClients(false))
                if (!visited.contains(ipcclient))
                    toVisit.add(ipcclient);
        }
    }

    private boolean shouldSkipLink(CompositeLink link)
    {
        // For a trace policy, decides from the trace's source names or event whether an inbound
        // link's client matches the traced request; returning true drops the link from the
        // backward walk.
        if(!(appPolicy instanceof TraceApplicationPolicy))
            return false;
        TraceApplicationPolicy tracePolicy = (TraceApplicationPolicy)appPolicy;
        Map<String, String> names = tracePolicy.getMetricSourceNameMap();
        if(TraceViewerUtils.isSentEvent(names))
        {
            if(names.containsKey("Client Process Policy"))
            {
                try
                {
                    // The client process policy is stored serialized as a string in the name map
                    // and is rebuilt here on each call.
                    ProcessMatchingPolicy pm = (ProcessMatchingPolicy) IOUtils.deserializeFromString(names.get("Client Process Policy"));
                    return ! pm.matches(link.getClient());
                }
                catch (IOException e)
                {
                    // If the stored policy cannot be read, the link is kept rather than dropped.
                    return false;
                }
            }
            else
            {
                // A link whose client machine name differs from this entry is skipped; when the
                // entry is absent the value is null, so equals is false and every link is skipped.
                String clientMachine = names.get("Client Machine");
                if(!link.getClientMachine().getName().equals(clientMachine))
                    return true;
            }
        }
        else
        {
            // Without a sent event a link is kept only if the event carries a client IPv4 address
            // that is one of the client machine's addresses; an event without that field skips
            // every link.
            if(tracePolicy.getEvent().containsKey("ClientIPv4") &&
               link.getClientMachine().getIPv4s().contains(IPv4.get(tracePolicy.getEvent().getIntData("ClientIPv4"))))
                return false;
            else
                return true;
        }
        return false;
    }

    /**
     * The UI specifies roots for the application to be displayed. Here we go in the right
     * direction - forward through the application's links. We find Processes that are
     * within the view and the Machines that the Processes reside on. 
     */
    private void markToTheRight(Collection<Machine> cNewMachines, Collection<CompositeLink> cNewLinks)
    {
        // In FBS mode the traversal follows transactions.
        if(isFBSTransactionalApp())
        {
            // The causality-guided walk replaces the whole plain forward walk, including its
            // one-hop handling.
            markToTheRightFBS(cNewMachines, cNewLinks);
            return;
        }

        Set<Process> visited = new HashSet<Process>();
        Stack<Process> toVisit = new Stack<Process>();
        // The forward walk starts from both roots and policy-included processes.
        toVisit.addAll(roots.keySet());
        toVisit.addAll(includedByPolicy.keySet());

        while (!toVisit.isEmpty())
        {
            Process process = toVisit.pop();
            if (visited.contains(process))
                continue;
            visited.add(process);

            if (!isTraversable(process))
                continue;

            processesInApp.put(process, TRUE);
            if (null == rightMachinesInApp.put(process.getMachine(), TRUE))
                cNewMachines.add(process.getMachine());

            if(appPolicy.isOneHopView() && !roots.containsKey(process))
                continue;

            // Each outbound link is followed to each of its port's accepting processes that is
            // traversable on that port; a link with no such server is left unmarked.
            for (CompositeLink link : process.getOutCompositeLinks())
            {
                for (Process server : link.getBoundPort().getAcceptingProcesses())
                {
                    if (isTraversable(server) && isTraversable(link.getBoundPort(), server))
                    {
                        if (null == linksInApp.put(link, TRUE))
                            cNewLinks.add(link);

                        bpsInApp.put(link.getBoundPort(), TRUE);
                        // The server machine is marked at once, before the server is popped, so it
                        // joins the app even if the server's own expansion is skipped later.
                        if (null == rightMachinesInApp.put(link.getServerMachine(), TRUE))
                            cNewMachines.add(link.getServerMachine());

                        if (!visited.contains(server))
                            toVisit.add(server);
                    }
                }
            }

            // Explore IPC relations as well
            for (Process ipcserver : process.getIpcGroupServers(false))
                if (!visited.contains(ipcserver))
                    toVisit.add(ipcserver);
        }
    }

    private void markToTheRightFBS(Collection<Machine> cNewMachines, Collection<CompositeLink> cNewLinks)
    {
        // Without roots nothing is marked on the right, so the sweep removes all right-side
        // machines; the graph is also taken from a root just below, which needs at least one.
        if(roots.isEmpty())
            return;

        // Maps each process to the transactions that arrive into it and are still to be followed;
        // an entry is consumed and removed when its process is expanded.
        final MapToSet<Process, OutputCausality> input = new MapToSet<Process, OutputCausality>();
        /*
         * consumed maps processes to the input transactions already processed there. More input transactions
         * may be added later.
         */
        final MapToSet<Process, OutputCausality> consumed = new MapToSet<Process, OutputCausality>();
        final Set<Process> inputAndPassthru = new HashSet<Process>();
        final ATxMetricFieldsFinder finder = ((TransactionApplicationPolicy) appPolicy).getFinder();
        // Every root belongs to the same model graph, so any one of them supplies the graph used
        // for the metric search.
        ModelGraph modelGraph = roots.keySet().iterator().next().getModelGraph();
        for(IRequestMetric req : new HashSet<IRequestMetric>(finder.findMetrics(modelGraph)))
        {
            // Each found request seeds a transaction on its owning process, which the code
            // requires to be a ProcessPool; the requests are copied into a set first, so a
            // duplicate request is seeded only once.
            final ProcessPool pool = (ProcessPool) req.getRequestMetricManager().getOwningProcess();
            createFakeInboundOutputCausalityFor(input, pool, req);
        }

        Set<Process> visited = new HashSet<Process>();
        Stack<Process> toVisit = new Stack<Process>();
        toVisit.addAll(roots.keySet());
        toVisit.addAll(includedByPolicy.keySet());

        while (!toVisit.isEmpty())
        {
            Process process = toVisit.pop();
            if (visited.contains(process))
                continue;
            visited.add(process);

            if (!isTraversable(process))
                continue;

            // Causality data is cleaned on the process before its caused transactions are looked
            // up below.
            process.gcCausalities();

            processesInApp.put(process, TRUE);
            if (null == rightMachinesInApp.put(process.getMachine(), TRUE))
                cNewMachines.add(process.getMachine());

            MapToSet<CompositeLink, OutputCausality> fbsedCL2txes = null;
            Set<CompositeLink> fbsedCLs = null;
            Set<CompositeLink> wildcardCLs = null;
            // Only a process that received transactions restricts its outbound links; without
            // input, fbsedCLs stays null and every outbound link is followed.
            if(input.containsKey(process))
            {
                if(FbsDebugLogging)
                {
                    System.out.println("Using input txes for " + process + " on " + process.getMachine() + 
                            ": " + input.getOrEmpty(process).size() + " txes");
                }
                for(OutputCausality outTx : input.getOrEmpty(process))
                {
                    if(FbsDebugLogging)
                    {
                        System.out.println("Input tx: ");
                        outTx.dumpData(process.getModelGraph(), "");
                    }
                    // Example: input T causes a UDP output O1 on link L1 and a TCP output O2 on
                    // L2. Then fbsedCLs={L1,L2} and fbsedCL2txes={L1:{O1}}, so any other link L3
                    // is skipped. The server on L1 receives O1 as input, and the server on L2
                    // becomes a passthru.
                    final Set<OutputCausality> inputToOutputs = process.getCausedTransactionsFor(outTx);
                    if(inputToOutputs != null)
                    {
                        // Both structures are created together, which is the invariant checked by
                        // the assertion inside the link loop.
                        if(fbsedCLs == null)
                        {
                            fbsedCL2txes = new MapToSet<CompositeLink, OutputCausality>();
                            fbsedCLs = new HashSet<CompositeLink>();
                        }
                        assert fbsedCL2txes != null;
                        for(OutputCausality outputTx : inputToOutputs)
                        {
                            if(FbsDebugLogging)
                            {
                                System.out.println("    CAUSES ");
                                outputTx.dumpData(process.getModelGraph(), "    --    ");
                            }
                            // Every caused output's link is allowed, even a TCP one that carries
                            // no recorded transaction, so that link is followed without a known
                            // cause.
                            fbsedCLs.add(outputTx.getLink());
                            /*
                             * Non-TCP outputs are recorded per link unless the link is already marked as wildcard;
                             * a wildcard output marks the whole link.
                             */
                            if(!"tcp".equals(outputTx.getProtocol().getRawProtocolName()) &&
                               !(wildcardCLs != null && wildcardCLs.contains(outputTx.getLink())))
                                fbsedCL2txes.add(outputTx.getLink(), outputTx);
                            else if(outputTx.isWildcard())
                            {
                                // All outputs are interesting for this link, so remove any specific ones and
                                // remember the link as wildcard.
                                fbsedCL2txes.remove(outputTx.getLink());
                                if(wildcardCLs == null)
                                    wildcardCLs = new HashSet<CompositeLink>(2);
                                wildcardCLs.add(outputTx.getLink());
                            }
                        }
                    }
                }

                // These become the inbound transactions reported for this process.
                consumed.addAll(process, input.getOrEmpty(process));

                // The input is removed, so a later revisit of this process only handles
                // transactions added after this point.
                input.remove(process);
            }

            for (CompositeLink link : process.getOutCompositeLinks())
            {
                // Links not named by any caused output are not traversed from a process that had
                // input.
                if(fbsedCLs != null && !fbsedCLs.contains(link))
                {
                    if(FbsDebugLogging)
                        System.out.println("---------------------------------------- SKIPPING " + link);
                    continue;
                }
                assert (fbsedCL2txes == null) == (fbsedCLs == null) : "Invalid state:\nfbsedCL2txes=" + fbsedCL2txes + "\nfbsedCLs=" + fbsedCLs;
                // True only when this link carries recorded transactions from this process's
                // input; a link allowed without recorded transactions treats its servers as
                // passthru.
                final boolean causedByInbound = fbsedCLs != null && fbsedCL2txes.containsKey(link);
                // The collector is non-null only during determineTransactionalContents; a link not
                // caused by inbound transactions has its earlier entry removed.
                if(link2outputTx != null)
                {
                    if(causedByInbound)
                        link2outputTx.addAll(link, fbsedCL2txes.getOrNull(link));
                    else
                        link2outputTx.remove(link);
                }

                for (Process server : link.getBoundPort().getAcceptingProcesses())
                {
                    if (isTraversable(server) && isTraversable(link.getBoundPort(), server))
                    {
                        if (null == linksInApp.put(link, TRUE))
                            cNewLinks.add(link);

                        bpsInApp.put(link.getBoundPort(), TRUE);
                        if (null == rightMachinesInApp.put(link.getServerMachine(), TRUE))
                            cNewMachines.add(link.getServerMachine());

                        if(causedByInbound)
                        {
                            // A server that was already expanded with causal input is revisited
                            // only for transactions it has not consumed yet; a passthru server
                            // never receives input.
                            if (visited.contains(server) && !inputAndPassthru.contains(server))
                            {
                                if(consumed.containsKey(server))
                                {
                                    // Revisit the server only if this link brings input transactions it has not consumed yet.
                                    final Set<OutputCausality> consumedInputs = consumed.getOrEmpty(server);
                                    // Example: the server has consumed {T1}, and this link brings
                                    // {T1,T2}; newInputs becomes {T2}, which is queued and the
                                    // server is unmarked so it is expanded again.
                                    final Set<OutputCausality> newInputs = new HashSet<OutputCausality>(fbsedCL2txes.getOrEmpty(link));
                                    newInputs.removeAll(consumedInputs);
                                    if(!newInputs.isEmpty())
                                    {
                                        input.addAll(server, newInputs);
                                        visited.remove(server);
                                    }
                                }
                            }
                            else
                            {
                                // For an unvisited server the link's transactions are added to its
                                // pending input and are handled when it is popped.
                                if(!inputAndPassthru.contains(server))
                                    input.addAll(server, fbsedCL2txes.getOrEmpty(link));
                            }
                        }
                        else
                        {
                            // The server is reached without a known cause, so it is treated as a passthru.
                            if (visited.contains(server))
                            {
                                // A server first reached with causal input and now reached without
                                // a cause is reset to passthru: its consumed and pending
                                // transactions are dropped and it is walked again, this time
                                // following all of its outbound links.
                                if(consumed.containsKey(server))
                                {
                                    // Drop its transactions and visit it again.
                                    consumed.remove(server);
                                    input.remove(server);
                                    visited.remove(server);
                                    inputAndPassthru.add(server);
                                }
                            }
                            else if(!visited.contains(server))
                            {
                                // Clearing input ensures the server follows all of its outbound
                                // links when popped, and the passthru mark stops later causal
                                // links from adding input to it.
                                input.remove(server);
                                inputAndPassthru.add(server);
                            }
                        }
                        // A server unmarked above for a revisit is queued again here.
                        if (!visited.contains(server))
                            toVisit.add(server);
                    }
                }
            }

            // Explore IPC relations as well
            for (Process ipcserver : process.getIpcGroupServers(false))
                if (!visited.contains(ipcserver))
                    toVisit.add(ipcserver);
        }
        // Consumed inputs are reported as each process's inbound transactions only while
        // determineTransactionalContents is collecting them.
        if(proc2inboundTx != null)
            proc2inboundTx.addAll(consumed);
    }

    private void createFakeInboundOutputCausalityFor(MapToSet<Process, OutputCausality> input, Process proc, IRequestMetric req)
    {     
        // Requests are grouped into one seed transaction per process and protocol. When several
        // pending transactions share the protocol, the last one found is extended.
        final Protocol proto = req.getRequestMetricManager().getProtocol();
        OutputCausality op = null;
        for(OutputCausality tx : input.getOrEmpty(proc))
        {
            if(tx.getProtocol().equals(proto))
                op = tx;
        }
        // Every seeded request is stamped with the right edge of the graph's current time
        // selection.
        final long timeOfRequest = proc.getModelGraph().getTimeSelection().getRightTime();
        if(op == null)
        {
            op = new MutableOutputCausality(proto, null, timeOfRequest);
            input.add(proc, op);
        }
        op.addDirectOutput(req.getRequestId(), timeOfRequest);
    }

    public void resetDerivedState()
    {
        // Only the membership state is cleared here, without a gc and without telling the next
        // filter about removals, before the next filter resets its own state; the
        // non-transactional setting and batch depth are kept.
        roots.clear();
        includedByPolicy.clear();
        leftMachinesInApp.clear();
        rightMachinesInApp.clear();
        processesInApp.clear();
        bpsInApp.clear();
        linksInApp.clear();
        next.resetDerivedState();
    }

    public void setAgentFullVolume(Machine agentErrorMachine, boolean fullVolume)
    {
        // Machines outside the app are not known to the next filter, so the call is dropped for
        // them.
        if (contains(agentErrorMachine))
            next.setAgentFullVolume(agentErrorMachine, fullVolume);
    }

    /////////////////////////////////////////////////////////////////
    //                AppContents contract
    ///////////////////////////////////////////////////////////////// 

    private final Map<Process, Boolean> roots = new IdentityHashMap<Process, Boolean>();
    /**
     * Identity maps used as sets of seed processes, with TRUE as a placeholder value; processes
     * that match the root policy stay out of this set.
     */
    private final Map<Process, Boolean> includedByPolicy = new IdentityHashMap<Process, Boolean>();
    /**
     * The machine maps and the element maps below hold TRUE for live members; FALSE exists only
     * during gc between falsify and the sweep. The left and right machine maps are kept apart so
     * that a machine reached from both sides is created and removed only once.
     */
    private Map<Machine, Boolean> leftMachinesInApp = new IdentityHashMap<Machine, Boolean>();
    private Map<Machine, Boolean> rightMachinesInApp = new IdentityHashMap<Machine, Boolean>();
    private Map<Process, Boolean> processesInApp = new IdentityHashMap<Process, Boolean>();
    private Map<BoundPort, Boolean> bpsInApp = new IdentityHashMap<BoundPort, Boolean>();
    private Map<CompositeLink, Boolean> linksInApp = new IdentityHashMap<CompositeLink, Boolean>();

    /**
     * These two collectors are non-null only for the duration of determineTransactionalContents.
     */
    private MapToSet<Process, OutputCausality> proc2inboundTx;
    private MapToSet<CompositeLink, OutputCausality> link2outputTx;

    /**
     * Batch nesting depth; gc runs only at depth zero, and gcNeeded records whether a deferred gc
     * is still pending.
     */
    private int batch;
    private boolean gcNeeded;
    private boolean showNonTransactionalComponents;
    private final ApplicationPolicy appPolicy;

    public boolean contains(Process process)
    {
        return processesInApp.containsKey(process);
    }

    public boolean isEntryPoint(Process process)
    {
        if(appPolicy.hasAppEntryPointIcons())
        {
            // A process without filtered inbound links is never an entry point; otherwise it is
            // one if any of its IPC group servers is a root.
            if (!process.hasInCompositeLinksFiltered())
                return false;
            for (Process proc : process.getIpcGroupServers(true))
            {
                if (roots.containsKey(proc))
                    return true;
            }
        }
        return false;
    }

    public boolean isEntryPoint(ProcessGroup processGroup)
    {
        if(appPolicy.hasAppEntryPointIcons())
        {
            for (Process process : processGroup.getProcesses())
            {
                if (isEntryPoint(process))
                    return true;
            }
        }
        return false;
    }

    public boolean isEntryPoint(Machine machine)
    {
        if(appPolicy.hasAppEntryPointIcons())
        {
            for (Process process : machine.getAllProcesses())
            {
                if (isEntryPoint(process))
                    return true;
            }
        }
        return false;
    }

    public boolean isMachineViewApp()
    {
        return appPolicy.isMachineViewPolicy();
    }

    public boolean intersectsWithProcessGroup(ProcessGroup processGroup)
    {
        for (Process p : processGroup.getProcesses())
        {
            if (contains(p))
                return true;
        }
        return false;
    }

    public boolean contains(MachineIdentityPolicy p)
    {
        // Each call builds the combined machine set and tests the policy against every machine
        // until one matches.
        for (Machine m : getAllMachinesInApp())
            if (p.matches(m))
                return true;
        return false;
    }

    public boolean contains(Machine machine)
    {
        return leftMachinesInApp.containsKey(machine) || rightMachinesInApp.containsKey(machine);
    }

    public boolean contains(CompositeLink link)
    {
        return linksInApp.containsKey(link);
    }

    public boolean contains(BoundPort bp)
    {
        return bpsInApp.containsKey(bp);
    }

    public Collection<Process> getAllProcessesInApp()
    {
        // This is a read-only view that reflects later gc runs, not a snapshot.
        return unmodifiableCollection(processesInApp.keySet());
    }

    public Collection<Machine> getAllMachinesInApp()
    {
        // A machine can be in both the "left" and "right" maps; the set removes duplicates.
        Set<Machine> m = new HashSet<Machine>();
        m.addAll(leftMachinesInApp.keySet());
        m.addAll(rightMachinesInApp.keySet());
        return m;
    }

    public Collection<CompositeLink> getAllLinksInApp()
    {
        return unmodifiableCollection(linksInApp.keySet());
    }

    public Collection<BoundPort> getAllBoundPortsInApp()
    {
        return unmodifiableCollection(bpsInApp.keySet());
    }

    public Collection<Process> getRoots() 
    {
        return unmodifiableCollection(roots.keySet());
    }

    public void startBatch()
    {
        // The next filter's batch is opened before this one, so nesting stays symmetric with
        // endBatch. A depth above 100 is logged and reset to 1.
        next.startBatch();
        batch++;
        if (batch>100)
        {
           Log.warn("AppFilter startBatch, batch=" + batch);
           batch = 1;
        }
    }

    public void endBatch()
    {
        // The next filter's batch is closed before the deferred gc below runs, so the updates that
        // gc sends reach the next filter outside a batch.
        next.endBatch();
        batch--;
        if (batch<0)
        {
           Log.warn("AppFilter endBatch, batch=" + batch);
           batch = 0;
        }
        // An FBS transactional app recomputes at the end of every outermost batch, even when no
        // event flagged a gc.
        if (batch==0 && (gcNeeded || isFBSTransactionalApp()))
            gc();
    }

    private boolean isExcludedByPolicy(Process proc)
    {
        // A root is never excluded, even when the exclusion policy matches it.
        return excludedProcessesPolicy.matches(proc) && !roots.containsKey(proc);
    }

    public boolean isTraversable(Process process)
    {
        if (isExcludedByPolicy(process))
            return false;
        // Unless non-transactional components are shown, a process must be transactional to be
        // traversed.
        return showNonTransactionalComponents || !process.isNonTransactional();
    }

    public boolean isTraversable(BoundPort bp, Process process)
    {
        if (isExcludedByPolicy(process))
            return false;
        // The port-specific test checks that this port is transactional for the process, so a
        // process can be traversable on one port and not on another.
        return showNonTransactionalComponents || process.hasTransactionalBoundPort(bp);
    }

    public Set<BoundPort> getTraversableBoundPorts(Process process)
    {
        if (isExcludedByPolicy(process))
            return EMPTY_SET;
        // Selects all accepting ports or only the transactional ones, following the same setting
        // as the isTraversable tests.
        return showNonTransactionalComponents ? process.getAcceptingBoundPorts() : process.getTransactionalBoundPorts();
    }

    public int countTraversableServerProcesses(BoundPort bp)
    {
        int count = 0;
        for (Process p : bp.getAcceptingProcesses())
        {
            if (isTraversable(p) && isTraversable(bp, p))
                count++;
        }
        return count;
    }

    public boolean setShowNonTransactionalComponents(boolean show)
    {
        // Returns whether the setting changed, and recomputes only when it did.
        if (showNonTransactionalComponents == show)
        {
            return false;
        }
        else
        {
            showNonTransactionalComponents = show;
            gc();
            return true;
        }
    }

    public boolean isShowingNonTransactionalComponents() {
        return showNonTransactionalComponents;
    }

    public boolean canShowNonTransactionalComponents()
    {
        return appPolicy.canShowNonTransactionalComponents();
    }

    public void sendAllMachinesAndLinksThroughFilter(ModelFilter filter)
    {
        // Machines are sent before links inside one batch, and endBatch runs even if a call
        // throws.
        filter.startBatch();
        try
        {
            for(Machine machine : getAllMachinesInApp())
                filter.createMachineNode(machine);
            for(CompositeLink link : getAllLinksInApp())
                filter.createLinkEdge(link);
        }
        finally
        {
            filter.endBatch();
        }
    }

    public void addRequestMetric(MetricSource req, long time)
    {
        // Depending on the kind of metric source, the process, the link's accepting processes or
        // the pool is checked against the root and inclusion policies, and gc runs only if one of
        // them matched.
        if(appPolicy.getRootProcessPolicy().requestPatternMatches((req.getModelGraph()), time))
        {
            boolean wantGC = false;
            if(req instanceof Process)
                wantGC |= checkRootOrIncluded((Process) req);
            else if(req instanceof CompositeLink)
            {
                final CompositeLink link = (CompositeLink) req;
                for (Process dest : link.getBoundPort().getAcceptingProcesses())
                    wantGC |= checkRootOrIncluded(dest);
            }
            else if(req instanceof ProcessPoolIpPort)
                wantGC |= checkRootOrIncluded(((ProcessPoolIpPort) req).getProcessPool());

            if(wantGC)
                gc();
        }
        // The metric is forwarded whether or not it matched the request pattern.
        next.addRequestMetric(req, time);
    }

    public boolean isToTheRight(Machine accMachine)
    {
        return rightMachinesInApp.containsKey(accMachine);
    }

    public void determineTransactionalContents(MapToSet<Process, OutputCausality> proc2inboundTx,
                                               MapToSet<CompositeLink, OutputCausality> link2outputTx)
    {
        // The collectors are set only for this gc; if a batch is open, gc only defers and the maps
        // receive nothing.
        this.proc2inboundTx = proc2inboundTx;
        this.link2outputTx = link2outputTx;

        try
        {
            // The finally block clears the collectors even if gc throws, so later gc runs do not
            // write into the caller's maps.
            gc();
        }
        finally
        {
            this.proc2inboundTx = null;
            this.link2outputTx = null;
        }
    }
}
