/*
 * Stand-in for com.vmware.vim25.AboutInfo of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class AboutInfo {
	protected String fullName;
	protected String osType;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String value) {
		this.fullName = value;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String value) {
		this.osType = value;
	}
}
