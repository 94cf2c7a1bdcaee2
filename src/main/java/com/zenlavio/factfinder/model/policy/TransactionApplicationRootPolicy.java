/*
 * Decides whether a process belongs to the application described by a set of transaction rules,
 * and whether a single request id falls under those rules. matches tries each rule held by the
 * finder in turn. A rule accepts a process only if the process passes the rule's machine, process,
 * zone and app filter and the graph's RequestIdManager yields at least one request id for that
 * rule. For a pool, server request metrics are checked before client request metrics on the
 * process's bound ports. Equality and hashing follow the finder, so policies built on equal
 * finders are interchangeable.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ClientRequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.Protocol;

import gnu.trove.set.hash.TLongHashSet;

/** 
 * A policy that describes a set of transactions, but not what their containing process instances map into
 * (in particular whether we should perform per-process/zone/app folding or not).
 */
public class TransactionApplicationRootPolicy implements ApplicationRootPolicy {
    public static final long serialVersionUID = 2352488208804528835L;

// Fields    
    private final ATxMetricFieldsFinder finder;
    
// Construction 
    public TransactionApplicationRootPolicy(ATxMetricFieldsFinder ruleSet) {
        this.finder = ruleSet;
    }

    public ATxMetricFieldsFinder getFinder() {
        return finder;
    }

// Public methods 
    @Override
    public boolean matches(final com.zenlavio.factfinder.model.Process p) {
        // Processes on a SharedIpMachine never match, whatever the rules say.
        if (p.getMachine() instanceof SharedIpMachine) {
            return false;
        }
        
        // System processes are excluded only for client-request finders; other finder kinds still
        // test them.
        if (p.isSystem() && finder instanceof ClientRequestMetricFieldsFinder) {
            return false;
        }
        
        // One matching rule is enough; an empty rule list yields false.
        for (ARequestMetricFieldsFinder oneFinder : finder.getFinders()) {
            if (matchesOneFinder(p, oneFinder)) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean matchesOneFinder(com.zenlavio.factfinder.model.Process p, ARequestMetricFieldsFinder oneFinder) {
        if (!oneFinder.matchesMachineAndProcessAndZoneAndApp(p)) {
            return false;
        }
        
        Protocol protocol = oneFinder.getProtocol();
        TLongHashSet matchingRequestIds = p.getModelGraph().getRequestIdManager().findMatchingRequestIds(oneFinder);
        // The exact-id lookup returns null for an unknown id, and the pattern lookup can return an
        // empty cached set, so both cases mean no match.
        if (matchingRequestIds == null || matchingRequestIds.isEmpty()) {
            return false;
        }
        
    // If it's a server process or pool, look at server transactions first.
        if (p instanceof ProcessPool) {
            ProcessPool pool = (ProcessPool) p;
            // A server manager counts only when its protocol fits the rule and it holds metrics
            // for at least one of the matching ids.
            for (RequestMetricManager<?> mgr : pool.getAllServerRequestMetricManagers()) {
                if (protocol.matchesForPolicy(mgr.getProtocol()) && mgr.hasMetricForAnyRequestId(matchingRequestIds)) {
                    return true;
                }
            }
            
        // If this rule matches some existing rpc server, then that's the only server it can match.
            for (Protocol serverProtocol : pool.getAllServerProtocols()) {
                if (protocol.matchesForPolicy(serverProtocol)) {
                    return false;
                }
            }
        }
        
        // finally, look at client transactions.
        for (BoundPort bp : p.getLocalAndSharedIPBoundPorts()) {
            for (CompositeLink inLink : bp.getInCompositeLinks()) {
                if (inLink instanceof ClientCreatedLink) {
                    ClientCreatedLink ccl = (ClientCreatedLink) inLink;
                    for (RequestMetricManager<?> txMethod : ccl.getAllClientRequestMetricManagers()) {
                        if (protocol.matchesForPolicy(txMethod.getProtocol()) && txMethod.hasMetricForAnyRequestId(matchingRequestIds)) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }

    @Override
    public String getNameForAppList() {
        return finder.getName_RequestPatternOrRegex();
    }

    @Override
    public String getNameForPropertyDisplay() {
        // Builds one list item per rule name, e.g. rules A and B give "<html>Transaction Policies
        // <ul><li>A</li><li>B</li></ul>".
        StringBuilder buf = new StringBuilder();
        buf.append("<ul>");
        for (ARequestMetricFieldsFinder oneFinder : finder.getFinders()) {
            buf.append("<li>");
            buf.append(oneFinder.getRuleName());
            buf.append("</li>");
        }
        buf.append("</ul>");
        return "<html>Transaction Policies "
        + buf;
    }

    @Override
    public String getUniqueText() {
        return "TransactionApplicationRootPolicy=" + finder.getRuleName();
    }

    @Override
    public boolean equals(Object obj) {
        if (! (obj instanceof TransactionApplicationRootPolicy)) {
            return false;
        }
        
        TransactionApplicationRootPolicy other = (TransactionApplicationRootPolicy) obj;
        return this.finder.equals(other.finder);
    }
    
    @Override
    public int hashCode() {
        return finder.hashCode();
    }

// ApplicationPolicy methods
    @Override
    public boolean requestPatternMatches(ModelGraph modelGraph, long requestId) {
        // Uses the whole finder, so for a composite finder the ids are the union over its rules; a
        // null result, meaning no match, gives false.
        TLongHashSet requestIds = modelGraph.getRequestIdManager().findMatchingRequestIds(finder);
        return requestIds != null && requestIds.contains(requestId);
    }
}
