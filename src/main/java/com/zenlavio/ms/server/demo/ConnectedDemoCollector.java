/*
 * Simulates one monitored machine from a demo collector configuration by opening a replay
 * connection and sending event bundles built from that configuration. connectAndSendInitialEvents
 * must run first: it creates replayCollector, whose session UUID every bundle needs, and sends one
 * bundle describing the machine, its disks, processes, ports, request-ID definitions, generic
 * metric descriptors and DNS entries. Each later tick sends one bundle of resource and request
 * metrics covering the window from DemoTool's last tick time to now. Metric descriptors fill
 * genericMetricGUIDs, which the per-tick samples read back. Request IDs are always derived from
 * the request pattern with the same MD5-based helper, so definitions, metrics and shard patterns
 * for one pattern carry the same ID.
 */
package com.zenlavio.ms.server.demo;

import com.zenlavio.data.AnEventNode;
import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.ms.server.AgentUtils;
import com.zenlavio.ms.server.Collector;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.demo.xml.DemoCollector;
import com.zenlavio.ms.server.demo.xml.DemoDnsEntry;
import com.zenlavio.ms.server.demo.xml.DemoGenericMetric;
import com.zenlavio.ms.server.demo.xml.DemoGenericMetricField;
import com.zenlavio.ms.server.demo.xml.DemoProcess;
import com.zenlavio.ms.server.demo.xml.DemoService;
import com.zenlavio.ms.server.demo.xml.DemoShard;
import com.zenlavio.ms.server.demo.xml.DemoStorage;
import com.zenlavio.ms.server.demo.xml.MachineResourceMetric;
import com.zenlavio.ms.server.demo.xml.OutLink;
import com.zenlavio.ms.server.demo.xml.Port;
import com.zenlavio.ms.server.demo.xml.ProcessResourceMetric;
import com.zenlavio.ms.server.demo.xml.ReadWaitMetric;
import com.zenlavio.ms.server.demo.xml.RequestMetric;
import com.zenlavio.ms.server.demo.xml.ServedTx;
import com.zenlavio.ms.server.demo.xml.ServerResponseMetric;
import com.zenlavio.ms.server.demo.xml.ShardRequest;
import com.zenlavio.ms.server.demo.xml.ShardRequestComposite;
import com.zenlavio.ms.server.demo.xml.StorageResourceMetric;
import com.zenlavio.ms.server.demo.xml.Tx;
import com.zenlavio.ms.storage.ReplayTool;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.MapToSet;
import com.zenlavio.util.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Simulated collector built from a demo collector configuration.
 */
public class ConnectedDemoCollector implements DataDictionary {
	private final DemoCollector config;
	/**
	 * Parsed once from the configured address; its int form is reported as the local IPv4 and it
	 * forms part of the machine ID.
	 */
	private final IPv4 ip;
	/**
	 * Bounds of the current tick window, set at the start of each tick and written into every
	 * metric event by addTimes; tickStop stays 0 until the first tick.
	 */
	private long tickStart;
	private long tickStop;

	/**
	 * Null until connect runs; tick and isTraceMode dereference it without a check, so they need
	 * connectAndSendInitialEvents first, while sendTraceKeyDefinitions does nothing while it is
	 * null.
	 */
	protected ReplayTool.ReplayCollector replayCollector;

	// used to create the metric descriptors, and their GUIDs
	// the same GUIDs are later used to identify metric samples
	private final Map<DemoGenericMetric, UUID> genericMetricGUIDs = new HashMap<DemoGenericMetric, UUID>();
	/**
	 * A fresh random UUID per instance, so every run announces a new collector identity; it is
	 * handed to the ReplayCollector and shown in log lines.
	 */
	private final UUID collectorId;

	public ConnectedDemoCollector(DemoCollector config) {
		this.config = config;
		this.ip = IPv4.get(config.getIp());
		tickStop = 0;
		collectorId = UUID.randomUUID();
	}

	public DemoCollector getConfig() {return config;}

	/**
	 * The connection must be made before the bundle is built, because the bundle is stamped with
	 * the replay session UUID. All initial events go into this single bundle, which is sent once
	 * at the end.
	 */
	public void connectAndSendInitialEvents() throws Exception {
		connect();
		Thread.sleep(1000); // Pause before delivering data.
		EventBundle bundle = new EventBundle(replayCollector.getSessionUUID(), System.currentTimeMillis());
		sendIpInfo(bundle);
		sendMachineConfiguration(bundle);
		sendStorageInfo(bundle);
		// The loop index, not the configured Pid, becomes part of the ProcessPersistentKey, so two
		// processes that share a Pid still get distinct keys.
		for (int pid = 0; pid < config.getDemoProcess().size(); pid++) {
			sendProcessStuff(config.getDemoProcess().get(pid), pid, bundle);
		}
		sendDnsEntries(bundle);
		send(bundle);
	}

