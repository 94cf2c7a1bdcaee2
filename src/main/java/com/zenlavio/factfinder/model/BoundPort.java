package com.zenlavio.factfinder.model;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.data.TransportConstants;
import com.zenlavio.factfinder.model.application.AppType;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.ArtToClientsMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetricFinder;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.NullMetric;
import com.zenlavio.factfinder.model.metric.raw.data.LinkStateDataPointField;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.CollectionUtils;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.IPvX;
import com.zenlavio.util.IpPort;
import com.zenlavio.util.iterator.FilteringIterable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A BoundPort represents an IP address plus a port number which one or more
 * Processes are accepting on.
 */
public class BoundPort extends ModelElement
{
  /**
   * Changing this value makes previously serialized BoundPorts fail to deserialize.
   */
  public static final long serialVersionUID = -5544018439453031315L;


  /**
   * The Machine on which the BoundPort is located.
   */
  private final Machine machine;

  /**
   * The Process that bound this port, or null. It is set to null when that
   * process is removed via removeProcess().
   */
  private Process bindingProcess;

  /**
   * The best candidate among the binding process and the acceptors, as
   * ranked by EffectiveProcessComparator.
   */
  private Process effectiveProcess;

  /**
   * The numeric IP and port number of this BoundPort. Could include the
   * wildcard IP.
   */
  private final IpPort ipPort;

  /**
   * Processes that accept on this BoundPort. For a placeholder BoundPort this
   * holds only the binding process.
   */
  private final Set<Process> acceptors;

  /**
   * Set once markUnbound() has been called.
   */
  private boolean unbound;

  /**
   * ServerCreatedLinks created through this BoundPort, keyed by client IP.
   */
  private transient Map<IPvX, ServerCreatedLink> remoteIpToServerCreatedLinkMap =
      new HashMap<IPvX, ServerCreatedLink>(1);

  /**
   * Composite links connected into this BoundPort.
   */
  private transient HashSet<CompositeLink> inLinks = new HashSet<CompositeLink>(1);

  /**
   * True if this a placeholder BoundPort.
   */
  private final boolean isPlaceholder;

  /**
   * The Summary link state metric used to decide whether this port fades.
   */
  private final IRawMetric<LinkStateDataPointField> summaryLinkStateMetric;

  /**
   * Version of encoded identifying information.  Upgraded if encoding
   * format changes.
   */
  private static final int IdentifyingInformationVersion = 1;


  /**
   * Construct a BoundPort that is associated with a binding Process.
   */
  public BoundPort(IpPort ipPort, Process bindingProcess) {
    // The binding process goes to the private constructor only so a placeholder's acceptor
    // singleton can hold it. The private constructor does not set bindingProcess or
    // effectiveProcess, so they are assigned afterwards.
    this(ipPort, bindingProcess.getMachine(), bindingProcess.isPlaceholderProcess(),
        bindingProcess);
    this.bindingProcess = bindingProcess;
    this.effectiveProcess = bindingProcess;
    bindingProcess.addBoundPort(this);
  }

  /**
   * Construct a non-placeholder BoundPort on a given Machine with no
   * binding Process.
   */
  public BoundPort(IpPort ipPort, Machine machine) {
    this(ipPort, machine, false, null);
  }

  private BoundPort(IpPort ipPort, Machine machine, boolean isPlaceholder,
      Process bindingProcess)
  {
    if (ipPort == null) {
      throw new NullPointerException("ipPort");
    }
    this.ipPort = ipPort;
    this.machine = machine;
    this.isPlaceholder = isPlaceholder;
    // A placeholder's acceptors is an immutable singleton, so any add, remove or clear on it
    // throws. That is why addAcceptingProcess rejects placeholders and removeThyself skips the
    // clear.
    this.acceptors = isPlaceholder ? Collections.singleton(bindingProcess)
                                   : new HashSet<Process>(1);
    // Registration with the machine runs before summaryLinkStateMetric, bindingProcess and
    // effectiveProcess are assigned. Anything reached from addBoundPort sees them as null. The
    // machine must already be set, because getModelGraph at the next step goes through it; a null
    // machine throws here.
    machine.addBoundPort(this);
    summaryLinkStateMetric =
        getModelGraph().getMetricFactory().createRawMetric(LinkStateDataPointField.MyFieldTranslator,
            this);
  }


