/*
 * Stand-in for com.vmware.vim25.AuthorizationRole of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class AuthorizationRole {
	protected int roleId;
	protected String name;
	protected final java.util.List<String> privilege = new java.util.ArrayList<>();

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int value) {
		this.roleId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public java.util.List<String> getPrivilege() {
		return privilege;
	}
}
