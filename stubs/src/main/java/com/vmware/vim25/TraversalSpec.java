/*
 * Stand-in for com.vmware.vim25.TraversalSpec of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class TraversalSpec extends SelectionSpec {
	protected String type;
	protected String path;
	protected final java.util.List<SelectionSpec> selectSet = new java.util.ArrayList<>();

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}

	public java.util.List<SelectionSpec> getSelectSet() {
		return selectSet;
	}
}