  /**
   * Getter
   * @return the binding Process, or null.
   */
  public Process getBindingProcess() {
    return bindingProcess;
  }

  /**
   * Add the composite link connecting to this BoundPort to the collection of
   * links that connect into this BoundPort.
   * @param compositeLink CompositeLink to add.
   */
  public void addCompositeLink(CompositeLink compositeLink) {
    inLinks.add(compositeLink);
  }

  /**
   * Remove the composite link connecting to this BoundPort.
   * @param compositeLink CompositeLink to remove.
   */
  public void removeCompositeLink(CompositeLink compositeLink) {
    inLinks.remove(compositeLink);
  }

  /**
   * Getter
   * @return unmodifiable view of the composite links connected to this
   * boundPort.
   */
  public Set<CompositeLink> getInCompositeLinks() {
    return BlueCollections.unmodifiableSet(inLinks);
  }

  /**
   * Getter
   * @return unmodifiable view of the Processes accepting on this port.
   */
  public Set<Process> getAcceptingProcesses() {
    return BlueCollections.unmodifiableSet(acceptors);
  }

  /**
   * Iterate over the acceptors that have this boundPort currently listed as
   * transactional.
   * @return Iterable in its properly filtered form.
   */
  public Iterable<Process> getTransactionalAcceptors() {
    // The filter is applied lazily at iteration time, against the acceptors as they are then.
    return new FilteringIterable<Process>(acceptors) {
      @Override
      protected boolean allow(Process process) {
        return process.hasTransactionalBoundPort(BoundPort.this);
      }
    };
  }

  /**
   * Exposure to the transactional acceptors filtered iterable.
   * @return boolean answer
   */
  public boolean hasTransactionalAcceptor() {
    // The loop returns on the first allowed process, so the filter stops as soon as one
    // transactional acceptor is found.
    for (@SuppressWarnings("unused") Process process :
            getTransactionalAcceptors())
    {
      return true;
    }
    return false;
  }

  /**
   * Convenience method looking in the acceptors collection for a given Process.
   * @param process Process to search for.
   * @return boolean result.
   */
  public boolean hasAcceptor(Process process) {
    return acceptors.contains(process);
  }

  /**
   * Create a string listing the involved binding process and acceptors
   * of this port in alphabetical order, case insensitively.
   * @return comma separated list of process names, not decorated for HTML.
   */
  private String getAllInvolvedProcessesText() {
    TreeSet<String> list =
        new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    if (bindingProcess != null) {
      list.add(bindingProcess.getName());
    }
    for (Process process : acceptors) {
      list.add(process.getName());
    }
    return CollectionUtils.toSimpleCommaSeparatedList(list);
  }


  /**
   * For a real (non placeholder) BoundPort, return the binding and accepting
   * process names as a readable string, not decorated for HTML.
   * @return readable text string if real, otherwise null.
   */
  public String getServerProcessesText() {
    // Placeholder ports return null rather than their single binding process.
    return isPlaceholder ? null : getAllInvolvedProcessesText();
  }

  /**
   * Obtain a description of the BoundPort, not decorated for HTML.
   * For a placeholder port this is the binding process name; otherwise it
   * looks like this: "Port 1234 (server2,tcp-client)".
   * @return String describing element, not just the type of element.
   */
  public String getDescription() {
    String str = ipPort.toStringWithPortUnlessWildcard();
    if (isPlaceholder) {
      if (bindingProcess == null) {
        Globals.Log.warn("Accommodating getDescription() on a placeholder " +
            "bound port with no bindingProcess: " + ipPort);
        return "Port " + str;
      }
      return bindingProcess.getName();
    }

    String processes = getAllInvolvedProcessesText();
    return "Port " + str + " (" + processes + ")";
  }

  /**
   * Return the description of the bound port followed by "on" and the
   * machine to which the port belongs.
   * @return String description in readable form.
   */
  public String getDescriptionWithMachine() {
    return getDescription() + " on " + machine;
  }

  /**
   * Returns true if this BoundPort is in the contents of the given
   * Application.
   * @param app Application
   * @return boolean answer
   */
  @Override
  public boolean isAssociatedWithApp(Application app) {
    return app.getAppContents().contains(this);
  }

  /**
   * True iff the bound port is associated with the given application
   * and its machine is to the right in the application's contents.
   */
  @Override
  public boolean isAssociatedWithAppRightward(Application app) {
    // This requires both membership in the app and the machine being to the right in the app's
    // contents.
    return isAssociatedWithApp(app) && app.getAppContents().isToTheRight(machine);
  }

