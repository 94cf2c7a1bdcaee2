/*
 * Stand-in for com.vmware.vim25.PerfEntityMetric of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class PerfEntityMetric extends PerfEntityMetricBase {
	protected final java.util.List<PerfMetricSeries> value = new java.util.ArrayList<>();

	public java.util.List<PerfMetricSeries> getValue() {
		return value;
	}
}