	/**
	 * Sends the column names of the trace records as a key definition; 18 names in this exact
	 * order, so any code producing trace rows must follow the same order.
	 */
	public void sendTraceKeyDefinitions() {
		if (replayCollector != null) {
			replayCollector.sendKeyDefinition(Arrays.asList("Timestamp","RequestID","LocalIPv4","RemoteIPv4","LocalPort","RemotePort","BytesRequest","BytesResponse","ResponseTime","ClientIPv4","ResultCode","StitchingIDs","StitchingCounts","ThinkTime","TotalResponseTime","TotalBytesRequest","TotalBytesResponse","NumCompletedResponses"));
			Globals.Log.info(config.getName() + " [" + collectorId + "]: Sent trace dictionary definitions");
		}
	}

	// ============ events sent always when collector starts =============
	private void connect() throws Exception {
		// Uses the socket handed out by DemoTool and the protocol version 6 bytes from AgentUtils;
		// start() must run before the session UUID is read.
		replayCollector = new ReplayTool.ReplayCollector(collectorId, DemoTool.getSocketInstance(), AgentUtils.ProtocolVersion6AsBytes);
		replayCollector.start();
	}

	private void sendIpInfo(EventBundle bundle) {
		EventNode event = new EventNode();
		event.addStringData("Type", "IpInfo");
		event.addIntData("LocalIPv4.0", ip.getInt());
		event.addStringData("LocalDNSName.0", config.getName());
		event.addStringData("MachineID", getMachineID());
		// VirtualMachineType is only added when the configuration names one; otherwise the event
		// omits the field.
		if (config.getVmtype() != null) {
			event.addStringData("VirtualMachineType", config.getVmtype().value());
		}
		bundle.addEvent(event);
	}

	protected String getMachineID() {
		return ip.toString() + ":" + config.getName();
	}

	/**
	 * Apart from the OS, version and name taken from the configuration, every machine reports the
	 * same fixed hardware: 1 CPU, 2048 memory, 2000 CPU speed, a 64-bit system and a reboot time
	 * equal to the shared demo start time.
	 */
	private void sendMachineConfiguration(EventBundle bundle) {
		EventNode event = new EventNode();
		event.addStringData("Type", "MachineConfiguration");
		event.addIntData("TotalCPUs", 1);
		event.addIntData("TotalPhysicalMemory", 2048);
		event.addStringData("OperatingSystemVersion", config.getOs());
		event.addBooleanData("Is64Bit", true);
		event.addDateData("LastRebootTime", DemoTool.getDemoStartTime());
		event.addStringData("CollectorVersion", config.getVersion());
		event.addStringData("CollectorRevision", "DemoTool");
		event.addIntData("CPUSpeed", 2000);
		event.addBooleanData("CPUSpeedIsEstimate", false);
		event.addStringData("ComputerName", config.getName());
		event.addStringData("MachineID", getMachineID());
		event.addBooleanData("DurableIdentity", true);
		bundle.addEvent(event);
	}

	/**
	 * One parent node stands for the physical disk, and each configured storage becomes a child
	 * whose name is used both as Disk and as MountPoint; addStorageResource reports per-tick
	 * metrics under the same Disk names.
	 */
	private void sendStorageInfo(EventBundle bundle) {
		EventNode storageInfo = new EventNode();
		storageInfo.addStringData("Type", "StorageInfo");
		EventNode parent = new EventNode();
		parent.addStringData("PhysicalDisk", "Unknown"); // source of value currently unknown
		storageInfo.addKid(parent);
		for (DemoStorage demoStorage : config.getDemoStorage()) {
			EventNode child = new EventNode();
			child.addStringData("Disk", demoStorage.getName());
			child.addStringData("MountPoint", demoStorage.getName());
			child.addStringData("FileSystem", "Demo FileSystem");
			parent.addKid(child);
		}
		bundle.addEvent(storageInfo);
	}

	// ============= events sent when process starts ==============

