/*
 * Models one process on a machine, which may stand for several real pids, and keeps the machine's
 * lookup tables and the rules in step with it. Identity (the ffPid, an optional first pid, up to
 * three sampled pids) and naming data (executable name, services, display name) are registered in
 * the machine's ffPid, name and service mappings; changing them marks the object dirty and may
 * re-run the machine's rules. Metrics live in a raw resource metric, per-protocol pid-only request
 * managers, one ProcessPoolIpPort per exact IpPort, and a generic metric store and causality
 * manager that are created on first use. tickMetrics, stasis and doFadeTickWork pass each call on
 * to those holders. serializeToEvents rebuilds the process's state as an event bundle, and
 * encode/findByIdentifyingInformation write and resolve a versioned identity record.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.data.PropertyMap;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ProcessMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.ArtToClientsMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetricFinder;
import com.zenlavio.factfinder.model.metric.derived.ServerReadWaitMetric;
import com.zenlavio.factfinder.model.metric.generic.GenericMetric;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.NullMetric;
import com.zenlavio.factfinder.model.metric.raw.data.ProcessResourceDataPointField;
import com.zenlavio.factfinder.model.metric.raw.data.ServerRequestDataPointField;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.PropertyMapSameValuesPolicy;
import com.zenlavio.factfinder.model.requestmetric.PidOnlyRequestMetricManager;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.model.tx.CausalityManager;
import com.zenlavio.factfinder.model.tx.InputCausality;
import com.zenlavio.factfinder.model.tx.OutputCausality;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.IpPort;

import gnu.trove.set.hash.TLongHashSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Process on a Machine that may stand for several underlying pids.
 */
public class ProcessPool extends Process
{
    public final static long serialVersionUID = 4553491822468124567L;

    /**
     * Grace period, in live ticks, during which a process on a full-volume agent stays unfaded
     * even though no ProcessInfo event has arrived yet.
     */
    private static final int MISSING_PROCESS_INFO_THRESHOLD = 4;

    /**
     * Property-map key whose value takes precedence over the ProcessInfo product version, but only
     * when the maps hold exactly one distinct value.
     */
    private static final String ProductVersionPropertyMapKey = "ProductVersion";

    /**
     * Once true, shouldBeFaded always returns true, and doFadeTickWork may release the ffPid
     * mapping at fade tick 2.
     */
    private boolean exited = false;

    /**
     * Set by markAgentReconnecting and cleared only by clearAgentReconnectingAndUpdatePid; while
     * it is set the process is faded.
     */
    private boolean agentReconnecting = false;

    /** Set when an IncompleteInfo event has been received. */
    private boolean incompleteInfo = false;

    /**
     * Set when more than one underlying pid is known, or by markProcessPool.
     */
    private boolean displayAsPool = false;

    /**
     * -1 means no pid. Any other value is registered with the machine through setFFPid, and it is
     * reset to -1 when the object is removed.
     */
    private int ffPid = -1;

    /**
     * Stays -1 unless setOptionalFirstPid receives a positive value; it is the second choice in
     * getSomeRealPids.
     */
    private int firstPid = -1;

    /**
     * Null until setSomePids runs; it then holds up to three non-zero pids and takes precedence in
     * getSomeRealPids.
     */
    private Set<Integer> somePids;

    /**
     * -1 means no zone; in that case findZone returns null without consulting the machine.
     */
    private int zoneId = -1;

    /**
     * Allocated on the first addService. Each entry also has a service-name mapping on the
     * machine, which removeAllServices undoes.
     */
    private ArrayList<ProcessService> services;

    /**
     * Allocated on first use; serializeToEvents emits each name as a Host child of a UrlInfo
     * event.
     */
    private Set<String> httpHostNames;

    /**
     * Null when unknown; the identity record then encodes it as 0, and matching compares that 0.
     */
    private Date startTime;

    /**
     * Starts empty rather than null. The machine's name mapping is keyed by this name with the
     * zone appended.
     */
    private String executableName = "";

    private String processZoneName;

    /**
     * Field initializers run after the Process constructor returns but before setFFPid, so
     * getModelGraph must already work at that point; this metric exists for the whole life of the
     * object.
     */
    private final IRawMetric<ProcessResourceDataPointField> resourceMetric =
            getModelGraph().getMetricFactory().createRawMetric(ProcessResourceDataPointField.MyFieldTranslator, this);

    /**
     * Request metrics that are tied only to the pid and not to an IpPort. The map is null until
     * getPidOnlyRequestMetricManager is called with createIfNecessary set.
     */
    private Map<Protocol, RequestMetricManager<ServerRequestDataPointField>> protocol2requestMetrics;

    /**
     * One ProcessPoolIpPort per exact IpPort, created by getOrCreateExactIpPort; most per-port
     * metrics in this class are gathered by walking its values.
     */
    private Map<IpPort, ProcessPoolIpPort> ipPort2ppip;

    private GenericMetricStore genericMetricStore;

