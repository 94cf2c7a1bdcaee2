/*
 * Stand-in for com.vmware.vim25.VirtualHardware of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class VirtualHardware {
	protected int numCPU;
	protected int memoryMB;

	public int getNumCPU() {
		return numCPU;
	}

	public void setNumCPU(int value) {
		this.numCPU = value;
	}

	public int getMemoryMB() {
		return memoryMB;
	}

	public void setMemoryMB(int value) {
		this.memoryMB = value;
	}
}
