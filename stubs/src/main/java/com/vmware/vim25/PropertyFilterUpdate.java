/*
 * Stand-in for com.vmware.vim25.PropertyFilterUpdate of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class PropertyFilterUpdate {
	protected ManagedObjectReference filter;
	protected final java.util.List<ObjectUpdate> objectSet = new java.util.ArrayList<>();
	protected final java.util.List<MissingObject> missingSet = new java.util.ArrayList<>();

	public ManagedObjectReference getFilter() {
		return filter;
	}

	public void setFilter(ManagedObjectReference value) {
		this.filter = value;
	}

	public java.util.List<ObjectUpdate> getObjectSet() {
		return objectSet;
	}

	public java.util.List<MissingObject> getMissingSet() {
		return missingSet;
	}
}