	private void sendProcessStuff(DemoProcess demoProcess, int pid, EventBundle bundle) {
		EventNode processInfo = new EventNode();
		processInfo.addStringData("Type", "ProcessInfo");
		processInfo.addDateData("ProcessStartTime", DemoTool.getDemoStartTime());
		processInfo.addStringData("ProcessPersistentKey", demoProcess.getName() + ":demoProcess:" + pid);
		processInfo.addIntData("Pid", demoProcess.getPid());
		processInfo.addStringData("ProcessName", demoProcess.getName());
		// The command line is left out when it is null or empty rather than sent as an empty
		// string.
		if (demoProcess.getProcessCommandLine() != null && !demoProcess.getProcessCommandLine().isEmpty()) {
			processInfo.addStringData("ProcessCommandLine", demoProcess.getProcessCommandLine());
		}
		if (demoProcess.getProductInfo() != null) {
			processInfo.addStringData("ProcessProductName", demoProcess.getProductInfo().getName());
			processInfo.addStringData("ProcessProductVersion", demoProcess.getProductInfo().getVersion());
		}
		for (DemoService demoService : demoProcess.getService()) {
			processInfo.addKid(getServiceInfoEvent(demoService));
		}
		bundle.addEvent(processInfo);

		// Copying into a new list lets the port txs be appended without changing the process's own
		// tx list.
		List<ServedTx> txs = new ArrayList<ServedTx>(demoProcess.getTx()); // Served transactions of the process and its ports; each gets a DefineRequestIdKey event.
		for (Port port : demoProcess.getPort())	{
			// A PortBound event is sent for every port, bound or not, using the configured Pid;
			// per-tick port metrics later are only sent for ports whose bind flag is set.
			sendPort(port.getPort(), demoProcess.getPid(), bundle);
			txs.addAll(port.getTx());
		}
		for (ServedTx tx : txs) {
			sendRequestId(tx, bundle);
		}
		// Outgoing txs also need their request IDs defined so the ClientRequestMetric children
		// sent per tick can be matched.
		for (OutLink outLink : demoProcess.getOutLink()) {
			for (Tx tx : outLink.getTx()) {
				sendRequestId(tx, bundle);
			}
		}
		// Descriptors must go out before the first tick, since this call is what fills
		// genericMetricGUIDs for addGenericMetric.
		for (DemoGenericMetric gm : demoProcess.getProcessGenericMetric()) {
			sendMetricDescriptor(demoProcess, gm, bundle);
		}
	}

	private AnEventNode getServiceInfoEvent(DemoService service) {
		EventNode serviceInfo = new EventNode();
		serviceInfo.setType("ServiceInfo");
		serviceInfo.addStringData("ServiceName", service.getName());
		serviceInfo.addStringData("ServiceDisplayName", service.getDisplay());
		return serviceInfo;
	}

	/**
	 * LocalIPv4 0 reports the port as bound on the wildcard address, the same value
	 * ServerResponseMetric and ServerLinkState use.
	 */
	private void sendPort(int port, int pid, EventBundle bundle) {
		EventNode portBound = new EventNode();
		portBound.addStringData("Type", "PortBound");
		portBound.addIntData("Pid", pid);
		portBound.addIntData("LocalIPv4", 0);
		portBound.addIntData("LocalPort", port);
		bundle.addEvent(portBound);
	}

	/**
	 * The RequestID is computed from the pattern with the same helper the metric and shard code
	 * use; two txs with the same pattern produce two identical definitions.
	 */
	private void sendRequestId(Tx tx, EventBundle bundle) {
		EventNode defineRequestIdKey = new EventNode();
		defineRequestIdKey.addStringData("Type", "DefineRequestIdKey");
		defineRequestIdKey.addStringData("RequestPattern", tx.getRequestPattern());
		defineRequestIdKey.addLongData("RequestID", NumberUtils.debug_getMd5BasedRequestId(tx.getRequestPattern()));
		bundle.addEvent(defineRequestIdKey);
	}

	/**
	 * Each call draws a new random GUID and stores it under the metric config object, replacing
	 * any earlier one, so a later sample always uses the GUID of the most recent descriptor. Each
	 * field becomes a child node with name, unit and value type.
	 */
	private void sendMetricDescriptor(DemoProcess demoProcess, DemoGenericMetric demoGm, EventBundle bundle) {
		EventNode metricDescriptor = new EventNode();
		metricDescriptor.addStringData("Type", "MetricDescriptor");
		metricDescriptor.addStringData("MetricName", demoGm.getName());
		metricDescriptor.addIntData("Pid", demoProcess.getPid());
		metricDescriptor.addIntData("Version", 1);
		UUID guid = UUID.randomUUID();
		genericMetricGUIDs.put(demoGm, guid);
		metricDescriptor.addByteData("Guid", ByteUtils.UUIDtoBytes(guid));
		for (DemoGenericMetricField demoGmf : demoGm.getDemoGenericMetricField()) {
			EventNode field = new EventNode();
			field.addStringData("MetricFieldName", demoGmf.getName());
			field.addStringData("MetricFieldUnit", demoGmf.getUnit());
			field.addStringData("MetricFieldValueType", demoGmf.getType());
			RawDataPointField.NumType.parse(demoGmf.getType()); // check for a bad type
			metricDescriptor.addKid(field);
		}
		bundle.addEvent(metricDescriptor);
	}

	private void sendDnsEntries(EventBundle bundle) {
		for (DemoDnsEntry demoDnsEntry : config.getDemoDnsEntry()) {
			sendDnsEntry(demoDnsEntry, bundle);
		}
	}

	/**
	 * Maps a configured host name to the int form of its configured IPv4 address.
	 */
	private void sendDnsEntry(DemoDnsEntry demoDnsEntry, EventBundle bundle) {
		EventNode dnsInfo = new EventNode();
		dnsInfo.addStringData("Type", "DnsInfo");
		dnsInfo.addStringData("DnsName", demoDnsEntry.getName());
		dnsInfo.addIntData("RemoteIPv4", IPv4.get(demoDnsEntry.getIp()).getInt());
		bundle.addEvent(dnsInfo);
	}

