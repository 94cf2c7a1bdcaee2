/*
 * Stand-in for com.vmware.vim25.PerfEntityMetricBase of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class PerfEntityMetricBase {
	protected ManagedObjectReference entity;

	public ManagedObjectReference getEntity() {
		return entity;
	}

	public void setEntity(ManagedObjectReference value) {
		this.entity = value;
	}
}
