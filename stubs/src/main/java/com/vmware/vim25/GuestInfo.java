/*
 * Stand-in for com.vmware.vim25.GuestInfo of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class GuestInfo {
	protected String hostName;
	protected String ipAddress;
	protected final java.util.List<GuestNicInfo> net = new java.util.ArrayList<>();

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String value) {
		this.hostName = value;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String value) {
		this.ipAddress = value;
	}

	public java.util.List<GuestNicInfo> getNet() {
		return net;
	}
}