  /**
   * Add the given ProcessPool to the acceptors collection.
   * @param pool ProcessPool to add.
   */
  public void addAcceptingProcess(ProcessPool pool) {
    if (isPlaceholder) {
      throw new UnsupportedOperationException(
          "Placeholder BoundPorts can't accept");
    }
    // Duplicates are ignored, so the pool link, the effective process update and the model filter
    // run only on the first add.
    if (!acceptors.contains(pool)) {
      acceptors.add(pool);
      pool.addBoundPort(this);
      updateEffectiveProcess(pool);

      getModelGraph().getModelFilter().associateProcessWithPort(this, pool);
    }
  }

  /**
   * @return a RollupMetric over the acceptors' ServerResponseMetrics for
   * this port.
   */
  public IMetric getServerResponseRollup() {
    // The finder reads the current acceptors each time components are requested, so the rollup
    // follows later membership changes. Acceptors with no ServerResponseMetric for this ipPort are
    // skipped.
    return new RollupMetric(new RollupMetricFinder() {
      // Changing this value makes previously serialized rollup finders fail to deserialize.
      public static final long serialVersionUID = 3486989703572173512L;

      @Override
      public Collection<IMetric> getRollupComponents() {
        HashSet<IMetric> set = new HashSet<IMetric>();

        for (Process process : acceptors) {
          IMetric serverResponseMetric =
              process.findServerResponseMetricByIpPort(ipPort);
          if (serverResponseMetric != null) {
            set.add(serverResponseMetric);
          }
        }
        return set;
      }
    }, this);
  }


  /**
   * Remove the given Process from:
   *   1. Acceptors collection
   *   2. bindingProcess attribute
   *   3. effectiveProcess attribute, picking a new one from what remains
   * @param process Process to remove.
   */
  public void removeProcess(Process process) {
    if (process == bindingProcess) {
      bindingProcess = null;
    }
    if (acceptors.contains(process)) {
      acceptors.remove(process);
    }
    if (process == effectiveProcess) {
      // If no acceptors remain, this falls back to bindingProcess, which is already null when it
      // was the process just removed. Otherwise the best remaining acceptor is chosen.
      effectiveProcess = acceptors.isEmpty() ? bindingProcess : Collections.max(acceptors,
          new EffectiveProcessComparator());
    }
  }

  /**
   * Getter
   * @return policy of the effective process, or a wildcard policy if there
   * is no effective process.
   */
  public ProcessOnMachinePolicy getEffectiveProcessOnMachinePolicy() {
    return effectiveProcess == null ? ProcessOnMachinePolicy.createWildcard()
                                    : effectiveProcess.getProcessOnMachinePolicy();
  }

  /**
   * Getter
   * @return defined class member
   */
  public Process getEffectiveProcess()
  {
    return effectiveProcess;
  }

  /**
   * Getter that returns the effective process only if it is not a
   * Placeholder Process.
   * @return Process if it's filled and non-Placeholder, otherwise null.
   */
  public Process getEffectiveProcessIfReal() {
    return effectiveProcess == null || effectiveProcess.isPlaceholderProcess() ?
           null :
           effectiveProcess;
  }

  /**
   * Replace the effective process if the candidate ranks higher.
   * @param candidate Process to consider.
   */
  public void updateEffectiveProcess(Process candidate) {
    Comparator<Process> comparator = new EffectiveProcessComparator();
    Process oldProcess = effectiveProcess;
    // A null incumbent ranks lowest, so any non-null candidate replaces it. A tie returns 0 and
    // keeps the incumbent.
    if (comparator.compare(candidate, oldProcess) > 0) {
      effectiveProcess = candidate;
    }
  }

  @Override
  public Machine getMachine() {
    return machine;
  }

  /**
   * Getter
   * @return read-only numeric IP and port.
   */
  public IpPort getIpPort() {
    return ipPort;
  }

  /**
   * Port getter
   */
  public int getPort() {
    return ipPort.getPort();
  }

  public Zone getZone() {
    Zone result = null;
    
    // Only an active zone is returned, otherwise null.
    Zone candidate = machine.findActiveZone(ipPort.getZoneId());
    if (candidate != null) {
      result = candidate;
    }
    return result;
  }

