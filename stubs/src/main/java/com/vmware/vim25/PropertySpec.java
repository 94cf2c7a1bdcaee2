/*
 * Stand-in for com.vmware.vim25.PropertySpec of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class PropertySpec {
	protected String type;
	protected final java.util.List<String> pathSet = new java.util.ArrayList<>();

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public java.util.List<String> getPathSet() {
		return pathSet;
	}
}
