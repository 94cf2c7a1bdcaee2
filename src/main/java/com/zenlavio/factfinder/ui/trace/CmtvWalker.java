/*
 * Matches a root trace event against recorded served events across an application model and walks
 * outward hop by hop, returning the matched entries, each labelled with a match kind. startWalk
 * loads the transaction maps that patternIsPossible reads, then walkServers and
 * checkBfsForCertainSentRoot recurse through IPC group servers. checkEdge matches client-side
 * sources on outgoing links, and checkProcess, checkServedEvent and matchBFS match server-side
 * sources. Candidates are merged through addTraceEventsToAnswer, which keeps the better of two
 * equal entries. alreadyCheckedModelElements stops revisits, a per-branch set of seen stitching
 * IDs suppresses time matches, and the removal sets collect processes that cannot receive the rest
 * of the transaction; the source event lists are pruned in place as the walk runs.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.data.EventDataConsumer;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.filter.AppFilter;
import com.zenlavio.factfinder.model.tx.OutputCausality;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.MapToSet;
import com.zenlavio.util.NumberUtils;
import com.zenlavio.util.ObjectHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateful walker: one instance keeps visited elements, transaction maps and removal sets across
 * calls. Nothing in this class clears alreadyCheckedModelElements, so a second startWalk on the
 * same instance sees the earlier visits.
 */
public class CmtvWalker
{

    /********************************************************
     * 
     * Walk outwards from a set of trace events throughout
     * the application model.
     * 
     ********************************************************/

    public static final String CmtvBlacklistKey = "zenlavio.factfinder.join.keys.blacklist";
    
    /**
     * For each entry, the links and processes already examined on its behalf. checkEdge and
     * checkProcess add to it before scanning, and walkServers, checkEdge and checkProcess consult
     * it so that cycles in the model end the recursion.
     */
    private final MapToSet<TraceViewerEntry, ModelElement> alreadyCheckedModelElements = new MapToSet<TraceViewerEntry, ModelElement>();
    /**
     * Keyed by a metric-source name map, from which this class reads Event Machine ID, Client
     * Process, Client Machine, Server Process, Server Machine, Server Port and Protocol. Each
     * value maps a request pattern to its events. checkEdge and checkProcess remove capped events
     * from these lists in place, and checkProcess also removes events whose clients are outside
     * the app.
     */
    private final Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> sourceTraceEvents;
    private final Application app;
    
    private final Map<TraceViewerEntry, Long> entryToClockDiff = new IdentityHashMap<TraceViewerEntry, Long>(); // map to avoid recalculation
    /**
     * Filled by determineTransactionalContents in startWalk and read by the process form of
     * patternIsPossible. A process with no key here is never ruled out.
     */
    private MapToSet<com.zenlavio.factfinder.model.Process, OutputCausality> proc2inboundTx = new MapToSet<com.zenlavio.factfinder.model.Process, OutputCausality>();
    /**
     * Filled in the same call as proc2inboundTx and read by the link form of patternIsPossible.
     */
    private MapToSet<CompositeLink, OutputCausality> link2outputTx = new MapToSet<CompositeLink, OutputCausality>();
    /**
     * Accepting processes of outgoing links that matched nothing. walkServers adds them once a
     * certain root's stitching count is covered by the matches found.
     */
    private final Set<com.zenlavio.factfinder.model.Process> toRemoveFromApp = new HashSet<com.zenlavio.factfinder.model.Process>();
    /**
     * Processes the walk passed through, plus the effective processes of bound ports that carried
     * a match. startWalk subtracts these from toRemoveFromApp as its last step, so a process that
     * is in both sets is kept.
     */
    private final Set<com.zenlavio.factfinder.model.Process> cantRemoveFromApp = new HashSet<com.zenlavio.factfinder.model.Process>();

    /**
     * Match kinds; a higher value is a better match.
     */
    public static enum MatchType implements IMatchType
    {
        /**
         * Returned only by checkProcess, when the process was already checked for the entry, and
         * callers treat it as the signal to stop recursing. Integer.MIN_VALUE ranks it below every
         * other kind, so it never wins a comparison in addTraceEventsToAnswer or checkProcess.
         */
        STOP_MATCHING
        {
            @Override
            public int getValue()
            {
                return Integer.MIN_VALUE;
            }
            
            @Override
            public String toString()
            {
                return "No match";
            }
        },
        /**
         * Starting value for checkProcess's best match; -1 is beaten by any real match.
         */
        NO_MATCH
        {
            @Override
            public int getValue()
            {
                return -1;
            }

            @Override
            public String toString()
            {
                return "No match";
            }
        },
        /**
         * Match by timing alone, together with a possible request pattern where transaction data
         * exists. It is the weakest kind that is ever kept.
         */
        MATCH_TIME
        {
            @Override
            public int getValue()
            {
                return 0;
            }

            @Override
            public String toString()
            {
                return "Time";
            }
        },
        /**
         * The pattern agrees, possibly through the cached-statement wildcard, but at least one
         * side lacks join keys. checkProcess keeps these only when nothing better was found.
         */
        MATCH_WILDCARD_BFS
        {
            @Override
            public int getValue()
            {
                return 1;
            }
            
            @Override
            public String toString()
            {
                return "BFS Wildcard";
            }
        },
        /**
         * Pattern, result code, protocol and join keys all agree within the time window.
         */
        MATCH_FULL_BFS
        {
            @Override
            public int getValue()
            {
                return 2;
            }
            
            @Override
            public String toString()
            {
                return "BFS";
            }
        },
        /**
         * Set by checkEdge when the first stitching IDs of both events are equal; entries of this
         * kind are created certain.
         */
        MATCH_FBS
        {
            @Override
            public int getValue()
            {
                return 3;
            }
            
            @Override
            public String toString()
            {
                return "FBS";
            }
        },
        /**
         * The value 10 ranks it above every other kind.
         */
        MATCH_ROOT
        {
            @Override
            public int getValue()
            {
                return 10;
            }
            
            @Override
            public String toString()
            {
                return "Root";
            }
        };
    }
    
    /**
     * Ranking contract for match kinds: getValue orders them and toString gives the display label.
     */
    public static interface IMatchType
    {
        public int getValue();
        @Override
        public String toString();
    }
    
    /**
     * The map is stored by reference, so the pruning done by checkEdge and checkProcess also
     * changes the caller's lists.
     */
    public CmtvWalker(Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> sourceTraceEvents, Application app)
    {
        this.sourceTraceEvents = sourceTraceEvents;
        this.app = app;
    }
    
