/*
 * Finds client-side request metrics, which are those recorded on links that a matching process
 * created. It walks the model graph through machines, processes, client-created out links and
 * their request metric managers. At each level it filters on the inherited policy, the process,
 * zone and app checks, and the protocol. For every requested id that a surviving manager holds,
 * the callback receives the id and the metric. The direction words "from", "sent" and "initiating"
 * feed the text built in the parent class. createFinder copies the machine and app policies into a
 * variant with a new protocol, pattern or aggregation.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricType;
import com.zenlavio.factfinder.model.util.Protocol;

import gnu.trove.procedure.TLongObjectProcedure;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.hash.TLongHashSet;

public class ClientRequestMetricFieldsFinder
    extends ARequestMetricFieldsFinder
{
    public static final long serialVersionUID = -2849386970868446294L;

    public ClientRequestMetricFieldsFinder(
            ProcessOnMachinePolicy policy,
            Protocol protocol,
            RequestPatternMatchingPolicy patternMatchingPolicy,
            ApplicationPolicy appPolicy,
            AggregationType aggregationType)
    {
        // All matching state is kept in the parent class; this subclass adds only the direction.
        super(policy, protocol, patternMatchingPolicy, appPolicy, aggregationType);
    }


    @Override
    public RequestMetricType getRequestMetricType() {
        return RequestMetricType.Client;
    }


    @Override
    public String getPreposition() {
        return "from";
    }


    @Override
    public String getDirectionText() {
        return "sent";
    }


    @Override
    public String getDirectionGerund() {
        return "initiating";
    }

    @Override
    protected void forMatchingMetricsDo(
            ModelGraph _modelGraph,
            final TLongHashSet _requestIds,
            final TLongObjectProcedure<IRequestMetric> _doThis)
    {
        // Each level filters before the next is entered, so nested loops run only for machines
        // that pass the policy.
        for (Machine machine : _modelGraph.getAllMachines()) {
            if (!policy.matchesMachine(machine)) continue;
            for (com.zenlavio.factfinder.model.Process process : machine.getAllProcesses()) {
                if (!matchesProcessAndZoneAndApp(process)) continue;
                for (CompositeLink link : process.getOutCompositeLinks()) {
                    // Out links of any other type are skipped; only ClientCreatedLink exposes
                    // client request metric managers.
                    if (!(link instanceof ClientCreatedLink)) continue;
                    ClientCreatedLink clientLink = (ClientCreatedLink) link;
                    for (final RequestMetricManager rmm : clientLink.getAllClientRequestMetricManagers()) {
                        if (!matchesProtocol(rmm)) continue;
                        // The callback returns true so that Trove keeps iterating. An id held by
                        // several managers reaches _doThis once per manager.
                        _requestIds.forEach(new TLongProcedure() {
                            @Override
                            public boolean execute(long requestId) {
                                if (rmm.hasMetricForRequestId(requestId)) {
                                    _doThis.execute(requestId, rmm.getMetric(requestId));
                                }
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public ClientRequestMetricFieldsFinder createFinder(
            Protocol _protocol,
            RequestPatternMatchingPolicy _patternMatchingPolicy,
            AggregationType _aggregationType)
    {
        // Keeps this finder's policy and appPolicy and replaces only the three given settings.
        return new ClientRequestMetricFieldsFinder(policy,
                                                   _protocol,
                                                   _patternMatchingPolicy,
                                                   appPolicy,
                                                   _aggregationType);
    }

    @Override
    public boolean equals(Object that) {
        // Objects of any other class are rejected before the shared fields are compared in the
        // parent.
        if (!(that instanceof ClientRequestMetricFieldsFinder)) return false;
        return super.equals((ClientRequestMetricFieldsFinder) that);
    }


    @Override
    public boolean wouldFindCustomRequestMetricManager(RequestMetricManager candidate) {
        // Every custom manager is accepted.
        return true;
    }
}
