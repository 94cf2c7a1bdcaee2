/*
 * Stand-in for com.vmware.vim25.ArrayOfAuthorizationRole of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class ArrayOfAuthorizationRole {
	protected final java.util.List<AuthorizationRole> authorizationRole = new java.util.ArrayList<>();

	public java.util.List<AuthorizationRole> getAuthorizationRole() {
		return authorizationRole;
	}
}
