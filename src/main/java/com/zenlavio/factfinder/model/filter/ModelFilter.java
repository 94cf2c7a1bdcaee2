package com.zenlavio.factfinder.model.filter;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.util.Set;

/**
 * One stage in a chain of model event handlers. Each stage may act on an event, drop it, or pass
 * it to the next stage.
 */
public interface ModelFilter
{
	/**
	 * Clear any state the filter has derived from the model
	 */
	void resetDerivedState();
	
	/*
	 * Machine that was previously not in the graph is now part of the graph
	 */
	void createMachineNode( Machine machine );

	/**
	 * The machine leaves the graph; this is the counterpart of createMachineNode.
	 */
	void removeMachineNode( Machine machine );

	void createLinkEdge( CompositeLink compositeLink );

	void removeLinkEdge( CompositeLink compositeLink );

	void associateProcessWithPort( BoundPort boundPort, com.zenlavio.factfinder.model.Process process );

	void dissociateProcessFromPort( BoundPort boundPort, com.zenlavio.factfinder.model.Process process );
	
	void propertyMapChanged( com.zenlavio.factfinder.model.Process process, Set<String> changedKeys );

	void startBatch();
	
	void endBatch();

	/**
	 * Called both when an agent reaches full volume and when it drops from it.
	 */
	void setAgentFullVolume( Machine machine, boolean agentFullVolume );

	void addRequestMetric(MetricSource metricSource, long timeStamp);
}
