package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.generic.GenericMetric;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;

import java.util.HashSet;
import java.util.UUID;

/**
 * Appends a MetricSample event as a data point to the generic metric named by the event's Guid.
 * That metric is found through the graph's generic metric store for the same guid. A sample whose
 * store or metric is unknown is dropped and an error is logged.
 */
public class MetricSampleHandler
    extends AModelEventHandler
{
    /**
     * Metric guids whose store was missing, so that error is logged once per guid; entries are
     * only ever added.
     */
    private final HashSet<UUID> logged = new HashSet<UUID>();

    public MetricSampleHandler(ModelGraph graph)
    {
        super(graph);
    }

    @Override
    public String getType()
    {
        return "MetricSample";
    }

    @Override
    public void eventHappened(UUID guid, IEventNode event, long timestampLogged)
    {
        UUID metricGuid = event.getGuidData("Guid");
        GenericMetricStore genericMetricStore =
            this.graph.findGenericMetricStore(metricGuid);
        if (genericMetricStore == null)
        {
            // Only the first sample for an unknown store is logged; later samples for that guid
            // return silently.
            if (!this.logged.contains(metricGuid))
            {
                logError("GenericMetricStore", guid, event);
                this.logged.add(metricGuid);
            }
            return;
        }
        GenericMetric genericMetric =
            genericMetricStore.findGenericMetric(metricGuid);
        if (genericMetric == null)
        {
            // Unlike a missing store, a missing metric is logged on every sample.
            logError("GenericMetric", guid, event);
            return;
        }
        genericMetric.getMetric().addDataPoint(event, timestampLogged);
    }
}
