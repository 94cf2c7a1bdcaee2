/*
 * Matches a composite link when its client process, its server machine and its bound port number
 * all match stored values, and builds its text, equality and hash from the same three. Its only
 * constructor throws UnsupportedOperationException, so new instances cannot be created through it.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.CompositeLink;

/**
 * Policy for specifying a set of links between the set of directly communicating processes.
 * <p>
 * NOTE: This is deprecated.  Any use should result in an <code>UnsupportedOperationException</code>.
 * </p>
 */
public class LinkMatchingPolicy implements ModelElementMatchingPolicy<CompositeLink> {
	public static final long serialVersionUID = 6703639210692138639L;
	private ProcessMatchingPolicy clientPolicy;
	private MachineMatchingPolicy serverMachinePolicy;
	private int port;

	@Deprecated
	public LinkMatchingPolicy() {
		throw new UnsupportedOperationException("LinkMatchingPolicy is deprecated");
	}

	@Override
	public boolean matches(CompositeLink link) {
		// All three must agree; only the bound port's number is compared, not its address or
		// transport.
		return clientPolicy.matches(link.getClient()) && serverMachinePolicy.matches(link.getServerMachine()) && port == link.getBoundPort().getPort();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LinkMatchingPolicy)) {
			return false;
		}

		LinkMatchingPolicy rhs = (LinkMatchingPolicy) o;
		return rhs.clientPolicy.equals(clientPolicy) && rhs.serverMachinePolicy.equals(serverMachinePolicy) && rhs.port == port;
	}

	@Override
	public int hashCode() {
		return clientPolicy.hashCode() ^ serverMachinePolicy.hashCode() ^ port;
	}

	@Override
	public String toString() {
		// Reads like "<client> to port 80 on <server machine>".
		return clientPolicy + " to port " + port + " on " + serverMachinePolicy;
	}

	@Override
	public String getUniqueText() {
		return "LinkMatchingPolicy=" + clientPolicy.getUniqueText() + " " + serverMachinePolicy.getUniqueText();
	}

	public ProcessOnMachinePolicy getClientPolicy() {
		// Narrows the stored ProcessMatchingPolicy with a cast, which throws ClassCastException if
		// it is any other kind.
		return (ProcessOnMachinePolicy) clientPolicy;
	}

	public MachineMatchingPolicy getServerMachinePolicy() {
		return serverMachinePolicy;
	}
}
