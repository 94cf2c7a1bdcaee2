/*
 * Adds a ProcessResourceMetric event as a resource data point to the process it names, faulting
 * the process in when it is unknown. It also copies up to three real Pids onto the process. The
 * process is marked as a pool when the event says so, or when it reports two or more processes in
 * total.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;

import java.util.UUID;

public class ProcessResourceMetricHandler extends AModelEventHandler
{
    /**
     * Interned keys for the three real Pid fields; whether the first is present decides if all
     * three are copied.
     */
    public static final String RealPid0 = "RealPid.0".intern();
    public static final String RealPid1 = "RealPid.1".intern();
    public static final String RealPid2 = "RealPid.2".intern();

    public ProcessResourceMetricHandler(ModelGraph graph)
    {
        super(graph);
    }

    @Override
    public String getType()
    {
        return "ProcessResourceMetric";
    }

    @Override
    public void eventHappened(UUID guid, IEventNode event, long timestampLogged)
    {
        ProcessPool pp = this.findLocalProcess(guid, event);
        if (pp == null)
        {
            logError("Process", guid, event);
            pp = this.faultInMissingProcess(guid, event);
        }

        pp.addProcessResourceDataPoint(event, timestampLogged);
        if (event.containsKey(RealPid0))
            pp.setSomePids(event.getOptionalIntData(RealPid0),
                           event.getOptionalIntData(RealPid1),
                           event.getOptionalIntData(RealPid2));

        // ProcessesLive defaults to 1 when absent. For example, 1 live plus 1 exited gives 2, so
        // the process is marked as a pool, while a lone live process (1 + 0) is not.
        if (event.getOptionalBooleanData("IsProcessPool"))
            pp.markProcessPool();
        else if ((event.getOptionalIntData("ProcessesLive", 1) +
                  event.getOptionalIntData("ProcessesExited")) >= 2)
            pp.markProcessPool();
    }
}