    private CausalityManager causalityManager;

    /** Used to indicate the version of the encoded identifying information. */
    private static final int IdentifyingInformationVersion = 1;

    /**
     * setFFPid runs before doFinalConstuctorWork, so the machine already maps the pid to this
     * object and its rules have been applied by that point.
     */
    public ProcessPool(Machine parentMachine, int ffPid)
    {
        super(parentMachine);
        setFFPid(ffPid);
        doFinalConstuctorWork();
    }

    /**
     * Any stored event, including ProcessInfo, also flags the object dirty.
     */
    @Override
    public void setLastEventOfType(String eventType, IEventNode event)
    {
        super.setLastEventOfType(eventType, event);
        setDirty(true);
    }

    @Override
    public boolean isPlaceholderProcess()
    {
        return false;
    }

    /**
     * Order of precedence: display name with zone, then the executable name (or the service name
     * when exactly one service exists), then a pid. A pid suffix is added only when the machine
     * reports the name as not unique. With three services and executable "java", the result is
     * "java (3)", with no zone and no uniqueness check.
     */
    @Override
    public String getName()
    {
        if (this.ffPid == -1)
        {
            // After removeThyself resets ffPid, this yields "???? true".
            return "???? " + isRemoved();
        }

        if (!BlueStringUtils.isEmpty(this.processDisplayName))
        {
            String s = getDisplayNameWithZone();

            if (!this.machine.isProcessNameUnique(s))
            {
                s += " " + getPidString();
            }

            return s;
        }
        else if (hasExecutableName())
        {
            if ((this.services == null) || (this.services.size() == 0))
            {
                String s = getExecutableNameWithZone();

                if (!this.machine.isProcessNameUnique(s))
                {
                    s += " " + getPidString();
                }

                return s;
            }
            if (this.services.size() == 1)
            {
                String s = (this.services.get(0)).getName();

                if (!this.machine.isServiceNameUnique(s))
                {
                    s += " " + getPidString();
                }

                return s;
            }

            return this.executableName + " (" + this.services.size() + ")";
        }

        // Used when there is neither a display name nor a non-blank executable name. An empty pid
        // string gives e.g. "(Unknown process #7)".
        String as = getOneRealPidString();

        if (BlueStringUtils.isEmpty(as))
        {
            return "(Unknown process #" + this.ffPid + ")";
        }

        return "PID " + as;
    }

    /**
     * Uses the same precedence as getName but omits the zone, the services and the uniqueness
     * suffix.
     */
    @Override
    public String getSimpleName()
    {
        if (this.ffPid == -1)
        {
            return "???? " + isRemoved();
        }

        if (!BlueStringUtils.isEmpty(this.processDisplayName))
        {
            return this.processDisplayName;
        }
        else if (hasExecutableName())
        {
            return this.executableName;
        }
        else
        {
            String s = getOneRealPidString();

            if (BlueStringUtils.isEmpty(s))
            {
                return "(Unknown process #" + this.ffPid + ")";
            }

            return "PID " + s;
        }
    }

    @Override
    public String getProcessZoneNamePossiblyGlobal()
    {
        return this.processZoneName;
    }

    public String getExecutableNameWithZone()
    {
        return appendZone(this.executableName);
    }

    @Override
    public String getExecutableName()
    {
        return this.executableName;
    }

    @Override
    public boolean hasExecutableName()
    {
        // A whitespace-only name counts as no name, so getName and getSimpleName fall through to
        // the pid form.
        return ((this.executableName != null) && (this.executableName.trim().length() > 0));
    }

    public boolean hasReceivedProcessInfo()
    {
        return getLastEventOfType("ProcessInfo") != null;
    }

    @Override
    public String getProcessWorkingDirectory()
    {
        return getProcInfoField("ProcessWorkingDirectory");
    }

    @Override
    public String getProcessCommandLine()
    {
        return getProcInfoField("ProcessCommandLine");
    }

    @Override
    public String getProcessPath()
    {
        return getProcInfoField("ProcessPath");
    }

    public String getProcessPersistentKey()
    {
        return getProcInfoField("ProcessPersistentKey");
    }

    @Override
    public String getProductName()
    {
        return getProcInfoField("ProcessProductName");
    }

    @Override
    public String getDefaultGroupName()
    {
        return getProductName();
    }

    @Override
    public String getProductVersion()
    {
        // Zero or several distinct property-map versions fall back to the ProcessInfo field, which
        // is null before any ProcessInfo arrives.
        Set<String> productsVersions = getPropertyMapValues(ProductVersionPropertyMapKey);

        if ((productsVersions != null) && (productsVersions.size() == 1))
        {
            return productsVersions.iterator().next();
        }

        return getProcInfoField("ProcessProductVersion");
    }

    @Override
    public String getProcessInternalName()
    {
        return getProcInfoField("ProcessInternalName");
    }

    @Override
    public String getProcessCompanyName()
    {
        return getProcInfoField("ProcessCompanyName");
    }