    /**
     * Entry point. It attaches the root entry to the model, loads the transaction data, walks
     * outward and returns every matched entry, the root included. It must run before any matching,
     * because patternIsPossible reads the maps filled here, and before getProcessesRemovedFromApp
     * gives a meaningful result.
     */
    public Set<TraceViewerEntry> startWalk(com.zenlavio.factfinder.model.Process p, TraceViewerEntry entry)
    {
        // A sent event is tied to the first inbound composite link of p; any other event is tied
        // to the process itself.
        if (TraceViewerUtils.isSentEvent(entry.getMetricSourceNameMap()))
        {
            entry.setModelElement(p.getInCompositeLinks().iterator().next());
        }
        else
        {
            entry.setModelElement(p);
        }
        
        Set<TraceViewerEntry> answer = new HashSet<TraceViewerEntry>();
        // depth starts at 0, grows by one per hop in walkServers, and is stored on each new entry.
        int depth = 0;

        AppFilter appContents = (AppFilter)app.getAppContents();
        // Populates proc2inboundTx and link2outputTx. On a fresh walker without this call both
        // maps stay empty, and patternIsPossible then accepts every request.
        appContents.determineTransactionalContents(proc2inboundTx, link2outputTx);
        
        printEntry(entry, depth);
        answer.add(entry);
        
        // When the root event has kids, each kid is walked on its own as an HTTP entry. Its
        // pattern comes from the kid's RequestPattern, the root is its parent, and it takes the
        // root's certainty and match kind; the kids' results are merged into one answer.
        if (entry.getEvent().getNumKids() > 0)
        {
            for (IEventNode kid : entry.getEvent().getKids())
            {
                // A fresh seen-ID set per kid keeps one kid's stitching IDs from blocking another
                // kid's time matches.
                Set<String> alreadySeenAddressAndPorts = new HashSet<String>();
                Set<TraceViewerEntry> subAnswer = walkServers(p, new TraceViewerEntry(entry.getModelElement(), entry.getMetricSourceNameMap(), kid.getStringData("RequestPattern"), "HTTP", kid, entry, entry.isCertain(), entry.getMatchType(), p.getModelGraph(), depth,entry.getRootEntry()), alreadySeenAddressAndPorts, depth);
                
                addTraceEventsToAnswer(answer, subAnswer);
            }
        }
        else
        {
            Set<String> alreadySeenAddressAndPorts = new HashSet<String>();
            // A sent root without kids starts at the servers of p's IPC group and matches
            // server-side events there first. Each server gets its own copy of the seen-ID set.
            if (TraceViewerUtils.isSentEvent(entry.getMetricSourceNameMap()))
            {
                Set<com.zenlavio.factfinder.model.Process> servers = p.getIpcGroupServers(true);
                for (com.zenlavio.factfinder.model.Process server : servers)
                {
                    Set<String> tmpAlreadySeenAddressAndPorts = new HashSet<String>();
                    tmpAlreadySeenAddressAndPorts.addAll(alreadySeenAddressAndPorts);
                    checkBfsForCertainSentRoot(0, answer, tmpAlreadySeenAddressAndPorts, entry, server);
                }
            }
            else
            {
                // Any other root walks from p's servers over their outgoing links.
                Set<TraceViewerEntry> subAnswer = walkServers(p, entry, alreadySeenAddressAndPorts, depth);
                addTraceEventsToAnswer(answer, subAnswer);
            }
        }
        
        // Protection wins over removal: any process the walk relied on is taken back out of the
        // removal set.
        toRemoveFromApp.removeAll(cantRemoveFromApp);
        
        return answer;
    }
    
    /**
     * Read-only view of toRemoveFromApp, which startWalk fills.
     */
    public Set<com.zenlavio.factfinder.model.Process> getProcessesRemovedFromApp()
    {
        return BlueCollections.unmodifiableSet(toRemoveFromApp);
    }
    
    /**
     * Does nothing here. Every new entry the walk creates is passed to it, so a subclass can
     * override it to observe them.
     */
    public void printEntry(TraceViewerEntry entry, int depth)
    {
        
    }

    /**
     * Special merge function.
     * 
     * a) If a trace event in entries is in answer with bfs matches or appears in the children of an entry in answer,
     *    it shouldn't be added again.
     * 
     * b) If a trace event in entries is in answer then the event with the better MatchType should be kept.
     */
    private void addTraceEventsToAnswer(Set<TraceViewerEntry> answer, Set<TraceViewerEntry> entries)
    {
        // Only answers that carry BFS matches or children can hide a time match. The time-match
        // check below therefore scans this shorter list instead of the whole answer.
        Set<TraceViewerEntry> smallerCheckList = new HashSet<TraceViewerEntry>();
        for (TraceViewerEntry possible : answer)
        {
            if (possible.getBfsCount() <= 0 && possible.getChildren().size() <= 0)
            {
                continue;
            }
            
            smallerCheckList.add(possible);
        }
        
        for (TraceViewerEntry toAdd : entries)
        {
            boolean addIt = true;
            TraceViewerEntry removeAnAnswer = null;
            
            // Case a: an equal entry is already present. The loop finds that stored instance so
            // its certainty and match kind can be compared with the new one.
            if (answer.contains(toAdd))
            {
                Iterator<TraceViewerEntry> i = answer.iterator();
                
                TraceViewerEntry existing = null;
                
                while (i.hasNext())
                {
                    existing = i.next();
                    
                    if (existing.equals(toAdd))
                    {
                        break;
                    }
                }
                
                // The new entry replaces the stored one when it is certain and the stored one is
                // not, or when it ranks higher. Example: stored MATCH_TIME (0), uncertain, against
                // new MATCH_FULL_BFS (2): the stored entry is removed and the new one added. With
                // equal rank and equal certainty the stored entry stays.
                if ((toAdd.isCertain() && existing.isCertain() == false) || toAdd.getMatchType().getValue() > existing.getMatchType().getValue())
                {
                    removeAnAnswer = existing; //But we're still adding the new one
                }
                else
                {
                    addIt = false; // we're keeping the answer
                }
            }
            else if (toAdd.getBfsCount() > 0)
            {
                // Case b: the new entry has BFS matches. An answer equal to one of them, but less
                // certain or lower ranked than that match, is marked for removal, and the new
                // entry is added in any case.
                for (TraceViewerEntry possible : answer)
                {
                    for (TraceViewerEntry bfsMatch : toAdd.getBfsMatches())
                    {
                        if (possible.equals(bfsMatch) && ((bfsMatch.isCertain() && possible.isCertain() == false) || bfsMatch.getMatchType().getValue() > possible.getMatchType().getValue()))
                        {
                            removeAnAnswer = possible; //But we're still adding the new one
                            break;
                        }
                    }
                }
            }
            else if (toAdd.getMatchType() == MatchType.MATCH_TIME)
            {
                outer_loop:
                for (TraceViewerEntry possible : smallerCheckList)
                {
                    //Note that a certain match as possible does not stop a time match from being added
                    if (possible.getBfsCount() > 0)
                    {
                        for (TraceViewerEntry bfsMatch : possible.getBfsMatches())
                        {
                            if ((bfsMatch.equals(toAdd)))
                            {
                                addIt = false;
                                break outer_loop;
                            }
                        }
                    }
                    
                    // Children are checked as well. The break here leaves only the child loop, but
                    // addIt is already false, so the entry is skipped.
                    if (possible.getChildren().size() > 0)
                    {
                        for (TraceViewerEntry child : possible.getChildren())
                        {
                            if ((child.equals(toAdd)))
                            {
                                addIt = false;
                                break;
                            }
                        }
                    }
                }
            }
            
            if (removeAnAnswer != null)
            {
                // In case a the two entries are equal, so removal must come first, because
                // HashSet.add keeps an existing equal element rather than replacing it.
                // smallerCheckList is updated at the same time so that later time checks don't
                // consult a dropped answer.
                answer.remove(removeAnAnswer);
                smallerCheckList.remove(removeAnAnswer);
            }
            
            if (addIt)
            {
                answer.add(toAdd);
            }
        }
    }