	// ================ events sent once per tick ==================

	public void tick() {
		tickStop = System.currentTimeMillis();
		tickStart = DemoTool.getLastTickTime();
		EventBundle bundle = new EventBundle(replayCollector.getSessionUUID(), tickStop);
		addMachineResource(bundle);
		addStorageResource(bundle);
		for (int pid = 0; pid < config.getDemoProcess().size(); pid++) {
			addProcessTick(config.getDemoProcess().get(pid), pid, bundle);
		}
		send(bundle);
	}

	/**
	 * CPU and memory percentages are sent as fixed-point values from DemoValue.getReal without
	 * scaling; the byte and page counts come from DemoValue as long and int.
	 */
	private void addMachineResource(EventBundle bundle) {
		EventNode machineResource = new EventNode();
		machineResource.addStringData("Type", "MachineResourceMetric");
		addTimes(machineResource);
		MachineResourceMetric mrm = config.getMachineResourceMetric();
		machineResource.addFixedPointDataUnscaled("AggregateCpuPercentage", DemoValue.getReal(mrm.getAggregateCpuPercentage()));
		machineResource.addFixedPointDataUnscaled("AggregateMemoryPercentage", DemoValue.getReal(mrm.getAggregateMemoryPercentage()));
		machineResource.addLongData("TotalNetworkBytesSent", DemoValue.getLong(mrm.getTotalNetworkBytesSent()));
		machineResource.addLongData("TotalNetworkBytesReceived", DemoValue.getLong(mrm.getTotalNetworkBytesReceived()));
		machineResource.addIntData("PagesInput", DemoValue.getInt(mrm.getPagesInput()));
		machineResource.addIntData("PagesOutput", DemoValue.getInt(mrm.getPagesOutput()));
		bundle.addEvent(machineResource);
	}

	/**
	 * Every per-tick event is stamped with the same Start and Stop, so all events in one bundle
	 * describe the same window.
	 */
	private void addTimes(EventNode event) {
		event.addDateData("Start", tickStart);
		event.addDateData("Stop", tickStop);
	}

	/**
	 * One MachineStorageMetric event holds a child per configured storage, keyed by the same Disk
	 * name sent in StorageInfo.
	 */
	private void addStorageResource(EventBundle bundle) {
		EventNode machineStorageMetric = new EventNode();
		machineStorageMetric.addStringData("Type", "MachineStorageMetric");
		addTimes(machineStorageMetric);
		for (DemoStorage demoStorage : config.getDemoStorage()) {
			EventNode storageMetric = new EventNode();
			storageMetric.addStringData("Disk", demoStorage.getName());
			StorageResourceMetric srm = demoStorage.getStorageResourceMetric();
			storageMetric.addIntData("QueueLength", DemoValue.getInt(srm.getQueueLength()));
			storageMetric.addLongData("BytesRead", DemoValue.getLong(srm.getBytesRead()));
			storageMetric.addIntData("NumCompletedReads", DemoValue.getInt(srm.getNumCompletedReads()));
			storageMetric.addLongData("TotalReadWaitTime", DemoValue.getLong(srm.getTotalReadWaitTime()));
			storageMetric.addLongData("BytesWritten", DemoValue.getLong(srm.getBytesWritten()));
			storageMetric.addIntData("NumCompletedWrites", DemoValue.getInt(srm.getNumCompletedWrites()));
			storageMetric.addLongData("TotalWriteWaitTime", DemoValue.getLong(srm.getTotalWriteWaitTime()));
			machineStorageMetric.addKid(storageMetric);
		}
		bundle.addEvent(machineStorageMetric);
	}

	/**
	 * Order per process: resource usage, txs served directly by the process, then for each port
	 * its response and link state if bound plus served-tx metrics and shard patterns regardless of
	 * binding, then active outgoing links, then generic metric samples.
	 */
	private void addProcessTick(DemoProcess demoProcess, int persistentKey, EventBundle bundle) {
		int pid = demoProcess.getPid();
		addProcessResource(demoProcess, bundle);
		addUnboundServedTx(demoProcess, bundle);
		for (Port port : demoProcess.getPort()) {
			if (port.isBind()) {
				addPortTick(demoProcess, port, bundle);
			}
			addServedTx(demoProcess, port, bundle);
			addShardPatterns(demoProcess, port, bundle);
		}
		for (OutLink outLink : demoProcess.getOutLink()) {
			if (isActive(outLink)) {
				addReadWaitMetric(demoProcess, outLink, bundle);
				addClientTx(demoProcess, outLink, bundle);
			}
		}
		for (DemoGenericMetric demoGm : demoProcess.getProcessGenericMetric()) {
			addGenericMetric(demoProcess, demoGm, bundle);
		}
	}

