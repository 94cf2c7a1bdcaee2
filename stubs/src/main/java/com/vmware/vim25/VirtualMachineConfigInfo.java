/*
 * Stand-in for com.vmware.vim25.VirtualMachineConfigInfo of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class VirtualMachineConfigInfo {
	protected boolean template;
	protected VirtualHardware hardware;
	protected ResourceAllocationInfo cpuAllocation;
	protected ResourceAllocationInfo memoryAllocation;
	protected VirtualMachineAffinityInfo cpuAffinity;

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean value) {
		this.template = value;
	}

	public VirtualHardware getHardware() {
		return hardware;
	}

	public void setHardware(VirtualHardware value) {
		this.hardware = value;
	}

	public ResourceAllocationInfo getCpuAllocation() {
		return cpuAllocation;
	}

	public void setCpuAllocation(ResourceAllocationInfo value) {
		this.cpuAllocation = value;
	}

	public ResourceAllocationInfo getMemoryAllocation() {
		return memoryAllocation;
	}

	public void setMemoryAllocation(ResourceAllocationInfo value) {
		this.memoryAllocation = value;
	}

	public VirtualMachineAffinityInfo getCpuAffinity() {
		return cpuAffinity;
	}

	public void setCpuAffinity(VirtualMachineAffinityInfo value) {
		this.cpuAffinity = value;
	}
}
