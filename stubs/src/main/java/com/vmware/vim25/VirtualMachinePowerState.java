/*
 * Stand-in for com.vmware.vim25.VirtualMachinePowerState of the VMware vSphere Web Services SDK
 * (JAX-WS), which is not served by Maven Central. fromValue reads the vSphere wire names.
 */
package com.vmware.vim25;

public enum VirtualMachinePowerState {
	POWERED_OFF("poweredOff"), POWERED_ON("poweredOn"), SUSPENDED("suspended");

	private final String value;

	VirtualMachinePowerState(String v) {
		value = v;
	}

	public static VirtualMachinePowerState fromValue(String v) {
		for (VirtualMachinePowerState s : values()) {
			if (s.value.equals(v)) {
				return s;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
