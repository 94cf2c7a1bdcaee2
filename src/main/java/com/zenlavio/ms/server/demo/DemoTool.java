/*
 * Replays an XML-described demo against a server. main parses the options and builds the single
 * instance. Construction validates the spec against the bundled schema and reserves every
 * configured IP. start then wraps each configured collector in a ConnectedDemoCollector, starts
 * the VMware simulation, connects the collectors and sends their trace key definitions, and
 * schedules a tick every 15 seconds. On each tick every collector ticks, VM events go out, and one
 * randomly chosen trace group plays; its served traces are sent before its client traces, so the
 * stitching IDs the clients need already exist. Each Enter key on standard input flips problem
 * mode, which decides which groups may play.
 */
package com.zenlavio.ms.server.demo;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.ms.server.Collector;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.Server;
import com.zenlavio.ms.server.demo.xml.ClientTrace;
import com.zenlavio.ms.server.demo.xml.Demo;
import com.zenlavio.ms.server.demo.xml.DemoCollector;
import com.zenlavio.ms.server.demo.xml.DemoDnsEntry;
import com.zenlavio.ms.server.demo.xml.DemoProcess;
import com.zenlavio.ms.server.demo.xml.DemoVirtualMachineType;
import com.zenlavio.ms.server.demo.xml.HostSystemResourceMetric;
import com.zenlavio.ms.server.demo.xml.KV;
import com.zenlavio.ms.server.demo.xml.OutLink;
import com.zenlavio.ms.server.demo.xml.ServedChild;
import com.zenlavio.ms.server.demo.xml.ServedTrace;
import com.zenlavio.ms.server.demo.xml.TraceGroup;
import com.zenlavio.ms.trace.TraceModeConstants;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.NumberUtils;
import com.zenlavio.util.PeriodicTask;

import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.log4j.Level;
import org.xml.sax.SAXParseException;

public class DemoTool implements DataDictionary {
	/**
	 * Set only in main, after the constructor returns. Static accessors reach it through
	 * getInstance, so they fail while construction is still running.
	 */
	private static DemoTool instance;
	
	private final String host;
	private final int port;
	private final Demo demo;
	private final List<ConnectedDemoCollector> connectedCollectors = new ArrayList<ConnectedDemoCollector>();
	private final TIntHashSet allKnownIPs = new TIntHashSet();
	private final DemoVMWareInstallation vmconfig;
	private final String demoName;
	/**
	 * Taken at construction. DemoVMWareInstallation.start uses it as the start of its first metric
	 * window.
	 */
	private final long demoStartTime = System.currentTimeMillis();
	/**
	 * Volatile because the stdin loop in start flips it while the blocked main thread is not the
	 * one that runs ticks.
	 */
	private volatile boolean problemMode = false;
	/**
	 * Start of the current tick window. It moves forward only at the end of tickTheDemo, so each
	 * VM metric window runs from the previous tick to this one.
	 */
	private final AtomicLong lastTickTime = new AtomicLong(System.currentTimeMillis());
	
	/**
	 * A schema violation prints its file, line and column and exits the JVM with status 1. Any
	 * other parse failure is rethrown wrapped in a RuntimeException.
	 */
	private DemoTool(File demoSpec, String host, int port) throws Exception {
		this.host = host;
		this.port = port;
		
		this.vmconfig = new DemoVMWareInstallation();
		
		try {
			demo = parseFile(demoSpec);
		} catch (Exception e) {
			if (e.getCause() instanceof SAXParseException) {
				SAXParseException e2 = (SAXParseException) e.getCause();
				System.err.printf("Found in %s:%d:%d%n", e2.getSystemId(), e2.getLineNumber(), e2.getColumnNumber());
				System.err.println(e2.getMessage());
				System.err.flush();
				System.exit(1);
			}
			throw new RuntimeException("Error parsing " + demoSpec + ": " + e, e);
		}
		
		// Reserving every configured IP here, before any random address is drawn, keeps getCloudIp
		// from colliding with them.
		examineAllIPs();
		
		// The spec file name must contain a dot. For example, "shop.xml" gives "shop", but a name
		// without a dot makes lastIndexOf return -1 and substring throw.
		demoName = demoSpec.getName().substring(0, demoSpec.getName().lastIndexOf('.'));
	}
	
	private int ip2int(String ip) {
		return IPv4.get(ip).getInt();
	}
	
