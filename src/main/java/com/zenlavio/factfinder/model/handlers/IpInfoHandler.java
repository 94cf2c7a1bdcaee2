/*
 * Binds an agent session to a Machine in the graph and updates that machine's IPv4, IPv6 and DNS
 * names from an IpInfo event. eventHappened reads the numbered lists and looks for the machine by
 * session id, then by durable machine id, then by matching IPv4s, creating one only as a last
 * resort. Machines found by durable id or by IPs may be reset. Agentless machines that hold the
 * event's IPv4s are then consolidated with them. A machine that gains its first IPv4s here is
 * handed to the license manager.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.license.CollectorLicenseManager;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.IPv6;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public class IpInfoHandler extends AModelEventHandler {
    private final CollectorLicenseManager collectorLicenseManager;

    public IpInfoHandler(ModelGraph g, CollectorLicenseManager collectorLicenseManager) {
        super(g);
        this.collectorLicenseManager = collectorLicenseManager;
    }

    public String getType() {
        return "IpInfo";
    }

    public void eventHappened(UUID sessionId, IEventNode ipInfo, long timeCreated) {
        // Each list reads keys with a numeric suffix starting at 0 and stops at the first missing
        // index, so a gap hides every later entry.
        ArrayList<IPv4> newIPv4s = new ArrayList<>();
        int ipIndex = 0;
        while (ipInfo.containsKey(("LocalIPv4." + ipIndex).intern())) {
            newIPv4s.add(IPv4.get(ipInfo.getIntData(("LocalIPv4." + ipIndex).intern())));
            ipIndex++;
        }

        ArrayList<IPv6> newIPv6s = new ArrayList<>();
        ipIndex = 0;
        while (ipInfo.containsKey(("LocalIPv6." + ipIndex).intern())) {
            newIPv6s.add(new IPv6(ipInfo.getByteData(("LocalIPv6." + ipIndex).intern())));
            ipIndex++;
        }

        ArrayList<String> newHostnames = new ArrayList<>();
        ipIndex = 0;
        while (ipInfo.containsKey(("LocalDNSName." + ipIndex).intern())) {
            newHostnames.add(ipInfo.getStringData(("LocalDNSName." + ipIndex).intern()));
            ipIndex++;
        }
        
        String machineId = ipInfo.getStringData("MachineID");
        String durableIdText = machineId == null ? "" : " Durable id=" + machineId;
        Globals.Log.info("Got IpInfo. Session id=" + sessionId + " hostnames: " + newHostnames + " IP addresses: " + newIPv4s + durableIdText);

        // This stays false for a newly created machine and for one matched by IPs. It becomes true
        // only for a session-bound or durable-id machine that has no IPv4s yet.
        boolean brandNewAgent = false;
        Machine machine = graph.getMachineByAgentSessionId(sessionId);
        if (machine == null) {
            machine = graph.getMachineByDurableID(machineId);
            if(machine == null) {
                machine = findMachineByIPs(ipInfo);
                if(machine == null)
                  machine = new Machine(graph);
                else
                  resetMachineIfNecessary(ipInfo, machine);
            } else {
                brandNewAgent = !hasIPs(machine);
                resetMachineIfNecessary(ipInfo, machine);
            }
            machine.setAgentSessionId(sessionId);
        }
        else {
            brandNewAgent = !hasIPs(machine);
        }

        // A durable id in the event marks the machine durable, and without one the machine's
        // existing id and durability are left untouched.
        if (machineId != null) {
            machine.setMachineID(machineId);
            machine.setDurableIdentity(true);
        }
        machine.changeIPv4s(newIPv4s);  // This handles both new and existing Machines
        machine.changeIPv6s(newIPv6s);  // This handles both new and existing Machines
        machine.changeDNSNames(newHostnames);
        machine.setAgentConnected(true);
        machine.setLastEventOfType(getType(), ipInfo);
        machine.applyRules();
        // Licensing runs only once the machine has IPv4s after the change, so an agent whose
        // IpInfo lists none stays pending for a later event.
        if (brandNewAgent && hasIPs(machine)) {
          Globals.Log.info("Handling deferred licensing for machine " + machine);
          collectorLicenseManager.handleNewMachineConfiguration(sessionId, machine);
        }
    }

    /**
     * Only a machine whose agent has connected before is reset, and consolidation runs in either
     * case.
     */
    private void resetMachineIfNecessary(IEventNode ipInfo, Machine machine) {
      if(machine.hasAgentEverConnected()) {
        Globals.Log.warn("IpInfoHandler resetting state for previously connected machine " + machine);
        machine.resetState();
      }
      consolidateIPsForMachine(machine, ipInfo);
    }

    /**
     * Only IPv4s count here, so a machine with just IPv6 addresses reports none.
     */
    public static boolean hasIPs(Machine machine) {
      return !machine.getIPv4s().isEmpty();
    }

    private void consolidateIPsForMachine(Machine machine, IEventNode ipInfo) {
        int ipIndex = 0;
        while (ipInfo.containsKey(("LocalIPv4." + ipIndex).intern())) {
            int ip = ipInfo.getIntData(("LocalIPv4." + ipIndex).intern());
            Machine oldMachine = graph.getMachineByIPv4(ip);
            // The target itself, shared-IP machines and machines whose agent ever connected are
            // all skipped. Only agentless entries found by address are passed to
            // consolidateMachines together with the target.
            if(oldMachine != null && oldMachine != machine && !(oldMachine instanceof SharedIpMachine)) {
              if(!oldMachine.hasAgentEverConnected()) {
                Globals.Log.info("Collapsing a collector..." + IPv4.get(ip));
                graph.consolidateMachines(oldMachine, machine);
              }
            }
            ipIndex++;
        }
    }
    
    private Machine findMachineByIPs(IEventNode ipInfo) {
      // Without LocalIPv4.0 the event has no IPv4 list at all, so neither search runs.
      if(!ipInfo.containsKey("LocalIPv4.0".intern())) {
        return null;
      }
      // A previously connected agent machine is preferred over an agentless one that merely shares
      // an address.
      Machine machine = findAgentMachineByAllIPv4s(ipInfo);
      if(machine == null) {
        machine = findNonAgentMachineByAnyIPv4(ipInfo);
      }
      return machine;
    }

    /**
     * Tries to find a machine that isn't marked as an agent that has any of the IPv4s in the IpInfo event
     */
    private Machine findNonAgentMachineByAnyIPv4(IEventNode ipInfo) {
      // Unlike the all-IPs search, a single matching address is enough, and the lowest-numbered IP
      // with a qualifying machine decides.
      int ipIndex = 0;
      while (ipInfo.containsKey(("LocalIPv4." + ipIndex).intern())) {
          int ip = ipInfo.getIntData(("LocalIPv4." + ipIndex).intern());
          Machine machine = graph.getMachineByIPv4(ip);
        if(machine != null && !machine.hasAgentEverConnected() && !machine.isAgentConnected() && !(machine instanceof SharedIpMachine)) {
            return machine;
        }
        ipIndex++;
      }
      return null;
    }

    /**
     * Creates a Set of all IPv4s in the IpInfo event and then iterates over all machines looking
     * for a machine whose agent has connected before but isn't definitely connected now, that isn't
     * a shared-IP machine, and whose IPv4s are a superset or a subset of the IPv4s in the event.
     */
    private Machine findAgentMachineByAllIPv4s(IEventNode ipInfo) {
      final HashSet<IPv4> ips = new HashSet<>();
      int ipIndex = 0;
      while (ipInfo.containsKey(("LocalIPv4." + ipIndex).intern())) {
          ips.add(IPv4.get(ipInfo.getIntData(("LocalIPv4." + ipIndex).intern())));
          ipIndex++;
      }
      if(ips.isEmpty())
        return null;

      // For example, event IPs {A, B} match a machine with {A}, which the event covers, or one
      // with {A, B, C}, which covers the event, but not one with {A, C}. The first match in
      // getAllMachines order wins.
      for(Machine machine : graph.getAllMachines()) {
        if(!machine.isAgentDefinitelyConnected() &&
            !(machine instanceof SharedIpMachine) &&
            machine.hasAgentEverConnected() &&
          !machine.getIPv4s().isEmpty() &&
          (ips.containsAll(machine.getIPv4s()) || machine.getIPv4s().containsAll(ips)))
            return machine;
      }
      return null;
    }
}
