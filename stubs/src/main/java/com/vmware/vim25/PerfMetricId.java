/*
 * Stand-in for com.vmware.vim25.PerfMetricId of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class PerfMetricId {
	protected int counterId;
	protected String instance;

	public int getCounterId() {
		return counterId;
	}

	public void setCounterId(int value) {
		this.counterId = value;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String value) {
		this.instance = value;
	}
}
