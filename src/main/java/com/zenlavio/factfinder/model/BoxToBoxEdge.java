/*
 * Groups the composite links that run between one client box and one server box on the map, and
 * answers edge-level questions by combining those links. Links enter through addLink; every
 * status, count and metric method then walks the shared links set, so results follow whatever
 * links have been added up to that point. Boolean checks return true as soon as one link
 * qualifies, counts add up across links, and the read-wait and link-state metrics are rollups
 * built over the links. Metric finders and alert fields exist only when both boxes are
 * ProcessOrGroupBox instances.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.data.TransportConstants;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.LinkMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.ArtMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetricFinder;
import com.zenlavio.factfinder.model.policy.PlainProcessGroupNamePolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.ui.map.render.IVisualBox;
import com.zenlavio.factfinder.ui.map.render.ProcessOrGroupBox;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.util.BlueCollections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * An edge between a specific client/server pair of visual boxes (processes or groups),
 * aggregating the composite links between them.
 */
public class BoxToBoxEdge extends ModelEdge
{
	public static final long serialVersionUID = -2950496564564167655L;

	/**
	 * Key for an edge: two pairs are equal only when they hold the very same client and server box
	 * objects, not merely boxes with the same text.
	 */
	public static class VisualBoxPair
	{
		private final IVisualBox clientBox;
		private final IVisualBox serverBox;
		
		public VisualBoxPair(IVisualBox clientBox, IVisualBox serverBox)
		{
			this.clientBox = clientBox;
			this.serverBox = serverBox;
		}

		/**
		 * Uses reference comparison so that two distinct boxes that happen to show the same label
		 * stay separate keys; use matches for a text comparison.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof VisualBoxPair))
				return false;

			VisualBoxPair vbp = (VisualBoxPair) obj;
			return (getClientBox() == vbp.getClientBox() && getServerBox() == vbp.getServerBox());
		}
		/**
		 * Agrees with equals by hashing identities: 7*31 plus the client's identity hash, then
		 * that times 31 plus the server's identity hash.
		 */
		@Override
		public int hashCode()
		{
			int hashCode = 7;
			hashCode = 31 * hashCode + System.identityHashCode(getClientBox());
			hashCode = 31 * hashCode + System.identityHashCode(getServerBox());
			return hashCode;
		}

		public IVisualBox getClientBox()
		{
			return clientBox;
		}
		/** Compares the client and server box texts */
		public boolean matches(VisualBoxPair vbp)
		{
			return this.clientBox.getText().equals(vbp.getClientBox().getText()) &&
				this.getServerBox().getText().equals(vbp.getServerBox().getText());
		}

		public IVisualBox getServerBox()
		{
			return serverBox;
		}
		
	}
	
	private final VisualBoxPair visualBoxPair;
	/**
	 * Every aggregate below reads this set; while it is empty, counts are 0, the any-style checks
	 * are false, shouldBeFaded is true and areAllFailed is false.
	 */
	private final Set<CompositeLink> links = new HashSet<CompositeLink>();
	
	public BoxToBoxEdge(VisualBoxPair pair)
	{
		visualBoxPair = pair;
	}
	
	public VisualBoxPair getVisualBoxPair()
	{
		return visualBoxPair;
	}
	/**
	 * A link already in the set is left alone, so adding the same link twice does not change any
	 * count.
	 */
	public void addLink(CompositeLink cLink)
	{
		if (!links.contains(cLink))
		{
			links.add(cLink);
		}
	}

	/** @return Set of CompositeLink objects associated with this edge. Read-only */
	public Set<CompositeLink> getCompositeLinks()
	{
		return BlueCollections.unmodifiableSet(links);
	}
	/**
	 * Builds a new list on each call, keeping only the links that are ClientCreatedLink instances;
	 * the edge itself is not changed.
	 */
	public Collection<ClientCreatedLink> getClientCreatedLinks() {
		ArrayList<ClientCreatedLink> result = new ArrayList<ClientCreatedLink>();
		for (CompositeLink link : links) {
			if (link instanceof ClientCreatedLink)
				result.add((ClientCreatedLink)link);
		}
		return result;
	}