  /**
   * Getter
   * @return read-only view of the acceptors.
   */
  public Set<Process> getParticipants() {
    return BlueCollections.unmodifiableSet(acceptors);
  }


  /**
   * Mark this BoundPort as unbound and notify the Machine.
   */
  public void markUnbound() {
    unbound = true;
    machine.markPortUnbound(this);
  }


  /**
   * Just the negation of 'unbound'
   */
  public boolean isCurrentlyBound()
  {
    return !unbound;
  }


  /**
   * @return model graph of the owning machine.
   */
  @Override
  public ModelGraph getModelGraph()
  {
    return machine.getModelGraph();
  }

  @Override
  public String getName() {
    return ipPort.toString() + " bound by " + machine.getName();
  }

  /**
   * @return name tuples for type, machine, machine IPs, the real effective
   * process and its group, the zone, and the ip port.
   */
  @Override
  public Map<ContextName,String> getNameTuples() {
    HashMap<ContextName,String> nameTuples =
        new HashMap<ContextName,String>();

    nameTuples.put(ContextName.Type, TypeName.IpPort.getName());
    nameTuples.put(ContextName.Machine, machine.getName());
    nameTuples.put(ContextName.MachineIPv4s, machine.getIPv4NameTuple());

    // Placeholder processes contribute no process or group tuples.
    Process process = getEffectiveProcessIfReal();
    if (process != null) {
      nameTuples.put(ContextName.Process, process.getSimpleName());
      nameTuples.put(ContextName.ProcessGroup, process.getGroupGivenName());
    }
    Zone zone = getZone();
    if (zone != null) {
      nameTuples.put(ContextName.Container, zone.getName());
    }
    // The ipPort tuples are added last and can overwrite any key set above.
    ipPort.addNameTuples(nameTuples);
    return nameTuples;
  }

  @Override
  public void tickMetrics(long tick) {
    summaryLinkStateMetric.tick(tick);
  }

  @Override
  public void stasis() {
    summaryLinkStateMetric.stasis();
  }

  /**
   * Additional steps to remove a bound port beyond the generic stuff typically
   * taken care of by the fading mechanism.
   */
  @Override
  protected void removeThyself() {
    machine.removeBoundPort(this);

    // Snapshot the CompositeLink collection before trying to remove
    // elements from it.
    CompositeLink[] links = inLinks.toArray(new CompositeLink[inLinks.size()]);
    for (int i = 0; i < links.length; i++) {
      links[i].removeThyself();
    }

    // A binding process that is also an acceptor is notified once, by the loop below, not twice.
    if (bindingProcess != null && !acceptors.contains(bindingProcess)) {
      bindingProcess.removeBoundPort(this);
    }
    for (Process process : acceptors) {
      process.removeBoundPort(this);
    }
    // A placeholder's acceptors is an immutable singleton.
    if (!isPlaceholder) {
      acceptors.clear();
    }
    // Both references are cleared after every process has dropped this port, so nothing is left
    // pointing back.
    bindingProcess = null;
    effectiveProcess = null;
    super.removeThyself();
  }

  /**
   * Determine if this BoundPort should be faded due to inactivity.
   * @return boolean override from superclass
   */
  @Override
  protected boolean shouldBeFaded() {
    if (isPlaceholder) {
      // A placeholder port relies on its binding process being a non-null
      // PlaceholderServerProcess, and delegates the whole fading decision to it.
      return ((PlaceholderServerProcess)bindingProcess).shouldBeFaded();
    }

    // Recent link-state data always keeps a real port.
    if (summaryLinkStateMetric.hasRecentData()) {
      return false;
    }
    
    // UDP ports with acceptors are kept
    if (ipPort.getTransport() == TransportConstants.UDP && !getAcceptingProcesses().isEmpty()){
      return false;
    }

    return true;
  }

  /**
   * Deactivate this BoundPort on its machine once the fade tick reaches 2.
   * @param now tick to use
   */
  @Override
  public void doFadeTickWork(long now) {
    super.doFadeTickWork(now);

    // The check is for equality, so the machine deactivates the port only on the tick where the
    // fade count reaches exactly 2.
    if (getFadeTick() == 2) {
      machine.deactivateBoundPort(this);
    }
  }

