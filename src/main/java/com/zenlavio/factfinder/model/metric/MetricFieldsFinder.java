package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.ui.alerts.AMetricAlertContextPanel;
import com.zenlavio.factfinder.ui.alerts.StandardAlertContextPanel;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.io.XstreamSerializable;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;

/**
 * Base for alert-rule matchers that locate metric fields in a model graph. Each subclass is
 * serialized and compared by value.
 */
public abstract class MetricFieldsFinder implements XstreamSerializable
{
    public static final long serialVersionUID = -7_267_035_405_824_338_957L;

    public abstract Collection<MetricField> findMetricFields (ModelGraph graph, 
        MetricDisplayInformation mdi, boolean transactionalConsolidationWouldChangeResult);

    /**
     *  @param graph The model graph that should be used when looking for a matching metric
     *  
     *  @param dataIn The input stream that was used to write the identifying
     *  information; the read result determines what {@link MetricSource}
     *  (e.g., {@link Machine}, {@link ProcessGroup}, etc.) should be returned.
     *  
     *  @throws IOException If there is an I/O error reading from {@code dataIn}
     */
    public abstract MetricSource findByIdentifyingInformation (ModelGraph graph, DataInputStream dataIn) throws IOException;
    
    public abstract boolean wouldFind (MetricSource metricSrc);
    
    /**
     * Null means this finder has no types that can exclude traffic, so callers must handle null.
     */
    public MetricDisplayInformation[] getTypesThatCanExcludeSomeTraffic ()
    {
        return null;
    }

    /**
     *  @return A short, human-readable (English) string describing the
     *  type/category of model elements this matcher can find metric data for.
     */
    public abstract String getRuleType ();

    /**
     *  @return A short, human-readable (English) string describing the specific
     *  model elements this matcher will find metrics data for.
     */
    public abstract String getRuleName ();
    
    public String getAlertsTabContext ()
    {
        // Builds an HTML label with the rule type on one line and the rule name in bold after it.
        return "<html>" + getRuleType() + "<br><b>" + getRuleName();
    }
    
    public String getRuleContext ()
    {
        // For example "Process Group - x on y".
        return getRuleType() + " - " + getRuleName();
    }
    
    /**
     * Abstract so every finder must supply value equality; equal finders must also return equal
     * hash codes.
     */
    public abstract boolean equals (Object other);
    
    public abstract int hashCode ();
    
    public AMetricAlertContextPanel createContextPanel (MetricSource metricSrc)
    {
        return new StandardAlertContextPanel(this);
    }
}
