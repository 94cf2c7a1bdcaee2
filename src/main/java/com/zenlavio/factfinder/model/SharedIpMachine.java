/*
 * Models the machine behind one shared IPv4 address, together with the set of member machines that
 * serve it. The constructor registers the instance with the model graph and removeThyself
 * deregisters it. Each placeholder server process on this machine is joined by a
 * SharedIpMemberLink to any member whose active bound port has the same IpPort. Those links are
 * attempted when a placeholder is created, when a member is added, and again on every fade tick,
 * so ports bound later still get linked. The link metrics are read-only wrappers over the member
 * bound port's own metrics, and each link encodes its identity as version, client process, bound
 * port and server IP.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.LinkMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.RollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetricFinder;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.NullMetric;
import com.zenlavio.factfinder.model.metric.raw.NullRawMetric;
import com.zenlavio.factfinder.model.metric.raw.data.LinkStateDataPointField;
import com.zenlavio.factfinder.model.metric.raw.data.ReadWaitDataPointField;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.IPvX;
import com.zenlavio.util.IpPort;
import com.zenlavio.util.NumberUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SharedIpMachine extends Machine
{
	public static final long	serialVersionUID	= 981226861846296753L;	// modify to force acceptance of new fields
	/**
	 * Fixed for the machine's lifetime: it is the only entry put in IPv4s, the server IP of every
	 * member link, and the name.
	 */
	private final IPv4			sharedIp;
	/**
	 * Membership set; adding a machine twice has no effect, and an empty set makes this machine
	 * and all its member links fade.
	 */
	private final Set<Machine>	members				= new HashSet<Machine>();

	/**
	 * Registration with the model graph happens inside the constructor, so the instance is known
	 * to the graph as soon as it exists; removeThyself is the matching undo.
	 */
	public SharedIpMachine(ModelGraph model, IPv4 sharedIp)
	{
		super(model);
		this.sharedIp = sharedIp;
		this.IPv4s.add(sharedIp);

		this.getModelGraph().addSharedIp(this);
	}

	@Override
	public void changeIPv4s(List<IPv4> ips)
	{
		// An empty list is accepted as a no-op; any non-empty list throws, which keeps the IP set
		// pinned to sharedIp.
		if(ips.isEmpty() == true) return;
		throw new UnsupportedOperationException("SharedIpMachine.changeIPv4s");
	}

	public IPv4 getSharedIp()
	{
		return this.sharedIp;
	}

	@Override
	public void setAgentSessionId(UUID agentSessionId)
	{
		throw new UnsupportedOperationException("SharedIpMachine.setAgentSessionId");
	}

	/**
	 * Rolls up the server-response rollups of the bound ports reached by this machine's outgoing
	 * composite links, computed each time the finder is asked for components.
	 */
	@Override
	public IMetric getServerResponseMetric()
	{
		return new RollupMetric(new RollupMetricFinder()
		{
			public static final long	serialVersionUID	= -6428682524104526731L;

			@Override
			public Collection<IMetric> getRollupComponents()
			{
				final Set<IMetric> rollupComponents = new HashSet<>();
				for(final CompositeLink link : SharedIpMachine.this.getOutCompositeLinks()) {
					if(link.getBoundPort().getIpPort().getIp().isWildcard() == true) {
						return BlueCollections.emptySet();
					}
					rollupComponents.add(link.getBoundPort().getServerResponseRollup());
				}
				return rollupComponents;
			}
		}, this);
	}

	/**
	 * Adding the same member again simply reruns the link attempts, which addLinkToMember skips
	 * where a link already exists.
	 */
	public void addMember(Machine member)
	{
		this.members.add(member);

		// Now that we have a new member, we can add matching placeholder links for them
		for(final Process process : this.getAllProcesses()) {
			if(process instanceof PlaceholderServerProcess == true) {
				this.addLinkToMember((PlaceholderServerProcess) process, member);
			}
		}
	}

	/**
	 * Only drops the machine from the set; links already made to it stay until their own fading
	 * rules remove them.
	 */
	public void removeMember(Machine member)
	{
		this.members.remove(member);
	}

	public int getMemberCount()
	{
		return this.members.size();
	}

	public Set<Machine> getMembers()
	{
		return BlueCollections.unmodifiableSet(this.members);
	}

	@Override
	protected boolean shouldBeFaded()
	{
		// Fades once the last member is removed.
		return this.members.isEmpty();
	}

	@Override
	public void removeThyself()
	{
		// Undoes the graph registration made in the constructor before the inherited removal runs.
		this.getModelGraph().removeSharedIp(this);
		super.removeThyself();
	}

	@Override
	protected Object writeReplace() throws ObjectStreamException
	{
		// Returning this means the SharedIpMachine itself is written during serialization, not
		// whatever replacement the superclass would supply.
		return this;
	}

	/**
	 * A shared-IP machine contributes no events of its own.
	 */
	@Override
	public void serializeToEvents(long now, ZenlaVioEventListener eventWriter)
	{
		// null op
	}

	/**
	 * Members present now are linked immediately; members added later are picked up by addMember
	 * and doFadeTickWork.
	 */
	@Override
	protected PlaceholderServerProcess createPlaceholderServer(IpPort ipPort)
	{
		final SharedIpPlaceholderServerProcess serverProcess = new SharedIpPlaceholderServerProcess(this, ipPort);

		// Add any links to the "current" members...
		for(final Machine member : this.members) {
			this.addLinkToMember(serverProcess, member);
		}

		return serverProcess;
	}

	private void addLinkToMember(PlaceholderServerProcess serverProcess, Machine member)
	{
		// Uses the first bound port of the placeholder; the placeholder must have at least one, or
		// next() throws NoSuchElementException.
		final BoundPort thisBoundPort = serverProcess.getBoundPorts().iterator().next();
		// Try to find an actual port bound by the member with the same Ip:Port, i.e. the member
		// serving the pseudo-ServicePort (sharedIp:port).
		final BoundPort memberBoundPort = member.findAnyActiveBoundPort(thisBoundPort.getIpPort());
		// No matching port on this member yet, so no link; the next fade tick tries again.
		if(memberBoundPort == null) return;

		// We've got our link source (ours) & target (theirs)..  If there isn't already an existing tie-in link,
		// make one...
		if(serverProcess.findOutCompositeLink(this.sharedIp, memberBoundPort) == null) {
			new SharedIpMemberLink(serverProcess, memberBoundPort);
		}
	}

	@Override
	public String getName()
	{
		// Falls back to "???" when the constructor was given a null address.
		return this.sharedIp == null ? "???" : this.sharedIp.toString();
	}

	@Override
	public MetricDisplayInformation[] getPossibleAlertFields()
	{
		return null;
	}

	/**
	 * Tries every member against every placeholder server process, so the work per tick is members
	 * times processes.
	 */
	@Override
	public void doFadeTickWork(long now)
	{
		super.doFadeTickWork(now);

		// Try to re-add a link to each member for each existing PlaceholderServerProcess.
		for(final Machine member : this.members) {
			for(final Process process : this.getAllProcesses()) {
				if(process instanceof PlaceholderServerProcess == true) {
					this.addLinkToMember((PlaceholderServerProcess) process, member);
				}
			}
		}
	}

	/**
	 * Link whose client is a placeholder server process on a SharedIpMachine and whose target is a
	 * member's bound port, with the shared IP recorded as the specific server IP.
	 */
	public static class SharedIpMemberLink extends ClientCreatedLink
	{
		public static final long	serialVersionUID	= 4820154731400695316L;	// modify to force acceptance of new fields
		/**
		 * Written first by encodeIdentifyingInformation; the decoder accepts only this value.
		 */
		private static final int	IdentifyingInformationVersion	= 1;

		public SharedIpMemberLink(Process sourceElement, BoundPort targetElement)
		{
			// The source process must belong to a SharedIpMachine, otherwise the cast throws
			// ClassCastException.
			super(sourceElement, ((SharedIpMachine) sourceElement.getMachine()).sharedIp, targetElement);
		}

		@Override
		public MetricDisplayInformation[] getPossibleAlertFields()
		{
			return null;
		}

		private SharedIpMachine getSharedIpMachine()
		{
			return (SharedIpMachine) this.getClient().getMachine();
		}

		@Override
		protected boolean shouldBeFaded()
		{
			// Fades when the shared machine has no members or when the member's bound port itself
			// fades.
			return this.getSharedIpMachine().shouldBeFaded() || this.getBoundPort().shouldBeFaded();
		}

		@Override
		protected IRawMetric<LinkStateDataPointField> createLinkStateMetric()
		{
			// Wildcard targets get an empty metric rather than a wrapper.
			if(this.getBoundPort().getIpPort().getIp().isWildcard() == true) {
				return NullRawMetric.<LinkStateDataPointField> emptyMetric();
			}
			final IRawMetric<LinkStateDataPointField> summaryLinkState = this.getBoundPort().getSummaryLinkStateMetric();
			// Exposes the member port's summary link state under this link as its source.
			return new MemberLinkStateMetric(summaryLinkState, this);
		}

		@Override
		protected IRawMetric<ReadWaitDataPointField> createReadWaitMetric()
		{
			if(this.getBoundPort().getIpPort().getIp().isWildcard() == true) {
				return NullRawMetric.<ReadWaitDataPointField> emptyMetric();
			}
			// Read-wait data for the link is taken from the member port's server-response rollup,
			// filtered by MemberLinkReadWaitMetric.
			final IMetric serverResponseMetric = this.getBoundPort().getServerResponseRollup();
			return new MemberLinkReadWaitMetric(serverResponseMetric, this);
		}

		@Override
		public void encodeIdentifyingInformation(DataOutputStream out) throws IOException
		{
			// Write order is version, client process, bound port, server IP; the static decoder
			// reads in exactly this order.
			out.writeInt(SharedIpMemberLink.IdentifyingInformationVersion);

			// client = SharedIpPlaceholderServerProcess
			this.getClient().encodeIdentifyingInformation(out);
			// targetElement = remote BoundPort
			this.getBoundPort().encodeIdentifyingInformation(out);
			// serverNamespace = SharedIpMachine.sharedIp
			this.getSpecificServerIP().encodeIdentifyingInformation(out);
		}

		@Override
		public SharedIpMemberLink findByIdentifyingInformation(DataInputStream in) throws IOException
		{
			return SharedIpMemberLink.findByIdentifyingInformation(this.getModelGraph(), in);
		}

		/**
		 * Rebuilds the link by resolving the client process and bound port in the model, then
		 * finding the client's out link for that server IP and port. It throws IOException if no
		 * link exists or if the link found is a CompositeLink of another type.
		 */
		public static SharedIpMemberLink findByIdentifyingInformation(ModelGraph model, DataInputStream in) throws IOException
		{
			final int identifyingInformationVersion = in.readInt();
			if(identifyingInformationVersion != SharedIpMemberLink.IdentifyingInformationVersion) {
				throw new IdentifyingInformationVersionException("Unexpected IdentifyingInformationVersion for SharedIpMemberLink: "
						+ identifyingInformationVersion);
			}

			final SharedIpPlaceholderServerProcess serverProcess = SharedIpPlaceholderServerProcess
					.findByIdentifyingInformation(model, in);
			final BoundPort boundPort = BoundPort.findByIdentifyingInformation(model, in);
			final IPvX serverIP = IPvX.findByIdentifyingInformation(in);

			final CompositeLink link = serverProcess.findOutCompositeLink(serverIP, boundPort);
			if(link == null) {
				throw new IOException("Failed to locate SharedIpMemberLink: " + serverProcess.getName() + " on "
						+ serverProcess.getMachine().getName() + " (" + serverIP + ") to " + boundPort.getName());
			}

			if(link instanceof SharedIpMemberLink == false) {
				throw new IOException("Located a CompositeLink, but hoped to find a SharedIpMemberLink: "
						+ serverProcess.getName() + " on " + serverProcess.getMachine().getName() + " (" + serverIP + ") to "
						+ boundPort.getName());
			}

			return (SharedIpMemberLink) link;
		}

		@Override
		public MetricFieldsFinder getMetricsFinder()
		{
			// Pairs the client process's policy with the bound port's effective policy.
			return new SharedIpMemberLinkFinder(this.getClient().getProcessOnMachinePolicy(), this.getBoundPort()
					.getEffectiveProcessOnMachinePolicy());
		}
	}

	/**
	 * Lets a metric finder turn encoded identifying information back into the SharedIpMemberLink
	 * it names.
	 */
	private static class SharedIpMemberLinkFinder extends LinkMetricFieldsFinder
	{
		public static final long	serialVersionUID	= -7991941035263893245L;

		public SharedIpMemberLinkFinder(ProcessOnMachinePolicy clientPolicy, ProcessOnMachinePolicy serverPolicy)
		{
			super(clientPolicy, serverPolicy);
		}

		@Override
		public MetricSource findByIdentifyingInformation(ModelGraph model, DataInputStream in) throws IOException
		{
			return SharedIpMemberLink.findByIdentifyingInformation(model, in);
		}
	}

	/**
	 * Read-only view over the member port's server-response rollup, reported as approximate and
	 * with eight failure, stall and pending-read fields hidden. Series methods return NullMetric's
	 * empty results for hidden fields, scalar methods return null and hasNonZeroData returns
	 * false.
	 */
	public static class MemberLinkReadWaitMetric implements IRawMetric<ReadWaitDataPointField>
	{
		public static final long			serialVersionUID	= -2673349981112790130L;	// modify to force acceptance
																						// of new fields

		private final IMetric				sourceMetric;
		private final SharedIpMemberLink	sourceElement;

		protected MemberLinkReadWaitMetric(IMetric rollupMetric, SharedIpMemberLink sourceElement)
		{
			this.sourceMetric = rollupMetric;
			this.sourceElement = sourceElement;
		}

		@Override
		public boolean isDataApproximate()
		{
			return true;
		}

		@Override
		public boolean hasField(MetricDisplayInformation field)
		{
			// Not filtered by isUnsupportedField, so it answers as the source does even for hidden
			// fields.
			return this.sourceMetric.hasField(field);
		}

		@Override
		public boolean hasData()
		{
			return this.sourceMetric.hasData();
		}

		@Override
		public boolean hasData(MetricDisplayInformation metricType)
		{
			return this.sourceMetric.hasData(metricType);
		}

		@Override
		public List<Downsample> getValueSeries(MetricDisplayInformation field)
		{
			// Hidden fields yield whatever the shared empty metric returns for that field.
			if(this.isUnsupportedField(field) == true) {
				return NullMetric.emptyMetric().getValueSeries(field);
			}
			return this.sourceMetric.getValueSeries(field);
		}

		@Override
		public List<Number> getAverageSeries(MetricDisplayInformation metricType)
		{
			if(this.isUnsupportedField(metricType) == true) {
				return NullMetric.emptyMetric().getAverageSeries(metricType);
			}
			return this.sourceMetric.getAverageSeries(metricType);
		}

		@Override
		public List<Number> getTotalSeries(MetricDisplayInformation metricType)
		{
			if(this.isUnsupportedField(metricType) == true) {
				return NullMetric.emptyMetric().getTotalSeries(metricType);
			}
			return this.sourceMetric.getTotalSeries(metricType);
		}

		@Override
		public List<Number> getMaxSeries(MetricDisplayInformation metricType)
		{
			if(this.isUnsupportedField(metricType) == true) {
				return NullMetric.emptyMetric().getMaxSeries(metricType);
			}
			return this.sourceMetric.getMaxSeries(metricType);
		}

		// Fields the rolled-up server response metric can't provide for a member link
		private boolean isUnsupportedField(MetricDisplayInformation field)
		{
			return field == MetricDisplayInformation.MetricType.FailedConnections
					|| field == MetricDisplayInformation.MetricType.FailedConnectionsBackEnd
					|| field == MetricDisplayInformation.MetricType.Stalls
					|| field == MetricDisplayInformation.MetricType.StallsBackEnd
					|| field == MetricDisplayInformation.MetricType.StallsFrontEnd
					|| field == MetricDisplayInformation.MetricType.PendingReads
					|| field == MetricDisplayInformation.MetricType.PendingReadsBackEnd
					|| field == MetricDisplayInformation.MetricType.PendingReadsFrontEnd;
		}

		@Override
		public Number getSum(MetricDisplayInformation field)
		{
			if(this.isUnsupportedField(field) == true) {
				return NullMetric.emptyMetric().getSum(field);
			}
			return this.sourceMetric.getSum(field);
		}

		@Override
		public MetricSource getSource()
		{
			return this.sourceElement;
		}

		@Override
		public Number getReportValue(MetricDisplayInformation metricType)
		{
			// Hidden fields have no report value.
			if(this.isUnsupportedField(metricType) == true) return null;
			return this.sourceMetric.getReportValue(metricType);
		}

		@Override
		public Number getMax(MetricDisplayInformation metricType)
		{
			if(this.isUnsupportedField(metricType) == true) return null;
			return this.sourceMetric.getMax(metricType);
		}

		@Override
		public Number getAverage(MetricDisplayInformation metricType)
		{
			if(this.isUnsupportedField(metricType) == true) return null;
			return this.sourceMetric.getAverage(metricType);
		}

		/**
		 * Holds no data of its own, so there is nothing to advance.
		 */
		@Override
		public void tick(long now)
		{
			// read-only
		}

		@Override
		public void stasis()
		{
			// read-only
		}

		@Override
		public boolean hasRecentData()
		{
			// True only when the latest TotalResponseCount value is above zero; a null value
			// counts as zero, so it reports false.
			final Number totalResponseCount = this.getMostRecentValue(MetricDisplayInformation.MetricType.TotalResponseCount);
			return NumberUtils.getZeroIfNullLong(totalResponseCount) > 0;
		}

		@Override
		public Number getMostRecentValue(MetricDisplayInformation field)
		{
			// Derived from the source's value series rather than a stored data point: the average
			// of the last downsample.
			if(this.isUnsupportedField(field) == true) return null;

			final List<Downsample> valueSeries = this.sourceMetric.getValueSeries(field);
			// A null or empty series, or a null or empty last bucket, gives null instead of an
			// index error or a bogus zero.
			if(valueSeries == null || valueSeries.isEmpty() == true) return null;

			if(valueSeries.get(valueSeries.size() - 1) == null || valueSeries.get(valueSeries.size() - 1).isEmpty()) {
				return null;
			}

			return valueSeries.get(valueSeries.size() - 1).getAverageAsDouble();
		}

		@Override
		public IEventNode getMostRecentDataPoint()
		{
			// No raw data point exists behind this derived view.
			throw new UnsupportedOperationException("MemberLinkReadWaitMetric.getMostRecentDataPoint");
		}

		@Override
		public void addDataPoint(IEventNode eventNode, long sampleRateMS)
		{
			throw new UnsupportedOperationException("MemberLinkReadWaitMetric.addDataPoint");
		}

		@Override
		public boolean hasNonZeroData(MetricDisplayInformation metricType)
		{
			if(this.isUnsupportedField(metricType) == true) {
				return false;
			}
			// A null sum counts as zero, so it reports false.
			final Number sum = this.sourceMetric.getSum(metricType);
			return NumberUtils.getZeroIfNullLong(sum) != 0;
		}

		@Override
		public ReadWaitDataPointField[] getFields()
		{
			return ReadWaitDataPointField.Fields;
		}
	}

	/**
	 * Pass-through view of a bound port's summary link-state metric, re-attributed to a member
	 * link. Every query is forwarded unchanged; only getSource, isDataApproximate, the throwing
	 * addDataPoint and the no-op tick and stasis differ from the source.
	 */
	public static class MemberLinkStateMetric implements IRawMetric<LinkStateDataPointField>
	{
		public static final long									serialVersionUID	= 1901285540835014266L;

		private final IRawMetric<LinkStateDataPointField>	sourceMetric;
		private final SharedIpMemberLink							sharedIpMemberLink;

		public MemberLinkStateMetric(IRawMetric<LinkStateDataPointField> sourceMetric, SharedIpMemberLink sharedIpMemberLink)
		{
			this.sourceMetric = sourceMetric;
			this.sharedIpMemberLink = sharedIpMemberLink;
		}

		@Override
		public boolean hasField(MetricDisplayInformation field)
		{
			return this.sourceMetric.hasField(field);
		}

		@Override
		public void addDataPoint(IEventNode eventNode, long sampleRateMS)
		{
			throw new UnsupportedOperationException("MemberLinkStateMetric.addDataPoint");
		}

		@Override
		public Number getMostRecentValue(MetricDisplayInformation field)
		{
			return this.sourceMetric.getMostRecentValue(field);
		}

		@Override
		public IEventNode getMostRecentDataPoint()
		{
			return this.sourceMetric.getMostRecentDataPoint();
		}

		@Override
		public boolean hasRecentData()
		{
			return this.sourceMetric.hasRecentData();
		}

		@Override
		public void stasis()
		{
			// Don't need to pass it on, 'we' are purely a derived IRawMetric.
		}

		@Override
		public void tick(long now)
		{
			// Don't need to pass it on, 'we' are purely a derived IRawMetric.
		}

		@Override
		public Number getAverage(MetricDisplayInformation field)
		{
			return this.sourceMetric.getAverage(field);
		}

		@Override
		public Number getMax(MetricDisplayInformation field)
		{
			return this.sourceMetric.getMax(field);
		}

		@Override
		public Number getReportValue(MetricDisplayInformation field)
		{
			return this.sourceMetric.getReportValue(field);
		}

		@Override
		public MetricSource getSource()
		{
			// The source reported is the member link, not the bound port that owns the data.
			return this.sharedIpMemberLink;
		}

		@Override
		public Number getSum(MetricDisplayInformation field)
		{
			return this.sourceMetric.getSum(field);
		}

		@Override
		public List<Downsample> getValueSeries(MetricDisplayInformation field)
		{
			return this.sourceMetric.getValueSeries(field);
		}

		@Override
		public List<Number> getAverageSeries(MetricDisplayInformation field)
		{
			return this.sourceMetric.getAverageSeries(field);
		}

		@Override
		public List<Number> getTotalSeries(MetricDisplayInformation field)
		{
			return this.sourceMetric.getTotalSeries(field);
		}

		@Override
		public List<Number> getMaxSeries(MetricDisplayInformation field)
		{
			return this.sourceMetric.getMaxSeries(field);
		}

		@Override
		public boolean hasData()
		{
			return this.sourceMetric.hasData();
		}

		@Override
		public boolean hasData(MetricDisplayInformation field)
		{
			return this.sourceMetric.hasData(field);
		}

		@Override
		public boolean hasNonZeroData(MetricDisplayInformation field)
		{
			return this.sourceMetric.hasNonZeroData(field);
		}

		@Override
		public boolean isDataApproximate()
		{
			return true;
		}

		@Override
		public LinkStateDataPointField[] getFields()
		{
			return LinkStateDataPointField.Fields;
		}
	}
}