  /**
   * Create and record a new ServerCreatedLink instance connecting from the
   * given IP address to the local port that this class models, unless a
   * suitable one already exists.
   * @param clientIP IPvX for client side of the link.
   * @param clientMachine Machine on which the tail/client end of the
   * CompositeLink should reside.
   * @return the link, or null if none could be created.
   */
  public ServerCreatedLink createLinkIfNecessary(IPvX clientIP,
                                                 Machine clientMachine)
  {
    // Returns null for clients on full-volume agent machines.
    if (clientMachine.isAgentFullVolume()) {
      return null;
    }
    
    ServerCreatedLink scLink = remoteIpToServerCreatedLinkMap.get(clientIP);
    BoundPort boundPort;
    // A wildcard port owns its links directly. Otherwise the link goes to the exact bound port on
    // whichever machine owns the IP, which is then faulted in. The cast means a non-wildcard IP
    // must be an IPv4.
    if (ipPort.getIp().isWildcard()) {
      boundPort = this;
    }
    else {
      IPv4 ipv4 = (IPv4) ipPort.getIp();
      Machine myMachine = getModelGraph().getMachineByIPv4(ipv4);
      if (myMachine == null) {
        Globals.Log.warn("Unable to create ServerCreatedLink from " +
          clientIP + " to unknown IpPort " + ipPort);
        return null;
      }
      boundPort = myMachine.faultInExactBoundPort(ipPort);
    }
    // An existing link is reused only if it points at the same resolved bound port. Otherwise a
    // new one replaces it in the map under the same client IP.
    if (scLink == null || scLink.getBoundPort() != boundPort) {
      PlaceholderClientProcess clientProcess =
          new PlaceholderClientProcess(clientMachine, boundPort);
      scLink = new ServerCreatedLink(clientIP, clientProcess, boundPort, this);
      remoteIpToServerCreatedLinkMap.put(clientIP, scLink);
    }
    return scLink;
  }

  /**
   * Remove the given ServerCreatedLink from the map keyed by client IP, if
   * it is the instance recorded there; otherwise log a warning unless this
   * port is on a SharedIpMachine.
   */
  public void removeServerCreatedLink(ServerCreatedLink scLink) {
    IPvX clientIP = scLink.getClientIP();
    ServerCreatedLink removed = remoteIpToServerCreatedLinkMap.get(clientIP);
    // The comparison is by identity, so a newer link recorded for the same client IP is not
    // dropped when an older one is removed. On a SharedIpMachine a miss is expected and is not
    // logged.
    if (removed == scLink) {
      remoteIpToServerCreatedLinkMap.remove(clientIP);
    }
    else if (!(getMachine() instanceof SharedIpMachine)) {
      Globals.Log.warn("Tried to remove a ServerCreatedLink from a "
           + "map that didn't contain it: "
           + scLink.toString() + " from " + toString());
    }
  }

  /**
   * Getter
   * @return number of ServerCreatedLinks recorded for this port.
   */
  public int getServerCreatedLinkCount() {
    return remoteIpToServerCreatedLinkMap.size();
  }
  
  public CompositeLink getServerCreatedLink(IPvX ip) {
    return remoteIpToServerCreatedLinkMap.get(ip);
  }

  /**
   * Getter
   * @return boolean answer.
   */
  public boolean isPlaceholder()
  {
    return isPlaceholder;
  }

  /**
   * Write a PortBound event for this non-placeholder BoundPort to the
   * listener.
   */
  public void serializeToEvents(long timestamp, ZenlaVioEventListener listener)
  {
    if (isPlaceholder) {
      return;
    }

    EventNode node = new EventNode();
    node.addStringData("Type", "PortBound");

    // The pid is -1 when there is no binding process or it has exited.
    int pid = -1;
    if (this.bindingProcess != null)
    {
      if (!this.bindingProcess.hasExited()) {
        pid = this.bindingProcess.getFFPid();
      }
    }
    node.addIntData("Pid", pid);
    node.addIntData("LocalPort", this.ipPort.getPort());    
    // The cast requires this port's IP to be an IPv4 instance.
    node.addIntData("LocalIPv4", ((IPv4) this.ipPort.getIp()).getInt());
    
    // ZoneID is written only when the ipPort carries one.
    if (ipPort.hasZoneId())
    {
      node.addIntData("ZoneID", ipPort.getZoneId());
    }
    
    listener.eventsHappened(EventBundle.singleton(machine.getAgentSessionId(), node, timestamp));
  }