	public String getClientLabelText()
	{
		return getClientBox().getText();
	}
	@Override
	public Machine getClientMachine()
	{
		return getClientBox().getModelElement().getMachine();
	}
	public String getServerLabelText()
	{
		return getServerBox().getText();
	}
	@Override
	public Machine getServerMachine()
	{
		return getServerBox().getModelElement().getMachine();
	}
	/**
	 * An edge can join boxes on two machines, so no single machine is reported; use
	 * getClientMachine or getServerMachine.
	 */
	@Override
	public Machine getMachine()
	{
		return null;
	}

	/**
	 * The graph is taken from the client box's model node.
	 */
	@Override
	public ModelGraph getModelGraph() {
		return getClientBox().getModelNode().getModelGraph();
	}
	@Override
	public String getName() {
		return getClientLabelText() + " to " + getServerLabelText();
	}

	@Override
	public Map<ContextName, String> getNameTuples() {
		return null;
	}
	
	/**
	 * An edge is faded only when every one of its links is faded; one unfaded link keeps it solid,
	 * and an edge with no links counts as faded.
	 */
	@Override
	protected boolean shouldBeFaded()
	{
		for (CompositeLink link : links) {
			if (!link.isFaded())
				return false;
		}
		return true;
	}
	public boolean shouldBeDashed()
	{
		return shouldBeFaded();
	}

	public IVisualBox getServerBox()
	{
		return visualBoxPair.serverBox;
	}
	public IVisualBox getClientBox()
	{
		return visualBoxPair.clientBox;
	}
	/** @return Set of BoundPorts representing the servers associated with this edge */
	public Set<BoundPort> getBoundPorts()
	{
		// Links that share a bound port contribute it only once, because the result is a set.
		Set<BoundPort> portSet = new HashSet<BoundPort>();
		for (CompositeLink link : links) {
			portSet.add(link.getBoundPort());
		}
		return portSet;
	}

	/**
	 * Returns null when no metrics finder can be built, meaning at least one box is not a
	 * ProcessOrGroupBox.
	 */
	@Override
	public MetricDisplayInformation[] getPossibleAlertFields() {
		if (getMetricsFinder() == null)
			return null;

		// A single non-UDP link is enough for the full link alert types; only when all links are
		// UDP, or there are none, are the UDP types returned.
		for (CompositeLink cLink : links) {
			if (cLink.getServerIpPort().getTransport() != TransportConstants.UDP)
				return MetricAlertRule.TypesForLinks;
		}
		return MetricAlertRule.TypesForUdpLinks;
	}
	@Override
	public boolean isAssociatedWithApp(Application app)
	{
		return true;
	}
	@Override
	public boolean isAssociatedWithAppRightward(Application app)
	{
		return true;
	}
	/**
	 * Both ends must yield a policy; if either box is not a ProcessOrGroupBox, the result is null.
	 */
	@Override
	public MetricFieldsFinder getMetricsFinder() {
		ProcessOnMachinePolicy clientPolicy = getProcessOrGroupBoxMatchingPolicy(visualBoxPair.getClientBox());
		ProcessOnMachinePolicy serverPolicy = getProcessOrGroupBoxMatchingPolicy(visualBoxPair.getServerBox());
		if (clientPolicy == null || serverPolicy == null)
			return null;
		return new LinkMetricFieldsFinder(clientPolicy, serverPolicy);
	}
	/**
	 * A process gives its own policy. A group with a singleton process gives that process's
	 * policy. Any other group gets a policy built from the group name and its machine. Other
	 * element types throw IllegalStateException.
	 */
	private ProcessOnMachinePolicy getProcessOrGroupBoxMatchingPolicy(IVisualBox box) {
		if (box instanceof ProcessOrGroupBox)
		{
			ModelElement processOrGroup = ((ProcessOrGroupBox)box).getProcessOrGroup();
			if (processOrGroup instanceof Process)
				return ((Process)processOrGroup).getProcessOnMachinePolicy();
			else if (processOrGroup instanceof ProcessGroup)
			{
				ProcessGroup group = (ProcessGroup)processOrGroup;
				Process singleton = group.findSingletonProcess();
				if (singleton == null)
					return new ProcessOnMachinePolicy(new PlainProcessGroupNamePolicy(group),
							group.getMachine().createMachineMatchingPolicy());
				return singleton.getProcessOnMachinePolicy();
			}
			else
				throw new IllegalStateException("processOfGroup is an unsupported type: " + processOrGroup.getClass().getName());
		}
		else
			return null;
	}
	/**
	 * The finder reads links each time its components are requested, so links added after this
	 * metric is created are still included; equal component metrics collapse in the HashSet.
	 */
	@Override
	public IMetric getReadWaitMetric() {
		return new RollupMetric(new RollupMetricFinder() {
			public static final long serialVersionUID = -356018949230634874L;
			@Override
			public Collection<IMetric> getRollupComponents() {
				HashSet<IMetric> result = new HashSet<IMetric>();
				for (CompositeLink cLink : links) {
					result.add(cLink.getReadWaitMetric());
				}
				return result;
			} },
			this);
	}
	@Override
	public IMetric getLinkStateMetric() {
		return new RollupMetric(new RollupMetricFinder() {
			public static final long serialVersionUID = 3879479046740942726L;
			@Override
			public Collection<IMetric> getRollupComponents() {
				HashSet<IMetric> result = new HashSet<IMetric>();
				for (CompositeLink cLink : links) {
					result.add(cLink.getLinkStateMetric());
				}
				return result;
			} },
			this);
	}

