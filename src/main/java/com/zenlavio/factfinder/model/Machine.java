/*
 * Models one host in the model graph. The host owns its IPv4 addresses, DNS names, processes and
 * process groups. It also holds three optional field bundles: bound-port bookkeeping,
 * agent/collector data and VM data. Each bundle is created only when a setter or data point first
 * needs it, so getters treat a null bundle as having no data. Per-tick work flows from
 * doFadeTickWork, tickMetrics and stasis down to zones, storage resources, processes and bound
 * ports. Name and address changes re-mark processes dirty for the rules loop when the rules engine
 * has machine-name predicates. Identity (IPs, agent session, machine ID, VM name) is indexed by
 * the ModelGraph, so each setter here unregisters the old value before changing it and registers
 * the new one afterwards.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.filter.ModelFilter;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MachineMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.derived.ArtMetric;
import com.zenlavio.factfinder.model.metric.derived.ArtToClientsMetric;
import com.zenlavio.factfinder.model.metric.derived.CappedValueMetric;
import com.zenlavio.factfinder.model.metric.derived.NetworkRollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetricFinder;
import com.zenlavio.factfinder.model.metric.derived.ServerReadWaitMetric;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.NullMetric;
import com.zenlavio.factfinder.model.metric.raw.NullRawMetric;
import com.zenlavio.factfinder.model.metric.raw.data.MachineResourceDataPointField;
import com.zenlavio.factfinder.model.metric.raw.data.VirtualMachineDataPointField;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.model.util.CPUSpeed;
import com.zenlavio.factfinder.model.util.ClockDiffCalculator;
import com.zenlavio.factfinder.model.util.IClockDiffCalculator;
import com.zenlavio.factfinder.model.util.OperatingSystem;
import com.zenlavio.factfinder.model.util.PingClockDiffCalculator;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.model.util.VmType;
import com.zenlavio.factfinder.ui.console.ClientTraceMetadata;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.ProxyMetricSource;
import com.zenlavio.ms.server.AgentUtils;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.trace.TraceMetadataScraper;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.CollectionUtils;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.IPv6;
import com.zenlavio.util.IntMapToList;
import com.zenlavio.util.IpPort;
import com.zenlavio.util.MapToSet;
import com.zenlavio.util.VersionUtils;
import com.zenlavio.util.io.BlueSerializable;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TObjectProcedure;
import gnu.trove.set.hash.TLongHashSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"unchecked", "rawtypes"})
public class Machine extends ModelNode {
   public static final long serialVersionUID = -5803951248998476950L;
   
   // Shared default returned by getOperatingSystem when there are no collector fields or no OS has
   // been set, so the OS accessors never have to handle a null.
   private static final OperatingSystem UnknownOperatingSystem = new OperatingSystem();
   
   // Replaced in this class only by changeIPv4s, which keeps the graph's IP index in step, and
   // copied into the serialization proxy in writeReplace.
   protected final Set<IPv4> IPv4s = new HashSet<IPv4>(1);
   // Names are stored lowercased by privateAddDNSName, which is why addDNSName checks containment
   // with a lowercased name.
   private final Set<String> DNSNames = new HashSet<String>(1);
   private final Set<Process> processes = new HashSet<Process>(1);
   // Keyed by the zone-qualified group name built in putProcessInGroup; an entry is dropped when
   // its group's last process is removed.
   private final Map<String, ProcessGroup> name2Group = new HashMap<String, ProcessGroup>(1);
   
   private final ModelGraph modelGraph;
   
   /** String to override rules-based name display for the Machine (can be null) */
   private String rulesCustomLabel = null;
   
   // All the Process-name lookup maps
   private Map<String, Set<Process>> nameToProcesses = new HashMap<String, Set<Process>>(3);
   // Transient, so it is null after deserialization; always go through getDirtyProcesses, which
   // creates it on demand.
   private transient Set<Process> dirtyProcesses;
   
   // BoundPort storage (only if we have network server aspect stuff)
   private BoundPortFields boundPortFields;
   // Every port attached through addBoundPort is in allBoundPorts. activateBoundPort adds a port
   // to the active map and takes it out of the inactive map, and deactivateBoundPort does the
   // reverse (for eligible ports), so a port is active, inactive-but-eligible, or only in
   // allBoundPorts.
   private class BoundPortFields implements BlueSerializable {
      public static final long serialVersionUID = 7538667175090405177L;
      private final Set<BoundPort> allBoundPorts = new HashSet<BoundPort>(1);
      
      // Number of BoundPorts per port number
      private final TIntIntHashMap boundPortCountByPort = new TIntIntHashMap(1);
      
      // The component BoundPort map structures, which implement an active set and an inactive but eligible set
      private final IntMapToList<BoundPort> activeBoundPorts = new IntMapToList<BoundPort>();
      /**
       * Holds ports that were deactivated while isEligibleForReactivation was true;
       * createOrReanimateBoundPort and faultInBoundPort revive ports from here before creating new
       * ones.
       */
      private final IntMapToList<BoundPort> inactiveButEligibleBoundPortsByPort = new IntMapToList<BoundPort>();
   }
   
   // All collector-derived fields (only if this is a collector-monitored machine)
   private CollectorFields collectorFields;
   // Non-static inner class whose field initializers call getModelGraph(), so it can only be
   // created once the Machine constructor has set modelGraph, which faultInCollectorFields
   // guarantees.
   private class CollectorFields implements BlueSerializable {
      public static final long serialVersionUID = 1503711902378376237L;
      // IP
      private final Set<IPv6> IPv6s = new HashSet<IPv6>(1);
      
      /**
       * activeZones maps a zone id to its current Zone; allZones also keeps zones that were
       * deactivated until removeZone runs, so fade and metric ticks still reach them.
       */
      private final Map<Integer, Zone> activeZones = new HashMap<Integer, Zone>(1);
      private final Set<Zone> allZones = new HashSet<Zone>(1);
      
      /**
       * Keyed by pid; removeProcessFFPidMapping only deletes an entry if it still points at the
       * given pool.
       */
      private final TIntObjectHashMap<ProcessPool> pidToProcess = new TIntObjectHashMap<ProcessPool>(1);
      
      private final Map<String, StorageResource> resourceNameToStorage = new HashMap<String, StorageResource>(2);
      
      /**
       * The three clock-difference calculators are fed from different data points;
       * getBestClockDiffCalculator prefers ping replies, then metrics-start data, then
       * machine-resource data.
       */
      private final ClockDiffCalculator machineResourceClockDiffCalculator = new ClockDiffCalculator(getModelGraph().getTickWidth());
      private final ClockDiffCalculator metricsStartClockDiffCalculator = new ClockDiffCalculator(getModelGraph().getTickWidth());
      private final PingClockDiffCalculator pingReplyClockDiffCalculator = new PingClockDiffCalculator(getModelGraph().getTickWidth());
      
      // Agent session tracking
      private final Set<UUID> allAgentSessionIds = new HashSet<UUID>();
      /**
       * setMachineID adds every value that differs from the current ID here, including null or
       * empty ones, even though machineID itself is stored as null for those.
       */
      private final Set<String> allMachineIDs = new HashSet<String>(1);
      
      // Service name tracking
      private final Map<String, Set<Process>> serviceNameToProcesses = new HashMap<String, Set<Process>>(3);
      
      private final IRawMetric<MachineResourceDataPointField> machineResourceMetric;
      
      private OperatingSystem operatingSystem;
      private boolean agentConnected;
      private boolean agentEverConnected;
      /**
       * Stays -1 until the agent first connects. After that it is reset to 0 on connect and on
       * each fade tick while connected, and incremented on each fade tick while disconnected.
       */
      private int agentConnectedNTicksAgo = -1;
      private boolean agentFullVolume;
      /**
       * Same scheme as agentConnectedNTicksAgo, but driven by the full-volume flag; -1 means full
       * volume was never seen.
       */
      private int agentFullVolumeNTicksAgo = -1;
      private UUID agentSessionId;
      private String computerName;
      private String machineID;
      private boolean hasDurableIdentity;
      private boolean incompleteInfo;
      private UUID traceSessionId;
      
      public CollectorFields() {
         // The raw metric is created with the enclosing Machine as its owner, so it lives exactly
         // as long as this bundle.
         this.machineResourceMetric = modelGraph.getMetricFactory().createRawMetric(MachineResourceDataPointField.MyFieldTranslator, Machine.this);
      }
   }
   
   // VM-related fields (only used if this is a VM)
   private VmFields vmFields;
   private class VmFields implements BlueSerializable {
      public static final long serialVersionUID = -1714022360979454946L;
      private String dataCenterName;
      private HostSystem hostSystem;
      private String vmName;
      private IEventNode vmEvent;
      /**
       * Stays null until setVMwareEvent supplies a set; getVmIPv4s returns a sorted copy, or an
       * empty set while this is null.
       */
      private Set<IPv4> vmIPv4s = null;
      private IRawMetric<VirtualMachineDataPointField> vmResourceMetric;
      
      public VmFields() {
         // Created eagerly with the bundle, so vmResourceMetric is never null once any VM field
         // has been faulted in.
         this.vmResourceMetric = modelGraph.getMetricFactory().createRawMetric(VirtualMachineDataPointField.MyFieldTranslator, Machine.this);
      }
   }
   
   // Keys for the map built by getOsInfoMap.
   public static final String OsDnsNamesKey = "DNS Names";
   public static final String OsV4IpsKey = "v4 IPs";
   public static final String OsNumCpusKey = "CPUs";
   public static final String OsCpuSpeedKey = "CPU Speed";
   public static final String OsMemoryKey = "Physical Memory";
   public static final String OsOsVersionKey = "Operating System";
   public static final String OsLastRebootKey = "Last Reboot";
   public static final String OsClockDifferenceKey = "Clock Difference";
   public static final String OsVmTypeKey = "VM Type";
   public static final String OsCollectorVersion = "Collector Version";
   
   // Keys for the map built by getVmInfoMap; VmMemSizeKey has the same text as HostMemSizeKey, but
   // the two are used in different maps.
   public static final String VmVmNameKey = "VM Name";
   public static final String VmDnsNameKey = "DNS Name";
   public static final String VmIpAddressKey = "IP Address";
   public static final String VmResourcePoolKey = "Resource Pool";
   public static final String VmNetworksKey = "Networks";
   public static final String VmDatastoresKey = "Datastores";
   public static final String VmCpuAffinitiesKey = "CPU Affinities";
   public static final String VmVirtualCpusKey = "Virtual CPUs";
   public static final String VmCpuLimitKey = "CPU Limit";
   public static final String VmCpuReservationKey = "CPU Reservation";
   public static final String VmMemLimitKey = "Mem Limit";
   public static final String VmMemReservationKey = "Mem Reservation";
   public static final String VmMemSizeKey = "Mem Size";
   
   // Keys for the map built by getHostInfoMap.
   public static final String HostNameKey = "Host Name";
   public static final String HostDataCenterKey = "Datacenter";
   public static final String HostNumCpuCoresKey = "CPU Cores";
   public static final String HostCpuMhzKey = "CPU MHz";
   public static final String HostMemSizeKey = "Mem Size";
   
   // Written first by encodeIdentifyingInformation and checked by findByIdentifyingInformation,
   // which throws on any other value.
   private static final int IdentifyingInformationVersion = 1;
   
   public Machine(ModelGraph modelGraph) {
      this(modelGraph, true);
   }
   
   // With addToGraph false, the Machine is neither added to the graph nor given a filter node;
   // writeReplace uses this to build a detached serialization proxy.
   private Machine(ModelGraph modelGraph, boolean addToGraph) {
      this.modelGraph = modelGraph;
      if (addToGraph) {
         this.modelGraph.addMachine(this);
         this.modelGraph.getModelFilter().createMachineNode(this);
      }
   }

   public ModelGraph getModelGraph() {
      return this.modelGraph;
   }
   
   public Machine getMachine() {
      return this;
   }

   public UUID getAgentSessionId() {
      // Like most collector-backed getters, this returns null or an empty value when the collector
      // bundle was never created.
      return (collectorFields == null) ? null : collectorFields.agentSessionId;
   }
   
   public Set<UUID> getAllAgentSessionIds() {
      return (collectorFields == null) ? BlueCollections.EMPTY_SET : BlueCollections.unmodifiableSet(collectorFields.allAgentSessionIds);
   }
   
   public Set<IPv4> getIPv4s() {
      return BlueCollections.unmodifiableSet(this.IPv4s);
   }
   
   // A TreeSet orders the result by IPv4's natural ordering, which makes the comma-separated name
   // tuple from getIPv4NameTuple stable.
   public Set<IPv4> getIPv4sSortedAndWithoutSharedIPs() {
      Set<IPv4> notSharedIPs = new TreeSet<IPv4>();
      for (IPv4 ip : this.IPv4s) {
         if (!modelGraph.isSharedIp(ip))
            notSharedIPs.add(ip);
      }
      return notSharedIPs;
   }
   
   public Set<IPv4> getSharedIPv4s() {
      Set<IPv4> sharedIPs = new HashSet<IPv4>();
      for (IPv4 ip : this.IPv4s) {
         if (modelGraph.isSharedIp(ip))
            sharedIPs.add(ip);
      }
      return sharedIPs;
   }
   
   // Each entry is the address text, with " (Shared)" appended when the graph reports the IP as
   // shared; the TreeSet sorts the strings.
   public Set<String> getIPv4sWithSharedStrings() {
      Set<String> result = new TreeSet<String>();
      for (IPv4 ip : this.IPv4s) {
         String sharedString = modelGraph.isSharedIp(ip) ? " (Shared)" : "";
         result.add(ip.toString() + sharedString);
      }
      return result;
   }
   
   public Set<String> getIPv4sWithSharedStringsAndZones() {
      Set<String> result = new TreeSet<String>();
      MapToSet<IPv4, Zone> machineZoneMap = new MapToSet<IPv4, Zone>();
      
      // A null zone is recorded for every machine IP first, so IPs that belong to no zone still
      // get an entry.
      for (IPv4 ip : this.IPv4s)
         machineZoneMap.add(ip, null);
      
      // Each active zone's IPs are then added under that zone, so one IP can collect several
      // zones; IPs known only to a zone also get an entry.
      for (int zoneId : getActiveZoneIds()) {
         for (IPv4 ip : getActiveIP4sForZone(zoneId))
            machineZoneMap.add(ip, findActiveZone(zoneId));
      }
      
      for (Map.Entry<IPv4, HashSet<Zone>> entry : machineZoneMap.entrySet()) {
         IPv4 ip = entry.getKey();
         String sharedString = modelGraph.isSharedIp(ip) ? " (Shared)" : "";
         String descString = ip.toString() + sharedString;
         
         int count = 0;
         String zoneNames = "";
         // Null and global zones are skipped when naming. An IP in non-global zones A and B gives
         // "ip [A, B]", with names in HashSet order; an IP in no named zone gets no bracket.
         for (Zone zone : entry.getValue()) {
            if ((zone != null) && !zone.isGlobal()) {
               count += 1;
               zoneNames += ((count > 1) ? ", " : "") + zone.getName();
            }
         }
         
         if (count > 0)
            descString += " [" + zoneNames + "]";
         
         result.add(descString);
      }
      
      return result;
   }

   public Set<IPv6> getIPv6s() {
      return (collectorFields == null) ? BlueCollections.EMPTY_SET : BlueCollections.unmodifiableSet(collectorFields.IPv6s);
   }
   
   public Set<IPv4> getVmIPv4s() {
      return ((vmFields != null) && (vmFields.vmIPv4s != null)) ? new TreeSet<IPv4>(vmFields.vmIPv4s) : BlueCollections.EMPTY_SET;
   }

   public void setAgentSessionId(UUID id) {
      faultInCollectorFields();
      // The old session mapping must be removed while agentSessionId still holds the old value,
      // otherwise the graph's index would keep a stale entry; the new mapping is added once the
      // field is updated.
      getModelGraph().removeAgentSessionIdMapping(this);
      collectorFields.agentSessionId = id;
      // Every session ID ever set is kept here for getAllAgentSessionIds, even after it is
      // replaced.
      collectorFields.allAgentSessionIds.add(id);
      getModelGraph().addAgentSessionIdMapping(this);
   }
   
   public void setVMName(String vmName) {
      faultInVmFields();
      vmFields.vmName = vmName;
      // Registers the name with the graph; removeThyself undoes this through
      // removeVMNameForMachine.
      modelGraph.setVMNameForMachine(this, vmName);
   }

   public void setHostSystem(HostSystem hostSystem) {
      faultInVmFields();
      vmFields.hostSystem = hostSystem;
   }

   public HostSystem getHostSystem() {
      return (vmFields == null) ? null : vmFields.hostSystem;
   }
   
   /** Replaces all DNS names with the given ones */
   public void changeDNSNames(List<String> newDNSNames) {
      // The set is emptied and refilled in lowercase; unlike changeIPv4s, this adds no reverse-DNS
      // names.
      DNSNames.clear();
      for (String name : newDNSNames) {
         privateAddDNSName(name);
      }
      // Processes are re-marked dirty only when the rules engine has machine-name predicates; the
      // next applyRules pass then re-evaluates them.
      if (RulesEngine.getRulesEngine().hasAnyMachineNamePredicates())
         this.markProcessesDirty();
   }
   
   /** Adds a DNS name unless it is already known */
   public void addDNSName(String dnsName) {
      // The lowercase check matches how privateAddDNSName stores names, so duplicates that differ
      // only in case are skipped.
      if (DNSNames.contains(dnsName.toLowerCase()))
         return;
      privateAddDNSName(dnsName);
      if (RulesEngine.getRulesEngine().hasAnyMachineNamePredicates())
         this.markProcessesDirty();
   }
   
   public void recreateLinkEdges() {
      recreateLinkEdges(modelGraph.getModelFilter());
   }
   
   public void recreateLinkEdges(ModelFilter modelFilter) {
      // Each composite link's edge is removed and recreated inside one filter batch; the finally
      // block ends the batch even if an edge call throws.
      modelFilter.startBatch();
      try {
         for (CompositeLink compLink : getAllCompositeLinks()) {
            modelFilter.removeLinkEdge(compLink);
            modelFilter.createLinkEdge(compLink);
         }
      } finally {
         modelFilter.endBatch();
      }
   }
   
   public void markEverythingDirtyAndReapplyRules() {
      // The custom label is cleared first, so it survives only if a rule sets it again during the
      // reapply.
      setRulesCustomLabel(null);
      markProcessesDirty();
      reallyApplyRules();
   }
   
   public void markProcessesDirty() {
      for (Process process : processes)
         process.setDirty(true);
   }
   
   public void applyRules() {
      // When display-rule application can be deferred, only structural rules run, and the dirty
      // set is not cleared here, so those processes stay dirty for a later full pass.
      if (getModelGraph().getTimeSelection().canDeferDisplayRulesApplication()) {
         // Just apply the structural rules now
         for (Process p : getDirtyProcesses())
            p.applyStructuralRules_DoNotUse();
      } else {
         // This has the rule-applying loop to capture any additional dirty Processes caused by rule side-effects.
         reallyApplyRules();
      }
   }
   
   private void reallyApplyRules() {
      // Each pass snapshots the dirty set, clears it, then applies rules to the snapshot. Rules
      // that dirty more processes through addDirtyProcess refill the set, and the loop repeats
      // until a pass leaves it empty.
      while (!getDirtyProcesses().isEmpty()) {
         Process[] copy = getDirtyProcesses().toArray(new Process[getDirtyProcesses().size()]);
         getDirtyProcesses().clear(); // Other Machine dirtiness can stack up here as we process processes!
         for (Process p : copy)
            p.applyRules_DoNotUse();
      }
   }
   
   public void addDirtyProcess(Process process) {
      getDirtyProcesses().add(process);
   }
   
   private void privateAddDNSName(String dnsName) {
      DNSNames.add(dnsName.toLowerCase());
   }
   
   public Set<String> getDNSNames() {
      return BlueCollections.unmodifiableSet(this.DNSNames);
   }

   public void changeIPv4s(List<IPv4> newIps) {
      // Only a list holding exactly one zero address is rejected; an empty list is accepted, which
      // resetState relies on.
      if ((newIps.size() == 1) && (newIps.get(0).getInt() == 0)) {
         throw new IllegalStateException("Can't change the IP to 0!");
      }
      
      // Only the difference goes to the graph. For example, old {A, B} and new {B, C} gives
      // removed {A} and added {C}; the removals are unregistered before the local set is replaced,
      // and the additions are registered afterwards.
      Set<IPv4> added = new HashSet<IPv4>(newIps);
      added.removeAll(IPv4s);
      Set<IPv4> removed = new HashSet<IPv4>(IPv4s);
      removed.removeAll(newIps);
      
      getModelGraph().removeIPv4s(this, removed);
      this.IPv4s.clear();
      this.IPv4s.addAll(newIps);
      getModelGraph().addIPv4s(this, added);
      
      // Add any reverse DNS results
      Set<String> reverseDnsNames = getModelGraph().getDomainNameSystem().getNamesForAllIps(IPv4s);
      if (!reverseDnsNames.isEmpty()) {
         for (String dns : reverseDnsNames) {
            privateAddDNSName(dns);
         }
      }
      if (RulesEngine.getRulesEngine().hasAnyMachineNamePredicates())
         this.markProcessesDirty();
   }
   
   public void changeIPv6s(List<IPv6> newIps) {
      // Returns early when there is no collector bundle and nothing to store, so calls such as the
      // one in resetState do not create the bundle just to hold an empty set.
      if ((collectorFields == null) && newIps.isEmpty())
         return;
      
      faultInCollectorFields();
      
      collectorFields.IPv6s.clear();
      collectorFields.IPv6s.addAll(newIps);
      if (RulesEngine.getRulesEngine().hasAnyMachineNamePredicates())
         this.markProcessesDirty();
   }
   
   public boolean hasMultipleIPv4Addresses() {
      return (this.IPv4s.size() > 1);
   }
   
   public boolean nameIsDNS() {
      // True exactly when getName would use the configured computer name or a DNS name, rather
      // than an IP or the fallback text.
      return !StringUtils.isEmpty(getNameFromMachineConfig()) || !this.DNSNames.isEmpty();
   }
   
   public boolean nameIsIP() {
      return !nameIsDNS() && !this.IPv4s.isEmpty();
   }
   
   @Override
   public String getName() {
      // Precedence is the configured computer name, then any DNS name (HashSet order, so which one
      // is not fixed), then any IPv4; with none of these, the text is "??? " followed by
      // isRemoved().
      String name = getNameFromMachineConfig();
      if (!StringUtils.isEmpty(name))
         return name;
      if (!this.DNSNames.isEmpty())
         return this.DNSNames.iterator().next();
      if (!this.IPv4s.isEmpty())
         return this.IPv4s.iterator().next().toString();
      return "??? " + isRemoved();
   }
   
   public Map<ContextName, String> getNameTuples() {
      Map<ContextName, String> map = new HashMap<ContextName, String>();
      map.put(ContextName.Type, TypeName.Machine.getName());
      map.put(ContextName.Machine, getName());
      map.put(ContextName.MachineIPv4s, getIPv4NameTuple());
      return map;
   }

   public String getIPv4NameTuple() {
      return CollectionUtils.toSimpleCommaSeparatedList(getIPv4sSortedAndWithoutSharedIPs());
   }
   
   public String getRulesCustomLabel() {
      return this.rulesCustomLabel;
   }
   
   public void setRulesCustomLabel(String label) {
      this.rulesCustomLabel = label;
   }

   public String getNameFromMachineConfig() {
      if (collectorFields == null)
         return null;
      
      // Trimming rules: "localhost" gives null. With a backslash, the text after the last
      // backslash is returned, so "DOMAIN\host" gives "host". Otherwise the text before the first
      // dot is returned, so "host.example.com" gives "host". The backslash case returns first, so
      // "CORP\web.x" gives "web.x".
      String name = collectorFields.computerName;
      
      if (name == null)
         return null;
      
      if (name.equals("localhost"))
         return null;
      
      if (name.contains("\\"))
         return name.substring(name.lastIndexOf('\\') + 1);
      
      if (name.contains("."))
         return name.substring(0, name.indexOf('.'));
      
      return name;
   }
   
   public boolean isAgentConnected() {
      return (collectorFields != null) && collectorFields.agentConnected; // will be volume or not volume
   }
   
   public boolean isAgentDefinitelyConnected() {
      // Stricter than isAgentConnected: a session ID must also be known.
      return isAgentConnected() && (getAgentSessionId() != null);
   }
   
   public boolean hasAgentEverConnected() {
      return (collectorFields != null) && collectorFields.agentEverConnected;
   }

   public boolean hasAgentConnectedInRecentMemory() {
      // agentEverConnected being true implies the tick counter is no longer -1. With a tick width
      // of 60, 59 ticks ago counts as recent and 60 does not.
      return hasAgentEverConnected() && (collectorFields.agentConnectedNTicksAgo < getModelGraph().getTimeSelection().getTickWidth());
   }

   public boolean hasAgentBeenFullVolumeInRecentMemory() {
      // The explicit -1 test matters: without it, a never-full-volume agent would satisfy the
      // less-than comparison.
      return (collectorFields != null) && (collectorFields.agentFullVolumeNTicksAgo != -1) && (collectorFields.agentFullVolumeNTicksAgo < getModelGraph().getTimeSelection().getTickWidth());
   }
   
   public void setAgentConnected(boolean isConnected) {
      faultInCollectorFields();
      // Repeating the current state is a no-op. Connecting sets the ever flag, resets the tick
      // counter, clears fading and marks the graph dirty. Disconnecting drops full volume, which
      // also deactivates bound ports, and clears the trace session.
      if (collectorFields.agentConnected == isConnected)
         return;
      
      collectorFields.agentConnected = isConnected;
      if (isConnected) {
         collectorFields.agentEverConnected = true;
         collectorFields.agentConnectedNTicksAgo = 0;
         this.clearFadeTick();
         getModelGraph().markDirty();
      } else {
         this.setAgentFullVolume(false);
         collectorFields.traceSessionId = null;
      }
   }

   public boolean isAgentFullVolume() {
      return (collectorFields != null) && collectorFields.agentFullVolume;
   }
   
   public void setAgentFullVolume(boolean isFullVolume) {
      faultInCollectorFields();
      // Any real change deactivates all bound ports, clears the incomplete-info flag on the
      // machine and its pools, and tells the model filter. Turning full volume off leaves the tick
      // counter to age on later fade ticks.
      if (isFullVolume == collectorFields.agentFullVolume)
         return;
      
      collectorFields.agentFullVolume = isFullVolume;
      if (collectorFields.agentFullVolume)
         collectorFields.agentFullVolumeNTicksAgo = 0;
      deactivateAllBoundPorts();

      collectorFields.incompleteInfo = false;
      for (ProcessPool pool : this.getAllProcessPools())
         pool.setIncompleteInfo(false);
      
      modelGraph.getModelFilter().setAgentFullVolume(this, isFullVolume);
   }
   
   private void deactivateAllBoundPorts() {
      if (boundPortFields != null) {
         // Willy-nilly deactivate all bound ports - do this in two steps so that the list isn't modified during iteration!
         for (BoundPort bp : boundPortFields.activeBoundPorts.getAllValues())
            if (bp.isEligibleForReactivation())
               putBoundPortInSet(boundPortFields.inactiveButEligibleBoundPortsByPort, bp);
         boundPortFields.activeBoundPorts.clear();
      }
   }
   
   public boolean isProcessNameUnique(String name) {
      Set<Process> processes = nameToProcesses.get(name);
      // False both for a name that is unknown and for one shared by several processes.
      return (processes != null) && (processes.size() == 1);
   }

   public void addProcessNameMapping(Process proc, String name) {
      Set<Process> processes = nameToProcesses.get(name);
      if (processes == null) {
         processes = new HashSet<Process>(3);
         nameToProcesses.put(name, processes);
      }
      processes.add(proc);
   }

   public void removeProcessNameMapping(Process proc) {
      // Removes the process only from the first name set that contains it and then returns. A set
      // left empty is removed from the map, so lookups see null rather than an empty set.
      for (Iterator iter = nameToProcesses.entrySet().iterator(); iter.hasNext();) {
         Map.Entry entry = (Map.Entry) iter.next();
         if (((Set<Process>) entry.getValue()).contains(proc)) {
            ((Set<Process>) entry.getValue()).remove(proc);
            if (((Set<Process>) entry.getValue()).isEmpty())
               iter.remove();
            return;
         }
      }
   }

   public ProcessPool getProcessByFFPid(int pid) {
      return (collectorFields == null) ? null : collectorFields.pidToProcess.get(pid);
   }

   public void addProcessFFPidMapping(ProcessPool proc, int pid) {
      faultInCollectorFields();
      collectorFields.pidToProcess.put(pid, proc);
   }

   public void removeProcessFFPidMapping(ProcessPool proc, int pid) {
      // The entry is removed only if the pid still maps to this pool, so a pid already taken over
      // by a newer pool keeps its mapping.
      Process existing = getProcessByFFPid(pid);
      if (existing == proc)
         collectorFields.pidToProcess.remove(pid);
   }
   
   public void removeThyself() {
      // Don't remove a Machine that has detailed VM data
      if (hasDetailedVmData())
         return;
      
      // Remove all Processes
      Process[] copy = getAllProcesses().toArray(new Process[processes.size()]);
      for (Process p : copy)
         p.removeThyself();
      
      // Remove all BoundPorts
      BoundPort[] boundPorts = getAllBoundPorts().toArray(new BoundPort[getAllBoundPorts().size()]);
      for (BoundPort bp : boundPorts)
         bp.removeThyself();
      
      // VM-name and host links are dropped before the machine leaves the graph and the filter, and
      // before its machine-ID mapping is removed.
      getModelGraph().removeVMNameForMachine(getVMName(), this);
      clearVMState();
      
      getModelGraph().removeMachine(this);
      getModelGraph().getModelFilter().removeMachineNode(this);
      
      String machineID = getMachineID();
      if (machineID != null)
         getModelGraph().removeMachineID(machineID);
      
      // resetState unregisters the agent session and empties DNS names and all addresses, which
      // also removes the graph's IP mappings.
      resetState();
      
      // Extra resets for things that should be nothing
      processes.clear();
      getDirtyProcesses().clear();
      
      if (boundPortFields != null) {
         boundPortFields.allBoundPorts.clear();
         boundPortFields.boundPortCountByPort.clear();
         boundPortFields.activeBoundPorts.clear();
         boundPortFields.inactiveButEligibleBoundPortsByPort.clear();
      }
      
      // The superclass removal runs last, after all of this machine's own collections are empty.
      super.removeThyself();
   }
   
   /** Clear this Machine's state from being reconnected - don't remove traffic, links, etc. */
   public void resetState() {
      // Unlike removeThyself, this keeps processes, traffic and links, and only marks each process
      // pool as reconnecting.
      getModelGraph().removeAgentSessionIdMapping(this);
      this.changeDNSNames(new ArrayList<String>());
      this.changeIPv4s(new ArrayList<IPv4>());
      this.changeIPv6s(new ArrayList<IPv6>());
      
      for (ProcessPool pool : getAllProcessPools()) {
         pool.markAgentReconnecting();
      }
   }
   
   public IMetric getStorageRollupMetric() {
      // The finder is consulted when the rollup needs its components, so the result follows
      // whatever storage resources exist at that time; the anonymous class captures this Machine.
      RollupMetricFinder finder = new RollupMetricFinder() {
         public static final long serialVersionUID = -6440447685676335558L;

         public Collection<IMetric> getRollupComponents() {
            Set<IMetric> metrics = new HashSet<IMetric>();
            for (StorageResource kid : getStorageResources())
               metrics.add(kid.getStorageMetric());
            return metrics;
         }
      };

      return new RollupMetric(finder, this);
   }
   
   public IMetric getReadWaitMetric() {
      return new RollupMetric(new RollupMetricFinder() {
         public static final long serialVersionUID = 1631373149672828905L;

         public Collection<IMetric> getRollupComponents() {
            // Collects the read-wait metric of every outbound composite link of every process; the
            // HashSet drops any metric seen twice.
            Set<IMetric> metrics = new HashSet<IMetric>();
            for (Process p : Machine.this.getAllProcesses())
               for (CompositeLink link : p.getOutCompositeLinks())
                  metrics.add(link.getReadWaitMetric());
            return metrics;
         }
      }, this);
   }

   public IMetric getServerReadWaitMetric() {
      return new ServerReadWaitMetric(new RollupMetricFinder() {
         public static final long serialVersionUID = -6846360802052193679L;

         public Collection<IMetric> getRollupComponents() {
            // Uses inbound links on every bound port, active or not, and returns an empty set when
            // no port bookkeeping exists.
            if (boundPortFields == null)
               return BlueCollections.EMPTY_SET;
            
            Set<IMetric> metrics = new HashSet<IMetric>();
            for (BoundPort bp : boundPortFields.allBoundPorts)
               for (CompositeLink link : bp.getInCompositeLinks())
                  metrics.add(link.getReadWaitMetric());
            return metrics;
         }
      }, this);
   }

   public IMetric getProcessResourceRollupMetric() {
      // Without collector data there is no machine resource metric to cap against, so an empty
      // metric is returned.
      if (collectorFields == null)
         return NullMetric.emptyMetric();
      
      RollupMetricFinder finder = new RollupMetricFinder() {
         public static final long serialVersionUID = -8349374072318023774L;

         public Collection<IMetric> getRollupComponents() {
            ArrayList<IMetric> kids = new ArrayList<IMetric>();
            for (Process p : Machine.this.getAllProcesses())
               kids.add(p.getProcessResourceMetric());
            return kids;
         }
      };
      // The summed per-process resource metrics are capped by the machine's own resource metric
      // for the CPU type.
      IMetric rollupMetric = new RollupMetric(finder, new ProxyMetricSource(this));
      return new CappedValueMetric(rollupMetric, collectorFields.machineResourceMetric, MetricDisplayInformation.MetricType.Cpu);
   }

   public IMetric getServerResponseMetric(final boolean includeNonTx) {
      // includeNonTx is captured by the finder and applied to every process's server response
      // metric.
      return new RollupMetric(new RollupMetricFinder() {
         public static final long serialVersionUID = 3258524765666436755L;

         public Collection<IMetric> getRollupComponents() {
            ArrayList<IMetric> kids = new ArrayList<IMetric>();
            for (Process p : Machine.this.getAllProcesses())
               kids.add(p.getServerResponseMetric(includeNonTx));
            return kids;
         }
      }, this);
   }

   public void clearVMState() {
      // Clears the VM name and detaches this machine from its host system; the hostSystem field
      // and the VMware event stay set.
      if (vmFields == null) return;
      vmFields.vmName = null;
      if (vmFields.hostSystem != null)
         vmFields.hostSystem.removeVM(this);
   }

   public Set<Process> getAllProcesses() {
      return BlueCollections.unmodifiableSet(processes);
   }
   
   public Set<Process> getAllW3wps() {
      Set<Process> w3wps = new HashSet<Process>();
      for (Process p : getAllProcesses()) {
         if (p.isW3WP())
            w3wps.add(p);
      }
      return w3wps;
   }

   public Set<ProcessPool> getAllProcessPools() {
      // Builds a new set on each call by filtering processes with instanceof.
      Set<ProcessPool> pool = new HashSet<ProcessPool>();
      for (Process p : processes) {
         if (p instanceof ProcessPool)
            pool.add((ProcessPool) p);
      }
      return pool;
   }

   public void addProcess(Process process) {
      this.processes.add(process);
   }
   
   public void removeProcess(Process process) {
      this.processes.remove(process);
      removeProcessFromGroup(process);
      getDirtyProcesses().remove(process);
   }
   
   private void removeProcessFromGroup(Process process) {
      ProcessGroup group = process.getGroup();
      if (group != null) {
         group.removeProcess(process);
         if (group.getProcesses().isEmpty()) {
            String groupName = group.getGivenName();
            if ((groupName != null) && name2Group.get(groupName) == group)
               name2Group.remove(groupName);
         }
      }
   }
   
   public void putProcessInGroup(Process process, String requestedGroupName) {
      String groupName, givenGroupName;
      // A blank requested name puts the process in "Other Applications", with no zone appended.
      // Otherwise the map key is the zone-appended name and the given name is the raw one, so
      // equal requested names can give separate groups when appendZone returns different keys.
      if (!StringUtils.isBlank(requestedGroupName)) {
         groupName = process.appendZone(requestedGroupName);
         givenGroupName = requestedGroupName;
      } else {
         groupName = givenGroupName = "Other Applications";
      }

      ProcessGroup group = name2Group.get(groupName);
      if (group == null) {
         group = new ProcessGroup(this, groupName, givenGroupName);
         name2Group.put(groupName, group);
      }
      group.addProcess(process);
   }
   
   public Collection<ProcessGroup> getGroups() {
      return BlueCollections.unmodifiableCollection(this.name2Group.values());
   }
   
   /**
    * Move a process to a differently-named group, unless its group already has that given name (ignoring zone).
    */
   public void regroup(Process proc, String newGivenGroupName) {
      // Compares the zone-less given name, so a process already in a group with that name is left
      // where it is.
      if ((proc.getGroup() != null) && StringUtils.equals(proc.getGroup().getGivenNameNoZone(), newGivenGroupName))
         return;
      removeProcessFromGroup(proc);
      putProcessInGroup(proc, newGivenGroupName);
   }
   
   @Override
   protected boolean shouldBeFaded() {
      // Never faded while the agent is connected; otherwise faded only when every process is
      // faded, which is also true for a machine with no processes.
      if (isAgentConnected()) {
         return false;
      }
      for (Process process : getAllProcesses()) {
         if (!process.isFaded()) {
            return false;
         }
      }
      return true;
   }
   
   @Override
   public void doFadeTickWork(long timeSeconds) {
      // Updates the two tick counters, then cascades the fade tick to zones, storage, processes
      // and bound ports before the superclass. Rules are applied last, so dirtiness caused by the
      // tick is handled in the same call.
      if (collectorFields != null) {
         if (collectorFields.agentConnected)
            collectorFields.agentConnectedNTicksAgo = 0;
         else if (collectorFields.agentConnectedNTicksAgo != -1)
            collectorFields.agentConnectedNTicksAgo++;
         
         if (collectorFields.agentFullVolume)
            collectorFields.agentFullVolumeNTicksAgo = 0;
         else if (collectorFields.agentFullVolumeNTicksAgo != -1)
            collectorFields.agentFullVolumeNTicksAgo++;
         
         doFadeTickWorkForEach(collectorFields.allZones, timeSeconds);
         doFadeTickWorkForEach(collectorFields.resourceNameToStorage.values(), timeSeconds);
      }
      doFadeTickWorkForEach(processes, timeSeconds);
      if (boundPortFields != null)
         doFadeTickWorkForEach(boundPortFields.allBoundPorts, timeSeconds);
      super.doFadeTickWork(timeSeconds);

      applyRules();
   }

   @Override
   public void stasis() {
      // Rules are reapplied before the metrics and children are put into stasis.
      this.markEverythingDirtyAndReapplyRules();
      if (collectorFields != null) {
         collectorFields.machineResourceMetric.stasis();
         for (StorageResource resource : collectorFields.resourceNameToStorage.values())
            resource.stasis();
         for (Zone zone : collectorFields.allZones)
            zone.stasis();
      }
      if (vmFields != null)
         vmFields.vmResourceMetric.stasis();
      for (Process p : this.processes) {
         p.stasis();
      }
      if (boundPortFields != null) {
         for (BoundPort bp : boundPortFields.allBoundPorts)
            bp.stasis();
      }
   }

   @Override
   public void tickMetrics(long timeSeconds) {
      // Ticks process metrics, bound ports, the machine resource metric, storage, zones and the VM
      // metric, each only when its bundle exists.
      for (Process p : this.processes) {
         p.tickMetrics(timeSeconds);
      }
      if (boundPortFields != null) {
         for (BoundPort bp : boundPortFields.allBoundPorts)
            bp.tickMetrics(timeSeconds);
      }
      if (collectorFields != null) {
         collectorFields.machineResourceMetric.tick(timeSeconds);
         for (StorageResource resource : collectorFields.resourceNameToStorage.values())
            resource.tickMetrics(timeSeconds);
         for (Zone zone : collectorFields.allZones)
            zone.tickMetrics(timeSeconds);
      }
      if (vmFields != null)
         vmFields.vmResourceMetric.tick(timeSeconds);
   }
   
   public String getVMName() {
      return (vmFields == null) ? null : vmFields.vmName;
   }
   
   public String getHostSystemName() {
      return ((vmFields == null) || (vmFields.hostSystem == null)) ? null : vmFields.hostSystem.getName();
   }

   public int getProcessCount() {
      return this.processes.size();
   }

   public int getProcessGroupCount() {
      return this.name2Group.size();
   }

   public boolean hasProcessPools() {
      for (Process p : processes) {
         if (p.isProcessPool())
            return true;
      }
      return false;
   }

   public boolean treatFFPidAsFirstPid() {
      try {
         // True only on Windows with a collector major version below 4. For example, "3.9.1" gives
         // 3 and returns true, while "4.0" returns false. Any exception while parsing, including a
         // missing version, is logged and gives false.
         if (!isDefinitelyWindows())
            return false;

         int majorVersion = Integer.parseInt(getCollectorVersion().split("\\.")[0]);
         return majorVersion < 4;
      } catch (Exception e) {
         Globals.Log.error(e, e);
         return false;
      }
   }

   /** A machine is a client unless:
    *  1. it has been a full volume agent connection in recent memory, or
    *  2. it has any incoming composite link.
    **/
   public boolean isClient() {
      if (hasAgentBeenFullVolumeInRecentMemory())
         return false;

      if (hasInCompositeLink())
         return false;

      return true;
   }

   public Set<CompositeLink> getAllCompositeLinks() {
      // A HashSet is used so a link found both as a process's outbound link and as a bound port's
      // inbound link (both ends on this machine) is listed once.
      Set<CompositeLink> links = new HashSet<CompositeLink>();
      for (Process p : processes)
         links.addAll(p.getOutCompositeLinks());
      if (boundPortFields != null) {
         for (BoundPort bp : boundPortFields.allBoundPorts)
            links.addAll(bp.getInCompositeLinks());
      }
      return links;
   }
   
   public Collection<CompositeLink> getInCompositeLinks() {
      if (boundPortFields == null)
         return BlueCollections.EMPTY_SET;
      // Unlike getAllCompositeLinks, this is a list and keeps duplicates.
      ArrayList<CompositeLink> allInLinks = new ArrayList<CompositeLink>();
      for (BoundPort bp : boundPortFields.allBoundPorts)
         allInLinks.addAll(bp.getInCompositeLinks());
      return allInLinks;
   }
   
   public List<CompositeLink> getOutCompositeLinks() {
      ArrayList<CompositeLink> allOutLinks = new ArrayList<CompositeLink>();
      for (Process p : processes)
         p.addAllOutCompositeLinks(allOutLinks);
      return allOutLinks;
   }
   
   public List<ClientCreatedLink> getOutClientCreatedLinks() {
      ArrayList<ClientCreatedLink> allOutLinks = new ArrayList<ClientCreatedLink>();
      for (Process p : processes) {
         for (CompositeLink link : p.getOutCompositeLinks()) {
            if (link instanceof ClientCreatedLink)
               allOutLinks.add((ClientCreatedLink) link);
         }
      }
      return allOutLinks;
   }

   public boolean hasDetailedVmData() {
      // Detailed data means a host system or a VM name has been set; basic data comes only from
      // the VirtualMachineType field of the last IpInfo event.
      return (vmFields != null) && ((vmFields.hostSystem != null) || (vmFields.vmName != null));
   }

   public boolean hasBasicVmData() {
      return getVirtualMachineType() != null;
   }

   public boolean isVM() {
      return hasBasicVmData() || hasDetailedVmData();
   }

   public MachineIdentityPolicy createMachineMatchingPolicy() {
      return new MachineIdentityPolicy(getMachineID(), hasDurableIdentity(), this.getIPv4s(), getName());
   }

   public void addPingReplyDataPoint(long machineReceiveTime, long machineResponseTime, long localSendTime) {
      // Precondition: the collector bundle must already exist, because this method does not create
      // it; the same holds for addMetricsStartDataPoint.
      collectorFields.pingReplyClockDiffCalculator.add(machineReceiveTime, machineResponseTime, localSendTime);
      // The debug printing is controlled by the clockDiffDebug configuration flag, which defaults
      // to off.
      if (Globals.getConfigBoolean("zenlavio.factfinder.clockDiffDebug", false))
         System.out.println("PingReply ClockDiffCalculator: machine=" + this.getName() +  " diff=" + collectorFields.pingReplyClockDiffCalculator.getClockDifference() + "}");
   }
   
   public void addMetricsStartDataPoint(long stopTime, long localTime) {
      collectorFields.metricsStartClockDiffCalculator.addDiff(stopTime, localTime);
      if (Globals.getConfigBoolean("zenlavio.factfinder.clockDiffDebug", false))
         System.out.println("MetricsStart ClockDiffCalculator: machine=" + this.getName() +  " minDiff=" + collectorFields.metricsStartClockDiffCalculator.getClockDifference() + " diffs={" + ArrayUtils.toString(collectorFields.metricsStartClockDiffCalculator.getDiffs()) + "}");
   }

   public void addMachineResourceDataPoint(IEventNode evt, long timeSeconds) {
      faultInCollectorFields();
      collectorFields.machineResourceMetric.addDataPoint(evt, timeSeconds);
      // Each resource data point also feeds the clock-difference calculator with the event's stop
      // time against the local tick time.
      collectorFields.machineResourceClockDiffCalculator.addDiff(MetricUtils.getStopTime(evt), timeSeconds);
      if (Globals.getConfigBoolean("zenlavio.factfinder.clockDiffDebug", false))
         System.out.println("MachineResource ClockDiffCalculator: machine=" + this.getName() +  " minDiff=" + collectorFields.machineResourceClockDiffCalculator.getClockDifference() + " diffs={" + ArrayUtils.toString(collectorFields.machineResourceClockDiffCalculator.getDiffs()) + "}");
   }

   public IRawMetric getMachineResourceMetric() {
      return (collectorFields == null) ? NullRawMetric.emptyMetric() : collectorFields.machineResourceMetric;
   }

   public void addVmDataPoint(IEventNode evt, long timeSeconds) {
      faultInVmFields();
      vmFields.vmResourceMetric.addDataPoint(evt, timeSeconds);
   }

   public IRawMetric getVmMetric() {
      return (vmFields == null) ? NullRawMetric.emptyMetric() : vmFields.vmResourceMetric;
   }
   
   public IMetric getNetworkRollupMetric() {
      // Combines client-side read wait, server response and server read wait, with a proxy of this
      // machine as the metric source.
      return new NetworkRollupMetric(
            getReadWaitMetric(),
            getServerResponseMetric(),
            getServerReadWaitMetric(),
            new ProxyMetricSource(this));
   }
   
   public IMetric getServerResponseMetric() {
      return getServerResponseMetric(true);
   }
   
   public IMetric getAverageResponseTimeToClientsMetric() {
      return getAverageResponseTimeToClientsMetric(true);
   }
   
   public IMetric getAverageResponseTimeToClientsMetric(boolean includeNonTransaction) {
      // Built from server response time and server read wait over the inbound links.
      return new ArtToClientsMetric(getServerResponseMetric(includeNonTransaction), getServerReadWaitMetric());
   }

   public IMetric getAverageResponseTimeFromServersMetric() {
      return new ArtMetric(getReadWaitMetric());
   }

   public IMetric getHostSystemMetric() {
      return ((vmFields == null) || (vmFields.hostSystem == null)) ? null : vmFields.hostSystem.getResourceMetric();
   }

   public boolean hasCompositeLink() {
      return hasInCompositeLink() || hasOutCompositeLink();
   }
   
   public boolean hasInCompositeLink() {
      if (boundPortFields != null) {
         for (BoundPort boundPort : boundPortFields.allBoundPorts) {
            if (!boundPort.getInCompositeLinks().isEmpty())
               return true;
         }
      }
      return false;
   }

   public String getVirtualMachineType() {
      IEventNode event = getLastIpInfo();
      if (event == null)
         return null;
      // Comes from the last IpInfo event; null when no such event exists or the field is absent.
      String vmType = event.getStringData("VirtualMachineType");
      return vmType;
   }
   
   public Set<VmType> getVmTypes() {
      // There should be only one but we can handle multiples
      HashSet<VmType> vmTypes = new HashSet<VmType>(1);
      String vmType = getVirtualMachineType();
      if (!StringUtils.isEmpty(vmType)) {
         // Matches by substring, so a type string that contains several VmType names yields
         // several types.
         for (VmType type : VmType.values()) {
            if (vmType.contains(type.toString()))
               vmTypes.add(type);
         }
      }
      return vmTypes;
   }

   public boolean isVMwareHost() {
      for (VmType vmType : getVmTypes()) {
         if (vmType == VmType.vmware)
            return true;
      }
      return false;
   }

   public void markIncompleteInfo() {
      faultInCollectorFields();
      collectorFields.incompleteInfo = true;
   }
   
   public boolean hasIncompleteInfo() {
      return (collectorFields != null) && collectorFields.incompleteInfo;
   }

   public CPUSpeed getCpuSpeed() {
      // Needs a MachineConfiguration event, but unlike the memory and CPU-count getters it does
      // not check that the key is present.
      IEventNode event = getLastMachineConfig();
      if (event == null)
         return null;
      int mhz = event.getIntData("CPUSpeed");
      boolean isEstimate = event.getBooleanData("CPUSpeedIsEstimate");
      return new CPUSpeed(mhz, isEstimate);
   }

   public Integer getTotalPhysicalMemory() {
      IEventNode event = getLastMachineConfig();
      // Returns null instead of a default when the event or the key is missing, so callers can
      // tell "unknown" from a value.
      if (event == null || !event.containsKey("TotalPhysicalMemory"))
         return null;
      int physicalMemory = event.getIntData("TotalPhysicalMemory");
      return physicalMemory;
   }

   public Integer getTotalCPUs() {
      IEventNode event = getLastMachineConfig();
      if (event == null || !event.containsKey("TotalCPUs"))
         return null;
      int cpuCount = event.getIntData("TotalCPUs");
      return cpuCount;
   }
   
   // Used for VMWare tracking
   public void setVMwareEvent(IEventNode found, Set<IPv4> vmIPs, String dataCenter) {
      faultInVmFields();
      vmFields.vmEvent = found;
      vmFields.vmIPv4s = vmIPs;
      vmFields.dataCenterName = dataCenter;
   }
   
   public String getDataCenterName() {
      return (vmFields == null) ? null : vmFields.dataCenterName;
   }
   
   public String getCollectorVersion() {
      IEventNode event = getLastMachineConfig();
      return (event == null) ? null : event.getStringData("CollectorVersion");
   }

   public boolean isCollectorVersionAtLeast(String expectedVersion) {
      // A null expected version always passes. A missing or malformed collector version fails. A
      // malformed expected version throws. Otherwise "4.2" against "4.1" compares greater and
      // passes.
      if (expectedVersion == null)
         return true;
      String version = getCollectorVersion();
      if (version == null)
         return false;
      if (!VersionUtils.MajorMinorVersionRegex.matcher(version).matches())
         return false;
      if (!VersionUtils.MajorMinorVersionRegex.matcher(expectedVersion).matches())
         throw new IllegalStateException("Invalid expected collector version string: " + expectedVersion);
      
      int comp = VersionUtils.compareMajorMinorVersions(version, expectedVersion);
      return (comp >= 0);
   }

   public String getCollectorRevision() {
      IEventNode event = getLastMachineConfig();
      return (event == null) ? null : event.getStringData("CollectorRevision");
   }
   
   public Date getLastRebootTime() {
      IEventNode event = getLastMachineConfig();
      return (event == null) ? null : new Date(event.getDateData("LastRebootTime"));
   }
   
   private IEventNode getLastMachineConfig() {
      return getLastEventOfType("MachineConfiguration");
   }

   private IEventNode getLastIpInfo() {
      return getLastEventOfType("IpInfo");
   }

   public void setOperatingSystemVersion(String osVersion, boolean is64Bit) {
      faultInCollectorFields();
      collectorFields.operatingSystem = new OperatingSystem(osVersion, is64Bit);
   }
   
   public OperatingSystem getOperatingSystem() {
      if ((collectorFields != null) && (collectorFields.operatingSystem != null))
         return collectorFields.operatingSystem;
      return UnknownOperatingSystem;
   }
   
   public String getOperatingSystemVersion() {
      return getOperatingSystem().getFullName();
   }

   public String getShortOperatingSystemVersionOrNull() {
      return getOperatingSystem().getOperatingSystemType().getShortName();
   }
   
   public String getShortOperatingSystemVersion() {
      // Falls back to the text "OS" when the OS type has no short name.
      String OSVersionString = getShortOperatingSystemVersionOrNull();
      if (OSVersionString == null)
         OSVersionString = "OS";
      return OSVersionString;
   }

   public String getAbbrvOperatingSystemVersion() {
      return getOperatingSystem().getOperatingSystemType().getAbbrvName();
   }

   public String getFullOperatingSystemVersion() {
      return getOperatingSystem().getFullNameWithBitness();
   }
   
   public boolean isDefinitelyWindows() {
      return (getOperatingSystem().getOperatingSystemType() == OperatingSystem.OperatingSystemType.WINDOWS);
   }

   public boolean isServiceNameUnique(String serviceName) {
      // Precondition for the service-name methods: the collector bundle must already exist,
      // because none of them creates it.
      Set<Process> processes = collectorFields.serviceNameToProcesses.get(serviceName);
      return (processes != null) && (processes.size() == 1);
   }

   public void addServiceNameMapping(ProcessPool process, String serviceName) {
      Set<Process> processes = collectorFields.serviceNameToProcesses.get(serviceName);
      if (processes == null) {
         processes = new HashSet<Process>(3);
         collectorFields.serviceNameToProcesses.put(serviceName, processes);
      }
      processes.add(process);
   }

   public void removeServiceNameMapping(ProcessPool process, String serviceName) {
      Set<Process> processes = collectorFields.serviceNameToProcesses.get(serviceName);
      if (processes != null) {
         // A set left empty is removed, so isServiceNameUnique sees null for the name.
         processes.remove(process);
         if (processes.size() == 0)
            collectorFields.serviceNameToProcesses.remove(serviceName);
      }
   }
   
   public Set<String> getAllGroupNames() {
      HashSet<String> names = new HashSet<String>();
      for (ProcessGroup group : getGroups())
         names.add(group.getName());
      return names;
   }

   public Map<String, Object> getOsInfoMap() {
      Map<String, Object> keyFieldsMap = new HashMap<String, Object>();
      keyFieldsMap.put(OsDnsNamesKey, getDNSNames());
      keyFieldsMap.put(OsV4IpsKey, getIPv4sWithSharedStrings());
      // Only values that are known are added; VM type and collector version are added only if the
      // agent connected in recent memory, with "Not a VM" standing in for a null type.
      Integer totalCPUs = getTotalCPUs();
      if (totalCPUs != null)
         keyFieldsMap.put(OsNumCpusKey, totalCPUs.toString());
      if (getCpuSpeed() != null)
         keyFieldsMap.put(OsCpuSpeedKey, getCpuSpeed().toString());
      Integer totalPhysicalMemory = getTotalPhysicalMemory();
      if (totalPhysicalMemory != null)
         keyFieldsMap.put(OsMemoryKey, totalPhysicalMemory + " MB");
      String fullOsVersion = getFullOperatingSystemVersion();
      if (fullOsVersion != null)
         keyFieldsMap.put(OsOsVersionKey, fullOsVersion);
      if (getLastRebootTime() != null)
         keyFieldsMap.put(OsLastRebootKey, getLastRebootTime().toString());
      String clockDiffText = getClockDifferenceString();
      if (clockDiffText != null)
         keyFieldsMap.put(OsClockDifferenceKey, clockDiffText);
      if (hasAgentConnectedInRecentMemory()) {
         String vmType = getVirtualMachineType();
         keyFieldsMap.put(Machine.OsVmTypeKey, vmType == null ? "Not a VM" : vmType);
      }
      if (hasAgentConnectedInRecentMemory())
         keyFieldsMap.put(OsCollectorVersion, getCollectorVersion() + " " + getCollectorRevision());
      return keyFieldsMap;
   }

   public Map<String, Object> getVmInfoMap() {
      Map<String, Object> vmFieldsMap = new HashMap<String, Object>();
      // Filled only when there is detailed VM data and a VMware event has been recorded; otherwise
      // the map is empty.
      if (hasDetailedVmData() && (vmFields.vmEvent != null)) {
         vmFieldsMap.put(VmVmNameKey, getVMName());
         if (vmFields.vmIPv4s != null)
            vmFieldsMap.put(VmIpAddressKey, vmFields.vmIPv4s);
         IEventNode e = vmFields.vmEvent;
         vmFieldsMap.put(VmDnsNameKey, e.getStringData("GuestHostName"));
         vmFieldsMap.put(VmResourcePoolKey, e.getStringData("ResourcePoolName"));
         vmFieldsMap.put(VmNetworksKey, e.getStringData("NetworkName"));
         vmFieldsMap.put(VmDatastoresKey, e.getStringData("DatastoreName"));
         vmFieldsMap.put(VmCpuAffinitiesKey, e.getStringData("Affinity"));
         vmFieldsMap.put(VmVirtualCpusKey, Integer.toString(e.getIntData("TotalCPUs")));
         // Limits go through getLimitedField to show -1 as "No Limit"; reservations and sizes are
         // printed as they are, with a unit.
         vmFieldsMap.put(VmCpuLimitKey, getLimitedField(e.getLongData("CpuLimit"), " MHz"));
         vmFieldsMap.put(VmCpuReservationKey, e.getLongData("CpuReservation") + " MHz");
         vmFieldsMap.put(VmMemLimitKey, getLimitedField(e.getLongData("MemLimit"), " MB"));
         vmFieldsMap.put(VmMemReservationKey, e.getLongData("MemReservation") + " MB");
         vmFieldsMap.put(VmMemSizeKey, e.getIntData("MemSize") + " MB");
      }
      return vmFieldsMap;
   }

   public Map<String, Object> getHostInfoMap() {
      Map<String, Object> hostFieldsMap = new HashMap<String, Object>();
      // The host name and data center are added even when they are null; the CPU and memory
      // figures need a host system.
      if (hasDetailedVmData()) {
         hostFieldsMap.put(HostNameKey, getHostSystemName());
         hostFieldsMap.put(HostDataCenterKey, getDataCenterName());
         HostSystem host = getHostSystem();
         if (host != null) {
            hostFieldsMap.put(HostNumCpuCoresKey, host.getNumCPUCores() + "");
            hostFieldsMap.put(HostCpuMhzKey, host.getMHz() + " MHz");
            hostFieldsMap.put(HostMemSizeKey, host.getMemSize() + " MB");
         }
      }
      return hostFieldsMap;
   }
   
   private static String getLimitedField(long value, String suffix) {
      // For example, -1 gives "No Limit" and 2000 with " MHz" gives "2000 MHz".
      if (value == -1)
         return "No Limit";
      return (value + suffix);
   }

   public String getComputerName() {
      return (collectorFields == null) ? null : collectorFields.computerName;
   }
   
   public void setComputerName(String computerName) {
      faultInCollectorFields();
      // Setting the current value again is a no-op; a real change can alter getName, so dependent
      // rules are re-marked dirty.
      if (StringUtils.equals(computerName, collectorFields.computerName))
         return;
      collectorFields.computerName = computerName;
      if (RulesEngine.getRulesEngine().hasAnyMachineNamePredicates())
         this.markProcessesDirty();
   }
   
   public String getMachineID() {
      return (collectorFields == null) ? null : collectorFields.machineID;
   }
   
   public void setMachineID(String machineID) {
      faultInCollectorFields();
      if (StringUtils.equals(machineID, collectorFields.machineID))
         return;
      
      // The previous ID's graph mapping is removed before the new one is added. Null and empty IDs
      // are both stored as null with a warning and are not registered with the graph.
      collectorFields.allMachineIDs.add(machineID);
      
      // Remove any previous ID mapping
      if (collectorFields.machineID != null)
         modelGraph.removeMachineID(collectorFields.machineID);
      
      if (machineID == null) {
         Globals.Log.warn("Machine " + this + " setting ID to null");
         collectorFields.machineID = null;
      } else if (machineID.isEmpty()) {
         Globals.Log.warn("Machine " + this + " setting ID to empty string");
         collectorFields.machineID = null;
      } else {
         collectorFields.machineID = machineID;
         modelGraph.addMachineID(machineID, this);
      }
   }
   
   public Set<String> getAllMachineIDs() {
      return (collectorFields == null) ? BlueCollections.EMPTY_SET : BlueCollections.unmodifiableSet(collectorFields.allMachineIDs);
   }
   
   public String getDurableID() {
      // The machine ID is exposed as durable only once setDurableIdentity(true) has been called.
      return hasDurableIdentity() ? getMachineID() : null;
   }
   
   public boolean hasDurableIdentity() {
      return (collectorFields != null) && collectorFields.hasDurableIdentity;
   }
   
   public void setDurableIdentity(boolean durable) {
      // Precondition: the collector bundle must already exist.
      collectorFields.hasDurableIdentity = durable;
   }

   public StorageResource findStorageResource(String name) {
      return (collectorFields == null) ? null : collectorFields.resourceNameToStorage.get(name);
   }

   public StorageResource createStorageResource(boolean isVolume, String volumeName, String diskName) {
      // Only picks the subclass: a filesystem volume by volume name or a disk by disk name. This
      // method does not call addStorageResource.
      return isVolume ? new StorageResourceFs(this, volumeName) : new StorageResourceDisk(this, diskName);
   }

   public void addStorageResource(StorageResource resource) {
      faultInCollectorFields();
      // Keyed by resource name, so adding a resource with an existing name replaces the old entry.
      collectorFields.resourceNameToStorage.put(resource.getResourceName(), resource);
   }

   public void removeStorageResource(StorageResource resource) {
      collectorFields.resourceNameToStorage.remove(resource.getResourceName());
   }

   public TreeMap<String, StorageResource> getStorageResourceMap() {
      // Returns a fresh copy sorted by name, so changing it does not affect the machine.
      return (collectorFields == null) ? new TreeMap<String, StorageResource>() : new TreeMap<String, StorageResource>(collectorFields.resourceNameToStorage);
   }

   public Set<StorageResource> getStorageResources() {
      return (collectorFields == null) ? new HashSet<StorageResource>() : new HashSet<StorageResource>(collectorFields.resourceNameToStorage.values());
   }
   
   public Set<BoundPort> getAllBoundPorts() {
      return (boundPortFields == null) ? BlueCollections.EMPTY_SET : BlueCollections.unmodifiableSet(boundPortFields.allBoundPorts);
   }
   
   public BoundPort createOrReanimateBoundPort(IpPort ipPort, Process proc) {
      faultInBoundPortFields();
      
      // Try to pick out the current one for this binding Process
      for (BoundPort existing : boundPortFields.activeBoundPorts.getOrEmpty(ipPort.getPort())) {
         if (existing.getIpPort().equals(ipPort)) {
            if ((existing.getBindingProcess() == proc) && existing.isCurrentlyBound()) {
               // Same binding process and still bound, so reuse it
               return existing;
            } else {
               // This one needs to be deactivated
               this.deactivateBoundPort(existing);
               break;
            }
         }
      }
      
      // Nothing active.  Try reanimating one that matches this binding process
      for (BoundPort inactive : boundPortFields.inactiveButEligibleBoundPortsByPort.getOrEmpty(ipPort.getPort())) {
         if ((inactive.getBindingProcess() == proc) && inactive.getIpPort().equals(ipPort) && inactive.isCurrentlyBound()) {
            // This one is a good one to revive!  But don't count it as 2 separate now-bound ports on the Machine
            this.activateBoundPort(inactive);
            return inactive;
         }
      }
      
      // Step three constructs a new BoundPort; createBoundPort only constructs, so bookkeeping
      // here happens only when addBoundPort is called for it.
      return createBoundPort(ipPort, proc);
   }

   public BoundPort createBoundPort(IpPort ipPort, Process proc) {
      return new BoundPort(ipPort, proc);
   }
   
   public void addBoundPort(BoundPort toAdd) {
      faultInBoundPortFields();
      // Registers the port, makes it active and bumps the per-port count; the count is what
      // hasServerPort reads.
      boundPortFields.allBoundPorts.add(toAdd);
      this.activateBoundPort(toAdd);
      
      // Manage the bounding port count
      this.incrementBoundPortsCountByPort(toAdd.getPort());
   }
   
   private void activateBoundPort(BoundPort toActivate) {
      putBoundPortInSet(boundPortFields.activeBoundPorts, toActivate);
      takeBoundPortFromSet(boundPortFields.inactiveButEligibleBoundPortsByPort, toActivate);
   }
   
   private void putBoundPortInSet(IntMapToList<BoundPort> portSet, BoundPort toPut) {
      portSet.add(toPut.getPort(), toPut);
   }
   
   private void takeBoundPortFromSet(IntMapToList<BoundPort> portSet, BoundPort toRemove) {
      portSet.remove(toRemove.getPort(), toRemove);
   }

   public void removeBoundPort(BoundPort toRemove) {
      // The order matters: deactivation may move an eligible port into the inactive map, so the
      // port is taken out of that map afterwards, leaving it in neither. A warning is logged if it
      // was already gone from allBoundPorts.
      this.deactivateBoundPort(toRemove);
      this.decrementBoundPortsCountByPort(toRemove.getPort());
      takeBoundPortFromSet(boundPortFields.inactiveButEligibleBoundPortsByPort, toRemove);
      
      if (!boundPortFields.allBoundPorts.remove(toRemove))
         Globals.Log.warn("BoundPort " + toRemove.getName() + " was already removed from " + this.getName());
   }
   
   private void incrementBoundPortsCountByPort(int port) {
      // Increments an existing count, or inserts 1 for a new port number.
      boundPortFields.boundPortCountByPort.adjustOrPutValue(port, 1, 1);
   }
   
   private void decrementBoundPortsCountByPort(int port) {
      // adjustValue returns false when the port has no count; the key is dropped once its count
      // reaches zero.
      if (boundPortFields.boundPortCountByPort.adjustValue(port, -1) && (boundPortFields.boundPortCountByPort.get(port) == 0)) {
         boundPortFields.boundPortCountByPort.remove(port);
      }
   }
   
   public boolean hasServerPort(int port) {
      return (boundPortFields != null) && boundPortFields.boundPortCountByPort.containsKey(port);
   }

   /** Remove the given BoundPort from our active set */
   public void deactivateBoundPort(BoundPort deactivate) {
      // Precondition: boundPortFields must exist, because this dereferences it without a check.
      takeBoundPortFromSet(boundPortFields.activeBoundPorts, deactivate);
      
      // If eligible for reactivation, put it in the inactive eligible set
      if (deactivate.isEligibleForReactivation())
         putBoundPortInSet(boundPortFields.inactiveButEligibleBoundPortsByPort, deactivate);
   }
   
   public void markPortUnbound(BoundPort unbound) {
      // Only stops the port from being revived; its membership in the active map is not changed.
      takeBoundPortFromSet(boundPortFields.inactiveButEligibleBoundPortsByPort, unbound);
   }
   
   /**
    * Gets the best known exact matching BoundPort from our active set, creating a placeholder if necessary.
    */
   public BoundPort faultInExactBoundPort(IpPort target) {
      return faultInBoundPort(target, true);
   }
   
   /**
    * Gets the best known BoundPort for this IpPort, creating a placeholder if necessary
    */
   public BoundPort faultInBoundPort(IpPort ipPort, boolean lookForExactMatchOnly) {
      // Lookup order: an active exact match, or (when not exact-only) a zone match, with
      // placeholders accepted; then an inactive placeholder for this exact IpPort, revived;
      // otherwise a new placeholder server process is created and its placeholder port returned.
      faultInBoundPortFields(); // must have something!
      
      // Find the best-matching active BoundPort
      BoundPort existing = findActiveBoundPort(ipPort, lookForExactMatchOnly, true);
      if (existing != null)
         return existing;
      
      // Nothing active.  Try reanimating a PlaceholderBoundPort that's just not bound at the moment
      existing = this.findAndReuseInactivePlaceholderBoundPort(ipPort);
      if (existing != null) {
         this.activateBoundPort(existing);
         return existing;
      }
      
      return this.createPlaceholderServer(ipPort).getPlaceholderBoundPort();
   }
   
   protected PlaceholderServerProcess createPlaceholderServer(IpPort ipPort) {
      return new PlaceholderServerProcess(this, ipPort);
   }
   
   public Set<BoundPort> getAllActiveBoundPorts() {
      return (boundPortFields == null) ? BlueCollections.EMPTY_SET : BlueCollections.unmodifiableSet(boundPortFields.activeBoundPorts.getAllValues());
   }

   /** Finds the active BoundPort that exactly matches the given IpPort */
   public BoundPort findExactActiveBoundPort(IpPort ipPort) {
      return findActiveBoundPort(ipPort, true, true);
   }
   
   /** Finds the active BoundPort that looks most likely to be where this protocol is trying to go */
   public BoundPort findAnyActiveBoundPort(IpPort ipPort) {
      return findActiveBoundPort(ipPort, false, true);
   }
   
   /** Find exact match for the given port on this machine, skipping placeholder server mode Processes */
   public BoundPort findExactNonPlaceholderActiveBoundPort(IpPort target) {
      return findActiveBoundPort(target, true, false);
   }
   
   /** Finds the active BoundPort that looks most likely to be where this protocol is trying to go */
   private BoundPort findActiveBoundPort(IpPort ipPort, boolean requireExact, boolean acceptPlaceholders) {
      if (boundPortFields == null)
         return null;
      
      // Only ports with the same port number are considered; null means none are active for it.
      List<BoundPort> allBindings = boundPortFields.activeBoundPorts.getOrNull(ipPort.getPort());
      if (allBindings == null)
         return null;
      
      // First, search for an exact match
      for (int i = 0; i < allBindings.size(); i++) {
         BoundPort bp = allBindings.get(i);
         if (!acceptPlaceholders && bp.isPlaceholder())
            continue;
         if (bp.getIpPort().equals(ipPort))
            return bp;
      }
      
      if (requireExact)
         return null;
      
      // Look for a match to the zone of this IP
      for (int i = 0; i < allBindings.size(); i++) {
         BoundPort bp = allBindings.get(i);
         if (!acceptPlaceholders && bp.isPlaceholder())
            continue;
         if (bp.getIpPort().matches(ipPort, this.getActiveIP4sForZone(bp.getIpPort().getZoneId())))
            return bp;
      }
      
      return null;
   }
   
   /** Searches the inactive but eligible BoundPorts for a placeholder exactly matching this IpPort (doesn't remove it) */
   private BoundPort findAndReuseInactivePlaceholderBoundPort(IpPort ipPort) {
      if (boundPortFields == null)
         return null;
      
      // Search for an exact match
      List<BoundPort> allBindings = boundPortFields.inactiveButEligibleBoundPortsByPort.getOrNull(ipPort.getPort());
      if (allBindings == null)
         return null;
      
      for (BoundPort bp : allBindings) {
         if (bp.isPlaceholder() && bp.getIpPort().equals(ipPort))
            return bp;
      }
      
      return null;
   }
   
   /** Searches the active BoundPorts for this port and deactivates the matching placeholders and no longer bound ones */
   public void deactivatePlaceholderAndPreviouslyBoundPorts(IpPort phIpPort) {
      if (boundPortFields == null)
         return;
      List<BoundPort> potentials = boundPortFields.activeBoundPorts.getOrNull(phIpPort.getPort());
      if (potentials == null)
         return;
      // A copied array is iterated because deactivateBoundPort removes entries from the active
      // list. Matching uses the IPs of the target IpPort's zone, and a port is deactivated if it
      // is a placeholder or no longer bound.
      for (BoundPort bp : potentials.toArray(new BoundPort[potentials.size()])) {
         if (phIpPort.matches(bp.getIpPort(), this.getActiveIP4sForZone(phIpPort.getZoneId())) && (bp.isPlaceholder() || !bp.isCurrentlyBound())) {
            deactivateBoundPort(bp);
         }
      }
   }
   
   protected Object writeReplace() throws ObjectStreamException {
      // A Java serialization hook. When the graph does not ask for the full machine, a detached
      // proxy is written that carries only IPs, DNS names, the computer name and the machine ID.
      if (modelGraph.shouldSerializeMachine(this))
         return this;
      
      // Record minimal deets
      Machine proxy = new Machine(this.modelGraph, false);
      proxy.IPv4s.addAll(this.IPv4s);
      proxy.DNSNames.addAll(this.DNSNames);
      if (collectorFields != null) {
         proxy.faultInCollectorFields();
         proxy.collectorFields.computerName = this.collectorFields.computerName;
         proxy.collectorFields.machineID = this.collectorFields.machineID;
      }
      return proxy;
   }
   
   public void serializeToEvents(final long time, final ZenlaVioEventListener out) {
      // Nothing is emitted unless the agent is connected; the bundle uses the current agent
      // session ID and the given time.
      if (!isAgentConnected())
         return;
      
      EventBundle bundle = new EventBundle(collectorFields.agentSessionId, time);
      
      bundle.addEvent(getLastEventOfType("IpInfo"));
      IEventNode machineConfig = getLastMachineConfig();
      if (machineConfig != null)
         bundle.addEvent(machineConfig);
      
      // Agent license status event
      {
         EventNode licenseEvent = new EventNode();
         licenseEvent.addStringData("Type", this.isAgentFullVolume() ? "AgentLicensed" : "AgentUnlicensed");
         bundle.addEvent(licenseEvent);
      }
      
      // A non-full-volume agent gets only the address, configuration and license events.
      if (!this.isAgentFullVolume()) {
         out.eventsHappened(bundle);
         return;
      }
      
      if (getLastEventOfType("ZoneInfo") != null)
         bundle.addEvent(getLastEventOfType("ZoneInfo"));
      if (getLastEventOfType("StorageInfo") != null)
         bundle.addEvent(getLastEventOfType("StorageInfo"));

      if (this.hasIncompleteInfo()) {
         // Don't create full event just for this small status bit
         EventNode incompleteEvt = new EventNode();
         incompleteEvt.addStringData("Type", "IncompleteInfo");
         bundle.addEvent(incompleteEvt);
      }
      
      if (collectorFields.traceSessionId != null) {
         IEventNode traceStartEvt = AgentUtils.makeTraceSessionStarted(collectorFields.traceSessionId);
         bundle.addEvent(traceStartEvt);
      }
      
      // The machine bundle is sent before any per-process or bound-port events, so readers see the
      // machine events first.
      out.eventsHappened(bundle);
      
      // Only pools that are not faded are serialized; returning true keeps the Trove iteration
      // going over every value.
      collectorFields.pidToProcess.forEachValue(new TObjectProcedure<ProcessPool>() {
         public boolean execute(ProcessPool pool) {
            if (!pool.isFaded())
               pool.serializeToEvents(time, out);
            return true;
         }
      });
      
      for (BoundPort boundPort : getAllActiveBoundPorts())
         boundPort.serializeToEvents(time, out);
   }

   public boolean hasOutCompositeLink() {
      for (Process p : processes)
         if (p.hasOutCompositeLinks())
            return true;
      return false;
   }
   
   public boolean isAssociatedWithApp(Application app) {
      return app.getAppContents().contains(this);
   }

   public boolean isAssociatedWithAppRightward(Application app) {
      return isAssociatedWithApp(app) &&
             app.getAppContents().isToTheRight(this);
   }

   public MetricFieldsFinder getMetricsFinder() {
      return new MachineMetricFieldsFinder(createMachineMatchingPolicy());
   }

   public MetricDisplayInformation[] getPossibleAlertFields() {
      if (hasAgentBeenFullVolumeInRecentMemory()) {
         // Alert fields exist only for agents that were full volume in recent memory; VMs with
         // detailed data get the VM-specific set, and all other machines get null.
         MetricDisplayInformation[] fields = hasDetailedVmData() ? MetricAlertRule.TypesForVirtualMachines : MetricAlertRule.TypesForMachines;
         return fields;
      }
      return null;
   }

   public boolean isReportable() {
      return true;
   }
   
   private Set<Process> getDirtyProcesses() {
      if (dirtyProcesses == null)
         dirtyProcesses = new HashSet<Process>();
      return dirtyProcesses;
   }
   
   public Zone getOrCreateZone(int zoneId) {
      faultInCollectorFields();
      // Only active zones are looked up, so after a zone is deactivated the same id creates a new
      // Zone, and the old one stays in allZones.
      Zone zone = collectorFields.activeZones.get(zoneId);
      if (zone == null) {
         zone = new Zone(this, zoneId);
         collectorFields.allZones.add(zone);
         collectorFields.activeZones.put(zoneId, zone);
      }
      return zone;
   }

   public Zone findActiveZone(int zoneId) {
      // A zone id of -1 returns null quietly; an unknown id logs a warning and also returns null.
      if ((collectorFields == null) || (zoneId == -1))
         return null;
      Zone zone = collectorFields.activeZones.get(zoneId);
      if (zone == null)
         Globals.Log.warn("Could not find zone ID " + zoneId + " on " + this.getName());
      return zone;
   }
   
   public Set<IPv4> getActiveIP4sForZone(int zoneId) {
      // A zone id of -1 means all of the machine's IPv4s; an unknown zone yields an empty set.
      if (zoneId == -1)
         return this.getIPv4s();
      Zone zone = findActiveZone(zoneId);
      return (zone == null) ? BlueCollections.EMPTY_SET : zone.getIPs();
   }

   public Set<Zone> getAllZones() {
      return (collectorFields == null) ? BlueCollections.EMPTY_SET : BlueCollections.unmodifiableSet(collectorFields.allZones);
   }
   
   public Set<Integer> getActiveZoneIds() {
      return (collectorFields == null) ? BlueCollections.EMPTY_SET : BlueCollections.unmodifiableSet(collectorFields.activeZones.keySet());
   }
   
   public int getActiveZoneCount() {
      return getActiveZoneIds().size();
   }
   
   public void markZoneInactive(int zoneId) {
      faultInCollectorFields();
      // Precondition: the zone id must be active, because the map lookup result is dereferenced
      // directly.
      collectorFields.activeZones.get(zoneId).markInactive();
   }
   
   public void deactivateZone(Zone zone) {
      // The zone is removed only if the map still holds this same Zone object; otherwise a warning
      // is logged. It stays in allZones until removeZone is called.
      Zone found = collectorFields.activeZones.get(zone.getZoneId());
      if (found == null)
         Globals.Log.warn("Double-deactivated zone? " + zone.getLongString());
      else if (found == zone)
         collectorFields.activeZones.remove(zone.getZoneId());
      else
         Globals.Log.warn("Tried to deactivate the wrong zone? " + zone.getLongString() + ", " + found.getLongString());
   }
   
   void removeZone(Zone deleteMe) {
      collectorFields.allZones.remove(deleteMe);
   }
   
   public Zone.ZoneType getZoneType() {
      if (getOperatingSystem().getOperatingSystemType() == OperatingSystem.OperatingSystemType.AIX)
         return Zone.ZoneType.AIX_WPAR;
      if (getOperatingSystem().getOperatingSystemType() == OperatingSystem.OperatingSystemType.SOLARIS)
         return Zone.ZoneType.SOLARIS_ZONE;
      return Zone.ZoneType.DEFAULT;
   }
   
   public String getZoneCountString() {
      // For example, 2 active zones gives "2 " plus the short name plus "s", while 0 or 1 zones
      // gives no plural.
      return getActiveZoneCount() + " " + getZoneType().getShortName() + (getActiveZoneCount() > 1 ? "s" : "");
   }
   
   public void traceSessionStarted(UUID traceSessionId) {
      // Precondition for both trace-session methods: the collector bundle must exist. Stopping
      // clears the stored session whatever ID is passed in.
      collectorFields.traceSessionId = traceSessionId;
   }
   
   public void traceSessionStopped(UUID traceSessionId) {
      collectorFields.traceSessionId = null;
   }
   
   public UUID getTraceSessionId() {
      return (collectorFields == null) ? null : collectorFields.traceSessionId;
   }
   
   public boolean canBeTraced() {
      return canBeTraced(modelGraph.isLive());
   }
   
   public boolean canBeTraced(boolean isLive) {
      // Tracing needs a live graph and a connected, full-volume agent.
      return isLive && this.isAgentConnected() && this.isAgentFullVolume();
   }
   
   public boolean isBeingTraced() {
      for (TraceMetadataScraper.TraceMetadata meta : ClientTraceMetadata.getCurrentCopy()) {
         // A machine with no session ID never matches, because the metadata's agent ID is compared
         // with null.
         if (meta.agentId.equals(getAgentSessionId()) && meta.isInProgress())
            return true;
      }
      return false;
   }

   // Non-static inner class; its instances are plain result holders filled by
   // checkAvailableTraceData.
   public class TraceDataAvailability {
      public boolean hasAutoTraceData;
      public boolean hasFullTraceData; // traces from trace sessions
   }

   public TraceDataAvailability checkAvailableTraceData() {
      TraceDataAvailability data = new TraceDataAvailability();
      // Scans the server request managers of each process pool and the managers on client-created
      // outbound links, returning early once both flags are true.
      for (Process p : processes) {
         if (p instanceof ProcessPool) {
            for (RequestMetricManager mgr : ((ProcessPool) p).getAllServerRequestMetricManagers()) {
               if (mgr.hasAutoTraceData())
                  data.hasAutoTraceData = true;
               if (mgr.hasFullTraceSessionData())
                  data.hasFullTraceData = true;
               if (data.hasAutoTraceData && data.hasFullTraceData)
                  return data;
            }
         }
         for (CompositeLink link : p.getOutCompositeLinks()) {
            if (!(link instanceof ClientCreatedLink))
               continue;
            for (RequestMetricManager mgr : link.getRequestMetricManagers()) {
               if (mgr.hasAutoTraceData())
                  data.hasAutoTraceData = true;
               if (mgr.hasFullTraceSessionData())
                  data.hasFullTraceData = true;
               if (data.hasAutoTraceData && data.hasFullTraceData)
                  return data;
            }
         }
      }
      return data;
   }
   
   public boolean hasAnyKindOfTraceData() {
      TraceDataAvailability availability = checkAvailableTraceData();
      return availability.hasAutoTraceData || availability.hasFullTraceData;
   }
   
   public Set<Protocol> getAllRequestProtocols() {
      HashSet<Protocol> protocols = new HashSet<Protocol>();
      for (Process process : getAllProcesses()) {
         // Only process pools contribute: their server protocols plus the client protocols of
         // their client-created outbound links.
         if (!(process instanceof ProcessPool))
            continue;
         ProcessPool pool = (ProcessPool) process;
         protocols.addAll(pool.getAllServerProtocols());
         for (CompositeLink link : pool.getOutCompositeLinks()) {
            if (link instanceof ClientCreatedLink)
               protocols.addAll(((ClientCreatedLink) link).getClientProtocols());
         }
      }
      return protocols;
   }
   
   public Set<String> getAllRequestProtocolNames() {
      TreeSet<String> names = new TreeSet<String>();
      for (Protocol prot : getAllRequestProtocols())
         names.add(prot.getRawProtocolName());
      return names;
   }
   
   protected IClockDiffCalculator getBestClockDiffCalculator() {
      // Calculators are preferred in the order ping reply, metrics start, machine resource, taking
      // the first with data; null means there is no estimate.
      if (collectorFields != null) {
         if (collectorFields.pingReplyClockDiffCalculator.hasData())
            return collectorFields.pingReplyClockDiffCalculator;
         else if (collectorFields.metricsStartClockDiffCalculator.hasData())
            return collectorFields.metricsStartClockDiffCalculator;
         else if (collectorFields.machineResourceClockDiffCalculator.hasData())
            return collectorFields.machineResourceClockDiffCalculator;
      }
      return null;
   }
   
   public Long getClockDifference() {
      IClockDiffCalculator calc = getBestClockDiffCalculator();
      return (calc == null) ? null : calc.getClockDifference();
   }
   
   public String getClockDifferenceString() {
      IClockDiffCalculator calc = getBestClockDiffCalculator();
      return (calc == null) ? null : calc.getClockDifferenceString();
   }
   
   public Long getClockDifferenceFromFFTimestamp(long timeSeconds) {
      IClockDiffCalculator calc = getBestClockDiffCalculator();
      return (calc == null) ? null : calc.getClockDifferenceFromFFTimestamp(timeSeconds);
   }
   
   public Long getClockDifferenceFromCollectorTimestamp(long timeSeconds) {
      IClockDiffCalculator calc = getBestClockDiffCalculator();
      return (calc == null) ? null : calc.getClockDifferenceFromCollectorTimestamp(timeSeconds);
   }
   
   public void encodeIdentifyingInformation(DataOutputStream dos) throws IOException {
      // Format: an int version, a UTF machine ID (empty when null), an int count, then each IPv4
      // as an int. The IPs are written in HashSet order, which is fine because the reader rebuilds
      // a set.
      dos.writeInt(IdentifyingInformationVersion);
      dos.writeUTF(BlueStringUtils.nonNull(getMachineID()));
      dos.writeInt(IPv4s.size());
      for (IPv4 ip : IPv4s)
         dos.writeInt(ip.getInt());
   }
   
   public Machine findByIdentifyingInformation(DataInputStream dis) throws IOException {
      return findByIdentifyingInformation(modelGraph, dis);
   }
   
   public static Machine findByIdentifyingInformation(ModelGraph modelGraph, DataInputStream dis) throws IOException {
      // The version is checked before anything else is read, so a stream written under another
      // format fails fast.
      int version = dis.readInt();
      if (version != IdentifyingInformationVersion)
         throw new IdentifyingInformationVersionException("Unexpected IdentifyingInformationVersion for Machine: " + version);
      
      String machineID = dis.readUTF();
      int numIps = dis.readInt();
      Set<IPv4> ips = new HashSet<IPv4>();
      for (int i = 0; i < numIps; i++)
         ips.add(IPv4.get(dis.readInt()));
      
      // Try by machine ID first
      Machine tmp = modelGraph.getMachineByID(machineID);
      if (isMachineMatch(tmp, machineID, ips))
         return tmp;
      
      // Try all by IP
      for (IPv4 ip : ips) {
         tmp = modelGraph.getMachineByIPv4(ip);
         if (isMachineMatch(tmp, machineID, ips))
            return tmp;
      }
         
      throw new IOException("Failed to locate Machine: " + machineID + ", " + ips);
   }
   
   private static boolean isMachineMatch(Machine machine, String machineID, Set<IPv4> ips) {
      // Null IDs compare as empty strings on both sides, which mirrors what
      // encodeIdentifyingInformation writes.
      return (machine != null) &&
             BlueStringUtils.nonNull(machine.getMachineID()).equals(machineID) &&
             ips.equals(machine.getIPv4s());
   }
   
   public String getClockDifferenceFullText() {
      String clockDiff = "Timestamps are based on the local time of " + this.getName();
      String clockDiffString = this.getClockDifferenceString();
      // The difference is appended unless the calculator's text contains "sync".
      if ((clockDiffString != null) && !clockDiffString.contains("sync"))
         clockDiff += ": Clock difference is " + clockDiffString;
      return clockDiff;
   }

   public Application faultInMachineListApplication() {
      ApplicationPolicy policy = makeMachineListPolicy();
      return modelGraph.getAppModel().findOrCreateApplication(policy);
   }

   public ApplicationPolicy makeMachineListPolicy() {
      return ApplicationPolicyBuilder.makeMachineListPolicy(this);
   }

   public byte[] getProtocolVersion() {
      return this.getModelGraph().getProtocolVersion(this.getAgentSessionId());
   }

   @Override
   public MetricField getMetricField(MetricDisplayInformation mdi) {
      return getMetricField(mdi, true);
   }
   
   public MetricField getMetricField(MetricDisplayInformation mdi, boolean includeNonTransaction) {
      // Each metric type is mapped to its source metric. Cpu and Memory prefer the machine
      // resource metric when it has data for that type and fall back to the VM metric. Any type
      // not listed, or a value that is not a MetricType, reaches the IllegalArgumentException.
      if (mdi instanceof MetricDisplayInformation.MetricType) {
         switch ((MetricDisplayInformation.MetricType) mdi) {
            case Cpu: case Memory:
               if (this.getMachineResourceMetric().hasData(mdi))
                  return new MetricField<IMetric>(this.getMachineResourceMetric(), mdi);
               else
                  return new MetricField<IMetric>(this.getVmMetric(), mdi);
            case BalloonMemory: case CpuReady:
               return new MetricField<IMetric>(this.getVmMetric(), mdi);
            case PendingReads: case PendingReadsBackEnd:
            case Stalls: case StallsBackEnd:
            case FailedConnections: case FailedConnectionsBackEnd:
               return new MetricField<IMetric>(this.getReadWaitMetric(), mdi);
            case NetworkIo: case TotalNetworkBytes:
            case PagesIn: case PagesOut:
               return new MetricField<IMetric>(this.getMachineResourceMetric(), mdi);
            case DiskQueue:
               return new MetricField<IMetric>(this.getStorageRollupMetric(), mdi);
            case AverageResponseTime: case AverageResponseTimeFrontEnd:
            case ResponseTime: case ResponseTimeFrontEnd:
            case MaxResponseTime: case MaxResponseTimeFrontEnd:
            case Load: case LoadFrontEnd:
               // Front-end response and load types read from response time to clients, honouring
               // includeNonTransaction; the back-end types below read from response time from
               // servers.
               return new MetricField<IMetric>(this.getAverageResponseTimeToClientsMetric(includeNonTransaction), mdi);
            case AverageResponseTimeBackEnd:
            case ResponseTimeBackEnd:
            case MaxResponseTimeBackEnd:
            case LoadBackEnd:
               return new MetricField<IMetric>(this.getAverageResponseTimeFromServersMetric(), mdi);
         }
      }
      throw new IllegalArgumentException("MetricType=" + mdi.toString());
   }

   public boolean isEmptyMachine() {
      // Counts only processes, so a machine that still has bound ports but no processes is
      // considered empty.
      return processes.isEmpty();
   }

   /** Returns this Machine and all Machines with a direct composite link to/from it */
   public Set<Machine> getAllNeighboringMachines() {
      Set<Machine> neighbors = new HashSet<Machine>();
      // The machine itself is always included, and the set removes repeats from links among the
      // same machines.
      neighbors.add(this);

      for (CompositeLink inLink : getInCompositeLinks())
         neighbors.add(inLink.getClientMachine());
      for (CompositeLink outLink : getOutCompositeLinks())
         neighbors.add(outLink.getServerMachine());

      return neighbors;
   }
   
   private void faultInBoundPortFields() {
      // Each fault-in helper creates its bundle only when it is missing, so repeated calls keep
      // existing data.
      if (boundPortFields == null)
         boundPortFields = new BoundPortFields();
   }
   
   private void faultInCollectorFields() {
      if (collectorFields == null)
         collectorFields = new CollectorFields();
   }
   
   private void faultInVmFields() {
      if (vmFields == null)
         vmFields = new VmFields();
   }

   public void addAllUsedRequestIds(TLongHashSet ids) {
      // Only pools contribute request IDs, and only when collector data exists.
      if (collectorFields != null) {
         for (ProcessPool pool : getAllProcessPools())
            pool.addAllUsedRequestIds(ids);
      }
   }
}
