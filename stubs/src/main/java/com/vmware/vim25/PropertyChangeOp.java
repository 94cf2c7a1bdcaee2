/*
 * Stand-in for com.vmware.vim25.PropertyChangeOp of the VMware vSphere Web Services SDK (JAX-WS),
 * which is not served by Maven Central: how a property changed in a property-collector update.
 */
package com.vmware.vim25;

public enum PropertyChangeOp {
	ADD, REMOVE, ASSIGN, INDIRECT_REMOVE
}
