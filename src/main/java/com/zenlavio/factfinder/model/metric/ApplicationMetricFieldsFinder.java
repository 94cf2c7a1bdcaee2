/*
 * Maps an application policy to the one metric field of its application, looked up or created in
 * the model graph. It tells whether a metric source is an Application governed by the same policy,
 * and it names the rule after that policy's primary label. Equality and hashing rest on the policy
 * alone, so two finders built from equal policies count as the same rule. Rebuilding a source from
 * a stream is not supported here.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

public class ApplicationMetricFieldsFinder extends MetricFieldsFinder {
    public static final long serialVersionUID = 985927181067713128L;
    public static final String RuleType = "App";
    
    /**
     * The only state that defines this finder: matching, naming, equals and hashCode all go
     * through it.
     */
    private final ApplicationPolicy policy;
    private transient String name;
    private transient String detail;
    
    public ApplicationMetricFieldsFinder(ApplicationPolicy policy) {
        this.policy = policy;
    }
    
    @Override
    public Collection<MetricField> findMetricFields(ModelGraph modelGraph,
                                                    MetricDisplayInformation metricDisplayInformation,
                                                    boolean showProgressDialog) {
        // Because the application is created when absent, the result always holds one field, never
        // an empty collection.
        Application app = modelGraph.getAppModel().findOrCreateApplication(policy);
        // The singleton collection cannot be modified, so callers must copy it before adding to
        // it.
        Collection<MetricField> metricFields = Collections.singleton(new MetricField(app.getArtMetric(),
                metricDisplayInformation));
        
        return metricFields;
    }

    @Override
    public MetricSource findByIdentifyingInformation(ModelGraph modelGraph,
                                                     DataInputStream dis) throws IOException {
        // Every call throws, so application sources cannot be restored from encoded identifying
        // information through this finder.
        throw new UnsupportedOperationException("ApplicationMetricFieldsFinder findByIdentifyingInformation()");
    }

    @Override
    public boolean wouldFind(MetricSource metricSource) {
        // Any other kind of source gives false without the policy being consulted.
        if (metricSource instanceof Application) {
            Application app = (Application) metricSource;
            return policy.equals(app.getAppPolicy());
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
        return policy.getPrimaryLabel();
    }
    
    @Override
    public boolean equals(Object that) {
        // A null argument fails the instanceof test and gives false.
        if (!(that instanceof ApplicationMetricFieldsFinder)) return false;

        ApplicationMetricFieldsFinder thatAPMF = (ApplicationMetricFieldsFinder) that;

        return this.policy.equals(thatAPMF.policy);
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only the policy.
        return policy.hashCode();
    }
    
    public ApplicationPolicy getAppPolicy() {
        return policy;
    }
    
}
