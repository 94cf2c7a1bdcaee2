/*
 * Stand-in for com.vmware.vim25.ArrayOfInt of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class ArrayOfInt {
	protected final java.util.List<Integer> int_ = new java.util.ArrayList<>();

	public java.util.List<Integer> getInt() {
		return int_;
	}
}
