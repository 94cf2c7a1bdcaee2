/*
 * Stand-in for com.vmware.vim25.RuntimeFaultFaultMsg of the VMware vSphere Web Services SDK
 * (JAX-WS), which is not served by Maven Central: the fault a vCenter call fails with.
 */
package com.vmware.vim25;

public class RuntimeFaultFaultMsg extends Exception {
	private static final long serialVersionUID = 1L;

	public RuntimeFaultFaultMsg(String message) {
		super(message);
	}
}