	/**
	 * Handles txs attached to the process itself rather than to a port, so the ServerRequestMetric
	 * here carries no LocalPort or LocalIPv4. Txs are grouped by protocol; each protocol gets one
	 * request metric, and a ShardPatterns event only if at least one of its txs is fbs. Example:
	 * A(http, fbs), B(http) and C(sql) give request metrics for http with A and B and for sql with
	 * C, plus one ShardPatterns for http holding A.
	 */
	private void addUnboundServedTx(DemoProcess demoProcess, EventBundle bundle) {
		MapToSet<String,ServedTx> protocolToTxs = new MapToSet<>();
		Set<ServedTx> bareServer_fbs = new LinkedHashSet<>();
		for (ServedTx tx : demoProcess.getTx()) {
			protocolToTxs.add(tx.getProtocol(), tx);
			// isFbs returns a Boolean that may be null; null is treated the same as false.
			if (tx.isFbs() != null && tx.isFbs()) {
				bareServer_fbs.add(tx);
			}
		}
		for (String protocol : protocolToTxs.keySet()) {
			{
				EventNode serverRequestMetric = new EventNode();
				serverRequestMetric.addStringData("Type", "ServerRequestMetric");
				serverRequestMetric.addIntData("Pid", demoProcess.getPid());
				addTimes(serverRequestMetric);
				serverRequestMetric.addStringData("ProtocolName", protocol);
				serverRequestMetric.addBooleanData("IsTruncated", false);
				addAllTxMetrics(serverRequestMetric, protocolToTxs.getOrEmpty(protocol));
				bundle.addEvent(serverRequestMetric);
			}
			{
				EventNode shardPatterns = new EventNode();
				shardPatterns.addStringData("Type", "ShardPatterns");
				shardPatterns.addIntData("Pid", demoProcess.getPid());
				addTimes(shardPatterns);
				shardPatterns.addStringData("ProtocolName", protocol);
				for (ServedTx tx : protocolToTxs.getOrEmpty(protocol)) {
					if (bareServer_fbs.contains(tx)) {	// Report the vertex tx.
						shardPatterns.addKid(getShardPattern(tx));
					}
				}
				if (shardPatterns.getNumKids() > 0) {
					bundle.addEvent(shardPatterns);
				}
			}
		}
	}

	/**
	 * Only port txs marked fbs are grouped, so a protocol whose txs are all non-fbs produces no
	 * ShardPatterns event at all. getOrNull cannot return null below, because every protocol
	 * iterated was added from a tx.
	 */
	private void addShardPatterns(DemoProcess demoProcess, Port port, EventBundle bundle) {
		MapToSet<String,Port.Tx> protocolToTxs = new MapToSet<>();
		for (Port.Tx tx : port.getTx()) {
			if (tx.isFbs() != null && tx.isFbs()) {
				protocolToTxs.add(tx.getProtocol(), tx);
			}
		}
		for (String protocol : protocolToTxs.keySet()) {
			EventNode shardPatterns = new EventNode();
			shardPatterns.addStringData("Type", "ShardPatterns");
			shardPatterns.addIntData("Pid", demoProcess.getPid());
			shardPatterns.addIntData("LocalPort", port.getPort());
			shardPatterns.addIntData("LocalIPv4", IPv4.get(0).getInt());
			addTimes(shardPatterns);
			shardPatterns.addStringData("ProtocolName", protocol);
			for (Port.Tx tx : protocolToTxs.getOrNull(protocol)) {
				shardPatterns.addKid(getShardPattern(tx));
			}
			bundle.addEvent(shardPatterns);
		}
	}

	/**
	 * The node carries the RequestID of the tx being explained, and one kid per request composite
	 * of each cause shard.
	 */
	private EventNode getShardPattern(ServedTx tx) {
		EventNode shardPattern = new EventNode();
		shardPattern.addLongData("RequestID", NumberUtils.debug_getMd5BasedRequestId(tx.getRequestPattern()));
		for (DemoShard demoShard : tx.getCauses()) {
			addShard(demoShard, shardPattern);
		}
		return shardPattern;
	}

	/**
	 * A frontend request is described by LocalPort with LocalIPv4 0, a backend one by RemotePort
	 * and the parsed RemoteIPv4. Example: a frontend composite on port 80 gives IsFrontEnd true,
	 * LocalPort 80, LocalIPv4 0. Each composite holds a request node with its RequestID, and that
	 * node takes the nested causes.
	 */
	private void addShard(DemoShard demoShard, EventNode shardPattern) {
		for (ShardRequestComposite shardRequestComposite : demoShard.getRequest()) {
			EventNode composite = new EventNode();
			shardPattern.addKid(composite);
			composite.addBooleanData("IsFrontEnd", shardRequestComposite.isFrontend());
			composite.addIntData(shardRequestComposite.isFrontend() ? "LocalPort" : "RemotePort", shardRequestComposite.getPort());
			composite.addStringData("ProtocolName", shardRequestComposite.getProtocol());
			composite.addIntData(shardRequestComposite.isFrontend() ? "LocalIPv4" : "RemoteIPv4", shardRequestComposite.isFrontend() ? 0 : IPv4.get(shardRequestComposite.getIp()).getInt());
			EventNode request = new EventNode();
			request.addLongData("RequestID", NumberUtils.debug_getMd5BasedRequestId(shardRequestComposite.getRequestPattern()));
			composite.addKid(request);

			// Nested causes are skipped when the causes element is missing or lists no requests.
			if (shardRequestComposite.getCauses() != null && !shardRequestComposite.getCauses().getRequest().isEmpty()) {
				for (ShardRequest shardRequest : shardRequestComposite.getCauses().getRequest()) {
					addShard2(shardRequest, request);
				}
			}
		}
	}

