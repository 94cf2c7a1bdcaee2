/*
 * Stand-in for com.vmware.vim25.ResourceAllocationInfo of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class ResourceAllocationInfo {
	protected Long limit;
	protected Long reservation;

	public Long getLimit() {
		return limit;
	}

	public void setLimit(Long value) {
		this.limit = value;
	}

	public Long getReservation() {
		return reservation;
	}

	public void setReservation(Long value) {
		this.reservation = value;
	}
}
