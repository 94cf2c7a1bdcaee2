/*
 * Describes links from processes that fit a client policy to processes that fit a server policy.
 * Listing metric fields always throws, so the finder serves to match composite links and to name
 * the rule. Rebuilding a source from a stream is handed to BoxToBoxMetricSource, which reads a
 * serialized copy of such a finder. Equality and hashing take both policies into account.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;

public class BoxToBoxMetricFieldsFinder extends MetricFieldsFinder {
    public static final long serialVersionUID = -2203063281787105501L;

    /**
     * Tested against the link's client process in wouldFind, and its target name leads the rule
     * name.
     */
    private final ProcessOnMachinePolicy clientPolicy;
    /**
     * Tested against each process accepting on the link's bound port.
     */
    private final ProcessOnMachinePolicy serverPolicy;

    
    @Deprecated
    public BoxToBoxMetricFieldsFinder(ProcessOnMachinePolicy clientPolicy, ProcessOnMachinePolicy serverPolicy) {
        this.clientPolicy = clientPolicy;
        this.serverPolicy = serverPolicy;
    }

    public ProcessOnMachinePolicy getClientPolicy() {
        return clientPolicy;
    }

    public ProcessOnMachinePolicy getServerPolicy() {
        return serverPolicy;
    }

    @Override
    public Collection<MetricField> findMetricFields(ModelGraph modelGraph,
                                                    MetricDisplayInformation metricDisplayInformation,
                                                    boolean showProgressDialog) {
        throw new UnsupportedOperationException("BoxToBoxMetricFieldsFinder is deprecated");
    }

    @Override
    public MetricSource findByIdentifyingInformation(ModelGraph modelGraph,
                                                     DataInputStream dis) throws IOException {
        // The stream must begin with the version number written by BoxToBoxMetricSource, or that
        // method throws.
        return BoxToBoxMetricSource.findByIdentifyingInformation(modelGraph, dis);
    }

    @Override
    public boolean wouldFind(MetricSource metricSource) {
        if (!(metricSource instanceof CompositeLink)) return false;
        CompositeLink compl = (CompositeLink) metricSource;
        
        // The client is checked first, so the port's accepting processes are scanned only when the
        // client fits.
        if (!clientPolicy.matches(compl.getClient())) return false;
        // Matches if any process accepting on the link's bound port fits the server policy
        for (com.zenlavio.factfinder.model.Process potentialServer : compl.getBoundPort().getAcceptingProcesses()) {
            if (serverPolicy.matches(potentialServer)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getRuleType() {
        return "Link Collection";
    }

    @Override
    public String getAlertsTabContext() {
        // Gives four HTML lines: the rule type, the client target name in bold, the word "to", and
        // the server target name.
        return "<html>" +
               getRuleType() + "<br>" +
               "<b>" + clientPolicy.getTargetName() + "<br>" +
               "to<br>" +
               serverPolicy.getTargetName();
    }
    
    @Override
    public String getRuleName() {
        // With client target "web" and server target "db" this gives "web to db".
        return clientPolicy.getTargetName() + " to " + serverPolicy.getTargetName();
    }
    
    @Override
    public boolean equals(Object that) {
        if (!(that instanceof BoxToBoxMetricFieldsFinder)) return false;

        BoxToBoxMetricFieldsFinder thatPTOT = (BoxToBoxMetricFieldsFinder) that;

        // Order counts: a finder built with the two policies swapped is not equal to this one.
        return    this.clientPolicy.equals(thatPTOT.clientPolicy)
               && this.serverPolicy.equals(thatPTOT.serverPolicy);
    }

    @Override
    public int hashCode() {
        // XOR is symmetric, so the swapped pair hashes alike. That is allowed, because equal
        // finders still share a hash.
        return clientPolicy.hashCode() ^ serverPolicy.hashCode();
    }
    
}
