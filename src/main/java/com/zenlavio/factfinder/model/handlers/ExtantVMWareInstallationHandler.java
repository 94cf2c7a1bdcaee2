/*
 * Rebuilds VM and host data from a VMware inventory event whose children are datacenters, then
 * hosts, then VMs. eventHappened registers the session, clears all VM and host names, and walks
 * the tree depth first. It then stores the whole event as the last VMware event. Each host gets
 * core, memory and MHz figures. Each VM is matched to a graph machine by its guest IPv4s, tagged
 * with its VM name, addresses and datacenter, and added to its host.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.HostSystem;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.IPv4;

import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ExtantVMWareInstallationHandler extends AModelEventHandler {

  public ExtantVMWareInstallationHandler(ModelGraph g) {
    super(g);
  }

  public String getType() {
    return "ExtantVMWareInstallation";
  }

  public void eventHappened(UUID sessionId, IEventNode installation, long timeCreated) {
    graph.addModelLevelCollectorSession(sessionId);
    // Names are cleared before the walk, so a VM missing from this event gets no name back from
    // it.
    graph.clearAllVmAndHostNames();

    for (IEventNode datacenter : installation.getKids()) {
      processDatacenter(datacenter);
    }
    graph.setLastVMwareEvent(installation);
  }

  private void processDatacenter(IEventNode datacenter) {
    String datacenterName = datacenter.getStringData("Name");
    for (IEventNode host : datacenter.getKids()) {
      processHost(host, datacenterName);
    }
  }

  private void processHost(IEventNode host, String datacenterName) {
    String hostName = host.getStringData("Name");
    HostSystem hostSystem = findHost(hostName);
    hostSystem.setNumCPUCores(host.getIntData("NumCPUCores"));
    hostSystem.setMemSize(host.getIntData("MemSize"));
    // Cores and memory are set, but MHz goes through addMHz.
    hostSystem.addMHz(host.getIntData("MHz"));

    for (IEventNode vm : host.getKids()) {
      processVM(vm, datacenterName, hostName);
    }
  }

  private void processVM(IEventNode vm, String datacenterName, String hostName) {
    String name = vm.getStringData("Name");
    if (StringUtils.isEmpty(name)) {
      Globals.Log.warn("Event must provide a VM name " + vm);
      return;
    }

    HashSet<IPv4> ips = new HashSet<>();
    // The primary guest address wins, and only without it are LocalIPv4.0, LocalIPv4.1 and so on
    // read, stopping at the first missing index.
    if (vm.containsKey("PrimaryGuestIPv4")) {
      ips.add(IPv4.get(vm.getIntData("PrimaryGuestIPv4")));
    }
    else {
      int ipIndex = 0;
      while (vm.containsKey(("LocalIPv4." + ipIndex).intern())) {
        ips.add(IPv4.get(vm.getIntData(("LocalIPv4." + ipIndex).intern())));
        ipIndex++;
      }
    }

    Machine machine = null;
    for (IPv4 ip : ips) {
       Machine m = graph.getMachineByIPv4(ip);
      // Shared IPs are skipped and the first unshared match wins, so when several addresses match,
      // HashSet iteration order decides which machine is chosen.
      if (m != null && !graph.isSharedIp(ip)) {
        machine = m;
        break;
      }
    }

    if (machine == null) {
      // This can happen if the user removed a machine from the model
      // and the extant VMWare event query was partway through.
      Globals.Log.debug("Machine " + name + " has been removed from the graph since the VM query started");
      return;
    }
    machine.setVMName(name);
    machine.setVMwareEvent(vm, ips, datacenterName);
    findHost(hostName).addVM(machine);
  }

  /**
   * When the host map has no entry for the name, a new HostSystem is built for the graph and that
   * name.
   */
  private HostSystem findHost(String hostname) {
    Map<String, HostSystem> hostMap = graph.getHostSystemMap();
    HostSystem result = hostMap.get(hostname);
    if (result == null) {
      result = new HostSystem(graph, hostname);
    }
    return result;
  }
}
