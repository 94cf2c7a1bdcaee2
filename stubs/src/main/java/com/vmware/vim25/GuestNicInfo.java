/*
 * Stand-in for com.vmware.vim25.GuestNicInfo of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class GuestNicInfo {
	protected boolean connected;
	protected final java.util.List<String> ipAddress = new java.util.ArrayList<>();

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean value) {
		this.connected = value;
	}

	public java.util.List<String> getIpAddress() {
		return ipAddress;
	}
}