    /**
     * Every ProcessInfo-backed getter reads the most recent stored ProcessInfo event, so each
     * returns null until one has been received.
     */
    private String getProcInfoField(String key)
    {
        IEventNode pi = getLastEventOfType("ProcessInfo");

        return (pi == null) ? null : pi.getStringData(key);
    }

    @Override
    public boolean isProcessPool()
    {
        // Reflects the flag only; it becomes true through markProcessPool or through setSomePids
        // seeing more than one pid, and nothing here sets it back to false.
        return this.displayAsPool;
    }

    public void markProcessPool()
    {
        this.displayAsPool = true;
    }

    public boolean hasIncompleteInfo()
    {
        return this.incompleteInfo;
    }

    public void setIncompleteInfo(boolean v)
    {
        this.incompleteInfo = v;
    }

    @Override
    public boolean hasPid()
    {
        return this.ffPid != -1;
    }

    /**
     * The old pid mapping is removed first, so the machine does not keep the stale pid pointing at
     * this object. In the constructor ffPid is still -1, so only the new mapping is added before
     * the rules run.
     */
    private void setFFPid(int ffPid)
    {
        if (this.ffPid != -1)
        {
            this.machine.removeProcessFFPidMapping(this, this.ffPid);
        }

        this.ffPid = ffPid;
        this.machine.addProcessFFPidMapping(this, ffPid);
        setDirty(true);
        this.machine.applyRules();
    }

    @Override
    public int getFFPid()
    {
        return this.ffPid;
    }

    /** If this is zero, don't bother */
    public void setOptionalFirstPid(int firstPid)
    {
        // Zero and negative pids are ignored, leaving any earlier firstPid, the dirty flag and the
        // rules untouched.
        if (firstPid > 0)
        {
            this.firstPid = firstPid;

            setDirty(true);
            this.machine.applyRules();
        }
    }

    @Override
    public Set<Integer> getSomeRealPids()
    {
        // Precedence: sampled pids, then firstPid, then ffPid when the machine treats it as a real
        // pid, otherwise empty. For example somePids null and firstPid 4120 gives {4120}.
        if (this.somePids != null)
        {
            return BlueCollections.unmodifiableSet(this.somePids);
        }
        else if (this.firstPid != -1)
        {
            return Collections.singleton(this.firstPid);
        }
        else if (this.machine.treatFFPidAsFirstPid())
        {
            return Collections.singleton(this.ffPid);
        }

        return BlueCollections.EMPTY_SET;
    }

    /**
     * Zero arguments count as absent and earlier contents are cleared. (100, 0, 100) leaves {100}
     * and the pool flag unchanged, while (100, 200, 0) marks the object as a pool.
     */
    public void setSomePids(int pid1, int pid2, int pid3)
    {
        if (this.somePids == null) { this.somePids = new HashSet<>(3); }
        this.somePids.clear();
        if (pid1 != 0) { this.somePids.add(pid1); }
        if (pid2 != 0) { this.somePids.add(pid2); }
        if (pid3 != 0) { this.somePids.add(pid3); }

        if (this.somePids.size() > 1)
        {
            displayAsPool = true;
        }
    }

    public void setZoneId(int zoneId)
    {
        this.zoneId = zoneId;
    }

    @Override
    public int getZoneId()
    {
        return this.zoneId;
    }

    @Override
    public boolean hasZoneId()
    {
        return this.zoneId != -1;
    }

    public Zone findZone()
    {
       return (this.zoneId == -1) ? null : this.machine.findActiveZone(this.zoneId);
    }

    @Override
    public boolean hasExited()
    {
        return this.exited;
    }

    public void setExited(boolean exited)
    {
        this.exited = exited;
    }

    @Override
    protected boolean shouldBeFaded()
    {
        // Checked in order: exit and reconnection always fade. A full-volume agent keeps the
        // process visible if ProcessInfo arrived or the live tick is below the threshold (tick 3
        // stays, tick 4 falls through). Otherwise fading depends on whether live outgoing links
        // exist.
        if (this.exited)
        {
            return true;
        }
        else if (isAgentReconnecting())
        {
            return true;
        }
        else if (this.machine.isAgentFullVolume() && (hasReceivedProcessInfo() || (getLiveTick() < MISSING_PROCESS_INFO_THRESHOLD)))
        {
            return false;
        }

        return !hasLiveOutLinks();
    }

    /**
     * Allows background work to be done for currently-fading objects.
     */
    @Override
    public void doFadeTickWork(long tick)
    {
        // At fade tick 2 of an exited process, the mapping is dropped only if the machine still
        // maps this pid to this object, so a newer process that reuses the pid keeps its entry.
        if ((this.ffPid != -1) && hasExited() && (getFadeTick() == 2))
        {
            Process p = this.machine.getProcessByFFPid(this.ffPid);

            if (p == this)
            {
                this.machine.removeProcessFFPidMapping(this, this.ffPid);
            }
        }

        if (this.genericMetricStore != null)
        {
            doFadeTickWorkForEach(genericMetricStore.getAllMetrics(), tick);
        }

        // Causalities age only while the process is fading through this path; the manager exists
        // only after getOrCreateInputCausalityFor has been called.
        if (this.causalityManager != null)
        {
            this.causalityManager.tick(tick);
        }

        super.doFadeTickWork(tick);
    }