    /**
     * Important note - this function works at a group level and does not check to see if the actual server process is correct
     * for the client process.
     * For example, if the server has a group of servers: [B, C], and the client is on [A], the client will connect to B or C and
     * we'll come here to check the group. The user may then get two answers: A -> B and A -> C.
     */
    private Set<TraceViewerEntry> walkServers(final com.zenlavio.factfinder.model.Process p, TraceViewerEntry clientEntry, Set<String> alreadySeenAddressAndPorts, int depth)
    {     
        // p is on the walked path, so it is protected from removal even if one of its links later
        // matches nothing.
        cantRemoveFromApp.add(p);
        Set<TraceViewerEntry> answer = new HashSet<TraceViewerEntry>();
        // A certain TCP root whose pattern is a failed connect or a bare connection never reached
        // a server, so there is nothing downstream to match.
        if (clientEntry.isCertain() && clientEntry.getProtocol().equals("tcp"))
        {
            //If the root was a failed connection, there's no way we can walk to the server. End this walk.
            if (clientEntry.getPattern().equals("Failure to connect") || clientEntry.getPattern().equals("Connection"))
            {
                return answer;
            }
        }
        
        // Each server of p's IPC group is handled separately, with its own copy of the seen
        // stitching IDs, so matches under one server don't suppress matches under another.
        Set<com.zenlavio.factfinder.model.Process> connectingServers = p.getIpcGroupServers(true);
        for (com.zenlavio.factfinder.model.Process connectingServer : connectingServers)
        {
            Set<String> alreadySeenAlreadySeenAddressAndPortsForThisServer = new HashSet<String>();
            alreadySeenAlreadySeenAddressAndPortsForThisServer.addAll(alreadySeenAddressAndPorts);
            
            MapToSet<CompositeLink, TraceViewerEntry> serverPathsToTraceEvent = new MapToSet<CompositeLink, TraceViewerEntry>();
            for (CompositeLink l : connectingServer.getOutCompositeLinks())
            {
                // Links outside the application contents are skipped, as are links already checked
                // for this client entry.
                if (app.getAppContents().contains(l) == false)
                {
                    continue;
                }
                
                if (alreadyCheckedModelElements.getOrEmpty(clientEntry).contains(l))
                {
                    continue;
                }
                
                Set<TraceViewerEntry> answerForThisLink = new HashSet<TraceViewerEntry>();
                // checkEdge collects FBS or time matches among client-side events recorded on this
                // link and marks the link as checked for the entry. It returns false if the link
                // had already been checked.
                boolean add = checkEdge(l, clientEntry, answerForThisLink, alreadySeenAlreadySeenAddressAndPortsForThisServer, depth + 1);
                
                if (add && answerForThisLink.isEmpty() == false)
                {
                    serverPathsToTraceEvent.addAll(l, answerForThisLink);
                    // A link with matches keeps its bound port's effective process in the model.
                    cantRemoveFromApp.add(l.getBoundPort().getEffectiveProcess());
                }
            }
            
            //So now we have a list of events (server paths to trace event), the question is, do they cover all the edges after filtering
            addTraceEventsToAnswer(answer, serverPathsToTraceEvent.getAllValues());
            
            // count is the number of matched entries over all links of this server.
            int count = serverPathsToTraceEvent.getAllValues().size();
            
            // StitchingCounts is read from the client's own event.
            int[] stitchingCounts = clientEntry.getEvent().getIntArrayData("StitchingCounts");
            // Covered case: a certain root with stitching counts whose first value minus one is at
            // most count. Example: StitchingCounts[0] = 3 and two matched entries gives 2 <= 2, so
            // the hops count as accounted for. With only one match the walk falls through to the
            // exploratory branch below.
            if (clientEntry.isCertain() && stitchingCounts != null && stitchingCounts.length > 0 && stitchingCounts[0] - 1 <= count)
            {
                //If we have a match for everything on the way to the root then delete everything from the model
                //that can't receive an answer to the rest of the transaction:
                //the accepting processes of links that matched nothing
                Set<CompositeLink> edgesToNotRemoveFromApp = new HashSet<CompositeLink>(connectingServer.getOutCompositeLinks());
                // These are the out links of this server that have no matched entry; their
                // accepting processes become removal candidates.
                edgesToNotRemoveFromApp.removeAll(serverPathsToTraceEvent.keySet());
                for (CompositeLink link : edgesToNotRemoveFromApp)
                {
                    toRemoveFromApp.addAll(link.getBoundPort().getAcceptingProcesses());
                }
                
                //Continue the walk from each matched event into the accepting processes of its link
                for (CompositeLink l : serverPathsToTraceEvent.keySet())
                {
                    for (TraceViewerEntry tve : serverPathsToTraceEvent.getOrEmpty(l))
                    {
                        // A matched failed connect or bare connection over TCP can't lead any
                        // further, so it isn't followed.
                        if (tve.getProtocol().equals("tcp") && (tve.getPattern().equals("Failure to connect") || tve.getPattern().equals("Connection")))
                        {
                            continue;
                        }
                        
                        for (com.zenlavio.factfinder.model.Process potentialInMiddleProc : l.getBoundPort().getAcceptingProcesses())
                        {
                            checkBfsForCertainSentRoot(depth + 1, answer, alreadySeenAlreadySeenAddressAndPortsForThisServer, tve, potentialInMiddleProc);
                        }
                    }
                }
            }
            else
            {
                // Not covered: the walk explores without confirmation. localRoot is an uncertain
                // copy of the client entry bound to this server's model graph, so anything matched
                // against it can only be a time match.
                TraceViewerEntry localRoot = new TraceViewerEntry(clientEntry.getModelElement(), clientEntry.getMetricSourceNameMap(), clientEntry.getPattern(), clientEntry.getProtocol(), clientEntry.getEvent(), clientEntry.getPvnParent(), false, clientEntry.getMatchType(), connectingServer.getModelGraph(), depth, clientEntry.getRootEntry());
                // Every out link is followed here, without the app-contents filter used in the
                // covered branch. Each accepting process gets its own copy of the seen IDs.
                for (CompositeLink l : connectingServer.getOutCompositeLinks())
                {
                    Set<com.zenlavio.factfinder.model.Process> servers = l.getBoundPort().getAcceptingProcesses();
                    for (com.zenlavio.factfinder.model.Process server : servers)
                    {
                        Set<String> alreadySeenAlreadySeenAddressAndPortsCopy = new HashSet<String>();
                        alreadySeenAlreadySeenAddressAndPortsCopy.addAll(alreadySeenAlreadySeenAddressAndPortsForThisServer);
                        
                        // checkProcess puts time matches at this server straight into answer.
                        // STOP_MATCHING means the server was already checked for localRoot, and
                        // that ends the recursion along this branch.
                        MatchType mt = checkProcess(server, localRoot, answer, alreadySeenAlreadySeenAddressAndPortsCopy, depth + 1);
                        if (mt == MatchType.STOP_MATCHING)
                        {
                            continue;
                        }
                        
                        Set<TraceViewerEntry> subAnswer = walkServers(server, localRoot, alreadySeenAlreadySeenAddressAndPortsCopy, depth + 1);
                        addTraceEventsToAnswer(answer, subAnswer);
                    }
                }
            }
        }
        
        return answer;
    }
    
