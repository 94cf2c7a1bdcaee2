/*
 * Terminal filter that accepts every ModelFilter event and does nothing with it. It can end a
 * chain whose filters, such as InterestingMachineFilter and HideBackEndLinksFilter, call their
 * next filter without a null check. It holds no state, so resetDerivedState has nothing to clear.
 * Machine and link events that reach it change no graph.
 */
package com.zenlavio.factfinder.model.filter;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.util.Set;

public class NullRootFilter implements ModelFilter
{
	@Override
	public void createMachineNode( Machine machine )
	{
	}

	@Override
	public void removeMachineNode( Machine machine )
	{
	}

	@Override
	public void createLinkEdge( CompositeLink compositeLink )
	{
	}

	@Override
	public void removeLinkEdge( CompositeLink compositeLink )
	{
	}

	@Override
	public void associateProcessWithPort( BoundPort boundPort, com.zenlavio.factfinder.model.Process process )
	{
	}

	@Override
	public void dissociateProcessFromPort( BoundPort boundPort, com.zenlavio.factfinder.model.Process process )
	{
	}

	@Override
	public void propertyMapChanged( com.zenlavio.factfinder.model.Process process, Set<String> changedKeys )
	{
	}

	@Override
	public void startBatch()
	{
	}

	@Override
	public void endBatch()
	{
	}

	@Override
	public void resetDerivedState()
	{
	}

	@Override
	public void setAgentFullVolume( Machine machine, boolean agentFullVolume )
	{
	}

	@Override
	public void addRequestMetric( MetricSource metricSource, long timeStamp )
	{
	}
}
