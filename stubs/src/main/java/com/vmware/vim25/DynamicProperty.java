/*
 * Stand-in for com.vmware.vim25.DynamicProperty of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class DynamicProperty {
	protected String name;
	protected Object val;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public Object getVal() {
		return val;
	}

	public void setVal(Object value) {
		this.val = value;
	}
}