	/**
	 * Writes the same layout as addShard for one nested request but reads no further causes, so a
	 * shard pattern is at most two request levels deep.
	 */
	private void addShard2(ShardRequest shardRequest, EventNode shardPattern) {
		EventNode composite = new EventNode();
		shardPattern.addKid(composite);
		composite.addBooleanData("IsFrontEnd", shardRequest.isFrontend());
		composite.addIntData(shardRequest.isFrontend() ? "LocalPort" : "RemotePort", shardRequest.getPort());
		composite.addStringData("ProtocolName", shardRequest.getProtocol());
		composite.addIntData(shardRequest.isFrontend() ? "LocalIPv4" : "RemoteIPv4", shardRequest.isFrontend() ? 0 : IPv4.get(shardRequest.getIp()).getInt());
		EventNode request = new EventNode();
		request.addLongData("RequestID", NumberUtils.debug_getMd5BasedRequestId(shardRequest.getRequestPattern()));
		composite.addKid(request);
	}

	/**
	 * For an outgoing link that isActive allows, sends one ClientRequestMetric per protocol,
	 * addressed by the link's remote port and IPv4.
	 */
	private void addClientTx(DemoProcess demoProcess, OutLink outLink, EventBundle bundle) {
		MapToSet<String,Tx> protocolToTxs = new MapToSet<>();
		for (Tx tx : outLink.getTx()) {
			protocolToTxs.add(tx.getProtocol(), tx);
		}
		for (String protocol : protocolToTxs.keySet()) {
			EventNode clientRequestMetric = new EventNode();
			clientRequestMetric.addStringData("Type", "ClientRequestMetric");
			clientRequestMetric.addIntData("Pid", demoProcess.getPid());
			clientRequestMetric.addIntData("RemotePort", outLink.getPort());
			clientRequestMetric.addIntData("RemoteIPv4", IPv4.get(outLink.getIp()).getInt());
			addTimes(clientRequestMetric);
			clientRequestMetric.addStringData("ProtocolName", protocol);
			clientRequestMetric.addBooleanData("IsTruncated", false);
			addAllTxMetrics(clientRequestMetric, protocolToTxs.getOrNull(protocol));
			bundle.addEvent(clientRequestMetric);
		}
	}

	/**
	 * Adds one child per tx and fills the parent with totals. Values are read back from the child
	 * so the parent matches exactly what the children carry, with each DemoValue call made only
	 * once per tx. Sums add up while MaxResponseTime takes the largest: children with 3 and 5
	 * completed responses and maxima 120 and 80 give 8 and 120. An empty set yields all zeros. It
	 * also serves server metrics despite the parameter name.
	 */
	private void addAllTxMetrics(EventNode clientRequestMetric, Set<? extends Tx> txs) {
		long totalBytes = 0;
		long totalResponseTime = 0;
		int numCompletedResponses = 0;
		int numErrors = 0;
		int maxResponseTime = 0;
		for (Tx tx : txs) {
			EventNode requestMetric = new EventNode();
			RequestMetric rm = tx.getRequestMetric();
			requestMetric.addLongData("RequestID", NumberUtils.debug_getMd5BasedRequestId(tx.getRequestPattern()));
			requestMetric.addIntData("NumErrors", DemoValue.getInt(rm.getNumErrors()));
			requestMetric.addIntData("NumCompletedResponses", DemoValue.getInt(rm.getNumCompletedResponses()));
			requestMetric.addLongData("TotalResponseTime", DemoValue.getLong(rm.getTotalResponseTime()));
			requestMetric.addLongData("TotalBytes", DemoValue.getLong(rm.getTotalBytes()));
			requestMetric.addIntData("MaxResponseTime", DemoValue.getInt(rm.getMaxResponseTime()));
			totalBytes += requestMetric.getLongData("TotalBytes");
			totalResponseTime += requestMetric.getLongData("TotalResponseTime");
			numCompletedResponses += requestMetric.getIntData("NumCompletedResponses");
			numErrors += requestMetric.getIntData("NumErrors");
			maxResponseTime = Math.max(maxResponseTime, requestMetric.getIntData("MaxResponseTime"));
			clientRequestMetric.addKid(requestMetric);
		}
		clientRequestMetric.addIntData("NumErrors", numErrors);
		clientRequestMetric.addIntData("NumCompletedResponses", numCompletedResponses);
		clientRequestMetric.addLongData("TotalResponseTime", totalResponseTime);
		clientRequestMetric.addLongData("TotalBytes", totalBytes);
		clientRequestMetric.addIntData("MaxResponseTime", maxResponseTime);
	}

