/*
 * Collects the request metrics of an application for the request IDs that match the finder of its
 * transaction policy, optionally limited to one machine, process group or process. Each root
 * process contributes server side metrics from a process pool's server request metric managers. If
 * a root adds nothing that way, it contributes client side metrics from the client created links
 * that lead into it. Only managers whose protocol matches the policy protocol count, and the set
 * is rebuilt on each call.
 */
package com.zenlavio.factfinder.model.metric.derived;

import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.policy.TransactionApplicationPolicy;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;

import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * In contrast to {@link RequestRollupMetric}, this class rolls up requests in both directions. The server side is
 * taken from the server request metric managers of the application's root process pools. When a root yields no
 * server side metrics, the client side is taken from the {@link ClientCreatedLink}s leading into it, also through
 * shared IP member links.
 */
public class BidirectionalRequestRollupMetric extends RequestRollupMetric {
    public static final long serialVersionUID = -2736955507471750044L;

    private final Application application;
    private final ModelElement context;

    public BidirectionalRequestRollupMetric(Application app) {
        this(app, null);
    }

    public BidirectionalRequestRollupMetric(Application app, ModelElement context) {
        // The application's policy must be a TransactionApplicationPolicy, or the cast throws; its
        // finder selects which request IDs match.
        super(app.getModelGraph(), ((TransactionApplicationPolicy)app.getAppPolicy()).getFinder());
        application = app;
        this.context = context;
    }

    @Override
    public Collection<IRequestMetric> getRollupComponents() {
        // A set, so a metric reached through several roots or links is held once.
        final Set<IRequestMetric> answer = new HashSet<IRequestMetric>();
        final TLongHashSet requestIds = getModelGraph().getRequestIdManager().findMatchingRequestIds(getMetricsFinder());
        // With no matching request IDs, the result is an empty set.
        if (requestIds != null && !requestIds.isEmpty()) {
            for (com.zenlavio.factfinder.model.Process r : application.getAppContents().getRoots()) {
                // A context limits the roots. A machine keeps the roots among all its processes, a
                // process group keeps those among its processes, and a process keeps only itself.
                // A context of any other type filters nothing.
                if (context != null) {
                    if (context instanceof Machine) {
                        if (!((Machine)context).getAllProcesses().contains(r))
                            continue;
                    } else if (context instanceof ProcessGroup) {
                        if (!((ProcessGroup)context).getProcesses().contains(r))
                            continue;
                    } else if (context instanceof com.zenlavio.factfinder.model.Process) {
                        if (context != r)
                            continue;
                    }
                }
                // The set size before this root's server pass. Comparing against it afterward
                // shows whether this root added anything. A metric already in the set from an
                // earlier root adds nothing, so duplicates alone also trigger the client side
                // fallback.
                int currentRequestRollups = answer.size();
                if (r instanceof ProcessPool){
                    for (final RequestMetricManager rmm : ((ProcessPool)r).getAllServerRequestMetricManagers()) {
                        if (!getProtocol().matchesForPolicy(rmm.getProtocol()))
                            continue;
                        // Returning true from execute keeps the Trove iteration going, so every
                        // matching request ID is checked against this manager.
                        requestIds.forEach(new TLongProcedure() {
                            @Override
                            public boolean execute(long rid) {
                                if (rmm.hasMetricForRequestId(rid)) {
                                    answer.add(rmm.getMetric(rid));
                                }
                                return true;
                            }
                        });
                    }
                }

                // Fall back to the client side when no server side metrics were found for this root.
                if (answer.size() == currentRequestRollups) {
                    for (CompositeLink compLink : r.getInCompositeLinks()) {
                        if (compLink instanceof SharedIpMachine.SharedIpMemberLink) {
                            // A shared IP member link is followed one hop further, and client
                            // created links are looked up on that link's client.
                            for (CompositeLink sipComLink : ((SharedIpMachine.SharedIpMemberLink)compLink).getClient().getInCompositeLinks()) {
                                if (sipComLink instanceof ClientCreatedLink)
                                    addClientRequestMetrics(answer, requestIds, (ClientCreatedLink)sipComLink);
                            }
                        } else if (compLink instanceof ClientCreatedLink)
                            addClientRequestMetrics(answer, requestIds, (ClientCreatedLink)compLink);
                    }
                }
            }
        }
        return answer;
    }

    /**
     * Applies the server side's protocol filter and request ID scan to the link's client request
     * metric managers, adding matches to the shared result set.
     */
    private void addClientRequestMetrics(final Set<IRequestMetric> answer, TLongHashSet requestIds, final ClientCreatedLink cl) {
        for (final RequestMetricManager rmm : cl.getAllClientRequestMetricManagers()) {
            if (!getProtocol().matchesForPolicy(rmm.getProtocol()))
                continue;
            requestIds.forEach(new TLongProcedure() {
                @Override
                public boolean execute(long rid) {
                    if (rmm.hasMetricForRequestId(rid)) {
                        answer.add(rmm.getMetric(rid));
                    }
                    return true;
                }
            });
        }
    }
}