    @Override
    protected void removeThyself()
    {
        // Teardown order: generic metrics, then service mappings, then re-evaluating interesting
        // processes, then the parent, and last the ffPid mapping, after which getName reports the
        // "????" form.
        if (this.genericMetricStore != null)
        {
            this.genericMetricStore.removeThyself();
        }

        removeAllServices();

        String executableName = this.executableName;

        // The rules engine's set is checked with the lower-cased name, so matching ignores case on
        // this side.
        if ((executableName != null) && RulesEngine.getRulesEngine().getInterestingProcesses().contains(executableName.toLowerCase()))
        {
            this.machine.markProcessesDirty();
        }

        super.removeThyself();

        // Release the ffPid mapping once removed.
        if (this.ffPid != -1)
        {
            this.machine.removeProcessFFPidMapping(this, this.ffPid);
        }
        this.ffPid = -1;
    }

    @Override
    public void stasis()
    {
        // Passes stasis to the resource metric, every request manager, every IpPort entry and the
        // causality manager before the parent handles its own state.
        this.resourceMetric.stasis();

        if (this.genericMetricStore != null)
        {
            this.genericMetricStore.stasis();
        }

        if (this.protocol2requestMetrics != null)
        {
            for (Map.Entry<Protocol, RequestMetricManager<ServerRequestDataPointField>> me : protocol2requestMetrics.entrySet())
            {
                me.getValue().stasis();
            }
        }

        for (ProcessPoolIpPort ppip : getProcessPoolIpPorts())
        {
            ppip.stasis();
        }

        if (this.causalityManager != null)
        {
            this.causalityManager.stasis();
        }

        super.stasis();
    }

    @Override
    public void tickMetrics(long gmt)
    {
        // The parent ticks first. Request managers are then ticked on the completed-responses
        // field, and each IpPort entry ticks its own metrics.
        super.tickMetrics(gmt);

        if (this.genericMetricStore != null)
        {
            this.genericMetricStore.tick(gmt);
        }

        this.resourceMetric.tick(gmt);

        if (this.protocol2requestMetrics != null)
        {
            for (Map.Entry<Protocol, RequestMetricManager<ServerRequestDataPointField>> me : this.protocol2requestMetrics.entrySet())
            {
                me.getValue().tick(gmt, ServerRequestDataPointField.NumCompletedResponses);
            }
        }

        for (ProcessPoolIpPort ppip : getProcessPoolIpPorts())
        {
            ppip.tickMetrics(gmt);
        }
    }

    public Date getStartTime()
    {
        return this.startTime;
    }

    public long getStartTimeOrZero()
    {
        return (this.startTime == null) ? 0L : this.startTime.getTime();
    }

    public void setStartTime(Date d)
    {
        this.startTime = d;
    }

    public boolean isAgentReconnecting()
    {
        return this.agentReconnecting;
    }

    public void markAgentReconnecting()
    {
        this.agentReconnecting = true;
    }

    /**
     * Clears the fade tick as well as the flag. The pid is remapped, and the rules re-run, only
     * when the reported ffPid actually differs.
     */
    public void clearAgentReconnectingAndUpdatePid(int ffPid)
    {
        this.agentReconnecting = false;
        clearFadeTick();

        if (ffPid != this.ffPid)
        {
            setFFPid(ffPid);
        }
    }

    public void setProcessZoneName(String zoneName)
    {
        this.processZoneName = zoneName;
    }
    /**
     * An unchanged non-null name returns early. A null name always goes through, replacing the
     * name mapping with one keyed by the null name plus zone.
     */
    public void setExecutableName(String executable)
    {
        if (executable != null)
        {
            if (executable.equals(this.executableName))
            {
                return;
            }
        }

        // The old mapping must be removed while executableName still holds the old value, because
        // removal happens before the assignment.
        this.machine.removeProcessNameMapping(this);
        this.executableName = executable;
        this.machine.addProcessNameMapping(this, getExecutableNameWithZone());

        setDirty(true);

        if ((executable != null) && RulesEngine.getRulesEngine().getInterestingProcesses().contains(executable.toLowerCase()))
        {
            this.machine.markProcessesDirty();
        }

        // Runs after the new name and mappings are in place, so port owners are recomputed using
        // the new name.
        refreshBoundPortEffectiveProcesses();
    }

    @Override
    public String getProcessDescription()
    {
        return getProcInfoField("ProcessDescription");
    }

