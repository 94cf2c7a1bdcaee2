/*
 * Stand-in for com.vmware.vim25.VimService, the JAX-WS service class of the VMware vSphere Web
 * Services SDK, which is not served by Maven Central. Its port is a StandInVCenter, a plain
 * stand-in vCenter on this machine answering from an inventory file (see StandInVCenter).
 */
package com.vmware.vim25;

public class VimService {
	public VimPortType getVimPort() {
		return new StandInVCenter();
	}
}