  /**
   * Recreate the transient collections after deserialization.
   */
  private void readObject(ObjectInputStream ois)
   throws IOException, ClassNotFoundException
  {
    ois.defaultReadObject();

    // Transient fields skip both default deserialization and their field initializers, so they are
    // null until recreated here.
    inLinks = new HashSet<CompositeLink>(1);

    remoteIpToServerCreatedLinkMap = new HashMap<IPvX, ServerCreatedLink>(1);
  }

  /**
   * Adds the link during deserialization and, for a ServerCreatedLink, also
   * records it in the map keyed by client IP.
   */
  public void addCompositeLinkForDeserialization(CompositeLink compositeLink)
  {
    // During graph deserialization a CompositeLink can reach this port before its readObject has
    // run, leaving the transient fields null.
    if (inLinks == null) {
      Globals.Log.error("BoundPort deserialized from CompositeLink without " +
          "first being deserialized from Machine. machine=" + machine +
          " ipPort=" + ipPort + " client=" + compositeLink.getClient());
      inLinks = new HashSet<CompositeLink>(1);
    }
    if (remoteIpToServerCreatedLinkMap == null) {
      remoteIpToServerCreatedLinkMap = new HashMap<IPvX, ServerCreatedLink>(1);
    }
    addCompositeLink(compositeLink);

    if (compositeLink instanceof ServerCreatedLink) {
      ServerCreatedLink serverCreatedLink = (ServerCreatedLink) compositeLink;
      remoteIpToServerCreatedLinkMap.put(serverCreatedLink.getClientIP(),
                                         serverCreatedLink);
    }
  }

  /**
   * Pick the best candidate out of the given processes according to
   * EffectiveProcessComparator.
   */
  public Process getBestEffectiveProcess(Set<Process> processes) {
    // The set must be non-empty, or indexing the first element throws. On ties the element met
    // earlier in the set's iteration order wins.
    Process[] processArray = processes.toArray(new Process[0]);
    Process current = processArray[0];
    for (int i = 1; i < processArray.length; i++) {
      if ((new EffectiveProcessComparator()).compare(processArray[i], current) > 0) {
        current = processArray[i];
      }
    }
    return current;
  }
  
  /**
   * Ranks processes as effective process candidates, in this order:
   * 1. anchor preference
   * 2. being a real acceptor on this port
   * 3. a Transactional app type
   * 4. a group other than "Other Applications"
   * 5. having an executable name
   * Return positive if the first process is better.
   */
  private class EffectiveProcessComparator
   implements Comparator<Process>, Serializable
  {
    
    /**
     * @param a first candidate, may be null
     * @param b second candidate, may be null
     * @return negative, zero, or positive depending on which process ranks
     *         higher; a null process ranks lowest.
     */
    @Override
    public int compare(Process a, Process b) {
      // Each rule is a strict tiebreak: a later rule applies only when all earlier rules tie. A
      // result of 0 means the two processes are interchangeable, and callers keep the incumbent.
      if (a == b) {
        return 0;
      }
      
      if (a == null) {
        return -1;
      }
      if (b == null) {
        return 1;
      }
      
      Process.AnchorPreference aAnchorPriority = a.getAnchorPreference();
      Process.AnchorPreference bAnchorPriority = b.getAnchorPreference();
      if (!aAnchorPriority.equals(bAnchorPriority)) {
        // A differing anchor preference decides outright, using the natural ordering of
        // AnchorPreference.
        return aAnchorPriority.compareTo(bAnchorPriority);
      }
      
      // Choose the Process that has activity on this particular boundPort
      boolean isARealAcceptor = isRealAcceptor(a);
      boolean isBRealAcceptor = isRealAcceptor(b);
      if (isARealAcceptor != isBRealAcceptor) {
        // Activity on this port outranks app type, group and executable name.
        return isARealAcceptor ? 1 : -1;
      }
      
      AppType aType = a.getAppType();
      AppType bType = b.getAppType();
      if (aType == AppType.Transactional && bType != AppType.Transactional) {
        return 1;
      }
      if (bType == AppType.Transactional && aType != AppType.Transactional) {
        return -1;
      }

      // A null group name counts as a real group, because only the exact string "Other
      // Applications" is excluded.
      boolean aHasRealGroup =
          !"Other Applications".equals(a.getGroupGivenName());
      boolean bHasRealGroup = 
          !"Other Applications".equals(b.getGroupGivenName());
      if (aHasRealGroup && !bHasRealGroup) {
        return 1;
      }
      else if (bHasRealGroup && !aHasRealGroup) {
        return -1;
      }

      boolean aHasProgramName = a.hasExecutableName();
      boolean bHasProgramName = b.hasExecutableName();
      if (aHasProgramName && !bHasProgramName) {
        return 1;
      }
      else if (bHasProgramName && !aHasProgramName) {
        return -1;
      }

      return 0;
    }
  }

