/*
 * Stand-in for com.vmware.vim25.ObjectSpec of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class ObjectSpec {
	protected ManagedObjectReference obj;
	protected Boolean skip;
	protected final java.util.List<SelectionSpec> selectSet = new java.util.ArrayList<>();

	public ManagedObjectReference getObj() {
		return obj;
	}

	public void setObj(ManagedObjectReference value) {
		this.obj = value;
	}

	public Boolean getSkip() {
		return skip;
	}

	public void setSkip(Boolean value) {
		this.skip = value;
	}

	public java.util.List<SelectionSpec> getSelectSet() {
		return selectSet;
	}
}