	/**
	 * Answers from the shared DemoDHCP set, so it covers configured addresses and the cloud
	 * address once drawn.
	 */
	static boolean knowsIP(int ip) {
		return DemoDHCP.isLeased(ip);
	}
	
	/**
	 * Each call opens a new TCP connection to the server host and port given on the command line.
	 */
	static Socket getSocketInstance() throws UnknownHostException, IOException {
		return new Socket(getInstance().host, getInstance().port);
	}
	
	static long getDemoStartTime() {
		return getInstance().demoStartTime;
	}
	
	static boolean isProblemMode() {
		// Null-safe, unlike the other accessors: it reports good mode before the instance exists
		// instead of throwing.
		return instance == null ? false : getInstance().problemMode;
	}
	
	static long getLastTickTime() {
		return getInstance().lastTickTime.get();
	}
	
	static long getRandomTimestamp(long uncommittedTickWindow) {
		return DemoValue.rand(getInstance().lastTickTime.get(), uncommittedTickWindow - 1000);
	}
	
	/**
	 * Throws IllegalStateException naming the calling thread, with a NullPointerException as its
	 * cause.
	 */
	private static DemoTool getInstance() {
		if (instance == null) {
			throw new IllegalStateException(Thread.currentThread().getName() + " cannot reference DemoTool.instance at this time.", new NullPointerException("DemoTool.instance has not been constructed."));
		}
		return instance;
	}
	
	/**
	 * Reserves every collector address, every out-link target of every process and every DNS entry
	 * address. A duplicate is harmless because add simply returns false.
	 */
	private void examineAllIPs() {
		for (DemoCollector c: demo.getDemoCollector()) {
			DemoDHCP.reserve(IPv4.get(c.getIp()).getInt());
			for (DemoProcess dp: c.getDemoProcess()) {
				for (OutLink l: dp.getOutLink()) {
					DemoDHCP.reserve(IPv4.get(l.getIp()).getInt());
				}
			}
			for (DemoDnsEntry dns: c.getDemoDnsEntry()) {
				DemoDHCP.reserve(IPv4.get(dns.getIp()).getInt());
			}
		}
	}
	
	/**
	 * Validates against demo.xsd loaded from the classpath while unmarshalling with JAXB bound to
	 * the generated xml package. Any violation surfaces as an exception wrapping a
	 * SAXParseException.
	 */
	private Demo parseFile(File file) throws Exception {
		final SchemaFactory f = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		
		final URL xsdResource =
			getClass().getClassLoader().getResource(
				"com/zenlavio/ms/server/demo/xml/demo.xsd");
		
		final Schema schema = f.newSchema(xsdResource);
		final JAXBContext c = JAXBContext.newInstance("com.zenlavio.ms.server.demo.xml");
		final Unmarshaller u = c.createUnmarshaller();
		
		u.setSchema(schema);
		
		// A StreamSource keeps the file as system id, so a schema error can name the file.
		return (Demo) u.unmarshal(new javax.xml.transform.stream.StreamSource(file));
	}
	
	private void start() throws Exception {
		System.out.println("Starting demo: " + demoName);
		
		// Every collector is wrapped, but only VMware ones that carry VMware info join the
		// inventory, under their datacenter and host.
		for (DemoCollector collector: demo.getDemoCollector()) {
			connectedCollectors.add(new ConnectedDemoCollector(collector));
			if (collector.getVmtype() == DemoVirtualMachineType.VMWARE) {
				if (collector.getVmWareInfo() != null) {
					vmconfig.addVM(collector.getVmWareInfo().getDatacenter(), collector.getVmWareInfo().getHost(), collector);
				}
			}
		}

        List<HostSystemResourceMetric> listHostSystemResourceMetric = demo.getHostSystemResourceMetric();
        if (listHostSystemResourceMetric!=null){
            for (HostSystemResourceMetric h:listHostSystemResourceMetric){
                vmconfig.addHost(h.getName(),h);
            }
        }
		// Runs after all VMs and hosts are registered, because the structure tree is built once
		// from them on its first send.
		vmconfig.start();
		
		for (ConnectedDemoCollector collector: connectedCollectors) {
			collector.connectAndSendInitialEvents();
		}
		
		// Key definitions go out before the tick task exists, so every trace a tick sends uses
		// keys the server already knows.
		sendKeyDfns();
		
		new PeriodicTask("Demo Tick", new Runnable() {
			@Override
			public void run() {
				tickTheDemo();
			}
		}, 15000, 15000);  //15 second ticks
		
		// Setting true and then toggling starts the demo in good mode and prints the mode banner
		// once.
		problemMode = true;
		changeMode();
		
		// Blocks the main thread forever. Each newline read from stdin toggles the mode.
		while (true) {
			int in = System.in.read();
			if (in == '\n') {
				changeMode();
			}
		}
	}
	
