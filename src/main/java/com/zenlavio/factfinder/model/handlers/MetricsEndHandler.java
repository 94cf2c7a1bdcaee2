/*
 * Handles MetricsEnd by walking every process pool on the sender's machine. It asks each request
 * metric manager to check its awaited metrics against the event's Start–Stop range and the logged
 * timestamp. This covers both the pool's server-side managers and those on its outgoing composite
 * links. It is the counterpart of MetricsStart, which puts those managers into the awaiting state.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;

import java.util.UUID;

/**
 * Handles events of type "MetricsEnd".
 *
 */
public class MetricsEndHandler extends AModelEventHandler implements DataDictionary
{
    public MetricsEndHandler(ModelGraph graph)
    {
        super(graph);
    }

    public String getType()
    {
        return "MetricsEnd";
    }

    public void eventHappened(UUID guid, IEventNode event, long timestampLogged)
    {
        // Both range ends, and the log timestamp, are passed unchanged to every manager.
        long rangeStart = event.getDateData("Start");
        long rangeEnd = event.getDateData("Stop");
        Iterable<ProcessPool> allProcessPools = getLocalMachine(guid).getAllProcessPools();
        // Unlike MetricsStart, faded pools and faded links are not skipped here.
        for (ProcessPool pp : allProcessPools)
        {
            for (RequestMetricManager rmm: pp.getAllServerRequestMetricManagers())
            {
                rmm.checkAwaitingMetrics(rangeStart, rangeEnd, timestampLogged);
            }
            for (CompositeLink link: pp.getOutCompositeLinks())
            {
                for (RequestMetricManager rmm : link.getRequestMetricManagers())
                {
                    rmm.checkAwaitingMetrics(rangeStart, rangeEnd, timestampLogged);
                }
            }
        }
    }
}