    /**
     * Matches server-side events at potentialInMiddleProc against rootEntry, then keeps walking
     * from that process. It walks from each full BFS match when there is one, and otherwise from
     * an uncertain copy of the root; results are merged into foundTraceEvents. It applies the same
     * failed-connection stop as walkServers.
     */
    private void checkBfsForCertainSentRoot(int depth, Set<TraceViewerEntry> foundTraceEvents, Set<String> alreadySeenAddressAndPorts, TraceViewerEntry rootEntry, com.zenlavio.factfinder.model.Process potentialInMiddleProc)
    {
        if (rootEntry.isCertain() && rootEntry.getProtocol().equals("tcp"))
        {
            if (rootEntry.getPattern().equals("Failure to connect") || rootEntry.getPattern().equals("Connection"))
            {
                return;
            }
        }
        
        Set<String> alreadySeenAlreadySeenAddressAndPortsForThisServerCopy = new HashSet<String>(alreadySeenAddressAndPorts); // No use polluting this collection
        Set<TraceViewerEntry> localAnswer = new HashSet<TraceViewerEntry>();
        // localAnswer receives full BFS matches and, for a certain root, the winning wildcard or
        // time candidates. For an uncertain root it receives time matches.
        MatchType mt = checkProcess(potentialInMiddleProc, rootEntry, localAnswer, alreadySeenAlreadySeenAddressAndPortsForThisServerCopy, depth);
        if (mt ==  MatchType.STOP_MATCHING)
        {
            return;
        }

        // A best match of time only adds its entries here. Execution then also reaches the else
        // branch below and walks on from a copy of the root.
        if (mt == MatchType.MATCH_TIME)
        {
            addTraceEventsToAnswer(foundTraceEvents, localAnswer);
        }
        
        // Each full BFS match becomes the client entry for the next hop. Any equal copy already in
        // foundTraceEvents is removed first, and only what the onward walk returns is merged back.
        if (mt == MatchType.MATCH_FULL_BFS)
        {
            for (TraceViewerEntry child : localAnswer)
            {
                if (foundTraceEvents.contains(child))
                {
                    foundTraceEvents.remove(child);
                }
                
                Set<TraceViewerEntry> subAnswer = walkServers(potentialInMiddleProc, child, alreadySeenAlreadySeenAddressAndPortsForThisServerCopy, depth);
                addTraceEventsToAnswer(foundTraceEvents, subAnswer);
            }
        }
        else
        {
            // No full match: the walk continues from an uncertain copy of the root on the
            // application's model graph, so later hops can only produce time matches.
            Set<TraceViewerEntry> subAnswer = walkServers(potentialInMiddleProc, new TraceViewerEntry(rootEntry.getModelElement(), rootEntry.getMetricSourceNameMap(), rootEntry.getPattern(), rootEntry.getProtocol(), rootEntry.getEvent(), rootEntry.getPvnParent(), false, rootEntry.getMatchType(), app.getModelGraph(), depth, rootEntry.getRootEntry()), alreadySeenAlreadySeenAddressAndPortsForThisServerCopy, depth);
            addTraceEventsToAnswer(foundTraceEvents, subAnswer);
        }
    }

    /**
     * Runs checkProcess for every server in p's IPC group and discards each result; the matches
     * land in answer.
     */
    private void checkProcessAndFriends(com.zenlavio.factfinder.model.Process p, TraceViewerEntry entry, Set<TraceViewerEntry> answer, Set<String> alreadySeenAddressAndPorts, int depth)
    {
        Set<com.zenlavio.factfinder.model.Process> procsToCheck = p.getIpcGroupServers(true);
        for (com.zenlavio.factfinder.model.Process possibleServer : procsToCheck)
        {
            checkProcess(possibleServer, entry, answer, alreadySeenAddressAndPorts, depth);
        }
    }

    /**
     * Scans the server-side sources of possibleServer for served events that match entry, and
     * returns the best match kind found. Full BFS entries reach answer inside checkServedEvent;
     * wildcard and time candidates are held back and merged only as described below. It also
     * removes capped events and events from clients outside the app.
     */
    private MatchType checkProcess(final com.zenlavio.factfinder.model.Process possibleServer, TraceViewerEntry entry, Set<TraceViewerEntry> answer, Set<String> alreadySeenAddressAndPorts, int depth)
    {
        // A process is examined once per entry; a repeat returns STOP_MATCHING.
        if (alreadyCheckedModelElements.getOrEmpty(entry).contains(possibleServer))
        {
            return MatchType.STOP_MATCHING;
        }
        alreadyCheckedModelElements.add(entry, possibleServer);
        
        final Set<TraceViewerEntry> bfs = new HashSet<TraceViewerEntry>();
        final Set<TraceViewerEntry> time = new HashSet<TraceViewerEntry>();
        ModelGraph mg = possibleServer.getModelGraph();
        MatchType localMvt = MatchType.NO_MATCH;
        
        //Only served events whose server machine matches and whose server process is in the IPC group are considered
        for (Map.Entry<Map<String, String>, Map<String, ArrayList<IEventNode>>> mapEntry : sourceTraceEvents.entrySet())
        {
            Map<String, String> metricSourceNameMap = mapEntry.getKey();
            Machine machine = mg.getMachineByID(metricSourceNameMap.get("Event Machine ID"));  
            // Sources whose machine is unknown to this graph are skipped, and so are client-side
            // sources, which carry Client Process; checkEdge handles those.
            if (machine == null || metricSourceNameMap.containsKey("Client Process"))
            {
                continue;
            }
            
            String serverProcess = metricSourceNameMap.get("Server Process");
            String serverMachine = metricSourceNameMap.get("Server Machine");
            // The source's server process must run on possibleServer's machine and be named in its
            // IPC group.
            if (doesServerProcMatch(possibleServer, serverMachine, serverProcess) == false)
            {
                continue;
            }

            for (Map.Entry<String, ArrayList<IEventNode>> dotEntry : mapEntry.getValue().entrySet())
            {
                String requestPattern = dotEntry.getKey();
                ArrayList<IEventNode> servedEvents = dotEntry.getValue();
                // Iterating backwards keeps the remaining indexes valid when an event is removed
                // below.
                for (int i = servedEvents.size() - 1; i >= 0; i--)
                {
                    IEventNode servedEvent = servedEvents.get(i);
                    // The entry's own event is never matched against itself.
                    if (entry.getEvent() == servedEvent)
                    {
                        continue;
                    }
                    
                    if (servedEvent.containsKey("Capped"))
                    {
                        //Capped events are dropped from the list
                        servedEvents.remove(i);
                    }
                    else if (servedEvent.containsKey("ClientIPv4"))
                    {
                        // ClientIPv4 is an int that is turned into an address to find the client
                        // machine. Events without it are neither matched nor removed.
                        int ip = servedEvent.getIntData("ClientIPv4");
                        IPv4 ipv4 = IPv4.get(ip);
                        
                        // An address unknown to this graph leaves clientMachine null; the event is
                        // then kept only if it is loopback or the root's own event.
                        Machine clientMachine = mg.getMachineByIPv4(ipv4);
                        final boolean eventInRoots = eventInRoots(servedEvent, entry);
                        if (eventInRoots || ipv4.isLoopback() || (clientMachine != null && app.getAppContents().contains(clientMachine)))
                        {
                            final String protocol = metricSourceNameMap.get("Protocol");
                            
                            //Served events with kids are matched kid by kid; kids of http.pages events are treated as http
                            if (servedEvent.getKids() != null && servedEvent.getKids().iterator().hasNext())
                            {
                                // When the source protocol matches http.pages by policy, kids are
                                // matched under plain http; otherwise they use the source
                                // protocol. Kids whose pattern is Other are ignored.
                                boolean treatKidsAsAggregate = Protocol.get(protocol).matchesForPolicy(Protocol.get("http.pages"));
                                String httpProtocolName = treatKidsAsAggregate ? "http" : protocol;
                                for (IEventNode servedEventChild : servedEvent.getKids())
                                {
                                    String childPattern = servedEventChild.getStringData("RequestPattern");
                                    if (childPattern.equals("Other"))
                                    {
                                        continue;
                                    }
                                    
                                    MatchType mt = checkServedEvent(possibleServer, entry, answer, time, bfs, metricSourceNameMap, machine, childPattern, servedEventChild, httpProtocolName, alreadySeenAddressAndPorts, depth);
                                    
                                    // localMvt keeps the highest-ranked kind over all events and
                                    // kids. Example: results TIME (0), NO_MATCH (-1) and
                                    // WILDCARD_BFS (1) leave WILDCARD_BFS.
                                    if (mt.getValue() > localMvt.getValue())
                                    {
                                        localMvt = mt;
                                    }
                                }
                            }
                            else
                            {
                                MatchType mt = checkServedEvent(possibleServer, entry, answer, time, bfs, metricSourceNameMap, machine, requestPattern, servedEvent, protocol, alreadySeenAddressAndPorts, depth);
                                if (mt.getValue() > localMvt.getValue())
                                {
                                    localMvt = mt;
                                }
                            }
                        }
                        else
                        {
                            //This client machine isn't in the app, no need to save it
                            servedEvents.remove(i);
                        }
                    }
                }
            }
        }
        
        // Only a certain entry merges held-back candidates, and only those of the winning kind. A
        // full BFS win discards all wildcard and time candidates, and a wildcard win discards the
        // time ones. Wildcard entries are also recorded as BFS matches of entry, so
        // addTraceEventsToAnswer can weigh them.
        if (entry.isCertain())
        {
            if (localMvt == MatchType.MATCH_WILDCARD_BFS)
            {
                for (TraceViewerEntry bfsTve : bfs)
                {
                    entry.addBfsMatch(bfsTve);
                }
                
                addTraceEventsToAnswer(answer, bfs);
            }
            else if (localMvt == MatchType.MATCH_TIME)
            {
                addTraceEventsToAnswer(answer, time);
            }
        }
        
        return localMvt;
    }
    
