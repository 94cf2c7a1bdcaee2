/*
 * Models one monitored process on a machine. It tracks the ports the process has bound, the
 * composite links it opens to servers, its property maps, its group, its display name and its IPC
 * roles, and it builds metrics from those links. Adding or removing bound ports, changing property
 * maps, changing the app type and applying rules all mark a cached set of "transactional" bound
 * ports as stale. That set is rebuilt lazily on the next read from the accepting ports, the app
 * type and the TransactionalPorts/NonTransactionalPorts values. Changes that matter to the rules
 * engine set the dirty flag, which queues the process on its machine so that the package-private
 * apply methods can run later. Outbound links are held twice, in a flat set and in an index keyed
 * by bound port and then server IP; both are transient and are rebuilt empty on deserialization.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.data.PropertyMap;
import com.zenlavio.data.PropertyMapKey;
import com.zenlavio.data.PropertyMapKeyManager;
import com.zenlavio.factfinder.model.application.AppType;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.derived.ArtMetric;
import com.zenlavio.factfinder.model.metric.derived.NetworkRollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetricFinder;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.data.ProcessResourceDataPointField;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.model.tx.OutputCausality;
import com.zenlavio.factfinder.model.util.OperatingSystem;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.CollectionUtils;
import com.zenlavio.util.IPvX;
import com.zenlavio.util.IpPort;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This is the abstract concept of a process; The base of a single real process, many processes over time, 
 * or a pool of processes
 * note: this class must remain serializable.
 *
 */
public abstract class Process extends ModelElement {
    public static final long serialVersionUID = 1368139293267966688L;
    /**
     * Sentinel pid value for a process that has no id to report; hasPid and getFFPid themselves
     * are left to subclasses.
     */
    public static final int NO_PID = -1;
    
    // These contants are used as special keys for finding certain kinds of results that are actually not property maps,
    // but basically appear to be.
    public static final String HttpHostSpecialKey = "HttpHost";
    /**
     * getPropertyMapOrSimilarValues and hasPropertyMapOrSimilarValues intercept the HttpHost,
     * group-name, executable-name and display-name keys and answer them from process state instead
     * of the property maps.
     */
    public static final String ProcessGroupNameSpecialKey = "ProcessGroupName";
    public static final String ProcessExecutableNameSpecialKey = "ProcessName";
    public static final String ProcessDisplayNameSpecialKey = "ProcessDisplayName";
    /**
     * These two keys are ordinary property-map keys. Their values are port strings parsed with
     * IpPort.parse when recomputeTransactionalBoundPorts decides which bound ports count.
     */
    public static final String TransactionalPortsSpecialKey = "TransactionalPorts";
    public static final String NonTransactionalPortsSpecialKey = "NonTransactionalPorts";

    /**
     * Stored per process with NEUTRAL as the default; this class only stores and returns it.
     */
    public static enum Visibility {
        NONE, LESS, NEUTRAL, MORE;
    }
    

    /**
     * Each change re-runs updateEffectiveProcess on every bound port, so this value takes part in
     * attributing a port to one of the processes on it.
     */
    public static enum AnchorPreference {
        Unpreferred, Neutral, Preferred;
    }

    /**
     * Fixed at construction. The process consults it for rules, name mappings, zone IPs,
     * server-port checks and sibling processes.
     */
    protected final Machine machine;
    /**
     * Transient: readObject recreates it empty, and links come back through
     * addCompositeLinkForDeserialization.
     */
    private transient Set<CompositeLink> outLinks = new HashSet<CompositeLink>(1);
    /**
     * Indexes the same links as outLinks by bound port and then specific server IP, so it holds at
     * most one link per pair. A second add for the same pair replaces the first in the index,
     * while both stay in outLinks.
     */
    private transient Map<BoundPort, HashMap<IPvX, CompositeLink>> boundPortToOutLinks =
            new HashMap<BoundPort, HashMap<IPvX, CompositeLink>>(1);
    
    /**
     * Null until the first non-null setPropertyMap; readers treat null and empty the same way.
     */
    protected Map<String,PropertyMap> propertyMaps; // property maps by map name
    
    private ProcessGroup group; // the group is a pointer to a shared parent group
    protected String processDisplayName; // a user-given display name, or null

    private boolean dirty = false;   // true if the rules engine for this process should be re-run
    private Process.Visibility visibility = Visibility.NEUTRAL;

    private AnchorPreference anchorPreference = AnchorPreference.Neutral; 
    private String ipcClientName;
    private String ipcServerName;
    
    private AppType appType = AppType.Uncategorized;

    /**
     * Null until the first addBoundPort. Readers get an unmodifiable view, or the shared empty set
     * while this is null.
     */
    private Set<BoundPort> boundPorts; // the ports this process has bound to
    /**
     * Cached subset of boundPorts, valid only while transactionalPortsDirty is false. It is the
     * very same set object as boundPorts when every bound port qualifies, and it is null when no
     * ports are bound or the app type is NonTransactional.
     */
    private Set<BoundPort> transactionalBoundPorts;
    private boolean transactionalPortsDirty; // if true then the transactionalBoundPorts needs to be re-computed.
    private String mapIcon;  // the file name
    
