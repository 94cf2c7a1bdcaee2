/*
 * Handles VmResourceMetric events by registering the collector session with the graph, then
 * attaching the data point to the machine whose VM name equals the event's Name field.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;

import java.util.UUID;

public class VmMetricHandler extends AModelEventHandler
{
	public VmMetricHandler(ModelGraph graph)
	{
		super(graph);
	}

	@Override
	public void eventHappened(UUID collectorId, IEventNode node, long receivedAt)
	{
		// This runs before the name check, so the session is recorded even when the event is
		// rejected below.
		graph.addModelLevelCollectorSession(collectorId);
		
		String vmName = getRequiredString(node, "Name");
		if (vmName == null) {
			logError("VM Name", collectorId, node);
			return;
		}
		Machine machine = graph.getMachineByVMName(vmName);
		// Events whose VM name has no machine in the graph are dropped without logging.
		if (machine != null)
			machine.addVmDataPoint(node, receivedAt);
	}

	@Override
	public String getType()
	{
		return "VmResourceMetric";
	}

}