	/**
	 * Wraps the read-wait rollup, so response time is derived from the same per-link read-wait
	 * metrics.
	 */
	@Override
	public IMetric getAverageResponseTimeFromServersMetric() {
		return new ArtMetric(getReadWaitMetric());
	}

	@Override
	public boolean hasHungTransactions() {
		boolean hasHungTransactions = false;
		for (CompositeLink cLink : links) {
			if (cLink.hasHungTransactions()) {
				hasHungTransactions = true;
				break;
			}
		}
		return hasHungTransactions;
	}

	@Override
	public boolean arePendingReadsGrowing() {
		boolean arePendingReadsGrowing = false;
		for (CompositeLink cLink : links) {
			if (cLink.arePendingReadsGrowing()) {
				arePendingReadsGrowing = true;
				break;
			}
		}
		return arePendingReadsGrowing;
	}

	/**
	 * Adds each link's count; for example, links with 2 and 3 recently live give 5.
	 */
	@Override
	public int getNumRecentlyLive() {
		int result = 0;
		for (CompositeLink cLink : links) {
			result += cLink.getNumRecentlyLive();
		}
		return result;
	}
	@Override
	public int getNumFailed() {
		int result = 0;
		for (CompositeLink cLink : links) {
			result += cLink.getNumFailed();
		}
		return result;
	}
	@Override
	public boolean areAnyFailed() {
		boolean areAnyFailed = false;
		for (CompositeLink cLink : links) {
			if (cLink.areAnyFailed()) {
				areAnyFailed = true;
				break;
			}
		}
		return areAnyFailed;
	}
	/**
	 * An edge with no links reports false here, even though shouldBeFaded reports true for the
	 * same empty edge.
	 */
	@Override
	public boolean areAllFailed()
	{
		if (links.isEmpty())  // handle when edge is added, but links not yet added.
			return false;
		for (CompositeLink cLink : links) {
			if (!cLink.areAllFailed()) {
				return false;
			}
		}
		return true;
	}
	@Override
	public int getNumTerminated() {
		int result = 0;
		for (CompositeLink cLink : links) {
			result += cLink.getNumTerminated();
		}
		return result;
	}

}
