/*
 * Stand-in for com.vmware.vim25.VirtualMachineAffinityInfo of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class VirtualMachineAffinityInfo {
	protected final java.util.List<Integer> affinitySet = new java.util.ArrayList<>();

	public java.util.List<Integer> getAffinitySet() {
		return affinitySet;
	}
}