	protected void changeMode() {
		problemMode = !problemMode;
		System.out.println("DemoTool is running in " + (problemMode ? "problem" : "good") + " mode.  Press the return/enter key to change modes.");
	}
	
	private void sendKeyDfns() {
		for (ConnectedDemoCollector collector: connectedCollectors) {
			collector.sendTraceKeyDefinitions();
		}
	}
	
	protected void tickTheDemo() {
		// Captured before any work, so the VM metric window ends at the moment this tick began.
		long thisTickTime = System.currentTimeMillis();
		
		for (ConnectedDemoCollector collector: connectedCollectors) {
			collector.tick();
		}
		
		// VM structure and resource metric events
        vmconfig.tick(lastTickTime.get(), thisTickTime);

		List<TraceGroup> tracesGroups = new ArrayList<TraceGroup>();
		for (TraceGroup tg: demo.getTraceGroup()) {
			// Groups flagged neither way play in both modes. In good mode a group marked onlyBad
			// is skipped unless it is also marked onlyGood. In problem mode a group marked
			// onlyGood is skipped unless it is also marked onlyBad. For example, onlyGood=true
			// with onlyBad=false gives false||false in problem mode, so it is excluded.
			if (this.problemMode == tg.isOnlyBad() || this.problemMode != tg.isOnlyGood()) {
				tracesGroups.add(tg);
			}
		}
		if (!tracesGroups.isEmpty()) {
			// Shuffling and taking the first element picks one eligible group uniformly per tick.
			Collections.shuffle(tracesGroups);  //pick a group, any group...
			playTraceGroup(tracesGroups.get(0));
		}
		
		// Written last, so getRandomTimestamp sees the previous tick time during the whole tick.
		lastTickTime.set(thisTickTime);
	}
	
	private void playTraceGroup(TraceGroup group) {
		// Every trace in the group claims to span the last 15 seconds, from now-15000 to now.
		long facsimileTraceTimestamp = System.currentTimeMillis() - 15000;
		// The map is fresh for each group, so stitching IDs never pass between groups. Served
		// traces fill it under their trace id before client traces read it.
		HashMap<Integer,byte[]> answerStitchIds = new HashMap<Integer,byte[]>();
		
		for (ServedTrace st: group.getServedTrace()) {
			sendServed(st, facsimileTraceTimestamp, answerStitchIds);
		}
		
		for (ClientTrace ct: group.getClientTrace()) {
			sendClient(ct, facsimileTraceTimestamp, answerStitchIds);
		}
	}
	