    @Override
    public IMetric getServerReadWaitMetric()
    {
        // A new rollup is built on each call; its components are collected from the current
        // incoming composite links when the rollup asks for them, not when it is created.
        return new ServerReadWaitMetric(new RollupMetricFinder()
        {
            @Override
            public Collection<IMetric> getRollupComponents()
            {
                HashSet<IMetric> rv = new HashSet<>();

                for (CompositeLink link : ProcessPool.this.getInCompositeLinks())
                {
                    // Links to shared-IP machine members are left out of the read-wait rollup.
                    if (link instanceof SharedIpMachine.SharedIpMemberLink)
                    {
                        continue;
                    }

                    rv.add(link.getReadWaitMetric());
                }

                return rv;
            }

            public static final long serialVersionUID = -1083733950413703301L; // Change this if this or parent-classes ever get incompatible changes
        }, this);
    }

    @Override
    public List<ProcessService> getServices()
    {
        if (this.services != null)
        {
            return BlueCollections.unmodifiableList(this.services);
        }

        return Collections.emptyList();
    }
    /**
     * Duplicates are not checked, so calling this twice with the same names adds two entries and
     * two mapping registrations. The machine mapping uses rawName when it is non-empty, otherwise
     * displayName.
     */
    public void addService(String displayName, String rawName)
    {
        if (this.services == null)
        {
            this.services = new ArrayList<>();
        }

        this.services.add(new ProcessService(this, displayName, rawName));

        if ((rawName != null) && !rawName.equals(""))
        {
            this.machine.addServiceNameMapping(this, rawName);
        }
        else
        {
            this.machine.addServiceNameMapping(this, displayName);
        }

        setDirty(true);

        // The interesting-services check uses the lower-cased display name, and only a match makes
        // the machine re-evaluate its processes.
        if (RulesEngine.getRulesEngine().getInterestingServices().contains(displayName.toLowerCase()))
        {
            this.machine.markProcessesDirty();
        }
    }
    public void removeAllServices()
    {
        // Mappings are removed by each service's name, and the interesting check uses its service
        // name. The list is cleared but kept, so later additions reuse it.
        if ((this.services != null) && !this.services.isEmpty())
        {
            for (ProcessService service : this.services)
            {
                this.machine.removeServiceNameMapping(this, service.getName());

                if (RulesEngine.getRulesEngine().getInterestingServices().contains(service.getServiceName().toLowerCase()))
                {
                    this.machine.markProcessesDirty();
                }
            }

            this.services.clear();
        }
    }

    @Override
    public Set<String> getHttpHostNames()
    {
        return BlueCollections.getNonNullUnmodifiableSet(this.httpHostNames);
    }
    /**
     * Duplicate host names collapse because a set is used.
     */
    public void addHttpHostName(String hostName)
    {
        if (httpHostNames == null) { this.httpHostNames = new HashSet<>(); }
        this.httpHostNames.add(hostName);
    }

    @Override
    public IMetric getAverageResponseTimeToClientsMetric(boolean includeNonTxTraffic)
    {
        // Pairs the server response metric with an empty metric as the second input.
        return new ArtToClientsMetric(getServerResponseMetric(includeNonTxTraffic), NullMetric.emptyMetric());
    }

    public void addServerResponseDataPoint(IpPort ipPort, IEventNode event, long gmt)
    {
        // The first data point for an IpPort creates its ProcessPoolIpPort entry.
        getOrCreateExactIpPort(ipPort).addServerResponseDataPoint(event, gmt);
    }

    @Override
    public IMetric getServerResponseMetric(boolean includeNonTxTraffic)
    {
        // Non-transactional processes return an empty metric unless non-transactional traffic is
        // requested. W3WP processes use the web-page request rollup instead of the per-port
        // response metrics.
        if (includeNonTxTraffic || !isNonTransactional())
        {
            if (isW3WP())
            {
                return getHttpServerRequestMetric();
            }

            return new RollupMetric(new RollupMetricFinder()
            {
                @Override
                public Collection<IMetric> getRollupComponents()
                {
                    // Evaluated lazily, so IpPort entries added after the rollup was created are
                    // still included.
                    if (ProcessPool.this.ipPort2ppip == null)
                    {
                        return BlueCollections.EMPTY_SET;
                    }

                    ArrayList<IMetric> rv = new ArrayList<>();

                    for (ProcessPoolIpPort ppip : ProcessPool.this.ipPort2ppip.values())
                    {
                        IMetric m = ppip.findServerResponseMetric();

                        if (m == null)
                        {
                            continue;
                        }

                        // Even for a transactional process, each port is filtered separately
                        // unless non-transactional traffic is requested.
                        if (includeNonTxTraffic || ProcessPool.this.isIpPortConsideredTransactional(ppip.getIpPort()))
                        {
                            rv.add(m);
                        }
                    }

                    return rv;
                }

                public static final long serialVersionUID = -4107787564382676735L; // Change this if this or parent-classes ever get incompatible changes
            }, this);
        }

        return NullMetric.emptyMetric();
    }

