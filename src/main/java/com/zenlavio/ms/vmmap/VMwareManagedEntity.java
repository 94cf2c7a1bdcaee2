/*
 * Holds one vSphere entity's reference, name and host flag, plus the counter metadata and metric
 * ids chosen for it, and turns them into the single query spec used to fetch its samples. The
 * setters are called first; instantiateQuerySpec must run after them, because getQSpec returns
 * null until it succeeds. The CPU-ready, net-sent and net-received ids build up in lists, since
 * each setter call appends, while the other ids keep only the last value set. Physical hosts leave
 * the CPU-ready and memctl metrics out of their query.
 */
package com.zenlavio.ms.vmmap;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfQuerySpec;

import java.util.ArrayList;

/**
 * Cached information about a vsphere entity and the query spec
 * used to retrieve performance data about the entity via queryPerf().
 */
public class VMwareManagedEntity{
	private final ManagedObjectReference reference;
	private final String name;
	/**
	 * Fixed at construction; it decides both which metrics go into the query spec and which event
	 * node type is reported.
	 */
	private final boolean isPhysicalHost;
	
	private PerfQuerySpec qSpec;
	/**
	 * Created on the first append, so it stays null until a matching metric is recorded.
	 */
	private ArrayList<PerfMetricId> perfCpuReadyMetricId;
	private PerfMetricId perfCpuMetricId;
	private PerfMetricId perfMemMetricId;
	private PerfMetricId perfMemCtlMetricId;
	private ArrayList<PerfMetricId> perfNetSentMetricId;
	private ArrayList<PerfMetricId> perfNetReceivedMetricId;
	private PerfCounterInfo perfCpuReadyCounterInfo;
	private PerfCounterInfo perfCpuCounterInfo;
	private PerfCounterInfo perfMemCounterInfo;
	private PerfCounterInfo perfMemCtlCounterInfo;
	private PerfCounterInfo perfNetSentCounterInfo;
	private PerfCounterInfo perfNetReceivedCounterInfo;
	
	public VMwareManagedEntity(ManagedObjectReference reference, String name, boolean isPhysicalHost) {
		super();
		this.reference = reference;
		this.name = name;
		this.isPhysicalHost = isPhysicalHost;
	}
	
	public PerfQuerySpec getQSpec(){
		return qSpec;
	}
	
	/**
	 * @return whether or not the querySpec information was successfully instantiated.
	 */
	public boolean instantiateQuerySpec(){
		// All id fields and the reference must be set, and for non-host entities the CPU-ready
		// counter info too; otherwise qSpec keeps its previous value and false is returned.
		if (perfCpuMetricId == null
			|| perfMemMetricId == null
			|| perfMemCtlMetricId == null
			|| perfNetSentMetricId == null
			|| perfNetReceivedMetricId == null
			|| reference == null
			|| (perfCpuReadyCounterInfo == null && !isPhysicalHost)) {
			return false;
		}

		ArrayList<PerfMetricId> perfMetrics = new ArrayList<PerfMetricId>();
		
		perfMetrics.add(perfCpuMetricId);
		perfMetrics.add(perfMemMetricId);
		perfMetrics.addAll(perfNetSentMetricId);
		perfMetrics.addAll(perfNetReceivedMetricId);
		// With one sent id and one received id, a virtual machine queries 6 metric ids (cpu, mem,
		// sent, received, ready, memctl) and a physical host queries 4.
		if (!isPhysicalHost) {
			perfMetrics.addAll(perfCpuReadyMetricId);
			perfMetrics.add(perfMemCtlMetricId);			
		}

		qSpec = new PerfQuerySpec();
		qSpec.setEntity(reference);
		// Only the latest sample of each series is requested.
		qSpec.setMaxSample(1);
		qSpec.getMetricId().addAll(perfMetrics);
		// Uses the same interval that the metric availability query was made with, so the
		// requested ids belong to that interval.
		qSpec.setIntervalId(VMMapUtils.EXPECTED_REFRESH_RATE_IN_SECONDS);

		return true;
	}

