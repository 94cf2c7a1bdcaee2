/*
 * Finds root processes by running Tarjan's strongly connected components search over client links
 * from a start process, then walking server links backwards from components that have no client in
 * another component. findRoots builds a fresh instance per call, so index, lowlink, stack and
 * component sets start empty. The caller's visited set is shared across calls, so a later call
 * returns at once for an already searched start process. tarjanify must run before
 * findRootsInSccs, because the second step reads sccMembers, allMembers and allCandidates, which
 * the search fills. Roots are written into the caller's set, and that set also stops candidates
 * already found.
 */
package com.zenlavio.factfinder.model.application;

import com.zenlavio.factfinder.model.Process;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * This class implements Tarjan's strongly connected components (SCC) algorithm, using client links as the edges.
 * The algorithm then determines which processes in those SCCs are root apps.
 */
public class SccFinder
{
    /**
     * Searches for root apps using a single-use instance. All found roots are added to the roots set.
     * @param startProcess - the SCC search starts from this process.
     * @param sccVisitedProcesses - Processes previously encountered
     * @param roots - if any roots are found, they're added here.
     */
    public static void findRoots(Process startProcess, Set<Process> sccVisitedProcesses,
                                 HashSet<Process> roots)
    {
        // A start process that was already searched or is already a root yields nothing new, so
        // the search is skipped.
        if (sccVisitedProcesses.contains(startProcess) ||
                roots.contains(startProcess))
            return;

        // Each call gets its own instance because the Tarjan bookkeeping below is only valid for a
        // single search.
        SccFinder sccFinder = new SccFinder();
        sccFinder.tarjanify(startProcess, sccVisitedProcesses);
        sccFinder.findRootsInSccs(roots);
    }

    /**
     * Discovery order of each process. It starts at 1 because indexCounter is incremented before
     * the put.
     */
    private final TObjectIntHashMap<Process> index = new TObjectIntHashMap<Process>();
    /**
     * Smallest index reachable from a process through processes still on tarjanStack.
     * updateLowlink only ever lowers it.
     */
    private final TObjectIntHashMap<Process> lowlink = new TObjectIntHashMap<Process>();
    /**
     * Processes whose component has not been closed yet. Membership is tested with a linear
     * contains scan.
     */
    private final Deque<Process> tarjanStack = new ArrayDeque<Process>();
    /**
     * Each completed component as its own set. hasNoInsideClients compares these sets by identity.
     */
    private final HashSet<HashSet<Process>> sccMembers = new HashSet<HashSet<Process>>();
    /**
     * Union of all components from this search. addRootProcess uses it to accept only W3WP servers
     * reached here.
     */
    private final HashSet<Process> allMembers = new HashSet<Process>();
    /**
     * Processes not yet offered as candidates. considerCandidatesForRoots removes every batch it
     * is given, so each process is offered at most once and the loop in findRootsInSccs ends.
     */
    private final HashSet<Process> allCandidates = new HashSet<Process>();
    private int indexCounter = 0;

    private SccFinder()
    {
    }

    /**
     * Recursive depth-first step, so recursion depth equals the longest chain of unindexed
     * clients. Example for A->B->A: A gets index 1 and B gets 2. B sees A on the stack, so
     * lowlink(B)=1. Back in A, lowlink(A)=min(1,1)=1, which equals its index, so B and A are
     * popped as one component.
     */
    private void tarjanify(Process process, Set<Process> sccVisitedProcesses)
    {
        indexCounter++;
        index.put(process, indexCounter);
        lowlink.put(process, indexCounter);
        tarjanStack.push(process);
        for (Process client : findSuccessors(process))
        {
            // Unindexed clients are searched first and their lowlink is inherited. An indexed
            // client still on the stack belongs to the open component, so its index is used. An
            // indexed client that is off the stack is in a closed component and is ignored.
            if (!index.containsKey(client))
            {
                tarjanify(client, sccVisitedProcesses);
                updateLowlink(process, lowlink.get(client));
            }
            else if (tarjanStack.contains(client))
                updateLowlink(process, index.get(client));
        }
        // Equal values mark this process as the first one reached in its component, so everything
        // above it on the stack, down to itself, forms the component.
        if (lowlink.get(process) == index.get(process))
        {
            HashSet<Process> sccMember = new HashSet<Process>(1);
            Process sccProcess;
            do
            {
                sccProcess = tarjanStack.pop();
                sccMember.add(sccProcess);
            }
            while (sccProcess != process);
            sccMembers.add(sccMember);
            allMembers.addAll(sccMember);
            allCandidates.addAll(sccMember);
        }
        // The process is marked visited only after its whole subtree has been handled.
        sccVisitedProcesses.add(process);
    }