    public IMetric getHttpServerRequestMetric()
    {
        // Combines the parent metric of every request manager, pid-only or per-port, whose
        // protocol serves web pages.
        return new RollupMetric(new RollupMetricFinder()
        {
            @Override
            public Collection<IMetric> getRollupComponents()
            {
                HashSet<IMetric> rv = new HashSet<>(1);

                for (RequestMetricManager<?> rmm : getAllServerRequestMetricManagers())
                {
                    if (rmm.getProtocol().isWebPages())
                    {
                        rv.add(rmm.getParentMetric());
                    }
                }

                return rv;
            }

            public static final long serialVersionUID = 1764856475606519751L; // Change this if this or parent-classes ever get incompatible changes
        }, this);
    }

    @Override
    public IMetric findServerResponseMetricByIpPort(IpPort ipPort)
    {
        // Unlike getOrCreateExactIpPort, this lookup never creates an entry, so unknown ports give
        // null.
        ProcessPoolIpPort ppip = findExactIpPort(ipPort);

        return (ppip == null) ? null : ppip.findServerResponseMetric();
    }

    public void addProcessResourceDataPoint(IEventNode event, long gmt)
    {
        this.resourceMetric.addDataPoint(event, gmt);
    }

    @Override
    public IRawMetric<ProcessResourceDataPointField> getProcessResourceMetric()
    {
        return this.resourceMetric;
    }

    public RequestMetricManager<ServerRequestDataPointField> getPidOnlyRequestMetricManager(Protocol protocol, boolean createIfNecessary)
    {
        // With createIfNecessary false, this returns null without allocating the map.
        if (this.protocol2requestMetrics == null)
        {
            if (!createIfNecessary) { return null; }

            this.protocol2requestMetrics = new HashMap<>(1);
        }

        RequestMetricManager<ServerRequestDataPointField> rv = this.protocol2requestMetrics.get(protocol);

        if ((rv == null) && createIfNecessary)
        {
            rv = new PidOnlyRequestMetricManager(this, protocol);
            this.protocol2requestMetrics.put(protocol, rv);
        }

        return rv;
    }

    public boolean hasExactIpPort(IpPort ipPort)
    {
        return (this.ipPort2ppip != null) && this.ipPort2ppip.containsKey(ipPort);
    }

    /**
     * Creates the map and the entry on first use; later calls with an equal IpPort return the same
     * ProcessPoolIpPort.
     */
    public ProcessPoolIpPort getOrCreateExactIpPort(IpPort ipPort)
    {
        if (this.ipPort2ppip == null)
        {
            this.ipPort2ppip = new HashMap<>(1);
        }

        ProcessPoolIpPort rv = this.ipPort2ppip.get(ipPort);

        if (rv == null)
        {
            rv = new ProcessPoolIpPort(this, ipPort);
            this.ipPort2ppip.put(ipPort, rv);
        }

        return rv;
    }

    public ProcessPoolIpPort findExactIpPort(IpPort ipPort)
    {
        return (this.ipPort2ppip == null) ? null : this.ipPort2ppip.get(ipPort);
    }

    /**
     * Union of the pid-only protocols and every port's protocols; the set removes repeats.
     */
    public Collection<Protocol> getAllServerProtocols()
    {
        Set<Protocol> rv = new HashSet<>();

        if (this.protocol2requestMetrics != null)
        {
            rv.addAll(this.protocol2requestMetrics.keySet());
        }

        if (this.ipPort2ppip != null)
        {
            for (ProcessPoolIpPort ppip : getProcessPoolIpPorts())
            {
                rv.addAll(ppip.getProtocols());
            }
        }

        return rv;
    }

    /**
     * Sums over the deduplicated manager set from getAllServerRequestMetricManagers, so a manager
     * reachable both ways is counted once.
     */
    public int getRequestMetricCount()
    {
        int rv = 0;

        for (RequestMetricManager<?> rmm : getAllServerRequestMetricManagers())
        {
            rv += rmm.getNumMetrics();
        }

        return rv;
    }

    public int getNumAutoTraceEvents()
    {
        int rv = 0;

        for (RequestMetricManager<?> rmm : getAllServerRequestMetricManagers())
        {
            rv += rmm.getNumAutoTraceEvents();
        }

        return rv;
    }

