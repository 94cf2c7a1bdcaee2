/*
 * Matches host systems in the model graph against one element-matching policy. It returns the
 * metric field of each match, recognises host-system sources that fit the policy, and hands stream
 * decoding to HostSystem. For its alert context panel it pairs itself with a second finder built
 * from WildcardPolicy.createHostSystem(). Equality and hashing use only the policy.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.HostSystem;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.factfinder.model.policy.WildcardPolicy;
import com.zenlavio.factfinder.ui.alerts.AMetricAlertContextPanel;
import com.zenlavio.factfinder.ui.alerts.SimpleContextPanel;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class HostSystemMetricFieldsFinder extends MetricFieldsFinder {
    public static final long serialVersionUID = -7074847649154764867L;
    public static final String RuleType = "Host System";
    
    /**
     * Defines the finder: it drives matching, equality and hashing, and its toString gives the
     * rule name.
     */
    private final ModelElementMatchingPolicy<HostSystem> policy;
    private transient String targetName;

    
    public HostSystemMetricFieldsFinder(ModelElementMatchingPolicy<HostSystem> policy) {
        this.policy = policy;
    }

    @Override
    public Collection<MetricField> findMetricFields(ModelGraph modelGraph,
                                                    MetricDisplayInformation metricDisplayInformation,
                                                    boolean showProgressDialog) {
        // Goes over the host system map's values, so the result follows the map's iteration order.
        Collection<HostSystem> hostSystems = modelGraph.getHostSystemMap().values();
        // A new list is built on each call; when nothing matches, it stays empty and is returned
        // as it is.
        ArrayList<MetricField> matchingMetricFields = new ArrayList<MetricField>();
        
        for (HostSystem hostSystem : hostSystems) {
            if (!policy.matches(hostSystem)) continue;
            matchingMetricFields.add(hostSystem.getMetricField(metricDisplayInformation));
        }
        
        return matchingMetricFields;
    }

    @Override
    public MetricSource findByIdentifyingInformation(ModelGraph modelGraph,
                                                     DataInputStream dis) throws IOException {
        // Decoding is left entirely to HostSystem, and this finder's policy is not applied to the
        // result.
        return HostSystem.findByIdentifyingInformation(modelGraph, dis);
    }

    @Override
    public boolean wouldFind(MetricSource metricSource) {
        if (metricSource instanceof HostSystem) {
            HostSystem hostSystem = (HostSystem) metricSource;
            // Applies the same test as findMetricFields, so a source from that list always gives
            // true here.
            return policy.matches(hostSystem);
        } else {
            return false;
        }
    }

    @Override
    public String getRuleType() {
        return RuleType;
    }

    @Override
    public String getRuleName() {
        // The rule name is whatever the policy's toString produces.
        return policy.toString();
    }
    
    @Override
    public boolean equals(Object that) {
        if (!(that instanceof HostSystemMetricFieldsFinder)) return false;

        HostSystemMetricFieldsFinder thatHSMF = (HostSystemMetricFieldsFinder) that;

        return this.policy.equals(thatHSMF.policy);
    }

    @Override
    public int hashCode() {
        return policy.hashCode();
    }

    @Override
    public AMetricAlertContextPanel createContextPanel(MetricSource metricSource) {
        HostSystemMetricFieldsFinder finder;
        // The second finder is built from WildcardPolicy.createHostSystem() and passed to
        // SimpleContextPanel together with this finder and the source.
        finder = new HostSystemMetricFieldsFinder(WildcardPolicy.createHostSystem());
        return new SimpleContextPanel(this, finder, metricSource);
    }

}
