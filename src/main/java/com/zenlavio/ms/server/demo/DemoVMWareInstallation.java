/*
 * Simulates a VMware inventory for the demo. VMware collectors are grouped by datacenter and host,
 * and host resource specs are recorded by name. If at least one VM was added, start opens a
 * separate replay session to the server and ticks once at once. Each tick then sends resource
 * metrics for the window from the previous tick to now, and every fourth tick it also sends the
 * inventory tree of installation, datacenters, hosts and VMs, built once and reused. With no VMs,
 * start and tick do nothing, even if hosts were added.
 */
package com.zenlavio.ms.server.demo;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.ms.server.AgentUtils;
import com.zenlavio.ms.server.Collector;
import com.zenlavio.ms.server.demo.xml.DemoCollector;
import com.zenlavio.ms.server.demo.xml.HostSystemResourceMetric;
import com.zenlavio.ms.server.demo.xml.VmResourceMetric;
import com.zenlavio.ms.storage.ReplayTool;
import com.zenlavio.util.IPv4;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DemoVMWareInstallation {
	/**
	 * Only an initial capacity hint for the maps and sets.
	 */
	private static final int CAPACITY = 2;
    private static final int PERIOD = 4;

	private final Map<String,Map<String,Set<String>>> nodes = new HashMap<String,Map<String,Set<String>>>(CAPACITY);
	private final Map<String,DemoCollector> guests = new HashMap<String, DemoCollector>();
    private final Map<String,HostSystemResourceMetric> hosts = new HashMap<String,HostSystemResourceMetric>();
	
	private ReplayTool.ReplayCollector replay;
	/**
	 * Starting at PERIOD-1 makes the first tick, the one run from start, wrap to 0 and send the
	 * structure. After that the structure goes out on every fourth tick: 0, then 1, 2, 3 and back
	 * to 0.
	 */
	private int ticks = PERIOD - 1;
	/**
	 * Built on the first structure send and reused afterwards, so VMs added later never appear in
	 * it.
	 */
	private EventNode root;
	
	private boolean hasVMs() {
		return !this.nodes.isEmpty();
	}
	
	/**
	 * A name already present under the same host is ignored. guests is keyed by name alone, so the
	 * same name under another host replaces the stored VM, and its IP and metrics come from the
	 * latest one.
	 */
	public void addVM(String datacenter, String host, DemoCollector vm) {
		if (!nodes.containsKey(datacenter)) {
			nodes.put(datacenter, new HashMap<String,Set<String>>(CAPACITY));
		}
		if (!nodes.get(datacenter).containsKey(host)) {
			nodes.get(datacenter).put(host, new HashSet<String>(CAPACITY));
		}
		String guestHostName = vm.getName();
		if (nodes.get(datacenter).get(host).add(guestHostName)) {
			guests.put(guestHostName, vm);
		}
	}

    public void addHost(String name, HostSystemResourceMetric resource){
        this.hosts.put(name,resource);
    }

	public void start() throws Exception {
		if (hasVMs()) {
			// Needs DemoTool's instance to be set, since the socket comes from it.
			replay = new ReplayTool.ReplayCollector(UUID.randomUUID(), DemoTool.getSocketInstance(), AgentUtils.ProtocolVersion6AsBytes);
			replay.start();
			// this routine will get run through it at least once before the first tick
			tick(
				DemoTool.getDemoStartTime(),
				System.currentTimeMillis()
			);
		}
	}
	
	public void tick(long from, long to) {
		if (hasVMs()) {
			// For example, when ticks is 3, (3+1)%4 gives 0, so the structure is sent before the
			// metrics.
			ticks = (ticks + 1) % PERIOD;
			if (ticks == 0) {
				sendStructureEvent();
			}
			sendMetricEvents(from, to);
		}
	}
	
	public void sendStructureEvent() {
		if (root == null) {
			root = new EventNode();
			root.addStringData("Type", "ExtantVMWareInstallation");
			
			for (String datacenterName: nodes.keySet()) {
				EventNode datacenter = new EventNode();
				datacenter.addStringData("Type", "ExtantDataCenter");
				datacenter.addStringData("Name", datacenterName);
				
				for (String hostSystemName: nodes.get(datacenterName).keySet()) {
					EventNode hostSystem = new EventNode();
					hostSystem.addStringData("Type", "ExtantHostSystem");
					hostSystem.addStringData("Name", hostSystemName);
					// Every host gets these same fixed capacities; the host resource specs do not
					// feed into them.
					hostSystem.addIntData("NumCPUCores", 8);
					hostSystem.addIntData("MHz", 2000);
					hostSystem.addIntData("MemSize", 16384);
					
					for (String vmName: nodes.get(datacenterName).get(hostSystemName)) {
						EventNode vm = new EventNode();
						vm.addStringData("Type", "ExtantVirtualMachine");
						vm.addStringData("Name", vmName);
						vm.addStringData("GuestHostName", vmName + ".demo.local");
						vm.addStringData("ResourcePoolName", "None");
						vm.addStringData("NetworkName", "VM Network 0");
						vm.addStringData("DatastoreName", "Demo Datastore");
						vm.addStringData("Affinity", "No affinity");
						// The address comes from the guests entry with this name and is converted
						// to its int form.
						vm.addIntData("LocalIPv4.0", IPv4.get(guests.get(vmName).getIp()).getInt());
						vm.addIntData("TotalCPUs", 1);
						vm.addLongData("CpuLimit", -1);
						vm.addLongData("CpuReservation", 0);
						vm.addLongData("MemLimit", -1);
						vm.addLongData("MemReservation", 0);
						vm.addIntData("MemSize", 1 * 1024);  //1GB of RAM
						
						hostSystem.addKid(vm);
					}
					
					datacenter.addKid(hostSystem);
				}
				
				root.addKid(datacenter);
			}
		}
		
		Collector.send(EventBundle.singleton(replay.getSessionUUID(), root, System.currentTimeMillis()));
	}
	
	/**
	 * Gathers every VM that has resource metrics and every recorded host into one bundle stamped
	 * now, each covering the window from to to. getVmWareInfo is non-null for every guest, because
	 * DemoTool registers only collectors that carry VMware info. Each value comes from DemoValue
	 * applied to its spec.
	 */
	public void sendMetricEvents(long from, long to) {
		EventBundle e = new EventBundle(replay.getSessionUUID(), System.currentTimeMillis());
		for (DemoCollector vm: guests.values()) {
			VmResourceMetric vmr = vm.getVmWareInfo().getVmResourceMetric();
			if (vmr != null) {
				EventNode n = new EventNode();
				n.setType("VmResourceMetric");
				n.addStringData("Name", vm.getName());
				n.addDateData("Start", from);
				n.addDateData("Stop", to);
				n.addIntData("AggregateCpuPercentage", DemoValue.getInt(vmr.getAggregateCpuPercentage()));
				n.addIntData("AggregateMemoryPercentage", DemoValue.getInt(vmr.getAggregateMemoryPercentage()));
				n.addLongData("TotalNetworkKBpsReceived", DemoValue.getLong(vmr.getTotalNetworkKBpsReceived()));
				n.addLongData("TotalNetworkKBpsSent", DemoValue.getLong(vmr.getTotalNetworkKBpsSent()));
				n.addLongData("CpuReadyTimeInPercent", DemoValue.getLong(vmr.getCpuReadyTimeInPercent()));
				n.addIntData("VMMemCtlUsedInKB", DemoValue.getInt(vmr.getVMMemCtlUsedInKB()));
				
				e.addEvent(n);
			}
		}

        for (HostSystemResourceMetric r:hosts.values()){
            if (r!=null){
                EventNode n = new EventNode();
                n.setType("HostSystemResourceMetric");
                n.addStringData("Name", r.getName());
                n.addDateData("Start", from);
                n.addDateData("Stop", to);
                n.addIntData("AggregateCpuPercentage", DemoValue.getInt(r.getAggregateCpuPercentage()));
                n.addIntData("AggregateMemoryPercentage", DemoValue.getInt(r.getAggregateMemoryPercentage()));
                n.addLongData("TotalNetworkKBpsReceived", DemoValue.getLong(r.getTotalNetworkKBpsReceived()));
                n.addLongData("TotalNetworkKBpsSent", DemoValue.getLong(r.getTotalNetworkKBpsSent()));

                e.addEvent(n);
            }
        }
		
		// An empty bundle, with no VM metrics and no hosts, is not sent.
		if (e.getNumEvents() > 0) {
			Collector.send(e);
		}
	}
}
