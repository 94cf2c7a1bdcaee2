/*
 * Collapses back-end server machines behind a per-client stub, instead of passing their links and
 * nodes down the chain, when the mapper reports that a client's back-end links are hidden. For a
 * qualifying link, the link is counted in the client's BackEndStubNode, the server is indexed in a
 * reverse map, and removeMachineNode is sent for the server rather than forwarding the link. Links
 * that do not qualify pass through unchanged. When a hidden server's agent goes to full volume,
 * the server is pulled out of every stub, re-created downstream and its link edges are rebuilt.
 * resetDerivedState clears both maps and the mapper's hidden counts together.
 */
package com.zenlavio.factfinder.model.filter;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.MapToSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HideBackEndLinksFilter extends AModelFilter
{
	/**
	 * One stub per client machine; it is created on the first hidden link from that client and
	 * dropped once it hides no server.
	 */
	private final Map<Machine, BackEndStubNode> clientMachineToStubMap = new HashMap<Machine, BackEndStubNode>();
	/**
	 * Reverse index from each hidden server to every stub hiding it; setAgentFullVolume uses it to
	 * find and empty those stubs.
	 */
	private final MapToSet<Machine, BackEndStubNode> hiddenMachineToStubsMap = new MapToSet<Machine, BackEndStubNode>();

	private final YFilesModelMapper yFilesModelMapper;

	public HideBackEndLinksFilter( ModelFilter nextFilter, YFilesModelMapper yFilesModelMapper )
		{
		super( nextFilter );
		this.yFilesModelMapper = yFilesModelMapper;
	}

	@Override
	public void resetDerivedState()
	{
		this.clientMachineToStubMap.clear();
		this.hiddenMachineToStubsMap.clear();

		// The mapper's hidden back-end counts are cleared along with the stubs, so no count stays
		// on display for a stub that no longer exists.
		this.yFilesModelMapper.clearHiddenBackEnds();
		this.nextFilter.resetDerivedState();
	}

	@Override
	public void createLinkEdge( CompositeLink compositeLink )
	{
		Machine clientMachine = compositeLink.getClientMachine();
		Machine serverMachine = compositeLink.getServerMachine();

		// The link is hidden only when all three hold: the client has back-end links hidden in the
		// mapper, the server passes canBeHidden, and no app root process runs on the server.
		if ( shouldMachineBeHidden( clientMachine, serverMachine ) )
		{
			if ( !this.clientMachineToStubMap.containsKey( clientMachine ) )
			{
				this.clientMachineToStubMap.put( clientMachine, new BackEndStubNode( clientMachine ) );
			}
			BackEndStubNode stubNode = this.clientMachineToStubMap.get( clientMachine );

			stubNode.addCompositeLink( compositeLink );
			this.hiddenMachineToStubsMap.add( serverMachine, stubNode );
			// The server node is removed downstream on every hidden link, including when another
			// link already hid it, and the link edge itself is never forwarded.
			this.nextFilter.removeMachineNode( serverMachine );
		} else
		{
			this.nextFilter.createLinkEdge( compositeLink );
		}
	}

	private boolean shouldMachineBeHidden( Machine clientMachine, Machine serverMachine )
	{
		return this.yFilesModelMapper.areBackEndLinksHidden( clientMachine )
			&& canBeHidden( this.yFilesModelMapper, serverMachine )
			&& !hasAnyAppRoots( serverMachine );
	}

	/**
	 * A machine can be hidden only if it has no agent connected in recent memory, is not a
	 * SharedIpMachine, and has no custom label from either the mapper or the rules.
	 */
	public static boolean canBeHidden( YFilesModelMapper yFilesModelMapper, Machine machine )
	{
		return !machine.hasAgentConnectedInRecentMemory()
			&& !(machine instanceof SharedIpMachine)
			&& yFilesModelMapper.getCustomMachineLabel( machine ) == null
			&& machine.getRulesCustomLabel( ) == null;
	}

	private boolean hasAnyAppRoots( Machine machine )
	{
		// Linear scan of the mapper's app roots, compared by identity; a single root process on
		// the machine keeps it visible.
		for ( com.zenlavio.factfinder.model.Process appProcess : this.yFilesModelMapper.getAppContents().getRoots() )
		{
			if ( appProcess.getMachine() == machine )
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void removeLinkEdge( CompositeLink compositeLink )
	{
		Machine clientMachine = compositeLink.getClientMachine();
		Machine serverMachine = compositeLink.getServerMachine();
		if ( shouldMachineBeHidden( clientMachine, serverMachine ) )
		{
			BackEndStubNode stubNode = this.clientMachineToStubMap.get( clientMachine );
			// With no stub for this client, nothing changes on the stub side, but the removal is
			// still forwarded below.
			if ( stubNode != null )
			{
				// Example: server S hidden by two links from client C has count 2; removing one
				// leaves 1 and S stays hidden; removing the second drops S from the stub, and if C
				// hides no other server the stub is removed.
				stubNode.removeCompositeLink( compositeLink );
				// Once the server has left the stub, removeStub's loop does not reach it, so its
				// reverse entry is removed here.
				if ( !stubNode.getHiddenMachines().contains( serverMachine ) )
				{
					this.hiddenMachineToStubsMap.remove( serverMachine, stubNode );
				}
				// If the stubNode is empty, remove it
				if ( stubNode.getHiddenMachineCount() == 0 )
				{
					removeStub( stubNode );
				}
			}
		}
		// Forwarded whether or not the link was hidden, so the next filter always receives the
		// removal.
		this.nextFilter.removeLinkEdge( compositeLink );
	}

	@Override
	public void setAgentFullVolume( Machine machine, boolean agentFullVolume )
	{
		// Acts only when a server that some stub is hiding turns to full volume; turning full
		// volume off never hides a machine here.
		if ( agentFullVolume && this.hiddenMachineToStubsMap.containsKey( machine ) )
		{
			removeServerFromStubs( machine );
			
			this.nextFilter.createMachineNode( machine );
			
			// Node may have been in stub. Restore CompositeLinks by recreating link edges
			machine.recreateLinkEdges();
		}

		this.nextFilter.setAgentFullVolume( machine, agentFullVolume );
	}

	private void removeServerFromStubs( Machine machine )
	{
		// Remove the machine from every stub hiding it, and drop any stub left empty
		for ( BackEndStubNode stubNode : new ArrayList<BackEndStubNode>( this.hiddenMachineToStubsMap.getOrEmpty( machine ) ) )
		{
			stubNode.removeMachine( machine ) ;
			this.hiddenMachineToStubsMap.remove( machine, stubNode );
			
			// If the stubNode is empty, remove it
			if ( stubNode.getHiddenMachineCount() == 0 )
			{
				removeStub( stubNode );
			}
		}
	}

	private void removeStub( BackEndStubNode stubNode )
	{
		// Clear each of its hiddenMachines in map
		for ( Machine hiddenMachine : stubNode.getHiddenMachines() )
		{
			this.hiddenMachineToStubsMap.remove( hiddenMachine, stubNode );
		}
		// Remove it from the client map
		this.clientMachineToStubMap.remove( stubNode.getClientMachine() );
	}

	/**
	 * Inner, non-static class so it can report to the outer filter's yFilesModelMapper; it keeps a
	 * count of hidden links for each hidden server.
	 */
	public class BackEndStubNode
	{
		public static final long serialVersionUID = -6787050041995812836L;
		private final Machine clientMachine;
		private final Map<Machine, Integer> hiddenMachineCounts = new HashMap<Machine, Integer>();

		BackEndStubNode( Machine clientMachine )
		{
			this.clientMachine = clientMachine ;
		}

		public Machine getClientMachine() { return this.clientMachine ; }
		public Set<Machine> getHiddenMachines() { return BlueCollections.unmodifiableSet( this.hiddenMachineCounts.keySet() ); }
		public int getHiddenMachineCount() { return this.hiddenMachineCounts.size(); }

		public void addCompositeLink( CompositeLink compositeLink )
		{
			int count = 0;
			if ( hiddenMachineCounts.containsKey( compositeLink.getServerMachine() ) )
			{
				count = hiddenMachineCounts.get( compositeLink.getServerMachine() );
			}
			count++;
			hiddenMachineCounts.put( compositeLink.getServerMachine(), count );
			// The count reported is distinct hidden servers, not links: two links to S1 and one to
			// S2 report 2.
			yFilesModelMapper.updateHiddenBackEndsCount( this.clientMachine, getHiddenMachineCount() );
		}

		public void removeCompositeLink( CompositeLink compositeLink )
		{
			Machine serverMachine = compositeLink.getServerMachine();
			if ( hiddenMachineCounts.containsKey( serverMachine ) )
			{
				int count = hiddenMachineCounts.get( serverMachine );
				// The last link to this server removes the server entirely; links to servers the
				// stub does not hold are ignored.
				if ( count <= 1 )
				{
					removeMachine( serverMachine );
				} else
				{
					count--;
					hiddenMachineCounts.put( serverMachine, count );
					yFilesModelMapper.updateHiddenBackEndsCount( this.clientMachine, getHiddenMachineCount() );
				}
			}
		}

		private void removeMachine( Machine serverMachine )
		{
			hiddenMachineCounts.remove( serverMachine );
			yFilesModelMapper.updateHiddenBackEndsCount( this.clientMachine, getHiddenMachineCount() );
		}
	}
}