    /**
     * Includes propertyMaps, URLs, etc.
     *
     * @param beatGmt The GMT for this heartbeat time.
     */
    public void serializeToEvents(long beatGmt, ZenlaVioEventListener listener)
    {
        // Events are added in order: ProcessInfo, UrlInfo, IncompleteInfo, each property map
        // except RulesEngine, then each generic metric's descriptor. The listener is called only
        // when the bundle is non-empty.
        EventBundle eb = new EventBundle(this.machine.getAgentSessionId(), beatGmt);

        if (getLastEventOfType("ProcessInfo") != null)
        {
            eb.addEvent(getLastEventOfType("ProcessInfo"));
        }

        if ((this.httpHostNames != null) && !this.httpHostNames.isEmpty())
        {
            EventNode eventUrlInfo = new EventNode();
            eventUrlInfo.addStringData("Type", "UrlInfo");
            eventUrlInfo.addIntData("Pid", this.ffPid);
            for (String hostName : this.httpHostNames)
            {
                EventNode urlNode = new EventNode();
                urlNode.addStringData("Host", hostName);
                eventUrlInfo.addKid(urlNode);
            }

            eb.addEvent(eventUrlInfo);
        }

        if (hasIncompleteInfo())
        {
            EventNode incompleteEvt = new EventNode();
            incompleteEvt.addStringData("Type", "IncompleteInfo");
            incompleteEvt.addIntData("Pid", this.ffPid);

            eb.addEvent(incompleteEvt);
        }

        if (this.propertyMaps != null)
        {
            for (Map.Entry<String, PropertyMap> me : this.propertyMaps.entrySet())
            {
                String key = me.getKey();

                if ("RulesEngine".equals(key))
                {
                    continue;
                }

                // Each synthesized property-map event is stamped with the ffPid so a receiver can
                // tie it to this process.
                EventNode ev = me.getValue().synthesizeEvent(key);
                ev.addIntData("Pid", this.ffPid);

                eb.addEvent(ev);
            }
        }

        if (this.genericMetricStore != null)
        {
            for (GenericMetric gm : this.genericMetricStore.getAllMetrics())
            {
                eb.addEvent(gm.getLastEventOfType("MetricDescriptor"));
            }
        }

        if (!eb.isEmpty())
        {
            listener.eventsHappened(eb);
        }
    }

    @Override
    public void encodeIdentifyingInformation(DataOutputStream os) throws IOException
    {
        // Record layout: version int, the machine's record, ffPid int, executable name as UTF,
        // then start time in milliseconds (0 if unknown). findByIdentifyingInformation reads the
        // fields in this exact order.
        os.writeInt(IdentifyingInformationVersion);
        this.machine.encodeIdentifyingInformation(os);
        os.writeInt(this.ffPid);
        os.writeUTF(BlueStringUtils.nonNull(getExecutableName()));
        os.writeLong(getStartTimeOrZero());
    }

    @Override
    public ProcessPool findByIdentifyingInformation(DataInputStream is) throws IOException
    {
        return findByIdentifyingInformation(getModelGraph(), is);
    }

    /**
     * @return The matching ProcessPool; an IOException is thrown if none can be found.
     */
    public static ProcessPool findByIdentifyingInformation(ModelGraph modelGraph, DataInputStream is) throws IOException
    {
        // A version other than 1 is rejected before any further bytes are read.
        int version = is.readInt();

        if (version != IdentifyingInformationVersion)
        {
            throw new IdentifyingInformationVersionException("Unexpected IdentifyingInformationVersion for ProcessPool: " + version);
        }

        Machine machine = Machine.findByIdentifyingInformation(modelGraph, is);
        int pid = is.readInt();
        String executableName = is.readUTF();
        long startTime = is.readLong();
        // Fast path: look up the pid on the machine, then confirm name and start time; a reused
        // pid fails the check and leads to the full scan.
        ProcessPool ProcessPool = machine.getProcessByFFPid(pid);

        if (isProcessPoolMatch(ProcessPool, pid, executableName, startTime))
        {
            return ProcessPool;
        }

        // Not what we were expecting. Exhaustive searching necessary! :-(
        for (Process process : machine.getAllProcesses())
        {
            if (isProcessPoolMatch(process, pid, executableName, startTime))
            {
                Globals.Log.info("Located ProcessPool by exhaustive search: " + machine.getName() + " " + executableName + " " + pid + " Exited=" + process.hasExited());
                return (ProcessPool) process;
            }
        }

        // Reached when no process on the machine matches all four fields.
        throw new IOException("Failed to locate ProcessPool: " + machine.getName() + " " + pid);
    }

    private static boolean isProcessPoolMatch(Process p, int pid, String name, long startTime)
    {
        // All of type, ffPid, executable name (null written as written by the encoder) and start
        // time must agree.
        return (p instanceof ProcessPool) && (p.getFFPid() == pid) && BlueStringUtils.nonNull(p.getExecutableName()).equals(name)
                && (((ProcessPool) p).getStartTimeOrZero() == startTime);
    }

    @Override
    public MetricDisplayInformation[] getPossibleAlertFields()
    {
        return MetricAlertRule.TypesForProcesses;
    }

    @Override
    public ProcessOnMachinePolicy getProcessOnMachinePolicy()
    {
        ProcessMatchingPolicy processPolicy;

        // Policy precedence: the group name when this is the group's only process, then the
        // display name, otherwise the executable name; the result is combined with the machine's
        // matching policy.
        if (getGroup().findSingletonProcess() == this)
        {
            // We're the only process in the group. Simplest case!
            processPolicy = createPolicy("ProcessGroupName", getGroup().getGivenName());
        }
        else if (BlueStringUtils.isNotEmpty(processDisplayName))
        {
            processPolicy = createPolicy("ProcessDisplayName", this.processDisplayName);
        }
        else
        {
            processPolicy = createPolicy("ProcessName", this.executableName);
        }

        return new ProcessOnMachinePolicy(processPolicy, this.machine.createMachineMatchingPolicy());
    }

