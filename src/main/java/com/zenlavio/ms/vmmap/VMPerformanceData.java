package com.zenlavio.ms.vmmap;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.FailureWatchdog;
import com.zenlavio.util.ProcessUUID;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfProviderSummary;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.VimPortType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Responsible for collection of performance data from a vSphere endpoint.
 * 
 * When a new entity is added via {@link #updateList(Map)}, setupResourceMetricConfig()
 * is called to retrieve information about available performance data points that can be collected for the
 * entity.  Data is collected via a call to queryPerf() in {@link #getMetricData(long, long)}.
 */
public class VMPerformanceData {
	
	private int extraDataPointLogCounter;
	private int missingDataPointLogCounter;
	
	private final ManagedObjectReference perfMgr;
	private final VimPortType service;
	
	private final FailureWatchdog failureWatchdog;

	// The cache of perf counter info from vmware.
	private final Map<Integer, PerfCounterInfo> perfCounterInfoMap;
	
	// The entities we are collecting statistics about.
	private final HashMap<BlueManagedObjectReference, VMwareManagedEntity> entityToManagedEntityMap =
			new HashMap<BlueManagedObjectReference, VMwareManagedEntity>();
	
	/**
	 * Constructor
	 * 
	 * @param perfMgr - vsphere performance manager reference
	 * @param service - called for performance data from vsphere.
	 * @param failureWatchdog - notified of successful and failed performance queries
	 * @param perfCounterInfoMap - dictionary of performance counter information.
	 */
	public VMPerformanceData(ManagedObjectReference perfMgr, final VimPortType service, FailureWatchdog failureWatchdog, final Map<Integer, PerfCounterInfo> perfCounterInfoMap) {
		this.perfMgr = perfMgr;
		this.service = service;
		this.failureWatchdog = failureWatchdog;
		this.perfCounterInfoMap = perfCounterInfoMap;
		
		extraDataPointLogCounter = 0;
		missingDataPointLogCounter = 0;
	} 

	/**
	 * Updates the entities intended to have performance data collected.  Entities no longer present
	 * in 'data' are dropped, and any new entities found in 'data' are initialized.
	 * 
	 * @param data -  information about the entities that are expected to have data collected.
	 */
	public synchronized void updateList(final Map<BlueManagedObjectReference, String> data) {
		// Stale entities are dropped first, through the iterator, because removing from the map
		// directly while iterating its entry set would throw ConcurrentModificationException.
		Iterator<Map.Entry<BlueManagedObjectReference, VMwareManagedEntity>> iter = entityToManagedEntityMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<BlueManagedObjectReference, VMwareManagedEntity> entry = iter.next();
			if (!data.containsKey(entry.getKey())) {
				// We aren't holding on to this entity any longer.
				Globals.Log.info("VMware Removing unused entity " + entry.getKey().getMor().getValue() + " " + entry.getValue().getName());
				iter.remove();
			}
		}
		
		// Add/verify all entities. 
		for (Map.Entry<BlueManagedObjectReference, String> entry : data.entrySet()) {
			BlueManagedObjectReference reference = entry.getKey();
			if (!entityToManagedEntityMap.containsKey(reference)) {
				// New entity
				boolean isHostSystem = "HostSystem".equals(reference.getMor().getType());
				VMwareManagedEntity newVmwareEntity = new VMwareManagedEntity(reference.getMor(), entry.getValue(), isHostSystem);

				// The entity is stored only when setup succeeds. An entity that fails stays out of
				// the map, so each later updateList call retries its setup.
				if (setupResourceMetricConfig(newVmwareEntity)) {
					entityToManagedEntityMap.put(reference, newVmwareEntity);
				}
			}
		}		
	}
	
	/**
	 * Retrieves the performance data from the vsphere endpoint.
	 * Data is requested via the entities querySpecs used via the queryPerf api.
	 * 
	 * @param dataGatherEventTime - the stop time of the reported metric interval.
	 * @param endpointDataTime - the time used for the returned event bundle.
	 * @return - VMMap eventBundle containing the retrieved performance data, or null if none could be retrieved.
	 */
	public synchronized EventBundle getMetricData(long dataGatherEventTime, long endpointDataTime) {
		// With nothing configured, queryPerf is never called and the watchdog is not notified.
		if (entityToManagedEntityMap.isEmpty()){
			return null; // No metrics have been configured
		}
		
		// One query spec per stored entity, all sent in a single queryPerf call.
		ArrayList<PerfQuerySpec> querySpecs = new ArrayList<PerfQuerySpec>();
		for (Map.Entry<BlueManagedObjectReference, VMwareManagedEntity> entry : entityToManagedEntityMap.entrySet()) {
			querySpecs.add(entry.getValue().getQSpec());
		}
		
		List<PerfEntityMetricBase> performanceEntities;
		try {
			performanceEntities = service.queryPerf(perfMgr, querySpecs);
			// A call that returns without throwing counts as a success, even when the result is
			// null.
			failureWatchdog.success();
		} catch (Exception e) {
			VMMapUtils.printException("VMPerformanceData.getMetricData failed to get performance metrics.", e);
			failureWatchdog.failure();
			return null;
		}
		
		if (null == performanceEntities) {
			Globals.Log.warn("VMPerformanceData.getMetricData got null performanceEntities from queryPerf");
			return null;
		}
		
		// Build the new metrics data to be pushed to server
		EventBundle metricData = new EventBundle(ProcessUUID.get(), endpointDataTime);
		for (PerfEntityMetricBase metricBase : performanceEntities) {
			// The lookup builds a fresh key from the returned reference, so it depends on
			// BlueManagedObjectReference equality and hashing rather than identity.
			VMwareManagedEntity vmwareEntity = entityToManagedEntityMap.get(new BlueManagedObjectReference(metricBase.getEntity()));
			if (null == vmwareEntity) {
				// No entity is mapped for this metric; the performance data is discarded.
				Globals.Log.warn("Unable to locate VMwareManagedEntity for metric " + metricBase.getEntity().getValue());
				continue;
			}
			
			if (!(metricBase instanceof PerfEntityMetric)) {
				Globals.Log.error("An invalid metricBase found in performanceEntities: " + metricBase.getClass(), new IllegalStateException());
				continue;
				
			}
			PerfEntityMetric perfMetric = (PerfEntityMetric)metricBase;
			List<PerfMetricSeries> values = perfMetric.getValue();
			EventNode node = new EventNode();
			
			// The entity is reported only when at least one field was read. A zero-length series
			// drops the whole node for this cycle.
			if (readMetricValues(vmwareEntity, node, values)) {
				node.addStringData("Type", vmwareEntity.getEventNodeType());
				node.addStringData("Name", vmwareEntity.getName());
				// Start is always 15000 ms before Stop, whatever interval the query used.
				node.addDateData("Start", dataGatherEventTime - 15000);
				node.addDateData("Stop", dataGatherEventTime);
				metricData.addEvent(node);
			}
		}

		return metricData;
	}
	
	/**
	 * Reads the performance data for a given VmwareManagedEntity into 'node'.
	 * 
	 * @param vmwareEntity - information about the vsphere entity
	 * @param node - the node destination for data collected for the entity.
	 * @param values - information returned by the vsphere api
	 * @return - true if the node holds any field data and should be kept.
	 */
	private boolean readMetricValues(VMwareManagedEntity vmwareEntity, EventNode node, List<PerfMetricSeries> values) {
		                                 
		// The network totals are summed over every returned instance. CPU ready is averaged over
		// its instances. The other metrics keep one value each.
		long cpuReadySumInMs = 0;
		int cpuReadyEventCount = 0;
		boolean foundNet = false;
		boolean foundNetReceived = false;
		long totalSentValueInKB = 0;
		long totalReceivedValueInKB = 0;
		for (PerfMetricSeries series : values) {
			if (!(series instanceof PerfMetricIntSeries)) {
				Globals.Log.warn("VMPerformanceData.readMetricValues got values that were not PerfMetricIntSeries for " + vmwareEntity.getName());
				continue;
			}
			PerfMetricIntSeries metricIntSeries = (PerfMetricIntSeries)series;
			List<Long> intSeries = metricIntSeries.getValue();

			// Check the number of datapoints returned for this series
			int valuesSize = intSeries.size();
			// An empty series aborts the whole entity. Fields already added to the node by earlier
			// series are discarded along with it.
			if (valuesSize == 0) {
				Globals.Log.warn("Read 0 datapoints for " + vmwareEntity.getName() + ", Field " + metricIntSeries.getId().getCounterId());
				return false;
			}
			else if (valuesSize > 1) {
				++extraDataPointLogCounter;
				// Throttled logging. It fires on occurrences 1, 1001, 2001 and so on of the
				// counter, which all entities share.
				if (extraDataPointLogCounter % 1000 == 1) {
					Globals.Log.info("Read " + valuesSize + " datapoints for " + vmwareEntity.getName() + ", Field " + metricIntSeries.getId().getCounterId() + ", Occurrence " + extraDataPointLogCounter);
				}
			}
			
			// grab the last of multiple samples
			long value = intSeries.get(valuesSize - 1);
			
			int counterId = metricIntSeries.getId().getCounterId();
			// The cpu, mem and net counter infos are non-null for every stored entity. The ready
			// and memctl branches test isPhysicalHost first, so a host's possibly null counter
			// info is never dereferenced.
			if (vmwareEntity.getPerfCpuCounterInfo().getKey() == counterId) {
				// CPU usage % = value/100
				node.addIntData("AggregateCpuPercentage", (int) value/100);
			} 
			else if (vmwareEntity.getPerfMemCounterInfo().getKey() == counterId) {
				// Memory usage % = value/100
				node.addIntData("AggregateMemoryPercentage", (int) value/100);
			}
			else if (vmwareEntity.getPerfNetSentCounterInfo().getKey() == counterId) {
				foundNet = true;
				// Several instances can match the transmitted counter, and their values add into
				// one total.
				totalSentValueInKB += value;
			}
			else if (vmwareEntity.getPerfNetReceivedCounterInfo().getKey() == counterId) {
				foundNetReceived = true;
				totalReceivedValueInKB += value;
			}
			else if (!vmwareEntity.isPhysicalHost() && vmwareEntity.getPerfCpuReadyCounterInfo().getKey() == counterId) {
				//NOTE: Don't publish CPU Ready time for HostSystems
				cpuReadySumInMs += value;
				cpuReadyEventCount++;
			}
			else if (!vmwareEntity.isPhysicalHost() && vmwareEntity.getPerfMemCtlCounterInfo().getKey() == counterId) {
				//NOTE: Don't publish VMMemCtl information for HostSystems
				node.addIntData("VMMemCtlUsedInKB", (int)value);					
			}
			else {
				Globals.Log.warn("VM Perf Unexpected type: "
						+ metricIntSeries.getId().getInstance()
						+ ", Id=" + counterId 
						+ " name=" + vmwareEntity.getName());
			}
		}
		
		//NOTE: Don't publish CPU Ready time for HostSystems
		if (!vmwareEntity.isPhysicalHost()) {
			// The average ready time is taken as a share of the 20000 ms interval, with integer
			// division. For example, two instances summing 400 ms average 200 ms, and
			// 200*100/20000 gives 1.
			if (cpuReadyEventCount > 0) {
				// average ready time over the 20s (20000 ms) interval, as a percentage
				node.addLongData("CpuReadyTimeInPercent", ((cpuReadySumInMs/cpuReadyEventCount)*100)/VMMapUtils.EXPECTED_REFRESH_RATE_IN_MILLIS);
			}
			else {
				logMissingDataPoint("cpu ready", vmwareEntity);
			}

			if (!node.containsKey("VMMemCtlUsedInKB")) {
				logMissingDataPoint("vmmemctl", vmwareEntity);				
			}
		}
		
		if (!node.containsKey("AggregateCpuPercentage")) {
			logMissingDataPoint("cpu", vmwareEntity);
		}

		if (!node.containsKey("AggregateMemoryPercentage")) {
			logMissingDataPoint("memory", vmwareEntity);
		}
		
		if (!foundNetReceived) {
			logMissingDataPoint("network bytes received", vmwareEntity);
		}
		else {
			node.addLongData("TotalNetworkKBpsReceived", totalReceivedValueInKB);
		}
		
		if (!foundNet) {
			logMissingDataPoint("network bytes sent", vmwareEntity);
		}
		else {
			node.addLongData("TotalNetworkKBpsSent", totalSentValueInKB);
		}
		
		// Missing data points are only logged. A node with partial fields is still kept.
		return node.hasFieldData();
	}
	
	/**
	 * Logs that a data point was missing for an entity
	 * 
	 * @param dataPoint - name of data
	 * @param vmwareEntity - entity data is missing for.
	 */
	private void logMissingDataPoint(String dataPoint, VMwareManagedEntity vmwareEntity) {
		// Every missing point is logged. The counter only numbers the occurrences and is never
		// reset.
		++missingDataPointLogCounter;
		Globals.Log.warn("Not generating metric data, did not get " + dataPoint + " metric for " + vmwareEntity.getName() + ".  Occurrence " + missingDataPointLogCounter);
	}

	/**
	 * Initializes the information regarding what measured value types will be retrieved for an entity.
	 * 
	 * This method is called when a new vsphere entity is identified as a target from which data shall be
	 * collected.  During this process vsphere is queried to determine what data can be collected about
	 * the entity, and the entity's query spec is then initialized to retrieve the performance data from vsphere.
	 * 
	 * @param vmwareEntity - entity to examine to initialize performance data collection.
	 * @return - true if the initialization was successful.
	 */
	private boolean setupResourceMetricConfig(VMwareManagedEntity vmwareEntity) {
		PerfProviderSummary providerSummary = null;
		try {
			providerSummary = service.queryPerfProviderSummary(perfMgr, vmwareEntity.getReference());
			// A refresh rate of exactly 20 is required because the available-metric query and the
			// query spec both use interval 20. The null test comes first so the comparison never
			// unboxes null.
			if (!providerSummary.isCurrentSupported() 
				|| providerSummary.getRefreshRate() == null 
				|| providerSummary.getRefreshRate() != VMMapUtils.EXPECTED_REFRESH_RATE_IN_SECONDS) 
			{
				Globals.Log.warn("Metrics cannot be collected from " + vmwareEntity.getName() + ": it does not support current 20s statistics.");
				return false;
			}
		} catch (Exception e){
			String priMorName = VMMapUtils.getMorToString(perfMgr);
			String secMorName = VMMapUtils.getMorToString(vmwareEntity.getReference());
			Globals.Log.error("VMMap.getResourceMetricConfig: caught exception when checking metric fidelity. PerfMgr=" + priMorName + " EntityMor=" + secMorName + " EntityName=" + vmwareEntity.getName() + "  Exception is: " + e, e);
			return false;
		}
		
		// Available metrics for the 20s interval
		List<PerfMetricId> perfMetrics;
		try {
			// This lists the metric ids for the 20s interval only, covering all instances of each
			// counter.
			perfMetrics = service.queryAvailablePerfMetric(perfMgr, vmwareEntity.getReference(), null, null, VMMapUtils.EXPECTED_REFRESH_RATE_IN_SECONDS);
		} catch (Exception ex) {
			Globals.Log.warn("VMMap.getResourceMetricConfig caught exception for " + vmwareEntity.getName() + ".  " + ex, ex);
			return false;
		}

		if (null == perfMetrics) {
			Globals.Log.warn("VMMap.getResourceMetricConfig: PerfMetricId is null.  Will not gather metrics for " + vmwareEntity.getName());
			return false;
		}
		if (perfMetrics.isEmpty()) {
			Globals.Log.warn("VMMap queryAvailablePerfMetric() indicated that no metrics were available for " + vmwareEntity.getName());
			return false;
		}
		for (PerfMetricId perfMetric : perfMetrics) {
			PerfCounterInfo perfCounter = perfCounterInfoMap.get(perfMetric.getCounterId());
			// Counters absent from the cached counter map are skipped rather than failing the
			// entity.
			if (null == perfCounter) {
				Globals.Log.warn("Failed to locate PerfCounterInfo for " + vmwareEntity.getName() + " index=" + perfMetric.getCounterId());
				continue;
			}
			
			// CPU usage, memory usage and vmmemctl must be the aggregate, empty-instance series.
			// Ready, transmitted and received accept any instance, and each match is appended to a
			// list of ids.
			if (metricIsAggregateMatch(perfMetric, perfCounter, "cpu", "usage", true)) {
				vmwareEntity.setPerfCpuCounterInfo(perfCounter);
				vmwareEntity.setPerfCpuMetricId(perfMetric);
			}
			
			if (metricIsAggregateMatch(perfMetric, perfCounter, "cpu", "ready", false)) {
				vmwareEntity.setPerfCpuReadyCounterInfo(perfCounter);
				vmwareEntity.setPerfCpuReadyMetricId(perfMetric);
			}
			
			if (metricIsAggregateMatch(perfMetric, perfCounter, "mem", "usage", true)) {
				vmwareEntity.setPerfMemCounterInfo(perfCounter);
				vmwareEntity.setPerfMemMetricId(perfMetric);
			}
			
			if (metricIsAggregateMatch(perfMetric, perfCounter, "mem", "vmmemctl", true)) {
				vmwareEntity.setPerfMemCtlCounterInfo(perfCounter);
				vmwareEntity.setPerfMemCtlMetricId(perfMetric);
			}
			
			if (metricIsAggregateMatch(perfMetric, perfCounter, "net", "transmitted", false)) {
				vmwareEntity.setPerfNetSentCounterInfo(perfCounter);
				vmwareEntity.setPerfNetSentMetricId(perfMetric);
			}						

			if (metricIsAggregateMatch(perfMetric, perfCounter, "net", "received", false)) {
				vmwareEntity.setPerfNetReceivedCounterInfo(perfCounter);
				vmwareEntity.setPerfNetReceivedMetricId(perfMetric);
			}						
		}
		
		
		// Memctl is not checked here. instantiateQuerySpec rejects a missing memctl id for every
		// entity, hosts included.
		if (null == vmwareEntity.getPerfCpuReadyCounterInfo() && !vmwareEntity.isPhysicalHost()) {
			Globals.Log.error("VMMap.getResourceMetricConfig missing metric for cpu ready time, will not have any metrics for " + vmwareEntity.getName());
			return false;
		}
		else if (null == vmwareEntity.getPerfCpuCounterInfo()) {
			Globals.Log.error("VMMap.getResourceMetricConfig missing metric for cpu, will not have any metrics for " + vmwareEntity.getName());
			return false;
		}
		else if (null == vmwareEntity.getPerfMemCounterInfo()) {
			Globals.Log.error("VMMap.getResourceMetricConfig missing metric for memory, will not have any metrics for " + vmwareEntity.getName());
			return false;
		}
		else if (null == vmwareEntity.getPerfNetSentCounterInfo()){
			Globals.Log.error("VMMap.getResourceMetricConfig missing metric for net sent, will not have any metrics for " + vmwareEntity.getName());
			return false;
		}
		else if (null == vmwareEntity.getPerfNetReceivedCounterInfo()){
			Globals.Log.error("VMMap.getResourceMetricConfig missing metric for net received, will not have any metrics for " + vmwareEntity.getName());
			return false;
		}
		
		if (!vmwareEntity.instantiateQuerySpec()) {
			return false;
		}
		
		return true;
	}

	/**
	 * Used by setupResourceMetricConfig() to determine which of the entities performance measure counters
	 * are desired to be retrieved from via the queryPerf() api call.
	 * 
	 * @param perfMetricObject - object containing information about a performance data point.
	 * @param perfCounterInfo - counter metadata for the performance data point.
	 * @param groupInfoKey - key desired to identify the performance counters group.
	 * @param nameKey - key desired to identify the performance counters name.
	 * @param instanceMustBeEmpty - If true only metrics with an empty instance can be considered a match.
	 * @return true if the counter ids match and the group key and the name key match the provided input values.
	 * Additionally if instanceMustBeEmpty is true then the instance of the performance metric object must be empty.
	 */
	private boolean metricIsAggregateMatch(PerfMetricId perfMetricObject, PerfCounterInfo perfCounterInfo, String groupInfoKey, String nameKey, boolean instanceMustBeEmpty)
	{
		boolean instanceMatch = true;
	
		if (instanceMustBeEmpty)
		{
			// A null instance never equals the empty string, so it never counts as an aggregate.
			instanceMatch = "".equalsIgnoreCase(perfMetricObject.getInstance());
		}
		
		return instanceMatch && perfCounterInfo.getKey() == perfMetricObject.getCounterId() 
			&& groupInfoKey.equalsIgnoreCase(perfCounterInfo.getGroupInfo().getKey())
			&& nameKey.equalsIgnoreCase(perfCounterInfo.getNameInfo().getKey());
	}
}
