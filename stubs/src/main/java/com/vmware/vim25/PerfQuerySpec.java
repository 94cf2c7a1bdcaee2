/*
 * Stand-in for com.vmware.vim25.PerfQuerySpec of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class PerfQuerySpec {
	protected ManagedObjectReference entity;
	protected Integer maxSample;
	protected final java.util.List<PerfMetricId> metricId = new java.util.ArrayList<>();
	protected Integer intervalId;

	public ManagedObjectReference getEntity() {
		return entity;
	}

	public void setEntity(ManagedObjectReference value) {
		this.entity = value;
	}

	public Integer getMaxSample() {
		return maxSample;
	}

	public void setMaxSample(Integer value) {
		this.maxSample = value;
	}

	public java.util.List<PerfMetricId> getMetricId() {
		return metricId;
	}

	public Integer getIntervalId() {
		return intervalId;
	}

	public void setIntervalId(Integer value) {
		this.intervalId = value;
	}
}