  /**
   * Is this process an acceptor on this port whose ServerResponseMetric
   * shows non-zero network IO or responses?
   **/
  public boolean isRealAcceptor(Process process) {
    // Non-acceptors are never real. An acceptor counts as real if either network IO or the total
    // response count is non-zero.
    if (acceptors.contains(process)) {
      IMetric serverRespMetric =
          process.findServerResponseMetricByIpPort(ipPort);
      if (serverRespMetric == null) {
        Globals.Log.warn(process.getName() + " doesn't have a ServerResponseMetric " +
                         "for " + getName());
        return false;
      }
      else if (serverRespMetric.hasNonZeroData(MetricDisplayInformation.MetricType.NetworkIo)) {
        return true; 
      }
      else if (serverRespMetric.hasNonZeroData(MetricDisplayInformation.MetricType.TotalResponseCount)) {
        return true; 
      }
    }
    return false;
  }

  /**
   * Add incoming link state metric dp to summary link state metric, so
   * we (the boundPort) can fade when we need to fade
   */
  public void addSummaryLinkStateDataPoint(IEventNode eventNode, long now) {
    summaryLinkStateMetric.addDataPoint(eventNode, now);
  }

  /**
   * Getter for the summary link state metric.
   */
  public IRawMetric<LinkStateDataPointField> getSummaryLinkStateMetric() {
    return summaryLinkStateMetric;
  }


  /**
   * @return true if this BoundPort is a placeholder or still bound.
   */
  public boolean isEligibleForReactivation()
  {
    // A placeholder stays eligible even after markUnbound.
    return isPlaceholder || !unbound;
  }


  @Override
  public void encodeIdentifyingInformation(DataOutputStream os) throws IOException
  {
    // The layout is the version int, the placeholder flag, the binding flag, then machine or
    // binding-process identity, then the ipPort. Changing the layout requires bumping
    // IdentifyingInformationVersion.
    boolean hasBindingProcess = bindingProcess != null;

    os.writeInt(IdentifyingInformationVersion);
    os.writeBoolean(isPlaceholder);
    os.writeBoolean(hasBindingProcess);
    if (!hasBindingProcess || isPlaceholder) {
      // Identify via the machine unless this is a real BoundPort with a
      // binding process, which is identified via that process.
      machine.encodeIdentifyingInformation(os);
    }
    else {
      bindingProcess.encodeIdentifyingInformation(os);
    }
    ipPort.encodeIdentifyingInformation(os);
  }


  @Override
  public BoundPort findByIdentifyingInformation(DataInputStream is) throws IOException
  {
    return findByIdentifyingInformation(getModelGraph(), is);
  }


  public static BoundPort findByIdentifyingInformation(ModelGraph modelGraph,
      DataInputStream is) throws IOException
  {
    int version = is.readInt();
    if (version != IdentifyingInformationVersion) {
      throw new IdentifyingInformationVersionException(
          "Unexpected IdentifyingInformationVersion for BoundPort: " + version);
    }
    
    boolean wasPlaceholder = is.readBoolean();
    boolean hasBindingProcess = is.readBoolean();
    
    ProcessPool pool = null;
    Machine machine;
    
    // This must stay the exact mirror of the condition in encodeIdentifyingInformation. The
    // machine is written unless hasBindingProcess is true and the port is not a placeholder.
    // Changing one side without the other misreads the stream.
    if (hasBindingProcess && !wasPlaceholder) {
      // The binding process is decoded as a ProcessPool, so a real port's binding process must be
      // identifiable as one.
      pool = ProcessPool.findByIdentifyingInformation(modelGraph, is);
      machine = pool.getMachine();
    }
    else {
      machine = Machine.findByIdentifyingInformation(modelGraph, is);
    }
    
    IpPort ipPort = IpPort.findByIdentifyingInformation(is);
    
    // The most likely case is an exact active match on the machine.
    BoundPort candidate = machine.findExactActiveBoundPort(ipPort);
    // Lookups go from cheapest to most expensive: exact active port, then the pool's ports, then
    // every port on the machine. If nothing matches, an IOException is thrown.
    if (isBoundPortMatch(candidate, ipPort, wasPlaceholder, pool)) {
      return candidate;
    }
    
    // Otherwise look at all boundPorts in the pool if possible.
    if (pool != null) {
      for (BoundPort candidate2 : pool.getBoundPorts()) {
        if (isBoundPortMatch(candidate2, ipPort, wasPlaceholder, pool)) {

          Globals.Log.info("Located BoundPort by exhaustive search 1: " +
              machine.getName() + " " + ipPort);
          return candidate2;
        }
      }
    }
    
    // As a last ditch effort, look at all boundPorts owned by the
    // machine.
    for (BoundPort candidate3 : machine.getAllBoundPorts()) {
      if (isBoundPortMatch(candidate3, ipPort, wasPlaceholder, pool)) {

        Globals.Log.info("Located BoundPort by exhaustive search 2: " +
            machine.getName() + " " + ipPort);
        return candidate3;
      }
    }
    
    throw new IOException("Failed to locate BoundPort: " +
        machine.getName() + " " + ipPort);
  }
  