    /**
     * True when possibleServer's machine name equals server_machine and server_process names a
     * process in its IPC group. The group's clients are searched first, then its servers.
     */
    private boolean doesServerProcMatch(com.zenlavio.factfinder.model.Process possibleServer, String server_machine, String server_process)
    {
        if (possibleServer.getMachine().getName().equals(server_machine) == false)
        {
            return false;
        }
        
        Set<com.zenlavio.factfinder.model.Process> ipcGroup = possibleServer.getIpcGroupClients(true);
        for (com.zenlavio.factfinder.model.Process client : ipcGroup)
        {
            if (client.getName().equals(server_process))
            {
                return true;
            }
        }
        
        ipcGroup = possibleServer.getIpcGroupServers(false);
        for (com.zenlavio.factfinder.model.Process other : ipcGroup)
        {
            if (other.getName().equals(server_process))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Classifies one served event or kid against clientEntry and files the result. For a certain
     * client, full BFS goes straight into answer, wildcard into bfs and time into time. An
     * uncertain client only gets time matches, which go straight into answer. Events without
     * ClientIPv4, and uncertain non-matches, add their stitching IDs to the seen set and return
     * NO_MATCH.
     */
    private MatchType checkServedEvent(com.zenlavio.factfinder.model.Process server, TraceViewerEntry clientEntry, Set<TraceViewerEntry> answer, Set<TraceViewerEntry> time, Set<TraceViewerEntry> bfs, Map<String, String> metricSourceNameMap, Machine machine, String requestPattern, IEventNode servedEventChild, String protocol, Set<String> alreadySeenAddressAndPorts, int depth)
    {
        if (servedEventChild.containsKey("ClientIPv4"))
        {                                        
            // tve is the candidate used for time matches: uncertain, with no parent and with
            // clientEntry as its root.
            TraceViewerEntry tve = new TraceViewerEntry(server, metricSourceNameMap, requestPattern, protocol, servedEventChild, null, false, MatchType.MATCH_TIME, machine.getModelGraph(), depth, clientEntry);
            if (clientEntry.isCertain())
            {
                MatchType mt = matchBFS(clientEntry, server, servedEventChild, requestPattern, machine, protocol);
                
                switch (mt)
                {
                    case MATCH_FULL_BFS:
                        // A full match is certain only while clientEntry has no BFS matches yet.
                        // Example: count 0 gives a certain entry. At count 1 the stored match is
                        // set uncertain and the new one is uncertain too. At count 2 or more the
                        // new one is uncertain and the others are left alone.
                        boolean certain = clientEntry.getBfsCount() == 0;
                        if (clientEntry.getBfsCount() == 1)
                        {
                            //A second full BFS match makes the first one uncertain too
                            TraceViewerEntry existingEntry = clientEntry.getBfsMatches().iterator().next();
                            existingEntry.setCertain(false);
                        }
                        
                        TraceViewerEntry bfsTve = new TraceViewerEntry(server, metricSourceNameMap, requestPattern, protocol, servedEventChild, null, certain, MatchType.MATCH_FULL_BFS, machine.getModelGraph(), depth, clientEntry);
                        printEntry(bfsTve, depth);
                        clientEntry.addBfsMatch(bfsTve);
                        answer.add(bfsTve);                                        
                        
                        break;
                    case MATCH_WILDCARD_BFS:
                        bfsTve = new TraceViewerEntry(server, metricSourceNameMap, requestPattern, protocol, servedEventChild, null, false, MatchType.MATCH_WILDCARD_BFS, machine.getModelGraph(), depth, clientEntry);
                        printEntry(bfsTve, depth);
                        bfs.add(bfsTve);
                        break;
                    case MATCH_TIME:
                        printEntry(tve, depth);
                        time.add(tve);
                }
               
                // A certain client returns the matchBFS result directly, so its NO_MATCH skips the
                // stitching-ID bookkeeping below.
                return mt;
            }
            else if (eventIsInTime(servedEventChild, clientEntry, machine, false) && patternIsPossible(server, NumberUtils.debug_getMd5BasedRequestId(requestPattern)))
            {
                //This only gets added if the client entry isn't certain
                printEntry(tve, depth);
                // This uses the process form of patternIsPossible: the MD5-based ID of the request
                // pattern is checked against the process's inbound transactions.
                answer.add(tve);
                return MatchType.MATCH_TIME;
            }
        }
        
        // These hex strings later make checkEdge reject time matches that carry any of the same
        // IDs.
        for (byte[] bytes : getStitchingIds(servedEventChild))
        {
            alreadySeenAddressAndPorts.add(ByteUtils.bytesToHexString(bytes));
        }

        return MatchType.NO_MATCH;
    }

    /**
     * Tries the rules from strongest to weakest and returns the first one that holds; every rule
     * needs the served event inside the client's time window. Result codes default to
     * Integer.MIN_VALUE, so two events that both lack ResultCode compare equal.
     */
    private MatchType matchBFS(TraceViewerEntry clientEntry, com.zenlavio.factfinder.model.Process server, IEventNode servedEventChild, String requestPattern, Machine machine, String protocol)
    {
        Map<String, String> clientMs = clientEntry.getMetricSourceNameMap();
        Protocol clientProtocol2 = Protocol.get(clientMs.get("Protocol"));
        Protocol protocol2 = Protocol.get(protocol);
        
        // Protocols are compared with Protocol.matchesForBFS rather than by name.
        boolean protocolsMatchForBFS = clientProtocol2.matchesForBFS(protocol2);
        
        int clientResult = clientEntry.getEvent().getOptionalIntData("ResultCode", Integer.MIN_VALUE);
        int serverResult = servedEventChild.getOptionalIntData("ResultCode", Integer.MIN_VALUE);
        
        // First rule: exact pattern, equal result, matching protocols and no conflicting join
        // keys. bfsJoinDotKeysMatch is true when the events share no join keys, so events without
        // any keys can still match fully here.
        if (eventIsInTime(servedEventChild, clientEntry, machine, false) && clientEntry.getPattern().equals(requestPattern) && clientResult == serverResult && protocolsMatchForBFS && bfsJoinDotKeysMatch(clientEntry.getEvent(), servedEventChild))
        {
            return MatchType.MATCH_FULL_BFS;
        }
        
        // A wildcard pattern counts as a full match only when both sides carry join keys and those
        // keys agree.
        if (eventIsInTime(servedEventChild, clientEntry, machine, false) && matchWildcard(clientEntry.getPattern(), requestPattern) && clientResult == serverResult && protocolsMatchForBFS && containsBFSKeys(clientEntry.getEvent()) && containsBFSKeys(servedEventChild) && bfsJoinDotKeysMatch(clientEntry.getEvent(), servedEventChild))
        {
            return MatchType.MATCH_FULL_BFS;
        }
        
        // The same test with the slop tripled, which gives a pair with agreeing join keys a wider
        // window.
        if (containsBFSKeys(servedEventChild) && containsBFSKeys(clientEntry.getEvent()) && eventIsInTime(servedEventChild, clientEntry, machine, true) && matchWildcard(clientEntry.getPattern(), requestPattern) && clientResult == serverResult && protocolsMatchForBFS && bfsJoinDotKeysMatch(clientEntry.getEvent(), servedEventChild))
        {
            return MatchType.MATCH_FULL_BFS;
        }
        
        // Wildcard or equal pattern where at least one side has no join keys: the pair can be
        // suggested but not confirmed.
        if (eventIsInTime(servedEventChild, clientEntry, machine, false) && matchWildcard(clientEntry.getPattern(), requestPattern) && clientResult == serverResult && protocolsMatchForBFS && (containsBFSKeys(clientEntry.getEvent()) == false || containsBFSKeys(servedEventChild) == false))
        {
            return MatchType.MATCH_WILDCARD_BFS;
        }
        
        // For a certain client, a time match needs a pattern the server may receive, matching
        // protocols and no conflicting join keys.
        if (clientEntry.isCertain() && eventIsInTime(servedEventChild, clientEntry, machine, false) && patternIsPossible(server, NumberUtils.debug_getMd5BasedRequestId(requestPattern)) && protocolsMatchForBFS && bfsJoinDotKeysMatch(clientEntry.getEvent(), servedEventChild))
        {
            return MatchType.MATCH_TIME;
        }

        if (clientEntry.isCertain() == false && eventIsInTime(servedEventChild, clientEntry, machine, false) && patternIsPossible(server, NumberUtils.debug_getMd5BasedRequestId(requestPattern))) 
        {
            //The not-certain case needs neither a protocol match nor matching join keys
            return MatchType.MATCH_TIME;
        }
        
        return MatchType.NO_MATCH;
    }
    
    /**
     * Whether the event carries any non-blacklisted "Join." key.
     */
    public static boolean containsBFSKeys(IEventNode node)
    {
        // ObjectHolder lets the anonymous callbacks set a result that the method reads afterwards.
        final ObjectHolder<Boolean> match = new ObjectHolder<Boolean>(Boolean.FALSE);
        
        // Every typed callback applies the same test, so the value type doesn't matter, and the
        // scan does not stop at the first hit.
        node.iterateData(new EventDataConsumer()
        {
            public void stringData(String key, String value) throws Exception
            {
                if (isJoinKey(key))
                {
                    match.set(Boolean.TRUE);
                }
            }

            public void stringArrayData(String key, String[] values) throws Exception
            {
                if (isJoinKey(key))
                {
                    match.set(Boolean.TRUE);
                }
            }

            public void intArrayData(String key, int[] values) throws Exception
            {
                if (isJoinKey(key))
                {
                    match.set(Boolean.TRUE);
                }
            }

            public void bytesData(String key, byte[] values) throws Exception
            {
                if (isJoinKey(key))
                {
                    match.set(Boolean.TRUE);
                }
            }

            public void bytesArrayData(String key, byte[][] values) throws Exception
            {
                if (isJoinKey(key))
                {
                    match.set(Boolean.TRUE);
                }
            }

            public void blobData(String key, byte[] values) throws Exception
            {
                if (isJoinKey(key))
                {
                    match.set(Boolean.TRUE);
                }
            }

            public void longData(String key, long value) throws Exception
            {
                if (isJoinKey(key))
                {
                    match.set(Boolean.TRUE);
                }
            }

            public void intData(String key, int value) throws Exception
            {
                if (isJoinKey(key))
                {
                    match.set(Boolean.TRUE);
                }
            }

            public void fixedPointData(String key, int value) throws Exception
            {
                if (isJoinKey(key))
                {
                    match.set(Boolean.TRUE);
                }
            }

            public void booleanData(String key, boolean value) throws Exception
            {
                if (isJoinKey(key))
                {
                    match.set(Boolean.TRUE);
                }
            }

            public void dateData(String key, long value) throws Exception
            {
                if (isJoinKey(key))
                {
                    match.set(Boolean.TRUE);
                }
            }
        });
        
        return match.get();
    }
    
    /**
     * If the two events have any join keys in common, those keys should be a match.
     * For example, if the client claims to have sent "SALESADD~ZDX-5678" and the server says he received "SALESADD~ZDX-1234"
     * that does not match.
     */
    public static boolean bfsJoinDotKeysMatch(final IEventNode node1, final IEventNode node2)
    {
        // Starts true and turns false only on a conflict. Keys of node1 that node2 lacks, and keys
        // that only node2 carries, never cause a mismatch. Example: node1 has Join.Order = 7 and
        // node2 has no Join.Order, giving true; if node2 had Join.Order = 8, the result would be
        // false.
        final ObjectHolder<Boolean> match = new ObjectHolder<Boolean>(Boolean.TRUE);
        
        node1.iterateData(new EventDataConsumer()
        {

            public void stringData(String key, String value) throws Exception
            {
                if (isJoinKey(key) == false)
                {
                    return;
                }
                
                String otherValue = node2.getStringData(key);
                // For object-valued data, a null from node2 means the key is absent.
                if (otherValue != null && value.equals(otherValue) == false)
                {
                    match.set(Boolean.FALSE);
                }
            }

            public void stringArrayData(String key, String[] values) throws Exception
            {
                if (isJoinKey(key) == false)
                {
                    return;
                }
                
                // Arrays are compared element by element.
                String[] otherValue = node2.getStringArrayData(key);
                if (otherValue != null && Arrays.equals(values, otherValue) == false)
                {
                    match.set(Boolean.FALSE);
                }
            }

            public void intArrayData(String key, int[] values) throws Exception
            {
                if (isJoinKey(key) == false)
                {
                    return;
                }
                
                int[] otherValue = node2.getIntArrayData(key);
                if (otherValue != null && Arrays.equals(values, otherValue) == false)
                {
                    match.set(Boolean.FALSE);
                }
            }

            public void bytesData(String key, byte[] values) throws Exception
            {
                if (isJoinKey(key) == false)
                {
                    return;
                }
                
                byte[] otherValue = node2.getByteData(key);
                if (otherValue != null && Arrays.equals(values, otherValue) == false)
                {
                    match.set(Boolean.FALSE);
                }
            }

            public void bytesArrayData(String key, byte[][] values) throws Exception
            {
                if (isJoinKey(key) == false)
                {
                    return;
                }
                
                byte[][] otherValue = node2.getBytesArrayData(key);
                // Arrays of byte arrays need deepEquals; plain equals would compare the inner
                // arrays by reference.
                if (otherValue != null && Arrays.deepEquals(values, otherValue) == false)
                {
                    match.set(Boolean.FALSE);
                }
            }

            public void blobData(String key, byte[] values) throws Exception
            {
                if (isJoinKey(key) == false)
                {
                    return;
                }
                
                byte[] otherValue = node2.getBlobData(key);
                if (otherValue != null && Arrays.equals(values, otherValue) == false)
                {
                    match.set(Boolean.FALSE);
                }                
            }

            public void longData(String key, long value) throws Exception
            {
                if (isJoinKey(key) == false)
                {
                    return;
                }
                
                // Primitive values are checked with containsKey first, because there is no null to
                // signal that the key is absent.
                if (node2.containsKey(key) && value != node2.getLongData(key))
                {
                    match.set(Boolean.FALSE);
                }
            }

            public void intData(String key, int value) throws Exception
            {
                if (isJoinKey(key) == false)
                {
                    return;
                }
                
                if (node2.containsKey(key) && value != node2.getIntData(key))
                {
                    match.set(Boolean.FALSE);
                }
            }

            public void fixedPointData(String key, int value) throws Exception
            {
                if (isJoinKey(key) == false)
                {
                    return;
                }
                
                if (node2.containsKey(key) && value != node2.getFixedPointData(key))
                {
                    match.set(Boolean.FALSE);
                }
            }

            public void booleanData(String key, boolean value) throws Exception
            {
                if (isJoinKey(key) == false)
                {
                    return;
                }
                
                if (node2.containsKey(key) && value != node2.getBooleanData(key))
                {
                    match.set(Boolean.FALSE);
                }
            }

            public void dateData(String key, long value) throws Exception
            {
                if (isJoinKey(key) == false)
                {
                    return;
                }
                
                if (node2.containsKey(key) && value != node2.getDateData(key))
                {
                    match.set(Boolean.FALSE);
                }
            }
        });
        
        return match.get();
    }

    /**
     * A key counts if it starts with Join. and is not blacklisted. The blacklist is the raw string
     * of the property named by CmtvBlacklistKey, and it is tested by substring for both the full
     * key and the key without its prefix. Example: with the blacklist "Session,Trace",
     * Join.Session is rejected because Session occurs in the string, while Join.Order is accepted.
     */
    protected static boolean isJoinKey(String key)
    {
        if (key.startsWith("Join.") == false)
        {
            return false;
        }
        
        String blacklist = ConsoleMain.getMsProperties().getProperty(CmtvBlacklistKey);
        // Without the property, every Join. key counts.
        if (blacklist == null)
        {
            return true;
        }
        
        if (blacklist.contains(key))
        {
            return false;
        }
        
        // Once the prefix is stripped, the bare name is looked up too, so the blacklist may list
        // names with or without the Join. prefix.
        key = key.substring("Join.".length());
        return blacklist.contains(key) == false;
    }

    /**
     * Patterns match when they are equal, or when either one is the cached-statement wildcard,
     * compared ignoring case.
     */
    private boolean matchWildcard(String rootPattern, String pattern)
    {
        return rootPattern.equals(pattern) || isWildcardPattern(rootPattern) || isWildcardPattern(pattern);
    }

    private boolean isWildcardPattern(String rootPattern)
    {
        return rootPattern.equalsIgnoreCase("[server cached statement]");
    }

    /**
     * True when the served event, shifted by its machine's clock difference, lies wholly inside
     * the client request's window. That window is shifted by the root clock difference and widened
     * by the slop at both ends. Example with a slop of 100: client start 1000, response 200 and
     * root diff 50 give [950, 1350]. A served timestamp of 1010 with diff 20 and response 150
     * spans 1030 to 1180, so it is in time.
     */
    private boolean eventIsInTime(IEventNode servedEventChild, TraceViewerEntry clientEntry, Machine machine, boolean widdenSlopTime)
    {
        long requestTimeMillis = clientEntry.getEvent().getDateData("Timestamp");
        Long responseTime = TraceViewerUtils.getResponseTime(clientEntry.getEvent());
        // An unknown response time counts as zero
        long requestEndMillis = requestTimeMillis + (responseTime != null ? responseTime : 0);
        
        Long rootClockDiff = getRootClockDiff(clientEntry);
        long slopTime = TraceViewerUtils.SLOP_TIME;
        if (widdenSlopTime)
        {
            // Tripling is used only by matchBFS's third rule.
            slopTime *=3;
        }

        // The root clock difference puts the client window on the same clock as the served
        // timestamps; the slop is subtracted at the start and added at the end.
        long clientStartWindow = requestTimeMillis + rootClockDiff - slopTime;
        long clientEndWindow = requestEndMillis + rootClockDiff + slopTime;


        // The served machine's offset is looked up at the end of the client window.
        Long clockDiff = machine.getClockDifferenceFromFFTimestamp(clientEndWindow);
        // An unknown clock difference counts as no offset
        long clientClockDifferenceFromFFTimestamp = clockDiff != null ? clockDiff : 0;
        long serverRequestTimeMillis = servedEventChild.getDateData("Timestamp") + clientClockDifferenceFromFFTimestamp;
        long serverResponseTimeMillis = TraceViewerUtils.getResponseTime(servedEventChild);
        long serverEndTime = serverRequestTimeMillis + serverResponseTimeMillis;
        
        // Both ends must fit, so a served event that starts inside the window but ends after it is
        // rejected.
        return serverRequestTimeMillis >= clientStartWindow && serverEndTime <= clientEndWindow;

    }

    private Long getRootClockDiff(TraceViewerEntry clientEntry)
    {
        // Cached by the identity of the entry, so equal but distinct entries are computed
        // separately. The value comes from the client machine at the end of the root request.
        Long rootDiff = entryToClockDiff.get(clientEntry);
        if (rootDiff == null)
        {
            Map<String, String> clientMs = clientEntry.getMetricSourceNameMap();
            // The client machine is looked up in the application's model graph, not in the served
            // event's graph.
            Machine clientMachine = app.getModelGraph().getMachineByID(clientMs.get("Event Machine ID"));
            long requestTimeMillis = clientEntry.getEvent().getDateData("Timestamp");
            Long responseTime = TraceViewerUtils.getResponseTime(clientEntry.getEvent());
            long requestEndMillis = requestTimeMillis + (responseTime != null ? responseTime : 0);
    
            // Unlike eventIsInTime, this uses the clock difference from the collector timestamp.
            rootDiff = clientMachine.getClockDifferenceFromCollectorTimestamp(requestEndMillis);
            // An unknown clock difference counts as no offset
            if (rootDiff == null)
                rootDiff = 0L;
            entryToClockDiff.put(clientEntry, rootDiff);
        }
        
        return rootDiff;
    }

    /**
     * Identity check: true only for the very event object held by the entry.
     */
    private boolean eventInRoots(IEventNode servedEvent, TraceViewerEntry clientEntry)
    {
        return servedEvent == clientEntry.getEvent();
    }

    /**
     * For the matching edge, adds to found the FBS or time matched trace events served by the link that
     * aren't capped. Returns false if the edge was already checked for this entry.
     */
    private boolean checkEdge(CompositeLink link, TraceViewerEntry entry, Set<TraceViewerEntry> found, Set<String> tempAlreadySeenAddressAndPorts, int depth)
    {
        if (alreadyCheckedModelElements.getOrEmpty(entry).contains(link))
        {
            //We're in a loop
            return false;
        }
        
        // The link is marked before scanning, so a recursive revisit of the link for the same
        // entry doesn't scan it again.
        alreadyCheckedModelElements.add(entry, link);
        
        ModelGraph mg = link.getModelGraph();
        // Only client-side sources count. The source must name a client process and a server port,
        // and its client process, client machine, server ip:port text and server machine must all
        // equal those of the link.
        for (Map<String, String> metricSourceNameMap : sourceTraceEvents.keySet())
        {
            Machine machine = mg.getMachineByID(metricSourceNameMap.get("Event Machine ID"));  
            if (machine == null)
            {
                continue;
            }
            
            String procData1ClientProcess = metricSourceNameMap.get("Client Process");
            String procData1ClientMachine = metricSourceNameMap.get("Client Machine");
            String procData1ServerIP = metricSourceNameMap.get("Server Port");
            String procData1ServerMachine = metricSourceNameMap.get("Server Machine");
            
            if (procData1ClientProcess != null
                && procData1ServerIP != null
                && link.getClient().getName().equals(procData1ClientProcess)
                && link.getClientMachine().getName().equals(procData1ClientMachine)
                && link.getServerIpPort().toStringWithPortUnlessWildcard().equals(procData1ServerIP) 
                && link.getServerMachine().getName().equals(procData1ServerMachine))
            {
                Map<String, ArrayList<IEventNode>> answer = sourceTraceEvents.get(metricSourceNameMap);
                for (String requestPattern : answer.keySet())
                {
                    // The request ID is computed once per pattern and used by the link form of
                    // patternIsPossible.
                    long requestId = NumberUtils.debug_getMd5BasedRequestId(requestPattern);
                    ArrayList<IEventNode> servedEvents = answer.get(requestPattern);
                    //Iterate backwards since capped events are removed from the list
                    for (int i = servedEvents.size() - 1; i >= 0; i--)
                    {
                        IEventNode servedEventChild = servedEvents.get(i);

                        if (servedEventChild.containsKey("Capped"))
                        {
                            servedEvents.remove(i);
                            continue;
                        }                                    
                        
                        // A certain root with stitching counts takes only FBS matches, and those
                        // are created certain.
                        if (rootHasFBS(entry))
                        {
                            if (matchFBS(entry, servedEventChild))
                            {
                                TraceViewerEntry clientEntryNew = new TraceViewerEntry(link, metricSourceNameMap, requestPattern, metricSourceNameMap.get("Protocol"), servedEventChild, null, true, MatchType.MATCH_FBS, mg, depth, entry);
                                printEntry(clientEntryNew, depth);
                                found.add(clientEntryNew);
                            }
                        }
                        else //We only look at time domain matches if there was no FBS
                        {
                            List<byte[]> rootStitchingIds = getStitchingIds(servedEventChild);
                            // For a certain root without FBS data, a served event that carries
                            // stitching IDs of its own or in its kids is not time-matched.
                            if (entry.isCertain() && rootStitchingIds != null && rootStitchingIds.isEmpty() == false)
                            {                               
                                continue;
                            }
                            
                            boolean containsStitchingIds = false;
                            // An event with any stitching ID already seen in checkServedEvent on
                            // this branch is skipped.
                            for (byte[] bytes : getStitchingIds(servedEventChild))
                            {
                                String hexString = ByteUtils.bytesToHexString(bytes);
                                if (tempAlreadySeenAddressAndPorts.contains(hexString))
                                {
                                    containsStitchingIds = true;
                                }
                            }
                            
                            if (containsStitchingIds == false && eventIsInTime(servedEventChild, entry, machine, false) && patternIsPossible(link, requestId))
                            {
                                TraceViewerEntry clientEntryNew = new TraceViewerEntry(link, metricSourceNameMap, requestPattern, metricSourceNameMap.get("Protocol"), servedEventChild, null, false, MatchType.MATCH_TIME, mg, depth, entry);
                                printEntry(clientEntryNew, depth);
                                found.add(clientEntryNew);
                            }
                        }
                    }
                }
            }
        }
        
        // Returns true even when nothing was found; found tells the caller whether anything
        // matched.
        return true;
    }
    
    /**
     * A link with no transaction entry can't be ruled out. A link that has an entry allows the
     * request only if some output causality lists its ID, so an entry with an empty set allows
     * nothing.
     */
    private boolean patternIsPossible(CompositeLink link2, long requestId)
    {
        if (link2outputTx.containsKey(link2) == false)
        {
            //No transaction data for this link, so we can't prove it's not possible
            return true;
        }
        
        for (OutputCausality outputTx : link2outputTx.getOrEmpty(link2))
        {
            if (outputTx.getAllRequestIDs().contains(requestId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as the link form, applied to the process's inbound transactions.
     */
    private boolean patternIsPossible(com.zenlavio.factfinder.model.Process process2, long requestId)
    {
        if (proc2inboundTx.containsKey(process2) == false)
        {
            //No transaction data for this process, so we can't prove it's not possible
            return true;
        }
        
        for (OutputCausality outputTx : proc2inboundTx.getOrEmpty(process2))
        {
            if (outputTx.getAllRequestIDs().contains(requestId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares only the first stitching ID of the root and the served event, and only when the
     * root's first stitching count exceeds 1. Example: StitchingCounts [1] gives false whatever
     * the IDs; [3] with equal first IDs gives true. A served event without stitching IDs never
     * matches.
     */
    private boolean matchFBS(TraceViewerEntry clientEntry, IEventNode servedEventChild)
    {
        boolean match = false;
        int[] stitchingCounts = clientEntry.getEvent().getIntArrayData("StitchingCounts");
        if (stitchingCounts != null && stitchingCounts[0] > 1)
        { 
            byte[][] rootStitchingIds = clientEntry.getEvent().getBytesArrayData("StitchingIDs");
            byte[][] stitchingIds = servedEventChild.getBytesArrayData("StitchingIDs");
            if (stitchingIds != null && stitchingIds.length > 0)
            {
                byte[] rootFirstStitchingId = rootStitchingIds[0];
                byte[] stitchingFirstId = stitchingIds[0];
                match = Arrays.equals(rootFirstStitchingId, stitchingFirstId);
            }
        }
        
        return match;
    }

    /**
     * True when the entry is certain and its event carries a non-empty StitchingCounts array.
     */
    private boolean rootHasFBS(TraceViewerEntry clientEntry)
    {
        int[] stitchingCounts = clientEntry.getEvent().getIntArrayData("StitchingCounts");
        return clientEntry.isCertain() && (stitchingCounts != null && stitchingCounts.length > 0);
    }

    /**
     * Collects the event's own stitching IDs, then those of its direct kids; deeper descendants
     * are not visited. The list is never null and may be empty.
     */
    private List<byte[]> getStitchingIds(IEventNode servedEventChild)
    {
        List<byte[]> answer = new ArrayList<byte[]>();
        
        byte[][] bytes = servedEventChild.getBytesArrayData("StitchingIDs");
        if (bytes != null)
        {
            for (byte[] idBytes : bytes)
            {
                answer.add(idBytes);
            }
        }
        
        for (IEventNode kid : servedEventChild.getKids())
        {
            bytes = kid.getBytesArrayData("StitchingIDs");
            if (bytes != null)
            {
                for (byte[] idBytes : bytes)
                {
                    answer.add(idBytes);
                }
            }
        }
        
        return answer;
    }
}
