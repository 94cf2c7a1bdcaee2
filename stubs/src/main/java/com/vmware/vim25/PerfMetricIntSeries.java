/*
 * Stand-in for com.vmware.vim25.PerfMetricIntSeries of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class PerfMetricIntSeries extends PerfMetricSeries {
	protected final java.util.List<Long> value = new java.util.ArrayList<>();

	public java.util.List<Long> getValue() {
		return value;
	}
}