  /**
   * Test whether the candidate matches the given ipPort and placeholder
   * flag and, if not a placeholder, has the given pool as binding process.
   */
  private static boolean isBoundPortMatch(BoundPort candidate, 
      IpPort ipPort, boolean wasPlaceholder, ProcessPool pool)
  {
    // For a placeholder the binding process is ignored. Otherwise it must be the same pool
    // instance, or null when no binding process was encoded.
    return candidate != null && 
           candidate.getIpPort().equals(ipPort) &&
           candidate.isPlaceholder == wasPlaceholder &&
           (wasPlaceholder || candidate.getBindingProcess() == pool);
  }

  @Override
  public MetricDisplayInformation[] getPossibleAlertFields()
  {
    return null;
  }

  @Override
  public MetricFieldsFinder getMetricsFinder()
  {
    throw new UnsupportedOperationException(
        "getMetricsFinder() is unsupported for BoundPorts");
  }

  @Override
  @SuppressWarnings("unchecked")
  public MetricField getMetricField(MetricDisplayInformation type)
  {
    if (type instanceof MetricDisplayInformation.MetricType) {
      MetricDisplayInformation.MetricType metricType = (MetricDisplayInformation.MetricType)type;
      
      switch (metricType) {
      case AverageResponseTime:
      case AverageResponseTimeFrontEnd:
      case AverageResponseTimeBackEnd:
        // Average response times are derived from the acceptors' rollup, with an empty metric as
        // the second input.
        ArtToClientsMetric artMetric =
            new ArtToClientsMetric(getServerResponseRollup(), NullMetric.emptyMetric());
        return new MetricField<ArtToClientsMetric>(artMetric, type);
      
      case MaxResponseTime:
      case MaxResponseTimeFrontEnd:
      case MaxResponseTimeBackEnd:
      case Load:
      case LoadFrontEnd:
      case LoadBackEnd:
      case FailedConnections:
      case FailedConnectionsFrontEnd:
      case FailedConnectionsBackEnd:
      case PendingReads:
      case PendingReadsFrontEnd:
      case PendingReadsBackEnd:
      case Stalls:
      case StallsFrontEnd:
      case StallsBackEnd:
      case ResponseTime:
      case ResponseTimeFrontEnd:
      case ResponseTimeBackEnd:
      case TotalNetworkBytes:
      case NetworkIo:
      case NetworkIoBackEnd:
      case NetworkIoToBackEnd:
      case NetworkIoFromBackEnd:
      case NetworkIoFrontEnd:
      case NetworkIoFromFrontEnd:
      case NetworkIoToFrontEnd:
        return new MetricField<IMetric>(getServerResponseRollup(), type);
      
      case LinksLive:
      case LinksLiveFrontEnd:      
      case LinksLiveBackEnd:
      case LinksEstablished:
      case LinksEstablishedFrontEnd:
      case LinksEstablishedBackEnd:
      case LinksTerminated:
      case LinksTerminatedFrontEnd:
      case LinksTerminatedBackEnd:
        // The link count fields all come from the one summary link-state metric.
        return new MetricField(summaryLinkStateMetric, type);
      }
    }
    // Metric types not listed above, and anything that is not a MetricType, are rejected.
    throw new IllegalArgumentException("MetricType=" + type.toString());
  }
}