	/**
	 * Builds a two-level log: a top node with process, port and protocol data, one request node
	 * with the RequestID and the KVs, and one grandchild per served child. It then sends the log
	 * on the machine's replay session, repackaged as a full trace log while a trace runs there.
	 */
	private void sendServed(ServedTrace st, long facsimileTimestamp, HashMap<Integer,byte[]> answerStitchIds) {

		ConnectedDemoCollector dc = findCollector(st.getMachine());
		
		//top node
		EventNode trace = new EventNode();
		// While the server has a trace running on this collector it takes full trace logs.
		boolean fullTrace = dc.isTraceMode();
		trace.addStringData("Type", fullTrace ? "ServerRequestLog" : "AutoTraceServerLog");
		trace.addDateData("Start", facsimileTimestamp);
		trace.addDateData("Stop", facsimileTimestamp + 15000);
		
		trace.addIntData("Pid", st.getPid());
		trace.addIntData("LocalPort", st.getPort());
		trace.addStringData("ProtocolName", st.getProtocol());
		trace.addIntData("LocalIPv4", 0);
		trace.addIntData("LogVersion", fullTrace ? TraceModeConstants.GzippedLogVersion : TraceModeConstants.ChildEventsLogVersion);
		
		//2nd level nodes
		EventNode kid = new EventNode();
		trace.addKid(kid);
		
		// The ID is an MD5-based hash of the request pattern, so the same pattern yields the same
		// RequestID on every tick.
		kid.addLongData("RequestID", NumberUtils.debug_getMd5BasedRequestId(st.getRequestPattern()));
		
		if (st.getStitchingCount() != null) {
			kid.addIntArrayData("StitchingCounts", new int[]{st.getStitchingCount()});
			
			//Generate a random stitching ID
			byte[] randomId = new byte[16];
			// Each stitched node gets its own 16 random bytes. If two nodes share a trace id, the
			// later put overwrites the earlier one, and clients get the last ID stored.
			DemoValue.Random.nextBytes(randomId);
			kid.addBytesArrayData("StitchingIDs", new byte[][]{randomId});
			
			//if the trace was referenced by a stitching-required child
			if (st.getTraceid() != null){
				//In this case, we're on the server side, so cache the stitching ID we just produced for later lookup
				answerStitchIds.put(st.getTraceid(), randomId);
			}
		}
		
		for (KV kv: st.getKV()) {
			addKV(kid, kv, facsimileTimestamp);
		}
		
		// Children carry only their KVs and optional stitching data; they have no RequestID of
		// their own.
		for (ServedChild sc: st.getServedChild()) {
			EventNode childKid = new EventNode();
			kid.addKid(childKid);
			
			for (KV kv: sc.getKV()) {
				addKV(childKid, kv, facsimileTimestamp);
			}
			
			if (sc.getStitchingCount() != null) {
				childKid.addIntArrayData("StitchingCounts", new int[]{sc.getStitchingCount()});

				//Generate a random stitching ID
				byte[] randomId = new byte[16];
				DemoValue.Random.nextBytes(randomId);
				childKid.addBytesArrayData("StitchingIDs", new byte[][]{randomId});
				
				//if the trace was referenced by a stitching-required child
				if (sc.getTraceid() != null){
					//In this case, we're on the server side, so cache the stitching ID we just produced for later lookup
					answerStitchIds.put(sc.getTraceid(), randomId);
				}
			}
			
		}

		//having built the node, now send it
		Collector.send(EventBundle.singleton(dc.replayCollector.getSessionUUID(), fullTrace ? fullTraceLog(dc, trace) : trace, System.currentTimeMillis()));
	}

	/**
	 * Type names match case-insensitively, and any type starting with "bool" counts as boolean. A
	 * "time" value is a millisecond offset from the facsimile start, so "2500" becomes start+2500.
	 * An "ip" value is converted to its int form. A bad number throws NumberFormatException and an
	 * unknown type throws IllegalArgumentException; both propagate out of the tick before the node
	 * is sent.
	 */
	private void addKV(EventNode n, KV kv, long facsimileTimestamp) {
		// The collector's emitter knows keys by identity: interned, a trace key has the code the
		// trace key definitions gave it, also inside a full trace log's RequestLog blob.
		String key = kv.getKey().intern();
		if (kv.getType().equalsIgnoreCase("int")) {
			n.addIntData(key, Integer.parseInt(kv.getValue()));
		} else if (kv.getType().equalsIgnoreCase("long")) {
			n.addLongData(key, Long.parseLong(kv.getValue()));
		} else if (kv.getType().equalsIgnoreCase("string")) {
			n.addStringData(key, kv.getValue());
		} else if (kv.getType().toLowerCase().startsWith("bool")) {
			n.addBooleanData(key, Boolean.parseBoolean(kv.getValue()));
		} else if (kv.getType().equalsIgnoreCase("time")) {
			long offset = Long.parseLong(kv.getValue());
			n.addDateData(key, facsimileTimestamp + offset);
		} else if (kv.getType().equalsIgnoreCase("ip")) {
			n.addIntData(key, IPv4.get(kv.getValue()).getInt());
		} else {
			throw new IllegalArgumentException("Unknown KV type=" + kv.getType());
		}
	}

