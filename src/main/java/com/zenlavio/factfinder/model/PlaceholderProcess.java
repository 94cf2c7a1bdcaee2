/*
 * Supplies the "nothing known" answers for a model process that stands in for an endpoint without
 * an observed operating-system process: no pids, -1 for pid and zone id, null or empty strings,
 * empty collections, no generic metric store and empty metrics. Subclasses provide the remaining
 * pieces, notably getSimpleName, which getName wraps with appendZone, and getServerReadWaitMetric,
 * which the average-response-time-to-clients metric combines with an empty response metric.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.derived.ArtToClientsMetric;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.NullMetric;
import com.zenlavio.factfinder.model.metric.raw.NullRawMetric;
import com.zenlavio.factfinder.model.metric.raw.data.ProcessResourceDataPointField;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.IpPort;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * An abstract placeholder for a process in the model, used where no more specific
 * information about the process is available. It has no pid, no zone id, no
 * executable name and no process resource metrics.
 */
abstract public class PlaceholderProcess
    extends Process
{

    public static final long serialVersionUID = 6181418349350002311L;

    public PlaceholderProcess( Machine theMachine ) {
        super( theMachine );
    }

   //
   // Methods
   //

    
    @Override
    public boolean isPlaceholderProcess() {
        // Returns true unconditionally; ProcessGroup.getName and ProcessGroup.isPlaceholderGroup
        // branch on this flag.
        return true;
    }
    
    @Override
    public boolean isProcessPool() {
        return false;
    }

    @Override
    public boolean hasExited() {
        return false;
    }

    @Override
    public Set<Integer>  getSomeRealPids() {
        return BlueCollections.EMPTY_SET;
    }

    @Override
    public boolean hasPid() {
        return false;
    }

    @Override
    public int getFFPid() {
        // -1 is the no-pid value paired with hasPid returning false, so read the pid only after
        // checking hasPid.
        return -1;
    }

    @Override
    public boolean hasZoneId() {
        return false;
    }

    @Override
    public int getZoneId() {
        // Same -1 convention as getFFPid, paired with hasZoneId returning false.
        return -1;
    }

    @Override
    public String getName() {
        return appendZone( getSimpleName() );
    }

    @Override
    public boolean hasExecutableName() {
        return false;
    }

    @Override
    public String getExecutableName() {
        // Unlike the other text getters here, which return null, the executable name comes back as
        // an empty string.
        return "";
    }

    @Override
    public String getProcessCommandLine() {
        return null;
    }

    @Override
    public String getProcessCompanyName() {
        return null;
    }

    @Override
    public String getProcessDescription() {
        return null;
    }

    @Override
    public String getProcessInternalName() {
        return null;
    }

    @Override
    public String getProcessPath() {
        return null;
    }

    @Override
    public String getProcessWorkingDirectory() {
        return null;
    }

    @Override
    public String getProductName() {
        return null;
    }

    @Override
    public String getProductVersion() {
        return null;
    }

    @Override
    public List<ProcessService> getServices() {
        return Collections.emptyList();
    }

    @Override
    public Set<String> getHttpHostNames() {
        return BlueCollections.EMPTY_SET;
    }

    @Override
    public GenericMetricStore findGenericMetricStore() {
        return null;
    }
    
    @Override
    public IMetric getAverageResponseTimeToClientsMetric(boolean includeNonTxTraffic) {
        // The response side is always empty, so the result depends only on the read-wait metric
        // the concrete subclass supplies; includeNonTxTraffic has no effect here.
        return new ArtToClientsMetric(
                NullMetric.emptyMetric(),
                getServerReadWaitMetric());
    }

    @Override
    public IMetric getServerResponseMetric(boolean includeNonTxTraffic) {
        // Both server-response lookups return the shared empty metric regardless of the flag or
        // the requested IpPort.
        return NullMetric.emptyMetric();
    }

    @Override
    public IMetric findServerResponseMetricByIpPort(IpPort theIpPort) {
        return NullMetric.emptyMetric();
    }

    @Override
    public IRawMetric<ProcessResourceDataPointField> getProcessResourceMetric() {
        // Placeholder members of a ProcessGroup hand this empty raw metric to the group's CPU and
        // memory rollup.
        return NullRawMetric.emptyMetric();
    }
    
    @Override
    public String getUserName() {
        return null;
    }
    
    @Override
    public String getUserDomain() {
        return null;
    }
}