	/**
	 * Like addClientTx but for txs served on one port, addressed by LocalPort with the any-address
	 * IPv4; sent for unbound ports too.
	 */
	private void addServedTx(DemoProcess demoProcess, Port port, EventBundle bundle) {
		MapToSet<String,Tx> protocolToTxs = new MapToSet<>();
		for (Tx tx : port.getTx()) {
			protocolToTxs.add(tx.getProtocol(), tx);
		}
		for (String protocol : protocolToTxs.keySet()) {
			EventNode serverRequestMetric = new EventNode();
			serverRequestMetric.addStringData("Type", "ServerRequestMetric");
			serverRequestMetric.addIntData("Pid", demoProcess.getPid());
			serverRequestMetric.addIntData("LocalPort", port.getPort());
			serverRequestMetric.addIntData("LocalIPv4", IPv4.ANY.getInt());
			addTimes(serverRequestMetric);
			serverRequestMetric.addStringData("ProtocolName", protocol);
			serverRequestMetric.addBooleanData("IsTruncated", false);
			addAllTxMetrics(serverRequestMetric, protocolToTxs.getOrNull(protocol));
			bundle.addEvent(serverRequestMetric);
		}
	}

	/**
	 * Links marked onlyBad are sent only while DemoTool is in problem mode; all other links are
	 * always sent.
	 */
	private boolean isActive(OutLink outLink) {
		if (outLink.isOnlyBad()) {
			return DemoTool.isProblemMode();
		}
		return true;
	}

	/**
	 * Looks up the GUID stored by sendMetricDescriptor so the sample matches its descriptor. Each
	 * field value is read as int, long or unscaled fixed point according to its declared type; any
	 * other type adds no value to the sample.
	 */
	private void addGenericMetric(DemoProcess demoProcess, DemoGenericMetric demoGm, EventBundle bundle) {
		EventNode metricSample = new EventNode();
		metricSample.addStringData("Type", "MetricSample");
		addTimes(metricSample);
		metricSample.addByteData("Guid", ByteUtils.UUIDtoBytes(genericMetricGUIDs.get(demoGm)));
		for (DemoGenericMetricField demoGmf : demoGm.getDemoGenericMetricField()) {
			String name = demoGmf.getName();
			RawDataPointField.NumType type = RawDataPointField.NumType.parse(demoGmf.getType());
			switch (type) {
			case INT:
				metricSample.addIntData(name, DemoValue.getInt(demoGmf.getValue()));
				break;
			case LONG:
				metricSample.addLongData(name, DemoValue.getLong(demoGmf.getValue()));
				break;
			case FIXED_POINT:
				metricSample.addFixedPointDataUnscaled(name, DemoValue.getReal(demoGmf.getValue()));
				break;
			default:
				break;
			}
		}
		bundle.addEvent(metricSample);
	}

	/**
	 * The counters come from the link's configuration through DemoValue, while the link counts are
	 * fixed at one live link, none established and none terminated.
	 */
	private void addReadWaitMetric(DemoProcess demoProcess, OutLink outLink, EventBundle bundle) {
		EventNode readWaitMetric = new EventNode();
		readWaitMetric.addStringData("Type", "ReadWaitMetric");
		readWaitMetric.addIntData("Pid", demoProcess.getPid());
		readWaitMetric.addIntData("RemotePort", outLink.getPort());
		readWaitMetric.addIntData("RemoteIPv4", IPv4.get(outLink.getIp()).getInt());
		addTimes(readWaitMetric);
		ReadWaitMetric rwm = outLink.getReadWaitMetric();
		readWaitMetric.addIntData("NumPendingReads", DemoValue.getInt(rwm.getNumPendingReads()));
		readWaitMetric.addIntData("NumStalledReads", DemoValue.getInt(rwm.getNumStalledReads()));
		readWaitMetric.addLongData("BytesReceived", DemoValue.getLong(rwm.getBytesReceived()));
		readWaitMetric.addLongData("BytesSent", DemoValue.getLong(rwm.getBytesSent()));
		readWaitMetric.addLongData("TotalResponseTime", DemoValue.getLong(rwm.getTotalResponseTime()));
		readWaitMetric.addIntData("NumCompletedResponses", DemoValue.getInt(rwm.getNumCompletedResponses()));
		readWaitMetric.addIntData("MaxResponseTime", DemoValue.getInt(rwm.getMaxResponseTime()));
		readWaitMetric.addIntData("ConnectsFailed", DemoValue.getInt(rwm.getConnectsFailed()));
		readWaitMetric.addIntData("LinksLive", 1);
		readWaitMetric.addIntData("LinksEstablished", 0);
		readWaitMetric.addIntData("LinksTerminated", 0);
		bundle.addEvent(readWaitMetric);
	}

