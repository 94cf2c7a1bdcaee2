/*
 * Stand-in for com.vmware.vim25.ObjectContent of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class ObjectContent {
	protected ManagedObjectReference obj;
	protected final java.util.List<DynamicProperty> propSet = new java.util.ArrayList<>();

	public ManagedObjectReference getObj() {
		return obj;
	}

	public void setObj(ManagedObjectReference value) {
		this.obj = value;
	}

	public java.util.List<DynamicProperty> getPropSet() {
		return propSet;
	}
}
