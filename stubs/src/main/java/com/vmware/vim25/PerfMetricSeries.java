/*
 * Stand-in for com.vmware.vim25.PerfMetricSeries of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class PerfMetricSeries {
	protected PerfMetricId id;

	public PerfMetricId getId() {
		return id;
	}

	public void setId(PerfMetricId value) {
		this.id = value;
	}
}
