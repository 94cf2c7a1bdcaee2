/*
 * Stand-in for com.vmware.vim25.PerfProviderSummary of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class PerfProviderSummary {
	protected boolean currentSupported;
	protected Integer refreshRate;

	public boolean isCurrentSupported() {
		return currentSupported;
	}

	public void setCurrentSupported(boolean value) {
		this.currentSupported = value;
	}

	public Integer getRefreshRate() {
		return refreshRate;
	}

	public void setRefreshRate(Integer value) {
		this.refreshRate = value;
	}
}
