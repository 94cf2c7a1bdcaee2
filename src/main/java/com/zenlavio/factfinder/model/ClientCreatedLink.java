/*
 * Represents a link that a client process opens to a server's bound port at one specific server
 * IP, and owns that link's metrics. It holds a raw read-wait metric and a raw link-state metric
 * that are fed through the add...DataPoint methods. It also holds a per-protocol map of request
 * metric managers, which is created on the first getRequestMetricManager call. tickMetrics and
 * stasis pass through to all of these. For UDP servers, the read-wait view and fading use the
 * protocol request metrics in place of the raw read-wait metric. Custom serialization re-registers
 * the link with its client and port and carries output causalities. Identifying information lets
 * the link be found again in a ModelGraph from a byte stream.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.data.IEventNode;
import com.zenlavio.data.TransportConstants;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.LinkMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.derived.ArtMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetricFinder;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.Metric;
import com.zenlavio.factfinder.model.metric.raw.data.ClientRequestDataPointField;
import com.zenlavio.factfinder.model.metric.raw.data.LinkStateDataPointField;
import com.zenlavio.factfinder.model.metric.raw.data.ReadWaitDataPointField;
import com.zenlavio.factfinder.model.policy.IpPortMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.requestmetric.ClientRequestMetricManager;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.tx.OutputCausality;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.heuristic.GrowthDetector;
import com.zenlavio.ms.alerts.AlertUtils;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.IPvX;
import com.zenlavio.util.NumberUtils;

import gnu.trove.set.hash.TLongHashSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientCreatedLink extends CompositeLink {
	
	public static final long serialVersionUID = 7199311770274841816L;
	/**
	 * Part of the link's identity; it is encoded with the client and bound port and is used to
	 * look the link up again.
	 */
	private final IPvX specificServerIP;
	private final IRawMetric<ReadWaitDataPointField> readWaitMetric;
	private final IRawMetric<LinkStateDataPointField> linkStateMetric;
	/**
	 * Null until the first getRequestMetricManager call; every reader below treats null as having
	 * no protocols.
	 */
	private HashMap<Protocol, RequestMetricManager<ClientRequestDataPointField>> protocol2requestMetrics;
	/**
	 * Written first by encodeIdentifyingInformation; findByIdentifyingInformation throws
	 * IdentifyingInformationVersionException for any other value.
	 */
	private static final int IdentifyingInformationVersion = 1;
	
	/**
	 * Both metric fields are set before finalCreationWork runs, and the metrics come from the
	 * graph's metric factory with this link as their owner.
	 */
	public ClientCreatedLink(Process creator, IPvX specificServerIP, BoundPort toBoundPort) {
		super(creator, toBoundPort);
		this.specificServerIP = specificServerIP;
		readWaitMetric = createReadWaitMetric();
		linkStateMetric = createLinkStateMetric();
		finalCreationWork();
	}

	/** Copies the template link's client, server IP and metrics */
	public ClientCreatedLink(ClientCreatedLink templateLink, BoundPort toBoundPort) {
		super(templateLink.getClient(), toBoundPort);
		this.specificServerIP = templateLink.specificServerIP;
		// The template's metrics must be Metric instances; otherwise these casts throw
		// ClassCastException. The copies are owned by this new link rather than the template.
		readWaitMetric = copyReadWaitMetric((Metric)templateLink.readWaitMetric);
		linkStateMetric = copyLinkStateMetric((Metric)templateLink.linkStateMetric);
		finalCreationWork();
	}

	/**
	 * Protected factory methods, called from the first constructor, so a subclass can supply
	 * different raw metrics.
	 */
	protected IRawMetric<LinkStateDataPointField> createLinkStateMetric() {
		return getModelGraph().getMetricFactory().
				createRawMetric(LinkStateDataPointField.MyFieldTranslator, this);
	}
	protected IRawMetric<ReadWaitDataPointField> createReadWaitMetric() {
		return getModelGraph().getMetricFactory().
				createRawMetric(ReadWaitDataPointField.MyFieldTranslator, this);
	}

	@SuppressWarnings("unchecked")  // Metric<LinkStateDataPointField> is instance of IRawMetric<LinkStateDataPointField>
	protected IRawMetric<LinkStateDataPointField> copyLinkStateMetric(Metric metricToCopy)
	{
		return new Metric<LinkStateDataPointField>(metricToCopy, this);
	}

	@SuppressWarnings("unchecked")  // Metric<ReadWaitDataPointField> is instance of IRawMetric<ReadWaitDataPointField>
	protected IRawMetric<ReadWaitDataPointField> copyReadWaitMetric(Metric metricToCopy)
	{
		return new Metric<ReadWaitDataPointField>(metricToCopy, this);
	}

	@Override
	public Machine getMachine()
	{
		return getClientMachine();
	}
	@Override
	public IPvX getSpecificServerIP()
	{
		return specificServerIP;
	}
	
	/**
	 * Request managers are ticked first, each on the NumCompletedResponses field, and then the two
	 * raw metrics are ticked with the same timestamp.
	 */
	@Override
	public void tickMetrics(long now) {
		if (protocol2requestMetrics != null)
		{
			for (Map.Entry<Protocol, RequestMetricManager<ClientRequestDataPointField>> e : protocol2requestMetrics.entrySet())
			{
				e.getValue().tick(now, ClientRequestDataPointField.NumCompletedResponses);
			}
		}

		readWaitMetric.tick(now);
		linkStateMetric.tick(now);
	}

	public void addReadWaitMetricDataPoint(IEventNode eventNode, long timestamp) {
		readWaitMetric.addDataPoint(eventNode, timestamp);
	}
	public void addLinkStateDataPoint(IEventNode eventNode, long timestamp) {
		linkStateMetric.addDataPoint(eventNode, timestamp);
	}

	/**
	 * Only transactional links can report hung transactions, and only when read-wait has non-zero
	 * Stalls data.
	 */
	@Override
	public boolean hasHungTransactions() {
		return isTransactional() && readWaitMetric.hasNonZeroData(MetricDisplayInformation.MetricType.Stalls);
	}

	/**
	 * Returns false early when the link is not transactional, when there is no non-zero
	 * pending-reads data, or when the series is null; otherwise it asks GrowthDetector.
	 */
	@Override
	public boolean arePendingReadsGrowing() {
		if (!isTransactional())
			return false;
		if (readWaitMetric.hasNonZeroData(MetricDisplayInformation.MetricType.PendingReads) == false)
			return false;
		List<Number> pendingReadsRawData = readWaitMetric.getTotalSeries(MetricDisplayInformation.MetricType.PendingReads);
		if (pendingReadsRawData == null)
			return false;
		// Null entries become 0, so a series of [1, null, 3] is checked as [1, 0, 3].
		long[] longValues = new long[pendingReadsRawData.size()];
		for (int i = 0; i < longValues.length; i++)
		{
			longValues[i] = NumberUtils.getZeroIfNullLong(pendingReadsRawData.get(i));
		}
		if (GrowthDetector.isGrowing(longValues))
			return true;
		return false;
	}

	/** Return the raw read-wait metric, or null for UDP servers. */
	public IRawMetric findRawReadWaitMetric() {
		if (this.getBoundPort().getIpPort().getTransport() == TransportConstants.UDP)
			return null;
		return readWaitMetric;
	}

	/** Provide roll-up of protocol request metrics for UDP servers, but use raw read-wait metric for other ones. */
	@Override
	public IMetric getReadWaitMetric() {
		// A new metric object is built on each call for UDP; callers should not rely on getting
		// the same instance back.
		if (this.getBoundPort().getIpPort().getTransport() == TransportConstants.UDP)
		{
			RollupMetricFinder protocolMetricRollupFinder = new RollupMetricFinder()
			{
				public static final long serialVersionUID = -450353993226474658L;
				@Override
				public Collection<IMetric> getRollupComponents()
				{
					// The map is read when components are requested, so protocols added after the
					// rollup is created still appear; with no map, the rollup has no components.
					if (protocol2requestMetrics == null)
						return BlueCollections.EMPTY_SET;
					Collection<IMetric> result = new ArrayList<IMetric>(1);
					for (RequestMetricManager<ClientRequestDataPointField> protocolMetaMetric : ClientCreatedLink.this.protocol2requestMetrics.values())
					{
						result.add(protocolMetaMetric.getParentMetric());
					}
					return result;
				} };
			return new RollupMetric(protocolMetricRollupFinder, this);
		}
		else
			return readWaitMetric;
	}

	/**
	 * Puts every per-protocol manager and both raw metrics into stasis, covering the same set that
	 * tickMetrics advances.
	 */
	@Override
	public void stasis()
	{
		if (protocol2requestMetrics != null)
		{
			for (RequestMetricManager<ClientRequestDataPointField> rmm : protocol2requestMetrics.values())
			{
				rmm.stasis();
			}
		}
		readWaitMetric.stasis();
		linkStateMetric.stasis();
	}

	@Override
	public IMetric getAverageResponseTimeFromServersMetric() {
		return new ArtMetric(getReadWaitMetric());
	}
	
	@Override
	public IRawMetric<LinkStateDataPointField> getLinkStateMetric() {
		return linkStateMetric;
	}
	
	@Override
	protected boolean shouldBeFaded()
	{
		// A client machine whose agent is not at full volume fades the link whatever its data.
		if (!getClient().getMachine().isAgentFullVolume())
			return true;
		// A UDP link stays visible only while some protocol parent metric has recent data whose
		// latest point is not a fake data point; with no protocols it is faded.
		if (this.getBoundPort().getIpPort().getTransport() == TransportConstants.UDP)
		{
			if (protocol2requestMetrics == null)
				return true;
			for (RequestMetricManager<ClientRequestDataPointField> rmm : protocol2requestMetrics.values())
			{
				if (rmm.getParentMetric().hasRecentData())
				{
					if (!MetricUtils.isFakeDataPoint(rmm.getParentMetric().getMostRecentDataPoint()))
						return false;
				}
			}
			return true;
		}
		// For other transports, recent failed connections keep the link visible; with none, the
		// base class decides.
		return getNumRecentlyFailed() == 0 && super.shouldBeFaded();
	}
	/**
	 * A null latest FailedConnections value is read as 0.
	 */
	private int getNumRecentlyFailed()
	{
		return NumberUtils.getZeroIfNullInt(readWaitMetric.getMostRecentValue(
				MetricDisplayInformation.MetricType.FailedConnections));
	}

	/** Return unmodifiable, or empty, collection */
	public Collection<RequestMetricManager<ClientRequestDataPointField>> getAllClientRequestMetricManagers()
	{
		if (protocol2requestMetrics == null)
			return BlueCollections.EMPTY_SET;
		return BlueCollections.unmodifiableCollection(protocol2requestMetrics.values());
	}
	/**
	 * Lookup only: unlike getRequestMetricManager, it never creates the map or a manager and
	 * returns null when either is absent.
	 */
	public RequestMetricManager<ClientRequestDataPointField> findRequestMetricManager(Protocol forProtocol)
	{
		if (this.protocol2requestMetrics == null)
			return null;
		return protocol2requestMetrics.get(forProtocol);
	}
	/**
	 * Creates the map, sized for one protocol, and the manager for this protocol on first use, so
	 * repeated calls for one protocol return the same manager.
	 */
	public RequestMetricManager<ClientRequestDataPointField> getRequestMetricManager(Protocol forProtocol)
	{
		if (this.protocol2requestMetrics == null)
			protocol2requestMetrics = new HashMap<Protocol, RequestMetricManager<ClientRequestDataPointField>>(1);
		RequestMetricManager<ClientRequestDataPointField> rmm = protocol2requestMetrics.get(forProtocol);
		if (rmm == null)
		{
			rmm = new ClientRequestMetricManager(this, forProtocol);
			protocol2requestMetrics.put(forProtocol, rmm);
		}
		return rmm;
	}
	
	/** Return unmodifiable, or empty, collection */
	public Collection<Protocol> getClientProtocols()
	{
		if (protocol2requestMetrics == null)
			return BlueCollections.EMPTY_SET;
		return BlueCollections.unmodifiableSet(protocol2requestMetrics.keySet());
	}
	/**
	 * Returns the map's live values view directly, with an unchecked cast to the raw type, and not
	 * the unmodifiable wrapper used by getAllClientRequestMetricManagers.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<RequestMetricManager> getRequestMetricManagers()
	{
		if (protocol2requestMetrics == null)
			return BlueCollections.EMPTY_SET;
		return (Collection<RequestMetricManager>)(Collection)protocol2requestMetrics.values();
	}
	/**
	 * Adds getNumMetrics across all protocol managers; with no protocols the result is 0.
	 */
	public int getRequestMetricCount()
	{
		if (protocol2requestMetrics == null)
			return 0;
		int result = 0;
		for (RequestMetricManager rmm : protocol2requestMetrics.values())
		{
			result += rmm.getNumMetrics();
		}
		return result;
	}
	public int getNumAutoTraceEvents() {
		if (protocol2requestMetrics == null)
			return 0;
		int result = 0;
		for (RequestMetricManager rmm : protocol2requestMetrics.values())
		{
			result += rmm.getNumAutoTraceEvents();
		}
		return result;
	}

	/**
	 * The reads must follow writeObject's order: default fields, then a boolean flag, then the
	 * causality collection only when the flag is true.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();

		// The deserialized link is registered again with its client and bound port, so they can
		// reach it after loading.
		getClient().addCompositeLinkForDeserialization(this);
		getBoundPort().addCompositeLinkForDeserialization(this);

		// Each causality read here is pointed back at this deserialized link.
		if (!ois.readBoolean())
			return;  // no output causalities to read.
		@SuppressWarnings("unchecked")
		Collection<OutputCausality> ocs = (Collection<OutputCausality>)ois.readObject();
		for (OutputCausality oc : ocs)
		{
			oc.setDeserializedLink(this);
		}
	}

	/** Writes a boolean telling whether a collection of output causalities follows. */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.defaultWriteObject();

		// Only a ProcessPool client is asked for output causalities; other clients, and pools with
		// none for this link, write false and nothing more.
		if (!(getClient() instanceof ProcessPool))
		{
			oos.writeBoolean(false);
			return;
		}
		Collection<OutputCausality> ocs = ((ProcessPool)getClient()).getAllOutputCausalitiesFor(this);
		if (ocs.isEmpty())
		{
			oos.writeBoolean(false);
			return;
		}
		
		oos.writeBoolean(true);
		oos.writeObject(ocs);
	}

	/**
	 * Unlike an edge between boxes, this finder also matches on the bound port's IP and port,
	 * besides the client and server policies.
	 */
	@Override
	public MetricFieldsFinder getMetricsFinder() {
		ProcessOnMachinePolicy clientPolicy = this.getClient().getProcessOnMachinePolicy();
		ProcessOnMachinePolicy serverPolicy = this.getBoundPort().getEffectiveProcessOnMachinePolicy();
		IpPortMatchingPolicy boundPortPolicy = new IpPortMatchingPolicy(this.getBoundPort().getIpPort());
		return new LinkMetricFieldsFinder(clientPolicy, serverPolicy, boundPortPolicy);
	}

	@Override
	public MetricDisplayInformation[] getPossibleAlertFields() {
		return AlertUtils.getPossibleLinkAlertFields(this.getServerIpPort());
	}

	/**
	 * The order is version, client, bound port, then specific server IP;
	 * findByIdentifyingInformation reads them back in exactly this order.
	 */
	@Override
	public void encodeIdentifyingInformation(DataOutputStream dos) throws IOException
	{
		dos.writeInt(IdentifyingInformationVersion);

		getClient().encodeIdentifyingInformation(dos);
		getBoundPort().encodeIdentifyingInformation(dos);
		specificServerIP.encodeIdentifyingInformation(dos);
	}
	@Override
	public ClientCreatedLink findByIdentifyingInformation(DataInputStream dis) throws IOException
	{
		return findByIdentifyingInformation(getModelGraph(), dis);
	}
	/**
	 * Rebuilds the client, bound port and IP from the stream, then asks the client for its
	 * outgoing link to that IP and port.
	 */
	public static ClientCreatedLink findByIdentifyingInformation(ModelGraph modelGraph, DataInputStream dis) throws IOException
	{
		int identifyingInformationVersion = dis.readInt();
		if (identifyingInformationVersion != IdentifyingInformationVersion)
			throw new IdentifyingInformationVersionException("Unexpected IdentifyingInformationVersion for ClientCreatedLink: " +
					identifyingInformationVersion);

		ProcessPool client = ProcessPool.findByIdentifyingInformation(modelGraph, dis);
		BoundPort boundPort = BoundPort.findByIdentifyingInformation(modelGraph, dis);
		IPvX specificServerIP = IPvX.findByIdentifyingInformation(dis);
		// Throws IOException when no link is found, or when the link found is a CompositeLink of
		// another kind.
		CompositeLink outCL = client.findOutCompositeLink(specificServerIP, boundPort);
		if (outCL == null)
			throw new IOException("Failed to locate ClientCreatedLink: " + client.getName() + " on " +
					client.getMachine().getName() + " (" + specificServerIP + ") to " + boundPort.getName());

		if (!(outCL instanceof ClientCreatedLink))
			throw new IOException("Located a CompositeLink, but hoped to find a ClientCreatedLink: " + client.getName() + " on " +
					client.getMachine().getName() + " (" + specificServerIP + ") to " + boundPort.getName());

		return (ClientCreatedLink)outCL;
	}

	/**
	 * Adds the request ids from every protocol manager into the caller's set; when there are no
	 * protocols, the set is unchanged.
	 */
	public void addAllUsedRequestIds(TLongHashSet usedRequestIds)
	{
		for (RequestMetricManager rmm : getAllClientRequestMetricManagers())
		{
			rmm.addAllUsedRequestIds(usedRequestIds);
		}
	}
}
