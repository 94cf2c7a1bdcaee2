/*
 * Stand-in for com.vmware.vim25.HostHardwareInfo of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class HostHardwareInfo {
	protected long memorySize;
	protected HostCpuInfo cpuInfo;

	public long getMemorySize() {
		return memorySize;
	}

	public void setMemorySize(long value) {
		this.memorySize = value;
	}

	public HostCpuInfo getCpuInfo() {
		return cpuInfo;
	}

	public void setCpuInfo(HostCpuInfo value) {
		this.cpuInfo = value;
	}
}
