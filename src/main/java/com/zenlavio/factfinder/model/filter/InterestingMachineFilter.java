/*
 * Holds back machines that have neither an agent at full volume nor any CompositeLink, and
 * releases them downstream once they gain either. Withheld machines sit in a set instead of being
 * created in the next filter. Link and agent-volume events move a machine into or out of that set
 * and send the matching create or remove downstream. Port association events for withheld machines
 * are dropped, and the remaining events pass straight through.
 */
package com.zenlavio.factfinder.model.filter;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.util.HashSet;
import java.util.Set;

//A ModelFilter that keeps boring machines from reaching the rest of
//the filter chain. A boring machine
// - has no associated CompositeLink
// - has no agent at full volume
public class InterestingMachineFilter implements ModelFilter
{
	/**
	 * Machines withheld from the next filter; a machine in this set has no node downstream.
	 */
	private final HashSet<Machine> boringMachines = new HashSet<Machine>() ;
	private final ModelFilter nextFilter;

	public InterestingMachineFilter( ModelFilter nextFilter )
	{
		this.nextFilter = nextFilter;
		clearFilterState();
	}

	@Override
	public void resetDerivedState()
	{
		clearFilterState();
		this.nextFilter.resetDerivedState();
	}

	private void clearFilterState()
	{
		this.boringMachines.clear();
	}

	public boolean isBoring( Machine machine )
	{
		return !machine.isAgentFullVolume()
				&& !machine.hasCompositeLink();
	}

	@Override
	public void createMachineNode( Machine machine )
	{
		if ( isBoring( machine ) )
		{
			this.boringMachines.add( machine ) ;
		} else
		{
			// Taken out of the set in case an earlier create withheld it.
			this.boringMachines.remove( machine ) ;
			this.nextFilter.createMachineNode( machine );
		}
	}

	@Override
	public void removeMachineNode(Machine machine)
	{
		if ( this.boringMachines.contains( machine ) )
		{
			this.boringMachines.remove( machine );
		} else
		{
			this.nextFilter.removeMachineNode( machine );
		}
	}

	@Override
	public void createLinkEdge( CompositeLink compositeLink )
	{
		// Both endpoints are released before the link is forwarded, so the next filter already has
		// both nodes when it receives the edge.
		checkForAddition( compositeLink.getClientMachine() );
		checkForAddition( compositeLink.getServerMachine() );
		
		this.nextFilter.createLinkEdge( compositeLink );
	}

	private void checkForAddition(Machine machine)
	{
		if ( this.boringMachines.contains( machine) )
		{
			this.boringMachines.remove( machine );
			this.nextFilter.createMachineNode( machine );
		}
	}
	
	@Override
	public void removeLinkEdge( CompositeLink compositeLink )
	{
		// The edge is removed downstream before its endpoints are checked, the reverse of the
		// order used in createLinkEdge.
		this.nextFilter.removeLinkEdge( compositeLink );
		
		checkForRemoval( compositeLink.getServerMachine() );
		checkForRemoval( compositeLink.getClientMachine() );
	}

	private void checkForRemoval(Machine machine)
	{
		// A machine already withheld is skipped, so removeMachineNode is not sent to the next
		// filter a second time.
		if ( !this.boringMachines.contains( machine) )
		{
			if ( isBoring( machine ) )
			{
				this.boringMachines.add( machine );
				this.nextFilter.removeMachineNode( machine );
			}
		}
	}

	@Override
	public void setAgentFullVolume( Machine machine, boolean agentFullVolume )
	{
		if ( agentFullVolume )
		{
			checkForAddition(machine);
			this.nextFilter.setAgentFullVolume( machine, agentFullVolume );
		} else
		{
			checkForRemoval(machine);
			// If turning full volume off made the machine boring, the next filter gets
			// removeMachineNode but not this setAgentFullVolume call.
			if ( !this.boringMachines.contains( machine ) )
			{
				this.nextFilter.setAgentFullVolume( machine, agentFullVolume );
			}
		}
	}

	@Override
	public void associateProcessWithPort( BoundPort boundPort, com.zenlavio.factfinder.model.Process process )
	{
		// Decided by the port's machine: ports on withheld machines produce no events downstream.
		if ( !this.boringMachines.contains( boundPort.getMachine() ) )
		{
			this.nextFilter.associateProcessWithPort( boundPort, process );
		}
	}

	@Override
	public void dissociateProcessFromPort( BoundPort boundPort, com.zenlavio.factfinder.model.Process process )
	{
		if ( !this.boringMachines.contains( boundPort.getMachine() ) )
		{
			this.nextFilter.dissociateProcessFromPort( boundPort, process );
		}
	}

	@Override
	public void propertyMapChanged( com.zenlavio.factfinder.model.Process process, Set<String> changedKeys )
	{
		this.nextFilter.propertyMapChanged( process, changedKeys );
	}

	@Override
	public void startBatch()
	{
		this.nextFilter.startBatch();
	}

	@Override
	public void endBatch()
	{
		this.nextFilter.endBatch();
	}
	
	@Override
	public void addRequestMetric(MetricSource metricSource, long timeStamp )
	{
		 this.nextFilter.addRequestMetric( metricSource, timeStamp );
	}
}
