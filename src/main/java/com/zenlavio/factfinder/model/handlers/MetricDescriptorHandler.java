/*
 * Registers a generic metric description for a process. A version-1 MetricDescriptor event
 * supplies the metric guid and name, and each child adds one field to a new
 * GenericMetricDescriptor, with its name, unit and numeric type. The descriptor is then added to
 * the generic metric store of the process named by the event's Pid; that process is faulted in if
 * it is not found. An event without a Pid is only logged, and nothing is stored.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.metric.generic.GenericMetric;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricDescriptor;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.ms.server.Globals;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 *  Handles events of type "MetricDescriptor".
 */
public class MetricDescriptorHandler
    extends AModelEventHandler
{
    /**
     * Field names consisting of ASCII letters only; a name that fails this pattern still becomes a
     * field, but causes a warning.
     */
    private static final Pattern MetricFieldNamePattern = Pattern.compile("[A-Za-z]+");

    public MetricDescriptorHandler(ModelGraph graph)
    {
        super(graph);
    }

    @Override
    public String getType()
    {
        return "MetricDescriptor";
    }

    @Override
    public void eventHappened(UUID guid, IEventNode event, long timestampLogged)
    {
        // Any version other than 1 throws before anything is read or stored.
        int version = event.getIntData("Version");
        if (version != 1)
        {
            throw new UnsupportedOperationException("MetricDescriptor unsupported version " + version);
        }

        UUID metricGuid = event.getGuidData("Guid");
        String metricName = getRequiredString(event, "MetricName");
        GenericMetricDescriptor genericMetricDescriptor = new GenericMetricDescriptor();
        for (IEventNode kid : event.getKids())
        {
            String metricFieldName = getRequiredString(kid, "MetricFieldName");
            genericMetricDescriptor.addField(metricFieldName,
                                             getRequiredString(kid, "MetricFieldUnit"),
                                             RawDataPointField.NumType.parse(
                                                 getRequiredString(kid,
                                                                   "MetricFieldValueType")));
            // The check runs after addField, so a non-alphabetic name is kept and only reported.
            if (!MetricFieldNamePattern.matcher(metricFieldName).matches())
            {
                Globals.Log.warn("Received MetricDescriptor"
                                 +
                                 " with a "
                                 + "MetricFieldName"
                                 +
                                 " containing non-alphabetic characters: "
                                 + event.toSingleLineStringWithKids());
            }
        }
        if (event.containsKey("Pid"))
        {
            ProcessPool targetProcess =
                this.findLocalProcess(guid, event);
            if (targetProcess == null)
            {
                logError("Process", guid, event);
                // The missing process is logged and then faulted in, so the metric can still
                // attach to it.
                targetProcess = this.faultInMissingProcess(guid, event);
            }
            GenericMetric genericMetric = targetProcess.getGenericMetricStore().addGenericMetric(metricGuid,
                                                                                                genericMetricDescriptor,
                                                                                                metricName);
            // addGenericMetric may return null; only a returned metric records this event as its
            // last MetricDescriptor event.
            if (genericMetric != null)
            {
                genericMetric.setLastEventOfType(getType(), event);
            }
        }
        else
        {
            Globals.Log.error("Received MetricDescriptor"
                              +
                              " event for a Machine, but this is not currently supported.");
        }
    }
}
