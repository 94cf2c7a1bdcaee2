/*
 * Base of the filter chain. Every ModelFilter event is passed unchanged to nextFilter, so
 * subclasses override only the events they alter and forward the rest, usually by calling
 * nextFilter themselves.
 */
package com.zenlavio.factfinder.model.filter;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.util.Set;

public abstract class AModelFilter implements ModelFilter
{
    /**
     * Downstream filter for every forwarded call. It is final, so the chain order is fixed when
     * the filters are constructed.
     */
    protected final ModelFilter nextFilter;

    public AModelFilter(ModelFilter nextFilter)
    {
        this.nextFilter = nextFilter;
    }

    @Override
    public void resetDerivedState()
    {
        nextFilter.resetDerivedState();
    }

    @Override
    public void createMachineNode(Machine machine)
    {
        nextFilter.createMachineNode(machine);
    }

    @Override
    public void createLinkEdge(CompositeLink link)
    {
        nextFilter.createLinkEdge(link);
    }

    @Override
    public void removeMachineNode(Machine machine)
    {
        nextFilter.removeMachineNode(machine);
    }

    @Override
    public void removeLinkEdge(CompositeLink link)
    {
        nextFilter.removeLinkEdge(link);
    }

    @Override
    public void associateProcessWithPort(BoundPort port, Process newProcess)
    {
        nextFilter.associateProcessWithPort(port, newProcess);
    }

    @Override
    public void dissociateProcessFromPort(BoundPort port, Process process)
    {
        nextFilter.dissociateProcessFromPort(port, process);
    }

    @Override
    public void propertyMapChanged(Process process, Set<String> affectedKeys)
    {
        nextFilter.propertyMapChanged(process, affectedKeys);
    }

    /**
     * Batch boundaries are forwarded as well, so downstream filters see the same batching as the
     * events inside it.
     */
    @Override
    public void startBatch() { nextFilter.startBatch(); }

    @Override
    public void endBatch() { nextFilter.endBatch(); }

    @Override
    public void setAgentFullVolume(Machine machine, boolean fullVolume)
    {
        nextFilter.setAgentFullVolume(machine, fullVolume);
    }

    @Override
    public void addRequestMetric(MetricSource source, long value)
    {
        nextFilter.addRequestMetric(source, value);
    }
}