	/**
	 * Mirrors sendServed from the calling side: it records the remote IP and port instead of local
	 * ones and never sets StitchingCounts. It only reuses a stitching ID that a served trace
	 * earlier in the same group stored under the matching trace id.
	 */
	private void sendClient(ClientTrace ct, long facsimileTimestamp,
			HashMap<Integer, byte[]> lookupStitchIds) {
		//top node
		ConnectedDemoCollector dc = findCollector(ct.getMachine());
		EventNode trace = new EventNode();
		// While the server has a trace running on this collector it takes full trace logs.
		boolean fullTrace = dc.isTraceMode();
		trace.addStringData("Type", fullTrace ? "ClientRequestLog" : "AutoTraceClientLog");
		trace.addDateData("Start", facsimileTimestamp);
		trace.addDateData("Stop", facsimileTimestamp + 15000);
		
		trace.addIntData("Pid", ct.getPid());
		trace.addIntData("RemotePort", ct.getPort());
		trace.addStringData("ProtocolName", ct.getProtocol());
		
		trace.addIntData("RemoteIPv4", IPv4.get(ct.getIp()).getInt());
		trace.addIntData("LogVersion", fullTrace ? TraceModeConstants.GzippedLogVersion : TraceModeConstants.ChildEventsLogVersion);
		
		//2nd level nodes
		EventNode kid = new EventNode();
		trace.addKid(kid);
		
		kid.addLongData("RequestID", NumberUtils.debug_getMd5BasedRequestId(ct.getRequestPattern()));
		
		if (ct.getStitchToServed() != null){
			byte[] stitchingId = lookupStitchIds.get(ct.getStitchToServed());  //get the stitching ID created for us by the served side
			// A client that names a served trace id missing from this group fails the tick with
			// this message instead of sending an unstitched trace.
			if (stitchingId == null){
				throw new NullPointerException("No stitching ID for server trace id " + ct.getStitchToServed());
			}
			
			//assign stitching ID to the child
			kid.addBytesArrayData("StitchingIDs", new byte[][]{stitchingId});
		}
		

		for (KV kv: ct.getKV()) {
			addKV(kid, kv, facsimileTimestamp);
		}
		

		//having built the node, now send it
		Collector.send(EventBundle.singleton(dc.replayCollector.getSessionUUID(), fullTrace ? fullTraceLog(dc, trace) : trace, System.currentTimeMillis()));

	}

	/** A full trace log holds each request's events deflated into the RequestLog blob of its request node. */
	private static EventNode fullTraceLog(ConnectedDemoCollector dc, EventNode log) {
		// Copies the top node's data. Each request kid is then replaced by a node holding only its
		// RequestID and a RequestLog blob that the replay collector builds from that one kid.
		EventNode full = EventNode.copyOf(log, false, false);
		for (IEventNode kid : log.getKids()) {
			EventNode request = new EventNode();
			request.addLongData("RequestID", kid.getLongData("RequestID"));
			request.addBlobData("RequestLog", dc.replayCollector.createTraceBlob(Collections.singletonList(kid)));
			full.addKid(request);
		}
		return full;
	}

	/**
	 * Linear search by exact, case-sensitive configured name, where the first match wins. An
	 * unknown name throws IllegalArgumentException.
	 */
	private ConnectedDemoCollector findCollector(String machine) {
		for (ConnectedDemoCollector dc: connectedCollectors) {
			if (dc.getConfig().getName().equals(machine)) {
				return dc;
			}
		}
		throw new IllegalArgumentException("No machine by name " + machine);
	}

	public static void main(String[] args) throws Exception {
		Options opts = new Options();
		opts.addOption("host", "host", true, "MS hostname/ip [default 127.0.0.1]");
		opts.addOption("port", "port", true, "MS port [default 7560]");
		opts.addOption("debug", "debug", false, "Turns on debug logs");
		opts.addOption("help", "help", false, "Print this message");
		
		CommandLine cmdLine = new GnuParser().parse(opts, args);
		// With no positional argument, or with -help, the usage is printed and nothing starts.
		// Only the first positional argument is used as the spec file.
		if (cmdLine.hasOption("help") || cmdLine.getArgList().isEmpty()) {
			HelpFormatter fmt = new HelpFormatter();
			fmt.printHelp("DemoTool [options] demofile.xml", opts);
			return;
		}
		
		File demoSpec = new File(cmdLine.getArgs()[0]);
		String host = cmdLine.getOptionValue("host", "127.0.0.1");
		// Without -port the server's default port is used. A non-numeric value throws
		// NumberFormatException.
		int port = Integer.parseInt(cmdLine.getOptionValue("port", String.valueOf(Server.DefaultServerPort)));
		
		if (cmdLine.hasOption("debug")) {
			Globals.Log.setLevel(Level.DEBUG);
		}
		
		// Assigned before start so the accessors used by DemoVMWareInstallation.start and by the
		// ticks find the instance.
		instance = new DemoTool(demoSpec, host, port);
		instance.start();
	}
}
