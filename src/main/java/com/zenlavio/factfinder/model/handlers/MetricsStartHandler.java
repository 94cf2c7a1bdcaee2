/*
 * Handles MetricsStart by first recording a metrics-start data point on the sender's machine. It
 * then tells request metric managers to await metrics. This covers the server-side managers of
 * each non-faded process pool and the managers on each non-faded outgoing composite link. A later
 * MetricsEnd event asks the same kinds of managers to check what they awaited.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;

import java.util.UUID;

/**
 * Handles events of type "MetricsStart".
 *
 */
public class MetricsStartHandler extends AModelEventHandler implements DataDictionary
{
    public MetricsStartHandler(ModelGraph graph)
    {
        super(graph);
    }

    public String getType()
    {
        return "MetricsStart";
    }

    public void eventHappened(UUID guid, IEventNode event, long timestampLogged)
    {
        Machine machine = getLocalMachine(guid);
        // The start time is read from the event's Stop field, not from a Start field.
        long startTimeMetricStarted = event.getDateData("Stop");
        machine.addMetricsStartDataPoint(startTimeMetricStarted, timestampLogged);

        for (ProcessPool pp : machine.getAllProcessPools())
        {
            // Faded pools and links are not asked to await metrics.
            if (!pp.isFaded())
                for (RequestMetricManager rmm : pp.getAllServerRequestMetricManagers())
                    rmm.awaitMetrics();
            // Outgoing links are walked even when their pool is faded; only the link's own faded
            // flag decides whether it is skipped.
            for (CompositeLink link: pp.getOutCompositeLinks())
                if (link.isFaded())
                    continue;
                else
                    for (RequestMetricManager rmm : link.getRequestMetricManagers())
                        rmm.awaitMetrics();
        }
    }
}