	public ManagedObjectReference getReference() {
		return reference;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Appends rather than replaces, so every matching CPU-ready metric is kept and queried.
	 */
	public void setPerfCpuReadyMetricId(PerfMetricId perfMetricId) {
		if (perfCpuReadyMetricId == null) {
			perfCpuReadyMetricId = new ArrayList<>();
		}
		perfCpuReadyMetricId.add(perfMetricId);
		
	}
	
	public void setPerfCpuMetricId(PerfMetricId perfCpuMetricId) {
		this.perfCpuMetricId = perfCpuMetricId;
	}

	public void setPerfMemMetricId(PerfMetricId perfMemMetricId) {
		this.perfMemMetricId = perfMemMetricId;
	}

	public void setPerfMemCtlMetricId(PerfMetricId perfMemCtlMetricId) {
		this.perfMemCtlMetricId = perfMemCtlMetricId;
	}

	public void setPerfNetSentMetricId(PerfMetricId perfNetSentMetricId) {
			// Created lazily, so the list is non-null only once at least one id has been added,
			// which is what instantiateQuerySpec's null check relies on.
			if (this.perfNetSentMetricId == null) {
				this.perfNetSentMetricId = new ArrayList<PerfMetricId>();
			}

			this.perfNetSentMetricId.add(perfNetSentMetricId);
	}
	
	public void setPerfNetReceivedMetricId(PerfMetricId perfNetReceivedMetricId) {
			
			if (this.perfNetReceivedMetricId == null) {
				this.perfNetReceivedMetricId = new ArrayList<PerfMetricId>();
			}
			
			this.perfNetReceivedMetricId.add(perfNetReceivedMetricId);
	}

	public void setPerfCpuReadyCounterInfo(PerfCounterInfo perfCpuReadyCounterInfo) {
		this.perfCpuReadyCounterInfo = perfCpuReadyCounterInfo;
	}

	
	public PerfCounterInfo getPerfCpuReadyCounterInfo() {
		return perfCpuReadyCounterInfo;
	}

	public PerfCounterInfo getPerfCpuCounterInfo() {
		return perfCpuCounterInfo;
	}

	public void setPerfCpuCounterInfo(PerfCounterInfo perfCpuCounterInfo) {
		this.perfCpuCounterInfo = perfCpuCounterInfo;
	}

	public PerfCounterInfo getPerfMemCounterInfo() {
		return perfMemCounterInfo;
	}

	public void setPerfMemCounterInfo(PerfCounterInfo perfMemCounterInfo) {
		this.perfMemCounterInfo = perfMemCounterInfo;
	}

	public PerfCounterInfo getPerfMemCtlCounterInfo() {
		return perfMemCtlCounterInfo;
	}

	public void setPerfMemCtlCounterInfo(PerfCounterInfo perfMemCtlCounterInfo) {
		this.perfMemCtlCounterInfo = perfMemCtlCounterInfo;
	}

	public PerfCounterInfo getPerfNetSentCounterInfo() {
		return perfNetSentCounterInfo;
	}

	public void setPerfNetSentCounterInfo(PerfCounterInfo perfNetSentCounterInfo) {
		this.perfNetSentCounterInfo = perfNetSentCounterInfo;
	}

	public PerfCounterInfo getPerfNetReceivedCounterInfo() {
		return perfNetReceivedCounterInfo;
	}

	public void setPerfNetReceivedCounterInfo(PerfCounterInfo perfNetReceivedCounterInfo) {
		this.perfNetReceivedCounterInfo = perfNetReceivedCounterInfo;
	}

	public boolean isPhysicalHost() {
		return isPhysicalHost;
	}
	
	
	/**
	 * @return the event node type used for the metric data reported for this entity.
	 */
	public String getEventNodeType()
    {
	    // Sent as the "Type" string on each event node built for this entity.
	    return (isPhysicalHost) ? "HostSystemResourceMetric" : "VmResourceMetric";
    }
}
