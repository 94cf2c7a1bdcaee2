/*
 * Stand-in for com.vmware.vim25.UpdateSet of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class UpdateSet {
	protected String version;
	protected final java.util.List<PropertyFilterUpdate> filterSet = new java.util.ArrayList<>();

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}

	public java.util.List<PropertyFilterUpdate> getFilterSet() {
		return filterSet;
	}
}
