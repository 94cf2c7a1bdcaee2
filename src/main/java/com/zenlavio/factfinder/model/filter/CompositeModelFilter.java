/*
 * Fans every ModelFilter event out to each registered filter in registration order, so several
 * filter chains can listen to the same model events. Filters are added and removed through the
 * ModelFilterHook methods. A newly added filter has its derived state reset at once, so it starts
 * empty and builds its view only from the events that follow. Each call to a filter has its own
 * try/catch, so a filter that throws is logged and skipped while the rest still receive the event.
 * The composite holds no model state beyond its list of filters.
 */
package com.zenlavio.factfinder.model.filter;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.Globals;

import java.util.ArrayList;
import java.util.Set;

public class CompositeModelFilter implements ModelFilter, ModelFilterHook
{
	/**
	 * Registered filters in dispatch order; the contains() check in addModelFilter keeps each
	 * filter (by equals) in the list at most once, so no filter receives an event twice.
	 */
	private final ArrayList<ModelFilter> modelFilters = new ArrayList<ModelFilter>(1);

	public void addModelFilter( ModelFilter modelFilter )
	{
		if ( !this.modelFilters.contains( modelFilter ) )
		{
			this.modelFilters.add( modelFilter );
			// Reset runs only for a newly added filter; adding one that is already present does
			// nothing, so its state is left as it is.
			modelFilter.resetDerivedState();
		}
	}

	public void removeModelFilter( ModelFilter modelFilter )
	{
		// Removing a filter that is not registered does nothing; a removed filter is not reset and
		// keeps whatever state it derived.
		this.modelFilters.remove( modelFilter );
	}
	
	public void resetDerivedState()
	{
		for ( int i = 0; i < this.modelFilters.size(); i++ )
		{
			// Every dispatch method uses this pattern: a failure in one filter is logged and the
			// loop goes on, so the caller never sees the exception.
			try
			{
				this.modelFilters.get( i ).resetDerivedState();
			}
			catch ( Exception e )
			{
				// Only Exception is caught; an Error still propagates and stops delivery to the
				// filters after this one.
				Globals.Log.error( "CompositeModelFilter dispatch error: " + e, e );
			}
		}	
	}

	public void createMachineNode(Machine machine)
	{
		for ( int i = 0; i < this.modelFilters.size(); i++ )
		{
			try
			{
				this.modelFilters.get( i ).createMachineNode(machine);
			}
			catch ( Exception e )
			{
				Globals.Log.error( "CompositeModelFilter dispatch error: " + e, e );
			}
		}
	}

	public void createLinkEdge(CompositeLink compositeLink)
	{
		for ( int i = 0; i < this.modelFilters.size(); i++ )
		{
			try
			{
				this.modelFilters.get( i ).createLinkEdge(compositeLink);
			}
			catch ( Exception e )
			{
				Globals.Log.error( "CompositeModelFilter dispatch error: " + e, e );
			}
		}
	}

	public void removeMachineNode(Machine machine)
	{
		for ( int i = 0; i < this.modelFilters.size(); i++ )
		{
			try
			{
				this.modelFilters.get( i ).removeMachineNode(machine);
			}
			catch ( Exception e )
			{
				Globals.Log.error( "CompositeModelFilter dispatch error: " + e, e );
			}
		}
	}

	public void removeLinkEdge(CompositeLink compositeLink)
	{
		for ( int i = 0; i < this.modelFilters.size(); i++ )
		{
			try
			{
				this.modelFilters.get( i ).removeLinkEdge(compositeLink);
			}
			catch ( Exception e )
			{
				Globals.Log.error( "CompositeModelFilter dispatch error: " + e, e );
			}
		}
	}

	public void associateProcessWithPort( BoundPort boundPort, com.zenlavio.factfinder.model.Process process )
	{
		for ( int i = 0; i < this.modelFilters.size(); i++ )
		{
			try
			{
				this.modelFilters.get( i ).associateProcessWithPort(boundPort, process);
			}
			catch ( Exception e )
			{
				Globals.Log.error( "CompositeModelFilter dispatch error: " + e, e );
			}
		}
	}

	public void dissociateProcessFromPort( BoundPort boundPort, com.zenlavio.factfinder.model.Process process )
	{
		for ( int i = 0; i < this.modelFilters.size(); i++ )
		{
			try
			{
				this.modelFilters.get( i ).dissociateProcessFromPort( boundPort, process );
			}
			catch ( Exception e )
			{
				Globals.Log.error( "CompositeModelFilter dispatch error: " + e, e );
			}
		}
	}

	public void propertyMapChanged( com.zenlavio.factfinder.model.Process process, Set<String> keys )
	{
		for ( int i = 0; i < this.modelFilters.size(); i++ )
		{
			try
			{
				this.modelFilters.get( i ).propertyMapChanged( process, keys );
			}
			catch ( Exception e )
			{
				Globals.Log.error( "CompositeModelFilter dispatch error: " + e, e );
			}
		}
	}

	public void startBatch()
	{
		// startBatch and endBatch are dispatched separately, so a filter whose startBatch threw
		// still receives the matching endBatch.
		for ( int i = 0; i < this.modelFilters.size(); i++ )
		{
			try
			{
				this.modelFilters.get( i ).startBatch();
			}
			catch ( Exception e )
			{
				Globals.Log.error( "CompositeModelFilter dispatch error: " + e, e );
			}
		}
	}

	public void endBatch()
	{
		for ( int i = 0; i < this.modelFilters.size(); i++ )
		{
			try
			{
				this.modelFilters.get( i ).endBatch();
			}
			catch ( Exception e )
			{
				Globals.Log.error( "CompositeModelFilter dispatch error: " + e, e );
			}
		}
	}

	public void setAgentFullVolume( Machine machine, boolean agentFullVolume )
	{
		for ( int i = 0; i < this.modelFilters.size(); i++ )
		{
			try
			{
				this.modelFilters.get( i ).setAgentFullVolume( machine, agentFullVolume );
			}
			catch ( Exception e )
			{
				Globals.Log.error( "CompositeModelFilter dispatch error: " + e, e );
			}
		}
	}

	public void addRequestMetric( MetricSource metricSource, long timeStamp )
	{
		for ( int i = 0; i < this.modelFilters.size(); i++ )
		{
			try
			{
				this.modelFilters.get( i ).addRequestMetric( metricSource, timeStamp );
			}
			catch ( Exception e )
			{
				Globals.Log.error( "CompositeModelFilter dispatch error: " + e, e );
			}
		}
	}
}
