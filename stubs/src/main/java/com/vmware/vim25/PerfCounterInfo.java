/*
 * Stand-in for com.vmware.vim25.PerfCounterInfo of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class PerfCounterInfo {
	protected int key;
	protected ElementDescription groupInfo;
	protected ElementDescription nameInfo;

	public int getKey() {
		return key;
	}

	public void setKey(int value) {
		this.key = value;
	}

	public ElementDescription getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(ElementDescription value) {
		this.groupInfo = value;
	}

	public ElementDescription getNameInfo() {
		return nameInfo;
	}

	public void setNameInfo(ElementDescription value) {
		this.nameInfo = value;
	}
}