	/**
	 * Only called for ports whose bind flag is set.
	 */
	private void addPortTick(DemoProcess demoProcess, Port port, EventBundle bundle) {
		addServerResponseMetric(demoProcess, port, bundle);
		addLinkState(demoProcess, port, bundle);
	}

	private void addLinkState(DemoProcess demoProcess, Port port, EventBundle bundle) {
		EventNode linkState = new EventNode();
		linkState.addStringData("Type", "ServerLinkState");
		linkState.addIntData("LocalIPv4", 0);
		linkState.addIntData("LocalPort", port.getPort());
		addTimes(linkState);
		if (port.getClientcloud() != null && !port.getClientcloud().isEmpty() && !port.getClientcloud().equalsIgnoreCase("false")) {
			EventNode cloud = new EventNode();
			cloud.addIntData("RemoteIPv4", port.getClientcloud().equalsIgnoreCase("true")
					? DemoDHCP.getCloudIp()
					: IPv4.get(port.getClientcloud()).getInt());
			cloud.addIntData("LinksLive", 1);
			cloud.addIntData("LinksEstablished", 0);
			cloud.addIntData("LinksTerminated", 0);
			linkState.addKid(cloud);
		}
		bundle.addEvent(linkState);
	}

	/**
	 * Draws addresses from DemoValue.rand(0, 32767) and retries while the address is loopback,
	 * wildcard or already known to DemoTool; the loop ends only once such an address is drawn.
	 */
	private int chooseRandomUnusedIP() {
		IPv4 ip = IPv4.get(DemoValue.rand(0, 32767));
		while (ip.isLoopback() || ip.isWildcard() || DemoTool.knowsIP(ip.getInt())) {
			ip = IPv4.get(DemoValue.rand(0, 32767));
		}
		return ip.getInt();
	}

	/**
	 * Asks the replay collector whether the server is subscribed to ClientRequestLog events by
	 * passing an empty event with only that type; it needs the connection to exist.
	 */
	public boolean isTraceMode() {
		EventNode event = new EventNode();
		event.setType("ClientRequestLog");
		return replayCollector.subscribedToEvent(event);
	}

	/**
	 * Reports per-port response totals on the wildcard local address, with every value taken from
	 * the port's configuration through DemoValue.
	 */
	private void addServerResponseMetric(DemoProcess demoProcess, Port port, EventBundle bundle) {
		EventNode serverResponseMetric = new EventNode();
		serverResponseMetric.addStringData("Type", "ServerResponseMetric");
		serverResponseMetric.addIntData("Pid", demoProcess.getPid());
		serverResponseMetric.addIntData("LocalIPv4", 0);
		serverResponseMetric.addIntData("LocalPort", port.getPort());
		addTimes(serverResponseMetric);
		ServerResponseMetric srm = port.getServerResponseMetric();
		serverResponseMetric.addLongData("BytesSent", DemoValue.getLong(srm.getBytesSent()));
		serverResponseMetric.addLongData("BytesReceived", DemoValue.getLong(srm.getBytesReceived()));
		serverResponseMetric.addLongData("TotalResponseTime", DemoValue.getLong(srm.getTotalResponseTime()));
		serverResponseMetric.addIntData("NumCompletedResponses", DemoValue.getInt(srm.getNumCompletedResponses()));
		serverResponseMetric.addIntData("MaxResponseTime", DemoValue.getInt(srm.getMaxResponseTime()));
		bundle.addEvent(serverResponseMetric);
	}

	/**
	 * Memory and CPU come from configuration, while the process counts are fixed at one live and
	 * none exited.
	 */
	private void addProcessResource(DemoProcess demoProcess, EventBundle bundle) {
		EventNode processResourceMetric = new EventNode();
		processResourceMetric.addStringData("Type", "ProcessResourceMetric");
		processResourceMetric.addIntData("Pid", demoProcess.getPid());
		addTimes(processResourceMetric);
		ProcessResourceMetric prm = demoProcess.getProcessResourceMetric();
		processResourceMetric.addFixedPointDataUnscaled("AggregateCpuPercentage", DemoValue.getReal(prm.getAggregateCpuPercentage()));
		processResourceMetric.addFixedPointDataUnscaled("AggregateMemoryPercentage", DemoValue.getReal(prm.getAggregateMemoryPercentage()));
		processResourceMetric.addIntData("PagesInput", DemoValue.getInt(prm.getPagesInput()));
		processResourceMetric.addIntData("ProcessesLive", 1);
		processResourceMetric.addIntData("ProcessesExited", 0);
		bundle.addEvent(processResourceMetric);
	}

	/**
	 * Every bundle leaves through Collector.send, both the startup bundle and each tick's bundle.
	 */
	private void send(IEventBundle bundle) {
		Collector.send(bundle);
	}

}
