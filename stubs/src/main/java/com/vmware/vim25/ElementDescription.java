/*
 * Stand-in for com.vmware.vim25.ElementDescription of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class ElementDescription {
	protected String key;

	public String getKey() {
		return key;
	}

	public void setKey(String value) {
		this.key = value;
	}
}
