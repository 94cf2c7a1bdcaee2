/*
 * Stand-in for com.vmware.vim25.InvalidCollectorVersionFaultMsg of the VMware vSphere Web Services
 * SDK (JAX-WS), which is not served by Maven Central: checkForUpdates was given an unknown version.
 */
package com.vmware.vim25;

public class InvalidCollectorVersionFaultMsg extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidCollectorVersionFaultMsg(String message) {
		super(message);
	}
}