    /**
     * The parameter shadows the index field; it is the candidate value to lower the lowlink to.
     */
    private void updateLowlink(Process process, int index)
    {
        if (index < lowlink.get(process))
            lowlink.put(process, index);
    }

    private Set<Process> findSuccessors(Process process)
    {
        return AppRootAnalysisUtils.findClients(process);
    }

    /**
     * Any member having no client in another component marks its whole component as the first
     * candidates, even if other members do have such clients.
     */
    private void findRootsInSccs(Set<Process> roots)
    {
        HashSet<Process> candidates = new HashSet<Process>();
        for (HashSet<Process> sccMember : sccMembers)
        {
            for (Process process : sccMember)
            {
                if (hasNoInsideClients(process, sccMember))
                    candidates.addAll(sccMember);
            }
        }
        // Each round yields the still-unoffered servers of ineligible candidates. The loop stops
        // when a round produces none.
        do
        {
            candidates = considerCandidatesForRoots(candidates, roots);
        }
        while (!candidates.isEmpty());
    }

    /**
     * Returns false as soon as any client of the process lies in a different component of this
     * search. Clients outside every component, or in the same component, do not count.
     */
    private boolean hasNoInsideClients(Process process, HashSet<Process> sccMember)
    {
        for (Process client : findSuccessors(process))
        {
            for (HashSet<Process> otherMember : sccMembers)
            {
                if (otherMember != sccMember)
                {
                    if (otherMember.contains(client))
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Candidates that are already roots or are non-transactional are dropped. Eligible ones become
     * roots. An ineligible candidate passes the search back to its servers that have not been
     * offered yet.
     */
    private HashSet<Process> considerCandidatesForRoots(HashSet<Process> candidates, Set<Process> roots)
    {
        allCandidates.removeAll(candidates);
        HashSet<Process> nextCandidates = new HashSet<Process>();
        for (Process candidate : candidates)
        {
            if (roots.contains(candidate) || candidate.isNonTransactional())
                continue;
            if (!isEligibleRoot(candidate))
            {
                for (Process server : AppRootAnalysisUtils.findServers(candidate))
                {
                    if (allCandidates.contains(server))
                        nextCandidates.add(server);
                }
            }
            else
            {
                addRootProcess(roots, candidate);
            }
        }
        return nextCandidates;
    }

    /**
     * W3WP servers in the candidate's IPC group that were reached in this search and are eligible
     * replace the candidate as roots. If there are none, or the group is empty, the candidate
     * itself is the root.
     */
    private void addRootProcess(Set<Process> roots, Process candidate)
    {
        Set<Process> servers = candidate.getIpcGroupServers(false);
        if (servers.isEmpty())
            roots.add(candidate);
        else
        {
            HashSet<Process> w3wpServers = new HashSet<Process>();
            for (Process server : servers)
            {
                if (server.isW3WP() && allMembers.contains(server) && isEligibleRoot(server))
                    w3wpServers.add(server);
            }
            if (w3wpServers.isEmpty())
                roots.add(candidate);
            else
                roots.addAll(w3wpServers);
        }
    }

    /**
     * Eligible means transactional, not of app type Client, not a placeholder, and with an
     * executable name.
     */
    private boolean isEligibleRoot(Process process)
    {
        return !process.isNonTransactional() &&
                process.getAppType() != AppType.Client &&
                !process.isPlaceholderProcess() &&
                process.hasExecutableName();
    }
}