    private ProcessMatchingPolicy createPolicy(String fieldName, String value)
    {
        return new PropertyMapSameValuesPolicy(fieldName, Collections.singleton(value));
    }

    @Override
    public MetricFieldsFinder getMetricsFinder()
    {
        return new ProcessMetricFieldsFinder(getProcessOnMachinePolicy());
    }

    public GenericMetricStore getGenericMetricStore()
    {
        // Creates the store on first call; findGenericMetricStore returns null instead of creating
        // one.
        if (this.genericMetricStore == null)
        {
            this.genericMetricStore = new GenericMetricStore(this);
        }
        return this.genericMetricStore;
    }

    @Override
    public GenericMetricStore findGenericMetricStore()
    {
        return this.genericMetricStore;
    }

    public Collection<RequestMetricManager<ServerRequestDataPointField>> getAllServerRequestMetricManagers()
    {
        // Gathers the pid-only managers and every port's managers into a set, so a manager
        // reachable twice appears once.
        HashSet<RequestMetricManager<ServerRequestDataPointField>> rv = new HashSet<>();

        if (this.protocol2requestMetrics != null)
        {
            rv.addAll(this.protocol2requestMetrics.values());
        }

        if (this.ipPort2ppip != null)
        {
            for (ProcessPoolIpPort ppip : this.ipPort2ppip.values())
            {
                rv.addAll(ppip.getAllRequestMetricManagers());
            }
        }

        return rv;
    }

    public Collection<RequestMetricManager> getAllServerRequestMetricManagers(Protocol protocol)
    {
        HashSet<RequestMetricManager> rv = new HashSet<>();

        // Looks only for existing managers; passing false ensures no map or manager is created as
        // a side effect.
        RequestMetricManager<ServerRequestDataPointField> rmm = getPidOnlyRequestMetricManager(protocol, false);

        if (rmm != null)
        {
            rv.add(rmm);
        }

        if (this.ipPort2ppip != null)
        {
            for (ProcessPoolIpPort ppip : this.ipPort2ppip.values())
            {
                rmm = ppip.getRequestMetricManager(protocol, false);

                if (rmm != null)
                {
                    rv.add(rmm);
                }
            }
        }

        return rv;
    }

    public Collection<ProcessPoolIpPort> getProcessPoolIpPorts()
    {
        // The view cannot be modified; with no ports it is an empty set.
        return (this.ipPort2ppip == null) ? BlueCollections.EMPTY_SET : BlueCollections.unmodifiableCollection(this.ipPort2ppip.values());
    }

    @Override
    public void gcCausalities()
    {
        if (this.causalityManager != null)
        {
            this.causalityManager.gcCausalities();
        }
    }

    public Collection<OutputCausality> getAllOutputCausalitiesFor(CompositeLink cl)
    {
        // Empty when no causality manager exists, whereas getCausedTransactionsFor returns null in
        // that case.
        if (this.causalityManager == null)
        {
            return BlueCollections.EMPTY_SET;
        }

        return this.causalityManager.getAllOutputCausalitiesFor(cl);
    }

    @Override
    public Set<OutputCausality> getCausedTransactionsFor(OutputCausality outCausality)
    {
        if (this.causalityManager == null)
        {
            return null;
        }

        return this.causalityManager.getCausedTransactionsFor(outCausality);
    }

    public CausalityManager getCausalityManager()
    {
        return this.causalityManager;
    }

    public InputCausality getOrCreateInputCausalityFor(Protocol protocol, IpPort remoteIpPort, long gmt)
    {
        // In this class the causality manager is created only here, so gcCausalities, stasis and
        // fade ticks do nothing for it until this has run.
        if (this.causalityManager == null)
        {
            this.causalityManager = new CausalityManager(this);
        }

        return this.causalityManager.getOrCreateInputCausalityFor(protocol, remoteIpPort, gmt);
    }

    @Override
    public String getUserName()
    {
        return getProcInfoField("UserName");
    }
    @Override
    public String getUserDomain()
    {
        return getProcInfoField("UserDomain");
    }

    /**
     * Adds request ids held by every request manager, by the causality manager and by each
     * outgoing link created as a client.
     */
    public void addAllUsedRequestIds(TLongHashSet ids)
    {
        for (RequestMetricManager<?> m : this.getAllServerRequestMetricManagers())
        {
            m.addAllUsedRequestIds(ids);
        }

        if (this.causalityManager != null)
        {
            this.causalityManager.addAllUsedRequestIds(ids);
        }

        for (CompositeLink cl : getOutCompositeLinks())
        {
            if (cl instanceof ClientCreatedLink)
            {
                ((ClientCreatedLink) cl).addAllUsedRequestIds(ids);
            }
        }
    }
}