    /**
     * The process registers with its machine before subclass constructors have finished, so any
     * rule work that needs subclass state is deferred to doFinalConstuctorWork.
     */
    public Process(Machine machine) {
        super();
        this.machine = machine;
        machine.addProcess(this);
    }
    
    
    /**
     * Marks the process dirty, which queues it on the machine, and then runs the machine's rules
     * pass. Calling this only after subclass fields are set lets the rules read a fully
     * initialised process.
     */
    protected void doFinalConstuctorWork() {
        setDirty(true);
        machine.applyRules(); // in case this machine needed to be re-done
    }
    
    
    /**
     * Identity, attribute and metric accessors are supplied by subclasses. Methods below combine
     * them; for example, getPidString uses isProcessPool and getNumLiveProcesses.
     */
    public abstract int getZoneId();
    public abstract boolean hasZoneId();
    public abstract String getProcessZoneNamePossiblyGlobal();
    public abstract String getSimpleName();
    public abstract String getExecutableName(); 
    public abstract boolean hasExecutableName(); 
    public abstract String getProcessCommandLine(); 
    public abstract String getProcessCompanyName(); 
    public abstract String getProcessDescription(); 
    public abstract String getProcessInternalName(); 
    public abstract String getProcessPath(); 
    public abstract String getProcessWorkingDirectory(); 
    public abstract String getProductName(); 
    public abstract String getProductVersion(); 
    public abstract String getDefaultGroupName();
    public abstract boolean isPlaceholderProcess();
    public abstract boolean isProcessPool();
    public abstract boolean hasExited();
    public abstract boolean hasPid();
    public abstract int getFFPid();
    public abstract Set<Integer> getSomeRealPids();
    public abstract List<ProcessService> getServices();
    public abstract Set<String> getHttpHostNames();
    public abstract GenericMetricStore findGenericMetricStore();
    public abstract IRawMetric<ProcessResourceDataPointField> getProcessResourceMetric();
    public abstract IMetric findServerResponseMetricByIpPort(IpPort ipPort); // null if not found
    public abstract IMetric getServerResponseMetric(boolean extrapolateThroughSharedMachines);
    public abstract IMetric getServerReadWaitMetric();
    public abstract IMetric getAverageResponseTimeToClientsMetric(boolean extrapolateThroughSharedMachines);
    public abstract ProcessOnMachinePolicy getProcessOnMachinePolicy();
    public abstract String getUserName();
    public abstract String getUserDomain();

    
    /**
     * True when any single test matches: a known executable name, a known process path, a command
     * line that mentions the management-server package, or a path ending in Plugin.pl. Because &&
     * binds tighter than ||, the perl test needs both the executable name and the
     * working-directory suffix. The StringUtils calls return false for null paths, directories or
     * command lines rather than throwing.
     */
    public boolean isZenlaVioProduct() {
        return "ZenlaVioCollector".equals(getExecutableName()) || "zenlavio-collector".equals(getExecutableName()) || 
               "FactFinder".equals(getExecutableName()) || "FactFinderConsole".equals(getExecutableName()) || 
               "FactFinderMS".equals(getExecutableName()) || 
               
               "ZenlaVioPlugin".equals(getExecutableName()) || 
               "/usr/lib/zenlavio-management-server/jre/bin/java".equals(getProcessPath()) ||
               "perl".equals(getExecutableName()) && 
                  StringUtils.endsWith(getProcessWorkingDirectory(), "/usr/lib/zenlavio-collector/plugins") ||
               StringUtils.contains(getProcessCommandLine(), "com.zenlavio.ms") ||
               
               // Also other plugins
               StringUtils.endsWith(getProcessPath(), "Plugin.pl");
    }
    
    
    

    /**
     * Exact but case-insensitive match on the executable name; a null name gives false.
     */
    public boolean isW3WP() {
        return "w3wp".equalsIgnoreCase(getExecutableName());
    }
    
    
    /**
     * Only a process on a Windows machine counts; a process named "system" on any other operating
     * system returns false.
     */
    public boolean isSystem() {
        return "system".equalsIgnoreCase(getExecutableName()) && 
               getMachine().getOperatingSystem().getOperatingSystemType() == OperatingSystem.OperatingSystemType.WINDOWS;
    }
    
    
    /**
     * Builds a fresh set on each call, so several bound ports that share one IpPort appear once.
     */
    public Set<IpPort> getIpPorts() {
        Set<IpPort> ports = new HashSet<IpPort>();
        for (BoundPort boundPort: getBoundPorts()) {
            ports.add(boundPort.getIpPort());
        }
        return ports;
    }


