/*
 * Stand-in for com.vmware.vim25.PropertyFilterSpec of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class PropertyFilterSpec {
	protected final java.util.List<PropertySpec> propSet = new java.util.ArrayList<>();
	protected final java.util.List<ObjectSpec> objectSet = new java.util.ArrayList<>();

	public java.util.List<PropertySpec> getPropSet() {
		return propSet;
	}

	public java.util.List<ObjectSpec> getObjectSet() {
		return objectSet;
	}
}
