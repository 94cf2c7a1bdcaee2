/*
 * Last filter of a chain, turning machine and link events into changes through the
 * YFilesModelMapper. Creating a machine builds its node, collects realizer data for it, applies
 * the mapper's selection and marks the layout dirty; removing a machine deletes its node. Links
 * are only marked as potentially visual or not, and every other event is ignored.
 */
package com.zenlavio.factfinder.model.filter;

import A.A.Y;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.util.Set;

public class RootFilter implements ModelFilter
{
	private final YFilesModelMapper yFilesModelMapper;

	public RootFilter( YFilesModelMapper yFilesModelMapper )
	{
		this.yFilesModelMapper = yFilesModelMapper;
	}

	@Override
	public void createMachineNode( Machine machine )
	{
		Y node = this.yFilesModelMapper.createNodeForMachine( machine );

		this.yFilesModelMapper.getModelNodeRealizer( node ).collectRealizerData( node );
		
		// Selection is kept in the mapper by machine, so a machine whose node is removed and
		// created again stays selected.
		if ( yFilesModelMapper.isSelected( machine ) )
		{
			// Select the new node in the graph
			this.yFilesModelMapper.getYFilesGraph().A( node, true );
		}
		
		// Only node creation marks the layout dirty here; removeMachineNode and the link methods
		// do not.
		this.yFilesModelMapper.markLayoutDirty();
	}

	@Override
	public void createLinkEdge( CompositeLink compositeLink )
	{
		// No edge is built here; the link is only marked in the mapper, and removeLinkEdge clears
		// that mark.
		this.yFilesModelMapper.markLinkAsPotentiallyVisual( compositeLink );
	}

	@Override
	public void removeMachineNode( Machine machine )
	{	
		this.yFilesModelMapper.removeNodeForMachine( machine );
	}

	@Override
	public void removeLinkEdge( CompositeLink compositeLink )
	{
		this.yFilesModelMapper.markLinkAsNotPotentiallyVisual( compositeLink );
	}

	@Override
	public void setAgentFullVolume( Machine machine, boolean agentFullVolume )
	{
		// Do nothing
	}

	@Override
	public void resetDerivedState()
	{
		// Do nothing
	}

	@Override
	public void associateProcessWithPort( BoundPort boundPort, com.zenlavio.factfinder.model.Process process )
	{
		// Do nothing
	}

	@Override
	public void dissociateProcessFromPort( BoundPort boundPort, com.zenlavio.factfinder.model.Process process )
	{
		// Do nothing
	}

	@Override
	public void propertyMapChanged( com.zenlavio.factfinder.model.Process process, Set<String> changedKeys )
	{
		// Do nothing
	}

	@Override
	public void startBatch()
	{
		// Do nothing
	}

	@Override
	public void endBatch()
	{
		// Do nothing
	}

	@Override
	public void addRequestMetric( MetricSource metricSource, long timeStamp )
	{
		// Do nothing
	}
}