    public Set<Integer> getPortsWithoutIPs() {
        Set<Integer> ports = new HashSet<Integer>();
        for (IpPort ipPort: getIpPorts()) {
            ports.add(ipPort.getPort());
        }
        return ports;
    }
    
    
    /**
     * The machine-level check rejects quickly. The loop then confirms that this process, not
     * another one on the same machine, holds the port, matching on the port number with any IP.
     */
    public boolean hasServerPort(int port) {
        // Be quicker if the machine doesn't have it
        if (!machine.hasServerPort(port)) {
            return false;
        }
        
        for (BoundPort boundPort: getBoundPorts()) {
            if (boundPort.getIpPort().getPort() == port) {
                return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * Read-only view that reflects later adds and removes; never null.
     */
    public Set<BoundPort> getBoundPorts() {
        return getPorts(boundPorts);
    }

    /**
     * Unlike getBoundPorts, this returns a new copy that holds only the ports where this process
     * is registered as an acceptor. The shared empty set is returned when nothing is bound.
     */
    public Set<BoundPort> getAcceptingBoundPorts() {
        if (boundPorts == null) {
            return BlueCollections.EMPTY_SET;
        }
        
        HashSet<BoundPort> out = new HashSet<BoundPort>();
        for (BoundPort boundPort : boundPorts) {
            if (boundPort.hasAcceptor(this)) {
                 out.add(boundPort);   
            }
        }
        return out;
    }
    
    
    /**
     * The rules engine re-runs only when the port number is one the engine lists as interesting;
     * any other port just invalidates the transactional cache. Adding a port that is already
     * present still triggers both.
     */
    public void addBoundPort(BoundPort boundPort) {
        if (boundPorts == null) {
            boundPorts = new HashSet<BoundPort>(1);
        }        
        boundPorts.add(boundPort);
        if (RulesEngine.getRulesEngine().getInterestingPorts().contains(boundPort.getPort())) {
            setDirty(true);
            machine.applyRules();
        }
        markTransactionalBoundPortsDirty();
     }

    
    /**
     * The backing set is created even when removing, so boundPorts is non-null afterward. Removing
     * an absent port still invalidates the cache and may still re-run the rules.
     */
    public void removeBoundPort(BoundPort boundPort) {
        if (boundPorts == null) {
            boundPorts = new HashSet<BoundPort>(1);
        }
        boundPorts.remove(boundPort);
        if (RulesEngine.getRulesEngine().getInterestingPorts().contains(boundPort.getPort())) {
            setDirty(true);
            machine.applyRules();
        }
        markTransactionalBoundPortsDirty();
    }
    
    
    /**
     * Each of these three returns the sorted display strings built by getPortsWithIpUnlessWildcard
     * for a different subset of bound ports.
     */
    public Collection<String> getAllPortsWithIpUnlessWildcard() {
        return getPortsWithIpUnlessWildcard(getBoundPorts());
    }
    
    
    public Collection<String> getTransactionalPortsWithIpUnlessWildcard() {
        return getPortsWithIpUnlessWildcard(getTransactionalBoundPorts());
    }
    
    
    public Collection<String> getNonTransactionalPortsWithIpUnlessWildcard() {
        return getPortsWithIpUnlessWildcard(getNonTransactionalBoundPorts());
    }
    
    
    /**
     * @return never null. The port strings, ordered by port and then by IP.
     */
    private static Collection<String> getPortsWithIpUnlessWildcard(Set<BoundPort> ports) {
        // Sort by port and then IP, just to be consistent
        Map<IpPort, String> onlyKeysRelevant = new TreeMap<IpPort, String>(new Comparator<IpPort>() {
            @Override
            public int compare(IpPort o1, IpPort o2) {
                if (o1.getPort() != o2.getPort()) {
                    return o1.getPort() - o2.getPort();
                }
                return o1.getIp().compareTo(o2.getIp());
            }
        });

        for (BoundPort boundPort: ports) {
            // Keyed by IpPort, so several bound ports with the same IpPort yield one string.
            onlyKeysRelevant.put(boundPort.getIpPort(), boundPort.getIpPort().toStringWithPortUnlessWildcard());
        }
        
        // Unmodifiable view over the TreeMap's values, in comparator order.
        return BlueCollections.unmodifiableCollection(onlyKeysRelevant.values());
    }
    
    
    /**
     * Reads the values through getPropertyMapOrSimilarValues, so special keys resolve as well.
     * Each string is parsed and rebuilt as an IpPort with this process's zone id; strings that
     * fail to parse are logged and skipped. Returns null rather than an empty set, both when the
     * key has no values and when none parse, and isTransactionalBoundPort reads null as no
     * marking.
     */
    private Set<IpPort> getPropertyMapMarkedPorts(String attribute) {
        Set<String> portStrings = getPropertyMapOrSimilarValues(attribute);
        if (portStrings == null) {
            return null;
        }
        
        // Parse the port strings found in the property maps under the given key.
        HashSet<IpPort> ipPorts = new HashSet<IpPort>();
        for (String portString : portStrings) {
            IpPort ipPortMaybeWildcard = IpPort.parse(portString);
            if (ipPortMaybeWildcard == null) {
                Globals.Log.warn("Failed to parse " + TransactionalPortsSpecialKey + ": " + portString);
            } else {
                ipPorts.add(new IpPort(ipPortMaybeWildcard.getIp(), ipPortMaybeWildcard.getPort(), getZoneId()));
            }
        }
        
        return ipPorts.isEmpty() ? null : ipPorts;
    }
    
    
    /**
     * Computed fresh as the difference of the two sets. When the app type is NonTransactional, the
     * transactional set is empty and every bound port is returned.
     */
    public Set<BoundPort> getNonTransactionalBoundPorts() {
        HashSet<BoundPort> nonTransactional = new HashSet<BoundPort>(getBoundPorts());
        nonTransactional.removeAll(getTransactionalBoundPorts());
        return nonTransactional;
    }
    
    
    /**
     * Rebuilds the cache only after something has marked it stale, then returns a read-only view
     * of it.
     */
    public Set<BoundPort> getTransactionalBoundPorts() {
        if (transactionalPortsDirty) {
            recomputeTransactionalBoundPorts();
        }
        return getPorts(transactionalBoundPorts);
    }
    
    
    private static Set<BoundPort> getPorts(Set<BoundPort> backingSet) {
        return backingSet == null ? BlueCollections.EMPTY_SET : BlueCollections.unmodifiableSet(backingSet);
    }
    
    
    /**
     * Compares whole IpPorts with equals against the transactional ports, unlike hasServerPort,
     * which compares port numbers only.
     */
    public boolean isIpPortConsideredTransactional(IpPort ipPort) {
        for (BoundPort boundPort : getTransactionalBoundPorts()) {
            if (boundPort.getIpPort().equals(ipPort)) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Only sets the flag, and the next getTransactionalBoundPorts pays for the rebuild. Callers
     * include port changes, app-type changes, property-map changes, rule application and stasis.
     */
    private void markTransactionalBoundPortsDirty() {
        transactionalPortsDirty = true;
    }
    

    /**
     * Clears the flag first and then rebuilds. No bound ports and a NonTransactional app type both
     * leave the cache null, which getPorts turns into the empty set.
     */
    private void recomputeTransactionalBoundPorts() {
        transactionalPortsDirty = false;
        if (boundPorts == null) {
            transactionalBoundPorts = null;
        } else if (isNonTransactional()) {
            transactionalBoundPorts = null;
        } else {
            // Values under TransactionalPorts go into markedUncounting and values under
            // NonTransactionalPorts go into markedCounting. isTransactionalBoundPort gives each
            // set its role.
            Set<IpPort> markedUncounting = getPropertyMapMarkedPorts(TransactionalPortsSpecialKey);
            Set<IpPort> markedCounting = getPropertyMapMarkedPorts(NonTransactionalPortsSpecialKey);
     
            HashSet<BoundPort> counting = new HashSet<BoundPort>();
            for (BoundPort boundPort : boundPorts) {
                if (isTransactionalBoundPort(boundPort, markedUncounting, markedCounting)) {
                    counting.add(boundPort);
                }
            }
            // When every bound port qualifies, the cache is the boundPorts set itself, not a copy.
            // For example, bound ports {80, 443}, both accepting and with no markings, give
            // counting a size of 2, so transactionalBoundPorts becomes boundPorts.
            transactionalBoundPorts = counting.size() == boundPorts.size() ? boundPorts : counting;
        }
    }
    
    
    /**
     * @return true if this process accepts on the bound port and the port is not excluded by the
     *         TransactionalPorts / NonTransactionalPorts property map values.
     */
    private boolean isTransactionalBoundPort(BoundPort boundPort, 
                                             Set<IpPort> markedUncounting, Set<IpPort> markedCounting) {
        // A port where this process does not accept is never transactional, whatever the markings
        // say.
        if (!boundPort.hasAcceptor(this)) {
            return false;
        }
        // With no markings at all, every accepting port counts.
        if (markedUncounting == null && markedCounting == null) {
            return true;
        } 
        // Matching is delegated to IpPort.containsMatch, which also receives the machine's active
        // IPv4 addresses for this zone. Suppose TransactionalPorts names only port 8080 and
        // NonTransactionalPorts is absent: accepting port 8080 matches here and counts, while port
        // 80 fails here, skips the next test and returns false.
        if (markedUncounting != null && IpPort.containsMatch(
                markedUncounting, getMachine().getActiveIP4sForZone(getZoneId()), boundPort.getIpPort())) {
            return true;
        }
        // When NonTransactionalPorts is present, any accepting port it does not match counts. A
        // port it does match counts only if TransactionalPorts matched it above.
        if (markedCounting != null && !IpPort.containsMatch(
                markedCounting, getMachine().getActiveIP4sForZone(getZoneId()), boundPort.getIpPort())) {
                return true;
        }

        return false;
    }
    
    
    /**
     * Goes through the cache, so this call may trigger a rebuild.
     */
    public boolean hasTransactionalBoundPort(BoundPort boundPort) {
        return getTransactionalBoundPorts().contains(boundPort);
    }
    
    /**
     * When several pids are present, set iteration order decides which one is shown; with none,
     * the result is the empty string.
     */
    public String getOneRealPidString() {
        Set<Integer> pids = getSomeRealPids();
        return pids.isEmpty() ? "" : Integer.toString(pids.iterator().next());
    }
    
    /**
     * A pool shows a count instead of a pid: 3 live processes give "(3 processes)" and 1 gives "(1
     * process)".
     */
    public String getPidString() {
        if (isProcessPool()) {
            String pl = getNumLiveProcesses() == 1 ? "" : "es"; 
            return "(" + getNumLiveProcesses() + " process" + pl + ")";
         } else {
             return getOneRealPidString();
         }
    }
    
    
    
    
    /**
     * @return the machine that this process belongs to 
     */
    @Override
    public final Machine getMachine() {
        return machine;
    }

    @Override
    public final ModelGraph getModelGraph() {
        return machine.getModelGraph();
    }

    /**
     * tells this process and his children to remove themselves from their parenst model elements.
     */
    @Override
    protected void removeThyself() {
        // Loops over an array copy, so the loop is unaffected if removing a link changes outLinks.
        CompositeLink[] outLinksArray = outLinks.toArray(new CompositeLink[outLinks.size()]);
        for (int index = 0; index < outLinksArray.length; index++) {
            outLinksArray[index].removeThyself();
        }
        // Order: links first, then the machine's name mapping, then bound ports, and finally
        // removal from the machine before the superclass cleanup.
        machine.removeProcessNameMapping(this);
        if (boundPorts != null) {
            for (BoundPort boundPort : boundPorts) {
                // Each port drops this process before the local set is emptied.
                boundPort.removeProcess(this);
            }
            boundPorts.clear();
        }
        if (transactionalBoundPorts != null) {
            // This may be the same object as boundPorts, which was already cleared above; clearing
            // it again has no further effect.
            transactionalBoundPorts.clear();
        }
        machine.removeProcess(this);
        super.removeThyself();
    }


    @Override
    public void stasis() {
        // Forces the transactional ports to be rebuilt on the next read, then passes stasis to
        // every out link.
        markTransactionalBoundPortsDirty();
        for (CompositeLink outLink : getOutCompositeLinks()) {
            outLink.stasis();
        }
    }
    
    /**
     * Does the fade tick work for all out links and then for this process.
     * @param now the current system time in millis 
     */
    @Override
    public void doFadeTickWork(long now) {
        // Out links are ticked before the process itself, through the superclass helper.
        doFadeTickWorkForEach(outLinks, now);
        super.doFadeTickWork(now);
    }

    @Override
    public void tickMetrics(long now) {
        // Only the out links' metrics are ticked here; nothing on the process itself is ticked by
        // this method.
        for(CompositeLink outLink : outLinks) {
            outLink.tickMetrics(now);
        }
    }
    
    
    /**
     * Returns true as soon as one link is not faded; an empty link set gives false.
     */
    public boolean hasLiveOutLinks() {
        for (CompositeLink link: outLinks) {
            if (!link.isFaded()) {
                return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * @return always null.
     */
    public Set<OutputCausality> getCausedTransactionsFor(final OutputCausality output) {
        return null;
    }
    
    
    public String getDisplayNameOrNull() {
        return processDisplayName;
    }
    

    /**
     * Null when no display name has been set.
     */
    public String getDisplayNameWithZone() {
        return appendZone(processDisplayName);
    }
    
    
    /**
     * Null in gives null out. An empty zone suffix leaves the name unchanged; otherwise the suffix
     * is appended directly, with no separator added here.
     */
    protected String appendZone(String name) {
        if (name == null) {
            return null;
        }
        String zone = getProcessZoneNamePossiblyGlobal();
        return Zone.getZoneSuffix(zone).isEmpty() ? name : name + Zone.getZoneSuffix(zone);
    }
    
    
    /**
     * Lets each bound port re-decide its effective process after something here that feeds that
     * choice has changed: app type, anchor preference or group.
     */
    protected void refreshBoundPortEffectiveProcesses() {
        if (boundPorts == null) {
            return;
        }
        for (BoundPort boundPort: boundPorts) {
            boundPort.updateEffectiveProcess(this);
        }
    }
    
    
    /**
     * The link's bound port and specific server IP key the index, so both must be set before this
     * call. A second link for the same pair replaces the first in the index, while both stay in
     * outLinks.
     */
    public void addCompositeLink(CompositeLink link) {
        outLinks.add(link);
        HashMap<IPvX, CompositeLink> map = boundPortToOutLinks.get(link.getBoundPort());
        if (map == null) {
            map = new HashMap<IPvX, CompositeLink>(1);
            boundPortToOutLinks.put(link.getBoundPort(), map);
        }
        map.put(link.getSpecificServerIP(), link);
    }
    
    
    /**
     * Removes the link from both structures. If the index held a different link for that pair, an
     * error is logged and that other entry is still removed. An inner map left empty is dropped so
     * the outer map does not keep the port.
     */
    public void removeCompositeLink(CompositeLink link) {
        outLinks.remove(link);
        HashMap<IPvX, CompositeLink> map = boundPortToOutLinks.get(link.getBoundPort());
        if (map != null) {
            CompositeLink oldLink = map.remove(link.getSpecificServerIP());
            if (oldLink != link) {
                Globals.Log.error("old compositelink for " + link.getServerIpPort() + " did not match deleted one. (" +
                    ObjectUtils.toString(oldLink) + ")");
            }
            
            if (map.isEmpty()) {
                boundPortToOutLinks.remove(link.getBoundPort());
            }
        }
    }
    
    /**
     * Direct index lookup; null when no link exists for the port and IP pair.
     */
    public CompositeLink findOutCompositeLink(IPvX specificIP, BoundPort boundPort) {
        HashMap<IPvX, CompositeLink> map = boundPortToOutLinks.get(boundPort);
        return map == null ? null : map.get(specificIP);
    }
    
    /**
     * @return never null. An unmodifiable view of the out links.
     */
    public Set<CompositeLink> getOutCompositeLinks() {
        return BlueCollections.unmodifiableSet(outLinks);
    }
    
    /**
     * Adds all out links to the given list; the list does not back the link set.
     */
    public void addAllOutCompositeLinks(List<CompositeLink> to) {
        // Copies the links present now into the caller's list.
        to.addAll(outLinks);
    }

    /**
     * Builds a new metric on each call from the outbound read-wait rollup, the server response
     * metric extrapolated through shared machines, and the server read-wait metric.
     */
    public IMetric getNetworkRollupMetric() {
        return new NetworkRollupMetric(getReadWaitMetric(), getServerResponseMetric(), getServerReadWaitMetric(), this);
    }
    
    public IMetric getServerResponseMetric() {
        return getServerResponseMetric(true);
    }
    
    public IMetric getAverageResponseTimeToClientsMetric() {
        return getAverageResponseTimeToClientsMetric(true);
    }
    
    /**
     * Derived from the read-wait rollup over out links, so a process with no out links has no
     * components to average.
     */
    public IMetric getAverageResponseTimeFromServersMetric() {
        return new ArtMetric(getReadWaitMetric());
    }

    

    /**
     * Returns a new RollupMetric on each call. Its finder reads the out links every time
     * getRollupComponents runs, so links added later are included, and identical metric objects
     * collapse in the HashSet.
     */
    public IMetric getReadWaitMetric() {
        return new RollupMetric(new RollupMetricFinder() {
            public static final long serialVersionUID = 2459821619706981417L;

            @Override
            public Collection<IMetric> getRollupComponents() {
                HashSet<IMetric> metrics = new HashSet<IMetric>();
                for (CompositeLink outLink: Process.this.getOutCompositeLinks()) {
                    metrics.add(outLink.getReadWaitMetric());
                }
                return metrics;
            }
        }, this);
    }
    
    /**
     * @return true there are OutCompositeLinks whose metrics need to rollup. Whether or not the metrics exist
     * is a different matter.
     */
    public boolean hasOutCompositeLinks() {
        return !outLinks.isEmpty();
    }

    
    
    /**
     * sets the group of this process
     * @param group the new group, or null for none
     */
    public void setProcessGroup(ProcessGroup group) {
        // Only stores the pointer; setGroupName is the method that regroups through the machine.
        this.group = group;
    }

    
    public ProcessGroup getGroup() {
        return group;
    }
    
    public Visibility getVisibility() {
        return visibility;
    }


    
    /**
     * A plain setter; unlike setAppType and setAnchorPreference, it triggers no refresh.
     */
    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    
    /**
     * Checked by recomputeTransactionalBoundPorts and hasInCompositeLinksFiltered.
     */
    public boolean isNonTransactional() {
        return appType == AppType.NonTransactional;
    }


    public AppType getAppType() {
        return appType;
    }


    public void setAppType(AppType appType) {
        // Returning early on an unchanged value skips the cache invalidation and the port refresh
        // below.
        if (this.appType == appType) {
            return;
        }
        this.appType = appType;
        markTransactionalBoundPortsDirty();
        refreshBoundPortEffectiveProcesses();
    }

    
    public AnchorPreference getAnchorPreference() {
        return anchorPreference;
    }


    public void setAnchorPreference(AnchorPreference anchorPreference) {
        // Refreshes the bound ports' effective processes only, leaving the transactional cache
        // untouched.
        if (this.anchorPreference == anchorPreference) {
            return;
        }
        this.anchorPreference = anchorPreference;
        refreshBoundPortEffectiveProcesses();
    }


    /**
     * @return the name that is user editable for this process's group, or null if this
     * process has no group.  
     */
    public String getGroupGivenName() {
        return group == null ? null : group.getGivenName();
    }
    
    /**
     * Regroups this process on its machine under the given group name.
     * @param groupName my new group name
     */
    public void setGroupName(String groupName) {
        // The machine decides the group object; the bound ports are refreshed afterwards so their
        // effective process reflects the new group.
        machine.regroup(this, groupName);
        refreshBoundPortEffectiveProcesses();
    }

    
    /**
     * sets the display name of this process and updates the machine's name mapping.
     * @param newName the new display name
     */
    public void setDisplayName(String newName) {
      // The old mapping is removed before the name changes and re-added under the new name. A null
      // newName is passed to the machine unchanged.
      machine.removeProcessNameMapping(this);
      processDisplayName = newName;
      machine.addProcessNameMapping(this, newName);
    }

    
    /**
     * The machine's mapping falls back to getName(); nothing happens when no display name is set.
     */
    public void clearDisplayName() {
        if (processDisplayName != null) {
            machine.removeProcessNameMapping(this);
            processDisplayName = null;
            machine.addProcessNameMapping(this, getName());
        }
    }

    
    /**
     * Runs the rules engine on this process if it is dirty.
     */
    void applyRules_DoNotUse() {
        // The dirty flag is cleared before the engine runs, so a rule that marks the process dirty
        // again queues it for another pass instead of being lost.
        if (!isDirty()) {
            return;
        }
        
        setDirty(false);
        RulesEngine.getRulesEngine().apply(this);
        // The transactional ports are rebuilt on the next read, so anything the rules changed is
        // picked up.
        markTransactionalBoundPortsDirty();
    }

    /**
     * Uses the same dirty guard but runs only the structural rules and leaves the transactional
     * cache alone. Both methods clear the flag, so after one dirty marking only the first of them
     * to run does any work.
     */
    void applyStructuralRules_DoNotUse() {
        if (!isDirty()) {
            return;
        }
        setDirty(false);
        RulesEngine.getRulesEngine().applyStructuralRules(this);
    }
    
    
    
    /** 
     * @return true if this process has information that needs to have the rules engine applied,
     * otherwise false
     */
    public boolean isDirty() {
        return dirty;
    }
    
    
    /**
     * @param dirty whether or not this process's rules need to be applied
     */
    public void setDirty(boolean dirty) {
        // Only true queues the process on the machine; setting false does not remove it from the
        // machine's list.
        this.dirty = dirty;
        if (this.dirty) {
            machine.addDirtyProcess(this);
        }
    }

    
    /**
     * true if this process is new and has not exited.
     */
    public boolean indicatesAsNew() {
        // A process that has exited is never shown as new and is always shown as faded.
        return isNew() && !hasExited();
    }
    

    /**
     * @see indicatesAsNew
     */
    public boolean indicatesAsFaded() {
        return isFaded() || hasExited();
    }
    
    
    public void setIpcClientName(String ipcClientName) {
        this.ipcClientName = ipcClientName;
    }
    

    public void setIpcServerName(String ipcServerName) {
        this.ipcServerName = ipcServerName;
    }

        
    public String getIpcClientName() {
        return ipcClientName;
    }
    
    
    public String getIpcServerName() {
        return ipcServerName;
    }
    
    
    public boolean isIpcGroupClient() {
        return ipcClientName != null;
    }
    
    
    /**
     * @return possibly empty set (but not possibly the backing set)
     */
    public Set<Process> getIpcGroupServers(boolean includeThis) {
        // Without a client name, the result is either a singleton holding this process or the
        // empty set. Otherwise every process on the machine whose server name equals this client
        // name is collected, and includeThis then forces this process in or out. For example,
        // client name "db" with two processes serving "db" gives those two, plus this one when
        // includeThis is true.
        if (ipcClientName == null) {
            return includeThis ? Collections.singleton(this) : BlueCollections.EMPTY_SET;
        }
        
        HashSet<Process> servers = new HashSet<Process>(1);
        for (Process process: machine.getAllProcesses()) {
            if (ipcClientName.equals(process.ipcServerName)) {
                servers.add(process);
            }
        }
        if (includeThis) {
            servers.add(this);
        } else {
            servers.remove(this);
        }
        return servers;
    }
    
    
    public boolean isIpcGroupServer() {
        return ipcServerName != null;
    }
    
    
    /**
     * @return possibly empty set (but not possibly the backing set)
     */
    public Set<Process> getIpcGroupClients(boolean includeThis) {
        // Mirrors getIpcGroupServers, matching other processes' client names against this server
        // name.
        if (ipcServerName == null) {
            return includeThis ? Collections.singleton(this) : BlueCollections.EMPTY_SET;
        }
        
        HashSet<Process> clients = new HashSet<Process>(1);
        for (Process process: machine.getAllProcesses()) {
            if (ipcServerName.equals(process.ipcClientName)) {
                clients.add(process);
            }
        }
        if (includeThis) {
            clients.add(this);
        } else {
            clients.remove(this);
        }
        return clients;
    }
    
    
    /**
     * @param propName the key to look up in the property maps
     * @return the values for the key across all property maps, or null if none set.
     */
    public Set<String> getPropertyMapValues(String propName) {
        if (propertyMaps == null || propertyMaps.isEmpty()) {
            return null;
        }
        
        // With a single map, the result is a read-only view of that map's set, possibly empty,
        // rather than a copy.
        if (propertyMaps.size() == 1) {
            Set<String> backing = propertyMaps.values().iterator().next().getOrNull(propName);
            return backing == null ? null : BlueCollections.unmodifiableSet(backing);
        }
        
        // With several maps, values are unioned into a new set. Empty sets are skipped, so the
        // result is null when no map has a non-empty value.
        Set<String> newValues = null;
        for (PropertyMap map: propertyMaps.values()) {
            Set<String> mapValue = map.getOrNull(propName);
            if (mapValue == null || mapValue.isEmpty()) {
                continue;
            }
            
            if (newValues == null) {
                newValues = new HashSet<String>(mapValue.size());
            }
            
            newValues.addAll(mapValue);
        }
        
        return newValues;
    }

    /**
     * True when any map contains the key, even with an empty set, whereas the multi-map
     * getPropertyMapValues treats empty sets as absent.
     */
    public boolean hasPropertyMapValues(String propName) {
        if (propertyMaps == null || propertyMaps.isEmpty()) {
            return false;
        }
        
        for (PropertyMap map: propertyMaps.values()) {
            if (map.containsKey(propName)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * this is not just for propertyMaps. This will also statically return common things like process names...
     * @return the same as getPropertyMapValues() for property maps, but will also statically return common
     * things like process names...
     */
    public Set<String> getPropertyMapOrSimilarValues(String mapKey) {
        //TODO_P2_MED break these out into process sub types for getPropertyMapValues()?
        if (mapKey.equals(HttpHostSpecialKey)) {
            // Special keys short-circuit; any other key falls through to the property maps.
            return getHttpHostNames();
        } else if (mapKey.equals(ProcessGroupNameSpecialKey)) {
            String gn = getGroupGivenName();
            // A group named "Other Applications" is treated as having no group name.
            return gn == null || "Other Applications".equals(gn) ? null : Collections.singleton(gn);
        } else if (mapKey.equals(ProcessExecutableNameSpecialKey)) {
            return hasExecutableName() ? Collections.singleton(getExecutableName()) : null;
        } else if (mapKey.equals(ProcessDisplayNameSpecialKey)) {
            return processDisplayName == null ? null : Collections.singleton(processDisplayName);
        } else {
            return getPropertyMapValues(mapKey);
        }
    }

    public boolean hasPropertyMapOrSimilarValues(String mapKey) {
        //TODO_P2_MED break these out into process sub types for getPropertyMapValues()?
        if (mapKey.equals(HttpHostSpecialKey)) {
            // Mirrors the getter: the HttpHost key is true only when at least one host name
            // exists.
            return !getHttpHostNames().isEmpty();
        } else if (mapKey.equals(ProcessGroupNameSpecialKey)) {
            String gn = getGroupGivenName();
            return gn == null || "Other Applications".equals(gn) ? false : true;
        } else if (mapKey.equals(ProcessExecutableNameSpecialKey)) {
            return hasExecutableName();
        } else if (mapKey.equals(ProcessDisplayNameSpecialKey)) {
            return processDisplayName != null;
        } else {
            return hasPropertyMapValues(mapKey);
        }
    }

    

    /**
     * @return a merged set of property maps into a single map.
     */
    public Map<String,String> getPropertyMapItemsSortedForDisplay(boolean replaceIdsWithNames) {
        // Keys are compared case-insensitively, so keys that differ only in case collapse into one
        // entry and the later one wins.
        TreeMap<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        
        for (Map.Entry<String, HashSet<String>> entry: getPropertyMapMerged().entrySet()) {
            String key = entry.getKey(); 
            // With replacement on, keys unknown to the PropertyMapKeyManager are left out of the
            // result rather than shown by their raw id.
            if (replaceIdsWithNames) {
                PropertyMapKey pk = PropertyMapKeyManager.getInstance().getPropertyMapKey(entry.getKey());
                
                // I'm not sure if its a good idea to hide data from the user that the collector sent...
                if (pk == null) {
                    continue;
                }
                
                key = pk.getDisplayName();
            }
            
            // Values are sorted case-insensitively and joined into one comma-separated string.
            TreeSet<String> sortedValues = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            sortedValues.addAll(entry.getValue());
            String values = CollectionUtils.toSimpleCommaSeparatedList(sortedValues);
            map.put(key, values);
        }
        
        return map;
    }
    
    
    /**
     * @return a merged set of property maps into a single map. If there are conflicts with keys,
     * then the values from all PropertyMaps will show up. This will also include
     * getHttpHostNames()
     */
    public PropertyMap getPropertyMapMerged() {
        PropertyMap out = new PropertyMap();
        
        // Host names are added first under the HttpHost key. Each map's entries are added
        // afterwards, so a key present in two maps gathers values from both.
        for (String httpHost: getHttpHostNames()) {
            out.add(HttpHostSpecialKey, httpHost);
        }
        
        if (propertyMaps == null) {
            return out;
        }
        
        for (PropertyMap sourceMap: propertyMaps.values()) {
            for (Map.Entry<String, HashSet<String>> entry: sourceMap.entrySet()) {
                for (String value: entry.getValue()) {
                    out.add(entry.getKey(), value);
                }
            }
        }
        
        return out;
    }
    

    public boolean hasPropertyMaps() {
        return propertyMaps != null;
    }
    
    /**
     * (re)sets a new property map with the specified name. If a property map with the specified name
     * existed before, then setting it to null or a new value set will effectively delete then re-add it.
     * Any change notifies the model filter and marks this process dirty.
     * @param mapName the name of the property map
     * @param keysToValueSets the property map, or null to remove it
     */
    public void setPropertyMap(String mapName, PropertyMap keysToValueSets) {
        // Removing a map from a process that has none returns at once without allocating the map
        // of maps.
        if (propertyMaps == null) {
            if (keysToValueSets == null) {
                return;
            }
            propertyMaps = new HashMap<String,PropertyMap>(1);
        }

        boolean changedMap = false;
        // Removing and then putting lets one path handle both replacement and deletion, and oldMap
        // keeps the previous value for the comparison.
        PropertyMap oldMap = propertyMaps.remove(mapName);
        if (keysToValueSets == null) { 
            changedMap = oldMap != null;
        } else {
            propertyMaps.put(mapName, keysToValueSets);
            // If the new map has equal content, nothing is notified, even though the stored object
            // is now the new one.
            changedMap = !keysToValueSets.equals(oldMap);
        }

        if (changedMap) {
            // The notified keys are the union of the old and new key sets: old {a, b} and new {b,
            // c} notify {a, b, c}. A change also invalidates the transactional cache, informs the
            // model filter and queues the process for rules.
            Set<String> mapKeysToNotify = new HashSet<String>();
            mapKeysToNotify.addAll(oldMap == null ? BlueCollections.EMPTY_SET : oldMap.keySet());
            mapKeysToNotify.addAll(keysToValueSets == null ? BlueCollections.EMPTY_SET : keysToValueSets.keySet());
            
            markTransactionalBoundPortsDirty();
            getModelGraph().getModelFilter().propertyMapChanged(this, mapKeysToNotify);
            setDirty(true);
        }
    }
    
    
    /**
     * A process that is not a pool always counts as 1; a pool with no recent ProcessPoolCount
     * value also reports 1.
     */
    public int getNumLiveProcesses() {
        if (isProcessPool()) {
            Number metric = getProcessResourceMetric().getMostRecentValue(MetricDisplayInformation.MetricType.ProcessPoolCount);
            if (metric != null) {
                return metric.intValue();
            }
        } 
        return 1;
    }
    

    
    //////////////
    // Serialization
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Default deserialization leaves the transient link structures null, so both are recreated
        // empty here, before links are re-added through addCompositeLinkForDeserialization.
        outLinks = new HashSet<CompositeLink>(1);
        boundPortToOutLinks = new HashMap<BoundPort, HashMap<IPvX, CompositeLink>>(1);
    }
    public void addCompositeLinkForDeserialization(CompositeLink link) { addCompositeLink(link); }
    //////////////
    
    
    public boolean hasInCompositeLinksFiltered() {
        // Skips links whose client is this process or a non-transactional process, and returns
        // true on the first remaining link.
        for (BoundPort boundPort : getBoundPorts()) {
            for (CompositeLink link : boundPort.getInCompositeLinks()) {
                if (link.getClient() == this || link.getClient().isNonTransactional()) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Collects the client machines of every in link on every bound port, which can include this
     * process's own machine.
     */
    public Set<Machine> getInMachines() {
        HashSet<Machine> inMachines = new HashSet<Machine>();
        for (BoundPort boundPort : getBoundPorts()) {
            for (CompositeLink link : boundPort.getInCompositeLinks()) {
                inMachines.add(link.getClientMachine());
            }
        }
        
        return inMachines;
    }
    
    
    /**
     * @return not possibly null, not possibly the set being backed to this object
     */
    public Set<CompositeLink> getInCompositeLinks() {
        Set<CompositeLink> set = new HashSet<CompositeLink>();
        for (BoundPort boundPort : getBoundPorts()) {
            set.addAll(boundPort.getInCompositeLinks());
        }
        return set;
    }
    
    
    /**
     * @return not possibly null, not possibly the set being backed to this object
     */
    public Set<CompositeLink> getInCompositeLinksToEffectiveProcess() {
        // Only ports where this process is the effective process contribute their in links.
        Set<CompositeLink> set = new HashSet<CompositeLink>();
        for (BoundPort boundPort : getBoundPorts()) {
            if (boundPort.getEffectiveProcess() == this) {
                set.addAll(boundPort.getInCompositeLinks());
            }
        }
        return set;
    }

    
    public boolean hasInCompositeLinksToEffectiveProcess() {
        for (BoundPort boundPort : getBoundPorts()) {
            if (boundPort.getEffectiveProcess() == this && !boundPort.getInCompositeLinks().isEmpty()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * @return true only if this application's app contents has this process in it.
     */
    @Override
    public boolean isAssociatedWithApp(Application app) {
        return app.getAppContents().contains(this);
    }

    @Override
    public boolean isAssociatedWithAppRightward(Application app) {
        // Also requires this process's machine to be to the right in the app's contents.
        return isAssociatedWithApp(app) && app.getAppContents().isToTheRight(machine);
    }


    /**
     * @return true if the element is this process, its group or its machine.
     */
    @Override
    public boolean isAssociatedForTable(ModelElement element) {
        // A null group is skipped; matching uses equals on this process, its group and its
        // machine.
        return equals(element) || (group != null && group.equals(element)) || machine.equals(element);
    }

    public void setMapIcon(String mapIcon) {
        this.mapIcon = mapIcon;
    }


    public String getMapIcon() {
        return mapIcon;
    }



    @Override
    public Map<ContextName, String> getNameTuples() {
        Map<ContextName, String> nameTuples = new HashMap<ContextName, String>();
        nameTuples.put(ContextName.Type, TypeName.Process.getName());
        nameTuples.put(ContextName.Machine, machine.getName());
        nameTuples.put(ContextName.MachineIPv4s, machine.getIPv4NameTuple());
        nameTuples.put(ContextName.Process, getSimpleName());
        nameTuples.put(ContextName.ProcessGroup, getGroupGivenName());
        // The Container entry is added only when the zone name is non-null, while ProcessGroup is
        // stored even when it is null.
        String zoneName = getProcessZoneNamePossiblyGlobal();
        if (zoneName != null) {
            nameTuples.put(ContextName.Container, zoneName);
        }
        return nameTuples;
    }

    /**
     * @return never null. This process's bound ports plus those of clients reaching them through shared IP links.
     */
    public Set<BoundPort> getLocalAndSharedIPBoundPorts() {
        // This local variable shadows the boundPorts field. Each bound port is added, and for
        // every in link that is a shared-IP member link, all of that client's bound ports are
        // added too.
        Set<BoundPort> boundPorts = new HashSet<BoundPort>();
        for (BoundPort boundPort : getBoundPorts()) {
            boundPorts.add(boundPort);
            for(CompositeLink outLink : boundPort.getInCompositeLinks()) {
                if (outLink instanceof SharedIpMachine.SharedIpMemberLink) {
                    boundPorts.addAll(outLink.getClient().getBoundPorts());
                }
            }
        }
        return boundPorts;
    }
    
    
    @Override
    public MetricField getMetricField(MetricDisplayInformation metricType) {
        return getMetricField(metricType, true);
    }
    
    /**
     * Several metric types share one metric, and the MetricField pairs the chosen metric with the
     * requested type. The flag affects only the front-end response-time group. Arguments that are
     * not MetricType values, and enum values not listed, fall through to the exception.
     */
    public MetricField getMetricField(MetricDisplayInformation metricType, boolean includeMetricsFromMachinesInIpSharedAnchorGroup) {
        if (metricType instanceof MetricDisplayInformation.MetricType) {
            switch ((MetricDisplayInformation.MetricType) metricType) {
                case MaxResponseTime:
                case Load:
                case AverageResponseTime:
                case ResponseTime:
                case MaxResponseTimeFrontEnd:
                case LoadFrontEnd:
                case AverageResponseTimeFrontEnd:
                case ResponseTimeFrontEnd:
                    return new MetricField(getAverageResponseTimeToClientsMetric(includeMetricsFromMachinesInIpSharedAnchorGroup), metricType);
                    
                case LoadBackEnd:
                case AverageResponseTimeBackEnd:
                case MaxResponseTimeBackEnd:
                case ResponseTimeBackEnd:
                    return new MetricField(getAverageResponseTimeFromServersMetric(), metricType);
                    
                case NetworkIo:
                case TotalNetworkBytes:
                    return new MetricField(getNetworkRollupMetric(), metricType);
                    
                case Cpu: 
                case Memory:
                case ProcessPoolCount:
                case ProcessExitedCount:                   
                return new MetricField(getProcessResourceMetric(), metricType);
                
                case NetworkIoToFrontEnd: 
                case NetworkIoFromFrontEnd:
                case NetworkIoFrontEnd: 
                    return new MetricField(getServerResponseMetric(), metricType);

                case PendingReadsBackEnd:
                case StallsBackEnd: 
                case FailedConnections:
                case FailedConnectionsBackEnd: 
                case NetworkIoBackEnd:
                    return new MetricField(getReadWaitMetric(), metricType);
                    
                case PendingReads:
                case Stalls:
                    return new MetricField(getServerReadWaitMetric(), metricType);
                    
                case PendingReadsFrontEnd:
                case StallsFrontEnd:
                    return new MetricField(getServerReadWaitMetric(), metricType);
            }
        }
        
        throw new IllegalArgumentException("MetricType=" + metricType.toString());
    }
    
    
    /**
     * Hook for subclasses; does nothing here.
     */
    public void gcCausalities() {
        
    }


    /**
     * 
     * @return Null if none found, else a formatted string.
     */
    public String getProcessOwnerStringOrNull() {
        String domain = getUserDomain();
        String name = getUserName();
        
        // A null or blank user name gives null even when a domain exists. Domain "CORP" with name
        // " svc " gives "CORP\svc"; the name is trimmed, the domain is not.
        if (name == null || "".equals(name.trim())) {
            return null;
        } 
        
        String out = "";
        if (domain != null && !"".equals(domain.trim())) {
            out += domain + "\\";
        }
        out += name.trim();
        
        return out;
    }
    
}
