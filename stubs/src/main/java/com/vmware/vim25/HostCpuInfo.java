/*
 * Stand-in for com.vmware.vim25.HostCpuInfo of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class HostCpuInfo {
	protected int numCpuCores;
	protected long hz;

	public int getNumCpuCores() {
		return numCpuCores;
	}

	public void setNumCpuCores(int value) {
		this.numCpuCores = value;
	}

	public long getHz() {
		return hz;
	}

	public void setHz(long value) {
		this.hz = value;
	}
}
